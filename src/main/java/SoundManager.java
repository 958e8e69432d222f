import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's two tracks: 0 the music (also the point jingle), 1 the hit effect. Nothing
 * plays while sound is off in the settings or while the manager is paused.
 */
public final class SoundManager {

	private static final String[] tracks = { "/music.mid", "/hit.mid" };

	/**
	 * Created on first use by load, one per track; null until then or after release.
	 */
	private final Player[] players = new Player[2];

	private boolean paused;

	private boolean musicEnabled = true;

	/** The track now playing, or -1. */
	public int playing = -1;

	/** The last track played and its loop count, replayed when the game is shown again. */
	public int lastTrack;

	public int lastLoop = -1;

	/** Makes both players ready, so a hit plays without delay. */
	public final void start() {
		paused = false;
		for (int i = 0; i < players.length; i++) {
			load(i);
		}
	}

	private Player load(int track) {
		if (players[track] == null) {
			try {
				// A failed load leaves the entry null, so play catches the NullPointerException
				// and load tries again next time.
				players[track] = Manager.createPlayer(getClass().getResourceAsStream(tracks[track]), "audio/midi");
				players[track].prefetch();
			} catch (Throwable e) {
				System.out.println("Exception while loading sound:" + e);
			}
		}
		return players[track];
	}

	public final void setPaused(boolean pause) {
		paused = pause;
	}

	public final void setMusic(boolean enabled) {
		musicEnabled = enabled;
	}

	/** loop is the Player loop count: -1 repeats until stopped. */
	public final void play(int track, int loop) {
		// Only the music track is blocked by setMusic; the hit effect still plays with music off.
		if (!GameCanvas.soundEnabled || paused || (track == 0 && !musicEnabled)) {
			return;
		}
		// Stopping both players first means one track sounds at a time; a hit cuts the music.
		stop();
		lastTrack = track;
		lastLoop = loop;
		playing = track;
		try {
			Player player = load(track);
			player.setLoopCount(loop);
			player.start();
		} catch (Throwable e) {
			System.out.println("Exception while playing sound:" + e);
		}
	}

	public final void stop() {
		playing = -1;
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) {
					players[i].stop();
				}
			} catch (Throwable e) {
				System.out.println("Exception while stopping sound:" + e);
			}
		}
	}

	public final void stopMusic() {
		// Stops only when music is the current track, so a hit effect plays out.
		if (playing == 0) {
			stop();
		}
	}

	/** Frees both players; the next play makes them again. */
	public final void release() {
		stop();
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) {
					players[i].close();
				}
			} catch (Throwable e) {
				System.out.println("Exception while releasing sound:" + e);
			}
			// Cleared even if close threw, so the next load makes a new player.
			players[i] = null;
		}
	}

	public final void stopAll() {
		release();
	}
}
