import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas and runs it until the game asks to exit.
 */
public class Sync_Tennis extends MIDlet {

	public static Sync_Tennis midlet;

	public static Display display;

	private GameCanvas canvas;

	public Sync_Tennis() {
		midlet = this;
	}

	public void startApp() {
		// Called again after a pause; the canvas and its thread are made only once.
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new GameCanvas();
			display.setCurrent(canvas);
			canvas.start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
		notifyDestroyed();
	}
}
