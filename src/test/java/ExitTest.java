import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Suite s = Suite.behindLicence().toMenu();
		s.choose(6);
		s.waitState(5);
		Thread t = (Thread) s.get("gameThread");
		Suite.frames(3);
		assertEquals(Boolean.TRUE, s.getStatic("GameCanvas", "stopRequested"));
		assertNull(s.get("gameThread"));
		assertNotSame(s.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
		Suite.assertClean();
	}
}
