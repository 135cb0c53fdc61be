/*
 * Forwards each MIDP lifecycle callback to one statically shared GameEngine, which the constructor
 * creates before startApp can run.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	public static cMIDlet instance;
	public static GameEngine engine;
	public static long buildStamp = 2306697437463511041L;

	public cMIDlet() {
		instance = this;
		engine = new GameEngine();
	}

	public void startApp() {
		engine.start();
	}

	public void pauseApp() {
		engine.pause();
	}

	public void destroyApp(boolean unconditional) {
		engine.destroy();
		// Reports the MIDlet as destroyed only after the engine's own teardown has returned.
		notifyDestroyed();
	}
}
