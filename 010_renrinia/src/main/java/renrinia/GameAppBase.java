/*
 * MIDlet lifecycle around a single GameScreen. The first start builds the screen, shows it and
 * starts its 10 ms frame timer. A later start shows whatever is current again and restarts the
 * timer. Pausing stops the timer and flushes pending repaints. Destruction also disposes the
 * second sound player and stores the scene volume.
 */
package renrinia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppBase extends MIDlet{
    boolean verbose = true;
	public GameScreen gameScreen;

	protected void pauseApp() {
		if (gameScreen != null){
			gameScreen.stopTimer();
			gameScreen.serviceRepaints();
		}
	}
	protected void startApp() throws MIDletStateChangeException {
		Displayable current = Display.getDisplay(this).getCurrent();
		// A null current displayable marks the very first start.
		if (current == null) {
			if (gameScreen == null){
				gameScreen = new GameScreen(this);
    		}
			Display.getDisplay(this).setCurrent(gameScreen);
			gameScreen.startTimer(10);
		}
		else{
			Display.getDisplay(this).setCurrent(current);
			if (gameScreen != null){
				gameScreen.startTimer(10);
			}
		}
	}
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (gameScreen != null){
			gameScreen.stopTimer();
			gameScreen.scene.players[1].disposePlayer();
			gameScreen.scene.saveData.saveVolume(gameScreen.scene.volume);
            if(verbose){
                System.out.println("volume saved in destroyApp()");
            }
			gameScreen = null;
		}
	}
}
