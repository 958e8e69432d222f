import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTest {

	@Test
	public void internalBuildCountsFiveLaunchesThenRefuses() throws Exception {
		Suite s = Suite.start("Internal");
		s.waitState(13);
		assertEquals(1, s.readValue(2));

		// a launch with five counted
		s.writeValue(2, 5);
		Runnable again = (Runnable) s.type("GameCanvas").newInstance();
		Thread t = new Thread(again);
		t.start();
		Thread.sleep(500);
		assertEquals(new Integer(14), Suite.get(again, "state"));
		assertEquals("Time Up", Suite.get(again, "statusText"));
		assertEquals(5, s.readValue(2));
		s.call(again, "stop");
	}
}
