import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;

import org.junit.After;
import org.junit.Test;

/** The quick match and what happens in it, in one running suite; each test starts and ends at the main menu. */
public class MatchTest extends InMenu {

	@After
	public void soundOn() throws Exception {
		s.setStatic("GameCanvas", "soundEnabled", Boolean.TRUE);
	}

	@Test
	public void quickMatchIsPlayedToItsEnd() throws Exception {
		Player p = s.quickMatch();
		assertEquals(3, ((Integer) p.match("gamesPerSet")).intValue());
		assertEquals(1, ((Integer) p.match("setCount")).intValue());
		assertEquals(Boolean.TRUE, p.match("serveFirst"));

		// served and rallied by keys until the player has returned a ball
		int points = 0;
		while (p.hits == 0 && points < 8) {
			p.playUntil(new int[] { 6 }, 60000);
			p.playUntil(new int[] { 0 }, 15000);
			points++;
		}
		assertTrue(p.hits > 0);
		int[] score = (int[]) p.match("points");
		int[][] games = (int[][]) p.match("gameScores");
		assertTrue(score[0] + score[1] + games[0][0] + games[1][0] > 0);

		// one game from the set: each point is match point for the player
		games[0][0] = 2;
		games[1][0] = 0;
		for (int i = 0; i < 25 && p.state() != 10; i++) {
			score[0] = 3;
			score[1] = 0;
			p.playUntil(new int[] { 6, 10 }, 60000);
			p.playUntil(new int[] { 0, 10 }, 30000);
		}
		assertEquals(10, p.state());
		assertEquals("You  Won", p.field("statusText"));
		assertEquals(1, ((int[]) p.match("setsWon"))[0]);
		p.playUntil(new int[] { 13 }, 10000);
		assertTrue(((byte[]) p.field("winsByPlayer"))[0] > 0);
		s.press(Suite.FIRE);
		s.waitState(1);
	}

	@Test
	public void theServeKeyInTheFrameTheMatchEndsStillReachesTheEnd() throws Exception {
		Player p = s.quickMatch();
		assertEquals(Boolean.TRUE, p.match("serveFirst"));
		// the match is won and the serve key goes down in the same frame; a second press would aim a serve
		((int[]) p.match("setsWon"))[0] = 1;
		s.press(Suite.FIRE);
		s.press(Suite.FIRE);
		p.waitFor(10, 5000);
		p.waitFor(13, 10000);
		s.press(Suite.FIRE);
		s.waitState(1);
	}

	@Test
	public void pauseMenuResumesTogglesAndQuitsAfterConfirmation() throws Exception {
		Player p = s.quickMatch();
		s.press(Suite.RIGHT_SOFT);
		assertEquals(9, p.state());
		s.press(Suite.FIRE);
		assertEquals(0, p.state());

		s.press(Suite.RIGHT_SOFT);
		s.press(Suite.DOWN);
		s.press(Suite.FIRE);
		assertEquals(Boolean.FALSE, s.getStatic("GameCanvas", "soundEnabled"));
		s.press(Suite.DOWN);
		s.press(Suite.LEFT_SOFT);
		assertEquals(Boolean.FALSE, s.getStatic("GameCanvas", "vibrationEnabled"));
		s.press(Suite.FIRE);
		assertEquals(Boolean.TRUE, s.getStatic("GameCanvas", "vibrationEnabled"));
		String[] items = (String[]) p.field("menuItems");
		assertSame(p.field("soundOffText"), items[1]);

		s.press(Suite.DOWN);
		s.press(Suite.FIRE);
		assertEquals(new Integer(1), p.field("menuPhase"));
		s.press(Suite.RIGHT_SOFT);
		assertEquals(new Integer(0), p.field("menuPhase"));
		assertEquals(9, p.state());
		s.press(Suite.FIRE);
		s.press(Suite.LEFT_SOFT);
		s.waitState(1);
	}

	@Test
	public void anAceShowsItsBannerOnceAndIsStored() throws Exception {
		Object sound = s.getStatic("GameCanvas", "soundManager");
		Player p = s.quickMatch();
		p.power = 9;

		// sound off: the serve's hit is not played
		s.setStatic("GameCanvas", "soundEnabled", Boolean.FALSE);
		Suite.set(sound, "lastTrack", new Integer(-1));
		p.playUntil(new int[] { 1 }, 5000);
		p.set("bonusServe", Boolean.TRUE);
		p.playUntil(new int[] { 2, 11 }, 10000);
		assertEquals(Boolean.TRUE, p.field("aceHit"));
		assertEquals(new Integer(-1), Suite.get(sound, "lastTrack"));
		p.playUntil(new int[] { 15 }, 10000);
		assertEquals("Ace", p.field("statusText"));

		// the banner, and the count in record key 3
		p.playUntil(new int[] { 14 }, 15000);
		assertEquals("Ace Serve", p.field("statusText"));
		assertEquals(1, s.readValue(3));

		// a second ace, sound on: the hit and the point's jingle play, the banner does not
		s.setStatic("GameCanvas", "soundEnabled", Boolean.TRUE);
		p.playUntil(new int[] { 0 }, 15000);
		while (p.match("serveFirst") != Boolean.TRUE) {
			p.playUntil(new int[] { 6 }, 60000);
			p.playUntil(new int[] { 0 }, 15000);
		}
		p.playUntil(new int[] { 1 }, 5000);
		p.set("bonusServe", Boolean.TRUE);
		p.playUntil(new int[] { 2 }, 10000);
		assertEquals(new Integer(1), Suite.get(sound, "lastTrack"));
		p.playUntil(new int[] { 15 }, 10000);
		p.playUntil(new int[] { 6 }, 5000);
		assertEquals(new Integer(0), Suite.get(sound, "lastTrack"));
		assertEquals(new Integer(1), Suite.get(sound, "lastLoop"));
		assertTrue(p.playUntil(new int[] { 0, 12, 14 }, 15000) != 14);

		p.toPlay();
		s.quitMatch();
		s.waitState(1);

		s.choose(2);
		s.waitState(12);
		s.press(Suite.RIGHT);
		assertEquals("1", ((String[][]) s.get("statTable"))[0][1]);
		s.press(Suite.RIGHT_SOFT);
		s.waitState(1);
	}

	@Test
	public void anAchievementNeedsThePointThatWinsItsGameOrMatch() throws Exception {
		byte ace = s.readValue(3);
		s.writeValue(4, 0);
		s.writeValue(6, 0);
		// a match of three sets, the first one won by the player
		Player p = s.quickMatch(new int[] { Suite.DOWN, Suite.DOWN, Suite.RIGHT, Suite.RIGHT });
		assertEquals(3, ((Integer) p.match("setCount")).intValue());
		((int[]) p.match("setsWon"))[0] = 1;
		Suite.set(p.field("match"), "gameIndex", new Integer(1));
		byte[] flags = (byte[]) p.field("achievementFlags");

		// an ace at 0-0 wins a point, not the match
		p.power = 9;
		p.playUntil(new int[] { 1 }, 5000);
		p.set("bonusServe", Boolean.TRUE);
		p.playUntil(new int[] { 6 }, 10000);
		assertEquals(Boolean.TRUE, p.field("aceHit"));
		assertEquals(0, flags[3]);

		// at 40-0 the player lets the ball go until the opponent wins a point in play: no love game
		p.power = 6;
		p.maxHits = 0;
		for (int i = 0; i < 12 && !lostInPlay(p); i++) {
			flags[1] = 0;
			p.playUntil(new int[] { 0 }, 15000);
			int[] score = (int[]) p.match("points");
			score[0] = 3;
			score[1] = 0;
			p.playUntil(new int[] { 6 }, 60000);
		}
		assertTrue(lostInPlay(p));
		assertEquals(0, flags[1]);

		p.toPlay();
		s.quitMatch();
		s.waitState(1);
		s.writeValue(3, ace);
	}

	private static boolean lostInPlay(Player p) throws Exception {
		Object ball = p.field("ballPhysics");
		return p.state() == 6 && p.field("playerLostPoint") == Boolean.TRUE && Suite.get(ball, "hitNet") == Boolean.FALSE
				&& Suite.get(ball, "outOfBounds") == Boolean.FALSE;
	}

	@Test
	public void interruptionPausesTheMatchAndResumesTheMusic() throws Exception {
		Object sound = s.getStatic("GameCanvas", "soundManager");
		Player p = s.quickMatch();
		s.keyDown(Suite.LEFT);
		s.call(s.canvas, "hideNotify");
		assertEquals(new Integer(0), s.get("keysActive"));
		assertEquals(Boolean.TRUE, s.get("paused"));
		Suite.frames(3);
		assertEquals(9, p.state());
		assertEquals(new Integer(0), p.field("previousState"));
		s.call(s.canvas, "showNotify");
		Suite.frames(3);
		assertEquals(9, p.state());
		s.press(Suite.FIRE);
		assertEquals(0, p.state());
		s.keyUp(Suite.LEFT);
		Suite.endMatch(p, 1);
		s.waitState(1);

		// on the menu the music stops and plays again
		Suite.frames(2);
		assertEquals(new Integer(0), Suite.get(sound, "playing"));
		s.call(s.canvas, "hideNotify");
		assertEquals(new Integer(-1), Suite.get(sound, "playing"));
		s.call(s.canvas, "showNotify");
		assertEquals(new Integer(0), Suite.get(sound, "playing"));
		assertEquals(new Integer(-1), Suite.get(sound, "lastLoop"));
	}

	@Test
	public void aBlockByTheHardestHitterFlies() throws Exception {
		Object ball = s.type("Ball").getConstructor(new Class[] { int.class, int.class })
				.newInstance(new Object[] { new Integer(55), new Integer(80) });
		Suite.set(ball, "posX", new Integer(120));
		Suite.set(ball, "posY", new Integer(150));
		s.call(ball, "setShot", 4, 2);
		try {
			ball.getClass().getMethod("launch", new Class[] { int[].class, boolean.class, boolean.class, boolean.class, boolean.class })
					.invoke(ball, new Object[] { new int[] { 121, 82 }, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE });
		} catch (InvocationTargetException e) {
			throw new AssertionError("the block throws " + e.getCause());
		}
		for (int i = 0; i < 40 && Suite.get(ball, "bounced") != Boolean.TRUE; i++) {
			s.call(ball, "update");
		}
		assertEquals(Boolean.TRUE, Suite.get(ball, "bounced"));
		assertTrue(((Integer) Suite.get(ball, "posY")).intValue() < 129);
	}
}
