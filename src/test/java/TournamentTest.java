import static org.junit.Assert.*;

import org.junit.Test;

/** Tournaments, each from the main menu and back to it, in one running suite. */
public class TournamentTest extends InMenu {

	/** From the menu: a new tournament's bracket. */
	private Object newTournament() throws Exception {
		s.choose(1);
		Suite.frames(3);
		// A saved tournament makes play open the resume offer (state 15) first; DOWN then FIRE
		// passes it so a fresh bracket starts.
		if (s.state() == 15) {
			s.press(Suite.DOWN);
			s.press(Suite.FIRE);
		}
		s.waitState(8);
		s.press(Suite.FIRE);
		s.waitState(9);
		s.press(Suite.FIRE);
		s.waitState(10);
		return bracket();
	}

	private Object bracket() throws Exception {
		Object t = s.get("tournamentScreen");
		// Polls up to 100 times at 30 ms, about three seconds, for state and phase both 0; the
		// assert below catches a timeout on state.
		for (int i = 0; i < 100 && !(Suite.get(t, "state").equals(new Byte((byte) 0)) && Suite.get(t, "phase").equals(new Byte((byte) 0))); i++) {
			Thread.sleep(30);
		}
		assertEquals(new Byte((byte) 0), Suite.get(t, "state"));
		return t;
	}

	private Player match(Object t) throws Exception {
		s.press(Suite.FIRE);
		Player p = new Player(s, Suite.get(t, "match"));
		p.toPlay();
		return p;
	}

	private static byte[] saved(Suite s) throws Exception {
		// Eight stored bytes from slots 10 to 17; -1 marks an unused slot.
		byte[] keys = new byte[8];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = s.readValue(10 + i);
		}
		return keys;
	}

	@Test
	public void fourWinsMakeAChampionAndAResumeRebuildsTheBracket() throws Exception {
		Object t = newTournament();
		assertEquals(new Byte((byte) 1), Suite.get(t, "entryCount"));

		// the phone interrupts on the bracket, where no match runs
		s.call(s.canvas, "hideNotify");
		assertEquals(Boolean.TRUE, s.get("paused"));
		s.call(s.canvas, "showNotify");

		Player p = match(t);
		assertEquals("You  Won", Suite.endMatch(p, 0));
		t = bracket();
		assertEquals(new Byte((byte) 2), Suite.get(t, "entryCount"));
		byte[] ids = (byte[]) Suite.get(t, "selectedIds");
		assertTrue(ids[1] > 0 && ids[1] != ids[0]);

		// a new match starts even: quitting it during the camera tour wins nothing
		s.press(Suite.FIRE);
		p = new Player(s, Suite.get(t, "match"));
		assertEquals(new Byte((byte) 0), s.getStatic("TennisGame", "sideFlag"));
		// Waits for the match to be ready, then two frames, so the camera tour (state 7) is under
		// way when quitting.
		while (p.field("gameReady") != Boolean.TRUE) {
			Thread.sleep(20);
		}
		Suite.frames(2);
		assertEquals(7, p.state());
		s.quitMatch();
		t = bracket();
		assertEquals(new Byte((byte) 2), Suite.get(t, "entryCount"));

		// leave at the bracket; play offers to resume it
		s.press(Suite.RIGHT_SOFT);
		s.waitState(1);
		byte[] stored = saved(s);
		assertEquals(ids[0], stored[0]);
		assertEquals(ids[1], stored[1]);
		// Two entries were reached, so the third slot stays empty.
		assertEquals(-1, stored[2]);
		s.choose(1);
		s.waitState(15);
		s.press(Suite.FIRE);
		s.waitState(10);
		t = bracket();
		assertEquals(new Byte((byte) 2), Suite.get(t, "entryCount"));
		assertEquals(ids[1], ((byte[]) Suite.get(t, "selectedIds"))[1]);

		assertEquals("You  Won", Suite.endMatch(match(t), 0));
		assertEquals("You  Won", Suite.endMatch(match(bracket()), 0));
		assertEquals("Champion", Suite.endMatch(match(bracket()), 0));
		t = bracket();
		assertEquals(new Byte((byte) 1), Suite.get(t, "outcome"));
		assertEquals("Champion", Suite.get(t, "championText"));
		// Winning the title clears the stored tournament.
		assertEquals(-1, saved(s)[0]);
		assertEquals(-1, saved(s)[7]);
		s.press(Suite.FIRE);
		assertEquals(new Byte((byte) 0), Suite.get(t, "state"));
		s.press(Suite.RIGHT_SOFT);
		s.waitState(1);
	}

	@Test
	public void aLossEndsTheTournament() throws Exception {
		Object t = newTournament();
		Player p = match(t);
		// The entry is stored once the match starts, before its result.
		assertEquals(-1, ((byte[]) saved(s))[2]);
		assertTrue(saved(s)[0] > 0);
		assertEquals("You  Lose", Suite.endMatch(p, 1));
		t = bracket();
		assertEquals(new Byte((byte) -1), Suite.get(t, "outcome"));
		assertEquals("Tough Luck", Suite.get(t, "toughLuckText"));
		assertEquals(-1, saved(s)[0]);
		s.press(Suite.RIGHT_SOFT);
		s.waitState(1);
		assertEquals(Boolean.FALSE, s.get("resumeAvailable"));
	}
}
