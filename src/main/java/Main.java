/*
 * MIDlet that creates one GameCanvas up front, shows it on each start, and has it clean up on
 * destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	private GameCanvas canvas;

	public Main() {
		canvas = new GameCanvas(this);
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {	
	}

	public void destroyApp(boolean unconditional) {
		System.out.println("shutting down");
		// Runs whether or not the destroy is unconditional.
		canvas.cleanup();
	}
}
