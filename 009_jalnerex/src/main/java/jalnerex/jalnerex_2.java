package jalnerex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// ======================================================================================================
//
// 								   MIDLET (Bubble Soccer)
//
// ======================================================================================================
public class jalnerex_2 extends MIDlet
{
	GameScreen screen;

	public void startApp()
	{
		if (screen==null) screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(screen);
	}

	public void pauseApp()
	{
		if (screen.menu==99) screen.key_menu_right = true; // MENU_PLAY : ouvre la pause, comme la touche BACK
	}

	public void destroyApp(boolean unconditional)
	{
	}

	// appele par GameScreen a la fin de run()
	void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
