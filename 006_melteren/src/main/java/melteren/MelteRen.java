/*
 * Serves as the MIDlet entry point. startApp shows the single game screen, creating it on the
 * first start, and pauseApp saves the screen's game mode and switches it to WAIT_MODE. A later
 * startApp restores the saved mode, and destroyApp writes the scores before exiting.
 */
package melteren;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MelteRen extends MIDlet {

    private MelteRenScreen gameScreen;
    /**
     * The value -999 means no mode has been saved yet.
     */
    private int oldmode = -999;

    public void showGame() {
        if (gameScreen == null) {
            gameScreen = new MelteRenScreen(this);
            Display.getDisplay(this).setCurrent(gameScreen);
            gameScreen.show();
        } else {
            Display.getDisplay(this).setCurrent(gameScreen);
            if (oldmode != -999) {
                gameScreen.gameMode = oldmode;
            }
        }
    }

    public void destroyApp(boolean arg0) {
        gameScreen.writeScores();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    protected void pauseApp() {
        oldmode = gameScreen.gameMode;
        gameScreen.gameMode = MelteRenScreen.WAIT_MODE;
        notifyPaused();
    }

    protected void startApp() {
        System.gc();
        showGame();
    }
}
