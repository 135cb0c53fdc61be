/*
 * Starts the application: on first launch it shows the splash canvas and starts a worker thread
 * that initialises the shared engine, registers screens through the registerScreens hook, opens
 * the save store and waits until the splash has been up for six seconds. The worker then calls the
 * startGame hook, stops the splash and enters the engine's screens; later startApp calls resume
 * the engine instead. A startup exception replaces the display with an error form whose exit
 * command destroys the app.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SplashMIDlet extends MIDlet implements CommandListener, Runnable {
  public GameCanvas engine;
  private SplashCanvas splash;
  private Thread worker;
  private long startTime;
  private String appName;
  private Form errorForm;
  private StringItem errorText;
  private Command exitCommand;
  /**
   * Static, so it is shared by every instance; while the worker is still loading, a repeated
   * startApp does nothing because neither branch applies.
   */
  private static boolean firstRun = true;

  public void registerScreens() throws IOException {
  }

  public void startApp() {
    try {
      if (firstRun && worker == null) {
        splash = new SplashCanvas();
        splash.loadProperties(this);
        splash.titleImage = Image.createImage("/title.png");
        Display.getDisplay(this).setCurrent(splash);
        startTime = System.currentTimeMillis();
        splash.startAnimation();
        startWorker();
      } else if (!firstRun) {
        engine.enterScreen(false, true);
      }
    } catch (Exception ex) {
      showError(ex.toString());
    }
  }

  public void startWorker() {
    // Touching StringTable here loads the strings on the calling thread, so showError can use them
    // later.
    StringTable.ensureLoaded();
    worker = new Thread(this);
    worker.start();
  }

  public void pauseApp() {
    try {
      // The empty catch also absorbs engine still being null before the worker assigns it.
      engine.pause();
    } catch (Exception ex) {
    }
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    // A non-forced destroy is refused by throwing.
    if (!unconditional)
      throw new MIDletStateChangeException();
    try {
      engine.releaseScreens();
    } catch (Exception ex) {
    }
  }

  private void showError(String message) {
    String messageBasic = StringTable.startFailure + '\'' + appName + "'... "
      + message;
    errorForm = new Form(StringTable.errorTitle);
    errorText = new StringItem(null, messageBasic);
    exitCommand = new Command(StringTable.exitSoftkey, Command.EXIT, 0);

    errorForm.append(errorText);
    errorForm.addCommand(exitCommand);
    errorForm.setCommandListener(this);
    Display.getDisplay(this).setCurrent(errorForm);
  }

  public void commandAction(Command command, Displayable screen) {
    if (command == exitCommand) {
      try {
        destroyApp(true);
        notifyDestroyed();
      } catch (Exception ex) {
      }
    }
  }

  public void startGame() {
  }

  public void run() {
    try {
      appName = getAppProperty("App-Name");
      engine = GameCanvas.getInstance();
      engine.initialize(this);
      Thread.yield();
      this.registerScreens();
      engine.getSaveStore().open();

      // keep the splash visible for at least six seconds
      long drawTime = System.currentTimeMillis() - startTime;
      long minSplashTime = 6000;
      // If loading took 2500 ms, the worker sleeps another 3500 ms.
      if (drawTime < minSplashTime)
        Thread.sleep(minSplashTime - drawTime);
      startGame();
      splash.stopAnimation();
      firstRun = false;
      engine.enterScreen(true, true);
    } catch (Exception ex) {
      ex.printStackTrace();
      showError(ex.toString());
    }
  }
}
