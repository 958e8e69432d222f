import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;

/** Tests that share one running suite (one a JVM); each starts and ends at the main menu. */
public abstract class InMenu {

	protected static Suite s;

	@BeforeClass
	public static void toMenu() throws Exception {
		s = Suite.behindLicence().toMenu();
	}

	@After
	public void gameGoesOn() throws Exception {
		assertTrue(s.alive());
		Suite.assertClean();
	}
}
