/*
 * Entry point: the constructor records a static instance so quit() can end the app from anywhere,
 * and startApp shows a BombCanvas and starts its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Fleep   extends MIDlet {

	private static Fleep instance = null;
	private   BombCanvas canvas = null;
	
	public Fleep() {
		instance = this;
	}
	
	public void startApp() {
		// The phone calls startApp again on resume, when the game already runs.
		if (canvas != null)
			return;
		canvas = new BombCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
		}

	public void pauseApp() {
		}

	public void destroyApp(boolean unconditional) {
		}
	
	/**
	 * Relies on the constructor having set instance, and clears it afterwards.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
