/*
 * Application entry point: on construction it creates the logo canvas and shows it on start. The
 * game canvas is built only when CreateGameCanvas is called. exitMIDlet clears the display, then
 * tells the platform it has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Knockout extends MIDlet {

	public Display display;
	public GameCanvas game;
	public LogoCanvas logoCanvas;

	public Knockout() {

		display = Display.getDisplay(this);

		// LogoCanvas is invoked here.
		logoCanvas = new LogoCanvas(this);
	}

	protected void startApp() {
		display.setCurrent(logoCanvas);
	}

	protected void pauseApp() {
	}

	public void CreateGameCanvas() {
		game = new GameCanvas(this);
	}

	protected void destroyApp(boolean unconditional) {
		System.gc();
		display.setCurrent(null);
	}

	public void exitMIDlet() {
		destroyApp(true);
		notifyDestroyed();
	}
}
