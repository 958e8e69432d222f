import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The menu jobs, each from the main menu and back to it, in one running suite. */
public class MenuTest extends InMenu {

	@Test
	public void mainMenuShowsFourOfItsSevenEntries() throws Exception {
		s.waitState(1);
		s.set("cursor", new Byte((byte) 0));
		for (int i = 0; i < 8; i++) {
			s.press(Suite.DOWN);
		}
		assertEquals(new Byte((byte) 6), s.get("cursor"));
		String[] visible = (String[]) s.get("visibleMenuItems");
		String[] items = (String[]) s.get("menuItems");
		assertEquals(4, visible.length);
		assertSame(items[3], visible[0]);
		assertSame(items[6], visible[3]);
		assertEquals(new Integer(3), s.get("selectedIndex"));
		s.press(Suite.UP);
		s.press('2');
		assertEquals(new Byte((byte) 4), s.get("cursor"));
		assertEquals(new Integer(3), s.get("selectedIndex"));
		for (int i = 0; i < 5; i++) {
			s.press(Suite.UP);
		}
		assertEquals(new Integer(0), s.get("selectedIndex"));
		assertSame(items[0], ((String[]) s.get("visibleMenuItems"))[0]);
	}

	@Test
	public void helpCyclesFourPages() throws Exception {
		s.choose(4);
		s.waitState(2);
		s.press(Suite.RIGHT);
		assertEquals(new Integer(1), s.get("scrollIndex"));
		s.press('6');
		s.press('6');
		assertEquals(new Integer(3), s.get("scrollIndex"));
		s.press(Suite.RIGHT);
		assertEquals(new Integer(0), s.get("scrollIndex"));
		s.press(Suite.LEFT);
		assertEquals(new Integer(3), s.get("scrollIndex"));
		assertEquals(4, ((String[]) s.get("optionValues")).length);
		s.press(Suite.RIGHT_SOFT);
		s.waitState(1);
	}

	@Test
	public void settingsToggleSoundAndVibration() throws Exception {
		Object sound = s.getStatic("GameCanvas", "soundManager");
		s.choose(3);
		s.waitState(3);
		Suite.frames(2);
		assertEquals(Boolean.TRUE, s.getStatic("GameCanvas", "soundEnabled"));
		s.press(Suite.FIRE);
		assertEquals(Boolean.FALSE, s.getStatic("GameCanvas", "soundEnabled"));
		assertEquals(new Integer(-1), Suite.get(sound, "playing"));
		s.press(Suite.FIRE);
		assertEquals(Boolean.TRUE, s.getStatic("GameCanvas", "soundEnabled"));
		assertEquals(new Integer(1), Suite.get(sound, "playing"));

		s.press(Suite.DOWN);
		s.press(Suite.FIRE);
		assertEquals(Boolean.FALSE, s.getStatic("GameCanvas", "vibrationEnabled"));
		s.press(Suite.LEFT_SOFT);
		assertEquals(Boolean.TRUE, s.getStatic("GameCanvas", "vibrationEnabled"));
		String[] rows = (String[]) s.get("settingsItems");
		assertSame(s.get("vibrationOnLabel"), rows[1]);

		// back: the menu music starts again
		s.press(Suite.RIGHT_SOFT);
		s.waitState(1);
		Suite.frames(2);
		assertEquals(new Integer(0), Suite.get(sound, "playing"));
	}

	@Test
	public void aboutScrollsTheCreditsWithTheVersion() throws Exception {
		s.choose(5);
		s.waitState(4);
		assertEquals("1.0.0", s.get("versionNumber"));
		Suite.frames(15);
		int scrolled = ((Integer) s.get("scrollOffset")).intValue();
		assertTrue(scrolled > 0);
		s.hold(Suite.UP, 600);
		assertTrue(((Integer) s.get("scrollOffset")).intValue() < scrolled);
		s.press(Suite.RIGHT_SOFT);
		s.waitState(1);
	}

	@Test
	public void statisticsShowTheStoredCountsOnTwoPages() throws Exception {
		s.writeValue(3, 2);

		s.choose(2);
		s.waitState(12);
		s.press(Suite.RIGHT);
		assertEquals(new Integer(1), s.get("statsPage"));
		String[][] table = (String[][]) s.get("statTable");
		assertEquals(4, table.length);
		assertEquals("Ace Serve", table[0][0]);
		assertEquals("2", table[0][1]);
		s.press(Suite.RIGHT);
		assertEquals(new Integer(0), s.get("statsPage"));
		assertEquals(3, ((String[][]) s.get("statTable")).length);
		s.press(Suite.RIGHT_SOFT);
		s.waitState(1);
	}

	@Test
	public void textKeepsItsLettersInPlaceWhereItsStartIsClipped() throws Exception {
		Object font = s.getStatic("GameCanvas", "font");
		Image image = Image.createImage(20, 10);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 20, 10);
		// every glyph is 6 wide and advances 7: the clip leaves out the A, and the Z stays at 7
		g.setClip(7, 0, 13, 10);
		font.getClass().getMethod("drawString", new Class[] { Graphics.class, String.class, int.class, int.class, int.class })
				.invoke(font, new Object[] { g, "AZ", new Integer(0), new Integer(0), new Integer(0) });
		int[] row = new int[20];
		image.getRGB(row, 0, 20, 0, 4, 20, 1);
		assertEquals(0, row[2] & 0xFFFFFF);
		assertTrue((row[9] & 0xFFFFFF) != 0);
	}

	@Test
	public void characterSelectAndMatchSettings() throws Exception {
		s.choose(0);
		s.waitState(8);
		assertEquals(new Byte((byte) -1), s.get("matchType"));
		s.press(Suite.LEFT);
		assertEquals(new Byte((byte) 3), s.get("cursor"));
		s.press(Suite.RIGHT);
		s.press(Suite.RIGHT);
		assertEquals(new Byte((byte) 1), s.get("cursor"));
		s.press(Suite.FIRE);
		s.waitState(9);
		assertEquals(new Byte((byte) 1), s.get("playerId"));

		// rows: difficulty, games per set, sets
		s.press(Suite.LEFT);
		assertEquals(new Integer(2), s.get("selectedDifficulty"));
		s.press(Suite.DOWN);
		s.press(Suite.RIGHT);
		assertEquals(new Integer(1), s.get("selectedGames"));
		s.press(Suite.DOWN);
		s.press(Suite.DOWN);
		assertEquals(new Byte((byte) 2), s.get("cursor"));
		s.press(Suite.LEFT);
		assertEquals(new Integer(4), s.get("selectedSets"));
		s.press(Suite.RIGHT);
		assertEquals(new Integer(0), s.get("selectedSets"));
		s.press(Suite.UP);
		s.press(Suite.UP);
		s.press(Suite.UP);
		assertEquals(new Byte((byte) 0), s.get("cursor"));

		s.press(Suite.RIGHT_SOFT);
		s.waitState(8);
		s.press(Suite.RIGHT_SOFT);
		s.waitState(1);
	}
}
