import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest {

	@Test
	public void soundPromptLogoAndSplashLeadToTheMenu() throws Exception {
		Suite s = Suite.behindLicence();
		s.waitState(13);
		Suite.frames(2);
		s.press(Suite.RIGHT_SOFT);
		assertEquals(Boolean.FALSE, s.getStatic("GameCanvas", "soundEnabled"));
		assertEquals(Boolean.FALSE, s.get("introPending"));
		Suite.frames(10);
		assertEquals(13, s.state());
		assertTrue(((Byte) s.get("introTicks")).byteValue() > 0);
		s.waitState(0);

		// the splash takes fire only once it has been drawn
		while (s.get("splashDone") != Boolean.TRUE) {
			Thread.sleep(20);
		}
		s.press(Suite.NUM0);
		assertEquals(0, s.state());
		s.press('5');
		s.waitState(1);

		// the prompt again: the left softkey turns sound on
		s.set("loadStage", new Integer(-1));
		s.set("state", new Integer(13));
		Suite.frames(2);
		s.press(Suite.LEFT_SOFT);
		assertEquals(Boolean.TRUE, s.getStatic("GameCanvas", "soundEnabled"));
		s.waitState(0);
		assertTrue(s.alive());
		Suite.assertClean();
	}
}
