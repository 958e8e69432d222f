import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTest {

	@Test
	public void internalBuildCountsFiveLaunchesThenRefuses() throws Exception {
		Suite s = Suite.start("Internal");
		s.waitState(13);
		Object store = s.type("RecordStore").newInstance();
		s.call(store, "open");
		s.call(store, "load");
		assertEquals(new Byte((byte) 1), readValue(s, 2));

		// a launch with five counted
		s.type("RecordStore").getMethod("writeValue", new Class[] { byte.class, byte.class })
				.invoke(null, new Object[] { new Byte((byte) 2), new Byte((byte) 5) });
		s.call(store, "save");
		s.call(store, "close");
		Runnable again = (Runnable) s.type("GameCanvas").newInstance();
		Thread t = new Thread(again);
		t.start();
		Thread.sleep(500);
		assertEquals(new Integer(14), Suite.get(again, "state"));
		assertEquals("Time Up", Suite.get(again, "statusText"));
		assertEquals(new Byte((byte) 5), readValue(s, 2));
		s.call(again, "stop");
	}

	private static Object readValue(Suite s, int key) throws Exception {
		return s.type("RecordStore").getMethod("readValue", new Class[] { byte.class })
				.invoke(null, new Object[] { new Byte((byte) key) });
	}
}
