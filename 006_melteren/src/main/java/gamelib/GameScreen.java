/*
 * Abstract game canvas that also runs as a thread body. It gathers the shared menu strings, screen
 * and playfield sizes, and menu item indices. Subclasses supply opening, closing and the run loop.
 */
package gamelib;

import javax.microedition.lcdui.Canvas;

public abstract class GameScreen extends Canvas implements Runnable
{
	// =============	Array definitions 	=================================================
    public static final String[] options = { "Start game", "Hi-Scores", "Vibra", "Sound", "About", "Help" };
    
    // =============	String definitions	=================================================
    public static final String STR_OK = "OK";
    public static final String STR_CANCEL = "CANCEL";
    public static final String STR_BACK = "BACK";
    public static final String STR_HISCORES = "Hi-Scores";
    public static final String STR_START = "START!";
    public static final String STR_GAMEOVER = "Game Over";
    public static final String STR_WELLDONE = "Well done";
    public static final String STR_PAUSE = "<PAUSED>";
    public static final String STR_ENDGAME = "End game?";
    public static final String STR_YES = "YES";
    public static final String STR_NO = "NO";
    public static final String STR_BONUS = "Bonus";
    /**
     * The leading space lets this follow a count directly, as in "3 Firebombs".
     */
    public static final String STR_FIREBOMBS = " Firebombs";
    public static final String STR_ENTERNAME = "Enter name";
    /**
     * The leading space lets this follow an option name, as in "Vibra is ON".
     */
    public static final String STR_ON = " is ON";
    public static final String STR_OFF = " is OFF";
    public static final String STR_SCORE = "Score:";
    public static final String STR_EXIT = "EXIT";
    public static final String STR_CPAUSE = "PAUSE";
    public static final String STR_PLEASE_WAIT = "Please wait";
    public static final String STR_VERSION = "Version: ";
    public static final String STR_EMPTY = "(elite)";
    public final static String PREFIX = "/v600";		//prefix where are stored all DATA
    
  //Begin constants
    public static final int PLAYERJUMPHEIGHT = 140;
    public static final int SCREEN_OFFSET = 0;
    public static final int SCREEN_POSX = 3;
    public static final int SCREEN_POSY = 0;
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 182;
    public static final int GRID_X = 5;
    public static final int GRID_Y = 7;
    /**
     * This is the only constant here that is not final, so it can be changed at run time.
     */
    public static int KEY_SOFTKEY1 = 9;
    public static final int PLAYFIELD_WIDTH = 170;
    public static final int PLAYFIELD_HEIGHT = SCREEN_HEIGHT;
    /**
     * At 0, no extra pixels are added to the clip on any side.
     */
    public final static int CLIPSIZE_ADD = 0;	//CLIPPING ADD NUMBER OF PIXELS EVERY SIDE
    //END constants
    
    // =============	Integer definitions	============================================
    public final static byte START_GAME = 0, HISCORE = 1, VIBRA = 2, SOUND = 3,
							ABOUT = 4, HELP = 5, EXIT = 6;
    // =============	Function methods defintions	============================================
    //TOP-LEVEL contol handling
    public abstract void close();
    public abstract void show();
    public abstract void run();
}
