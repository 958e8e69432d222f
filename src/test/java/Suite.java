import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet suite in MicroEmulator's Headless host, in this JVM, and drives its canvas
 * the way a player does: key presses held across a frame. Game classes live in the MIDlet class
 * loader, so they are reached by reflection.
 */
public final class Suite {

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
			RIGHT = -4, NUM0 = '0', STAR = '*';

	public final MIDlet midlet;

	public final Canvas canvas;

	/** Everything printed since the suite started. */
	public static final StringBuffer log = new StringBuffer();

	private Suite(MIDlet midlet, Canvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts the suite with the shipped descriptor, Synqua changed to synqua unless null. */
	public static Suite start(String synqua) throws Exception {
		File jad = new File(System.getProperty("suite.descriptor"));
		if (synqua != null) {
			String text = new String(java.nio.file.Files.readAllBytes(jad.toPath()), "UTF-8");
			jad = File.createTempFile("suite", ".jad");
			jad.deleteOnExit();
			FileOutputStream out = new FileOutputStream(jad);
			out.write(text.replaceAll("Synqua: .*", "Synqua: " + synqua).getBytes("UTF-8"));
			out.close();
		}
		final java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				out.write(b);
				log.append((char) b);
			}
		}, true));
		Headless.main(new String[] { "--logCallLocation", "false", "--appclasspath",
				System.getProperty("suite.classes"), "Sync_Tennis", "--propertiesjad", jad.getPath() });
		for (int i = 0; i < 100; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && Display.getDisplay(m).getCurrent() instanceof Canvas) {
				return new Suite(m, (Canvas) Display.getDisplay(m).getCurrent());
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the suite did not start");
	}

	/** Starts the shipped suite and gets behind the licence check, where run() goes on a good key. */
	public static Suite behindLicence() throws Exception {
		Suite s = start(null);
		s.waitState(14);
		s.set("loadStage", new Integer(-1));
		s.set("state", new Integer(13));
		return s;
	}

	/** Gets from the sound prompt through the splash to the main menu, sound on. */
	public Suite toMenu() throws Exception {
		waitState(13);
		press(LEFT_SOFT);
		waitState(0);
		while (get("splashDone") != Boolean.TRUE) {
			Thread.sleep(20);
		}
		press(FIRE);
		waitState(1);
		return this;
	}

	/** Selects the main menu's entry: 0 quick match, 1 play, 2 statistics, 3 settings, 4 help, 5 about, 6 exit. */
	public void choose(int entry) throws Exception {
		waitState(1);
		frames(2);
		set("cursor", new Byte((byte) entry));
		frames(2);
		press(FIRE);
	}

	/** From the main menu: the quick match with the first character and the first settings (easy, 3 games, 1 set). */
	public Player quickMatch() throws Exception {
		return quickMatch(new int[0]);
	}

	/** The quick match with the first character, the match settings changed by the keys. */
	public Player quickMatch(int[] settingKeys) throws Exception {
		choose(0);
		waitState(8);
		press(FIRE);
		waitState(9);
		for (int i = 0; i < settingKeys.length; i++) {
			press(settingKeys[i]);
		}
		press(FIRE);
		waitState(6);
		Player p = new Player(this, get("match"));
		p.toPlay();
		return p;
	}

	/**
	 * Ends the match for a side (0 the player) by giving it the match's one set, then leaves the
	 * statistics; returns the match end's text.
	 */
	public static String endMatch(Player p, int winner) throws Exception {
		p.toPlay();
		((int[]) p.match("setsWon"))[winner] = 1;
		p.waitFor(10, 5000);
		String text = (String) p.field("statusText");
		p.waitFor(13, 10000);
		p.s.press(FIRE);
		return text;
	}

	/** Quits the running match from its pause menu: the fourth entry, then the confirmation. */
	public void quitMatch() throws Exception {
		press(RIGHT_SOFT);
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE);
		press(LEFT_SOFT);
	}

	/** Fails if the game printed an error or an exception other than the missing licence key's. */
	public static void assertClean() {
		String text = log.toString().replaceAll("Exception while readPass:.*", "");
		if (text.indexOf("rror") >= 0 || text.indexOf("xception") >= 0) {
			throw new AssertionError("the game printed an error:\n" + text);
		}
	}

	public Class type(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(Class c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A field of the canvas (static or not). */
	public Object get(String name) throws Exception {
		return get(canvas, name);
	}

	public void set(String name, Object value) throws Exception {
		field(canvas.getClass(), name).set(canvas, value);
	}

	public static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	public static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	/** The value the game stored at the key, read back through its RecordStore. */
	public byte readValue(int key) throws Exception {
		call(openStore(), "close");
		return ((Byte) type("RecordStore").getMethod("readValue", new Class[] { byte.class })
				.invoke(null, new Object[] { new Byte((byte) key) })).byteValue();
	}

	/** Stores a value at the key through the game's RecordStore. */
	public void writeValue(int key, int value) throws Exception {
		Object store = openStore();
		type("RecordStore").getMethod("writeValue", new Class[] { byte.class, byte.class })
				.invoke(null, new Object[] { new Byte((byte) key), new Byte((byte) value) });
		call(store, "save");
		call(store, "close");
	}

	private Object openStore() throws Exception {
		Object store = type("RecordStore").newInstance();
		call(store, "open");
		call(store, "load");
		return store;
	}

	public Object getStatic(String className, String name) throws Exception {
		return field(type(className), name).get(null);
	}

	public void setStatic(String className, String name, Object value) throws Exception {
		field(type(className), name).set(null, value);
	}

	/** Calls a method with no or int arguments. */
	public Object call(Object o, String name) throws Exception {
		return call(o, name, new int[0]);
	}

	public Object call(Object o, String name, int a) throws Exception {
		return call(o, name, new int[] { a });
	}

	public Object call(Object o, String name, int a, int b) throws Exception {
		return call(o, name, new int[] { a, b });
	}

	private Object call(Object o, String name, int[] args) throws Exception {
		Class[] types = new Class[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = new Integer(args[i]);
		}
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m.invoke(o, values);
			} catch (NoSuchMethodException e) {
			}
		}
		throw new NoSuchMethodException(name);
	}

	public int state() throws Exception {
		return ((Integer) get("state")).intValue();
	}

	public boolean alive() throws Exception {
		Thread t = (Thread) get("gameThread");
		return t != null && t.isAlive();
	}

	/** Waits until the canvas reaches the state, failing after a few seconds. */
	public void waitState(int state) throws Exception {
		for (int i = 0; i < 200 && state() != state; i++) {
			Thread.sleep(25);
		}
		if (state() != state) {
			throw new AssertionError("expected state " + state + " but was " + state() + ", thread alive " + alive());
		}
	}

	private void key(String name, int code) throws Exception {
		Method m = Canvas.class.getDeclaredMethod(name, new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(canvas, new Object[] { new Integer(code) });
	}

	public void keyDown(int code) throws Exception {
		key("keyPressed", code);
	}

	public void keyUp(int code) throws Exception {
		key("keyReleased", code);
	}

	/** Holds the key across a frame, then lets it go. */
	public void press(int code) throws Exception {
		hold(code, 160);
	}

	public void hold(int code, int millis) throws Exception {
		key("keyPressed", code);
		Thread.sleep(millis);
		key("keyReleased", code);
		Thread.sleep(130);
	}

	public static void frames(int n) throws Exception {
		Thread.sleep(n * 111L);
	}
}
