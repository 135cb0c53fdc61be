/*
 * Hands the MIDlet lifecycle to one Game created in the constructor, forwarding start, pause and
 * destroy calls.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	public static cMIDlet instance;
	public static Game game;
	public static long buildStamp = 2306697437463511041L;

    public cMIDlet() {
        instance = this;
        game = new Game();
    }

    public final void startApp() {
        game.start();
    }

    public final void pauseApp() {
        game.pause();
    }

    public final void destroyApp(boolean unconditional) {
        game.destroy();
        // Reports the destroyed state to the platform.
        this.notifyDestroyed();
    }
}
