/*
 * Shows a title image and title music, opens the shared menu after five seconds of idling or on a
 * key press, and handles the commands of both its own menu and the race screen's menu. Play and
 * Continue call GameMIDlet.requestRace and raise startRequested, which the game thread polls to
 * switch to the race. One Form is reused for the hall of fame and for the key help; each time it
 * remembers the displayable to return to and empties itself on back.
 */
package com.nokia.mid.appl.raci;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public class TitleScreen extends BaseScreen
{
    private ScoreTable scores;
    private boolean firstPaint = true;
    private Image titleImage;
    private Form hallOfFameForm;
    private GameScreen raceView;
    private boolean musicPending = true;
    private boolean startRequested;
    private Displayable returnScreen;
    private int menuChoice;
    private int idleTime = 0;
    
    public void setRaceView(GameScreen race)
    {
    	raceView = race;
    }

    private void startSelected()
    {
        // Play (choice 1) asks for a new race, Continue (choice 2) asks to resume the existing
        // one.
        super.midlet.requestRace(menuChoice == 1);
        startRequested = true;
        menuChoice = 0;
    }

    public void onBack()
    {
        // A value far past 5000 ms keeps advance() from opening the menu by itself.
        idleTime = 100000;
    }

    public synchronized void commandAction(Command command, Displayable displayable)
    {
        Display display;
        // For a List selection, super.commandAction calls this method again with the mapped
        // Command, since this screen is its own listener and the race screen's; the outer call,
        // holding SELECT_COMMAND, then matches no branch and returns.
        super.commandAction(command, displayable);
        if(command == BaseScreen.exitCommand)
        {
            super.midlet.requestQuit();
            return;
        }

        if(displayable == this.hallOfFameForm && command == BaseScreen.formBackCommand)
        {
            display = Display.getDisplay(super.midlet);
            // Going back to the title suppresses the automatic menu, and the form is emptied so
            // the next hall of fame or key help starts blank.
            if(this.returnScreen == this)
            {
                this.idleTime = 100000;
            }

            display.setCurrent(this.returnScreen);
            this.returnScreen = null;
            while(this.hallOfFameForm.size() > 0)
            {
                this.hallOfFameForm.delete(0);
            }
        }
        else if(command == BaseScreen.playCommand)
        {
            this.menuChoice = 1;
            this.startSelected();
        }
        else if(command == BaseScreen.continueCommand)
        {
            this.menuChoice = 2;
            this.startSelected();
        }
        else if(command == BaseScreen.keysCommand)
        {
            this.hallOfFameForm.setTitle(Strings.get(11));
            // The eight arguments are the device names of the keys mapped to the FIRE, LEFT, RIGHT
            // and DOWN game actions, in the order shown.
            this.hallOfFameForm.append(Strings.format(1, new String[]{this.getKeyName(this.getKeyCode(FIRE)), this.getKeyName(this.getKeyCode(FIRE)), this.getKeyName(this.getKeyCode(LEFT)), this.getKeyName(this.getKeyCode(FIRE)), this.getKeyName(this.getKeyCode(RIGHT)), this.getKeyName(this.getKeyCode(LEFT)), this.getKeyName(this.getKeyCode(RIGHT)), this.getKeyName(this.getKeyCode(DOWN))}));
            display = Display.getDisplay(super.midlet);
            this.returnScreen = display.getCurrent();
            display.setCurrent(this.hallOfFameForm);
        }
        else
        {
            if(command != BaseScreen.hallOfFameCommand)
            {
                return;
            }

            display = Display.getDisplay(super.midlet);
            this.showHallOfFame(display.getCurrent());
        }
    }

    private void showHallOfFame(Displayable screen)
    {
        this.hallOfFameForm.setTitle(Strings.get(9));
        if(this.scores != null)
        {
            // Only row 0 is listed, one StringItem per entry with the name as label and the score
            // as text.
            int row = 0;
            for(int i = 0; i < this.scores.getEntriesPerRow(); ++i)
            {
                this.hallOfFameForm.append(new StringItem(this.scores.getName(row, i), "" + this.scores.getScore(row, i)));
            }
        }

        this.returnScreen = screen;
        Display.getDisplay(super.midlet).setCurrent(this.hallOfFameForm);
    }

    public void initialize(Object resources) throws Exception
    {
        super.initialize(resources);
        this.hallOfFameForm = new Form("");
        this.hallOfFameForm.addCommand(BaseScreen.formBackCommand);
        this.hallOfFameForm.setCommandListener(this);
        SoundPlayer.init(1);
    }

    public void setScores(ScoreTable scores)
    {
        this.scores = scores;
    }

    public void start()
    {
        try
        {
            // The image is reloaded on each start because stop() drops it; a failed load leaves it
            // null and drawTitleImage then draws nothing.
            this.titleImage = Image.createImage("/title.png");
            DeviceControl.setLights(0, 100);
        }
        catch(Exception ex)
        {
        }

        this.menuChoice = 0;
        this.startRequested = false;
        this.firstPaint = true;
        super.start();
    }

    public void resetIdle()
    {
    	this.idleTime = 100000;
    }
    
    public void advance(int elapsedTime, int totalTime)
    {
        try
        {
        	this.idleTime += elapsedTime;
        	
        	// Open the menu once the idle time crosses five seconds
        	if(this.idleTime >= 5000 && this.idleTime-elapsedTime < 5000) {
        		// True only on the tick that crosses 5000, e.g. 4990 + 20 = 5010; while idleTime
        		// sits at 100000 it never fires.
        		this.showMenu(0);
        	}
        	
            // musicPending is never set back to true, so the title music plays only on the first
            // advance of this instance.
            if(this.musicPending)
            {
                this.musicPending = false;
                SoundManager.playTitle();
            }

            // Unless a choice of 1 or 2 is set, each frame sleeps 10 ms.
            switch(this.menuChoice)
            {
                case 1:
                case 2:
                    break;
            	default:
	                Thread.sleep(10);
		            break;
            }
        }
        catch(Exception ex)
        {
        }

    }

    public void drawScreen(Graphics g)
    {
        // Only the first paint after start or showNotify clears the screen and draws the image;
        // later repaints draw nothing over it.
        if(this.firstPaint)
        {
            if(Display.getDisplay(super.midlet).isColor())
            {
                g.setColor(0, 0, 0);
            }
            else
            {
                g.setColor(255, 255, 255);
            }

            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }

        if(this.firstPaint)
        {
            this.firstPaint = false;
            this.drawTitleImage(g);
        }
    }

    private void drawTitleImage(Graphics g)
    {
        if(this.titleImage == null)
        {
            return;
        }

        // The image is centred in a 128×128 box that is itself centred on screen, e.g. a 176×208
        // screen and a 128×100 image put the box at (24, 40) and the image at (24, 54); anchor 20
        // is Graphics.TOP | Graphics.LEFT.
        int startX = (this.getWidth() - 128) / 2;
        int startY = (this.getHeight() - 128) / 2;
        int imageX = startX + (128 - this.titleImage.getWidth()) / 2;
        int imageY = startY + (128 - this.titleImage.getHeight()) / 2;
        g.drawImage(this.titleImage, imageX, imageY, 20);
    }

    public void onKeyPressed(int keyCode, int actionCode) {
    	// Any key but the right softkey, which keyPressed already turns into the menu, opens the
    	// menu too.
    	this.showMenu(0);
    }
    
    public void showNotify()
    {
        super.showNotify();
        // Forces the full redraw after another displayable has covered the canvas.
        this.firstPaint = true;
    }

    public void stop()
    {
        super.stop();
        SoundPlayer.release();
        SoundManager.stopCurrent();
        // Suppresses the automatic menu until idleTime is set again and releases the title image
        // until the next start.
        this.idleTime = 100000;
        this.titleImage = null;
    }

    public boolean isStartRequested()
    {
        return startRequested;
    }
}
