import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BomberMan3D extends MIDlet {

    private static MainCanvas mainCanvas;

    private static BomberMan3D ins = null;

    public final void startApp() {
        if (ins != null) {
            return;
        }
        ins = this;
        Thread.yield();
        mainCanvas = new MainCanvas(this);
        Display display = Display.getDisplay(this);
        display.setCurrent(mainCanvas);
        Thread gameThread = new Thread(mainCanvas);
        gameThread.setPriority(10);
        gameThread.start();
    }

    public static final BomberMan3D getInstance() {
        return ins;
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
