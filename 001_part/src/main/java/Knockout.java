import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Knockout extends MIDlet {

	public Display display;
	public GameCanvas game;
	public LogoCanvas lg;

	public Knockout() {

		display = Display.getDisplay(this);

		// LogoCanvas is invoked here.
		lg = new LogoCanvas(this);
	}

	protected void startApp() {
		display.setCurrent(lg);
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
