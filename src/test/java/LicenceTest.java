import static org.junit.Assert.*;

import org.junit.Test;

public class LicenceTest {

	@Test
	public void shippedSuiteStaysOnThePiracyScreenAndPlayBeginsBehindIt() throws Exception {
		Suite s = Suite.start(null);
		s.waitState(14);
		Suite.frames(5);
		assertEquals(14, s.state());
		assertEquals("Hummmm Piracy", s.get("statusText"));

		// where run() goes after a good key: the sound prompt
		s.set("loadStage", new Integer(-1));
		s.set("state", new Integer(13));
		Suite.frames(3);
		assertEquals(13, s.state());
		assertEquals(Boolean.TRUE, s.get("introPending"));
		assertTrue(s.alive());
	}
}
