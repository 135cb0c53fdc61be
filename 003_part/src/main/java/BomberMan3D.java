/*
 * Starts the game once: the first startApp records this MIDlet as the shared instance, shows a
 * MainCanvas and runs it on its own maximum-priority thread. Pausing forwards to the canvas's
 * hideNotify, and quit or destroyApp end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BomberMan3D extends MIDlet {

    private static MainCanvas mainCanvas;

    private static BomberMan3D instance = null;

    public final void startApp() {
        // Later startApp calls, such as on resume, return here, so no second canvas or game thread
        // is made.
        if (instance != null) {
            return;
        }
        instance = this;
        Thread.yield();
        mainCanvas = new MainCanvas(this);
        Display display = Display.getDisplay(this);
        display.setCurrent(mainCanvas);
        Thread gameThread = new Thread(mainCanvas);
        gameThread.setPriority(Thread.MAX_PRIORITY);
        gameThread.start();
    }

    public static final BomberMan3D getInstance() {
        return instance;
    }

    public final void pauseApp() {
        mainCanvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void quit() {
        notifyDestroyed();
    }
}
