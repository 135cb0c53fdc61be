/*
 * A full-screen canvas base that owns the frame clock, the key routing and an in-app menu List
 * that stands in for softkey commands. tick() is the driver: while not paused it measures
 * wall-clock time, smooths it through recordFrame, hands the result to the advance() hook, and
 * repaints when this canvas is showing. Subclasses fill in drawScreen, advance and the onKey
 * hooks, while start, suspend, resume and stop move the active and paused flags that paint and
 * tick read. Commands added here go into a priority-sorted Vector that showMenu turns into List
 * rows, and a selected row is forwarded as its Command to the listener set with
 * setCommandListener.
 */
package com.nokia.mid.appl.raci;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class BaseScreen extends FullCanvas implements CommandListener
{
    private boolean paused = true;
    protected GameMIDlet midlet;
    boolean active = false;
    /**
     * Ring of running sums: each recorded delta is added to every slot, and the slot at frameIndex
     * is read and then cleared, so a slot holds the deltas added since it was last cleared.
     */
    private int[] frameTimes = new int[5];
    int averageFrame = 20;
    private int frameIndex;
    /**
     * Seed value in milliseconds for the averaging slots and for averageFrame before any frame has
     * been measured.
     */
    private int baseFrameTime = 20;
    /**
     * Upper bound on one measured delta, so a long stall feeds at most 500 ms into the average and
     * into totalElapsed.
     */
    private int maxFrameTime = 500;
    int totalElapsed;
    /**
     * Shared by every BaseScreen instance and created only once, in the first initialize() call
     * that finds them null.
     */
    static Command playCommand;
    static Command continueCommand;
    static Command keysCommand;
    static Command exitCommand;
    static Command formBackCommand;
    static Command hallOfFameCommand;
    /**
     * Read by refreshContinueCommand on every screen, so one setContinueVisible call reaches each
     * screen the next time it refreshes.
     */
    static boolean continueVisible = false;
    private List menuList;
    private Vector commands;
    private Command listBackCommand;
    private CommandListener commandListener;


    long lastTime;
    int selectedIndex;

    public BaseScreen()
    {
        super();
    }

    public void setMidlet(GameMIDlet midlet)
    {
        this.midlet = midlet;
    }

    public void initialize(Object resources) throws Exception
    {
        // Each screen gets its own menu List and list back command, while the game commands below
        // are static and shared.
        this.listBackCommand = new Command(Strings.get(2), Command.BACK, 2);
        this.menuList = new List(Strings.get(0), List.IMPLICIT);
        this.menuList.setCommandListener(this);
        this.menuList.addCommand(this.listBackCommand);
        this.commands = new Vector();
        if(BaseScreen.playCommand == null)
        {
            BaseScreen.formBackCommand = new Command(Strings.get(2), Command.BACK, 2);
            BaseScreen.continueCommand = new Command(Strings.get(3), Command.SCREEN, 1);
            BaseScreen.playCommand = new Command(Strings.get(12), Command.SCREEN, 2);
            BaseScreen.hallOfFameCommand = new Command(Strings.get(8), Command.SCREEN, 3);
            BaseScreen.keysCommand = new Command(Strings.get(10), Command.SCREEN, 5);
            BaseScreen.exitCommand = new Command(Strings.get(5), Command.EXIT, 8);
        }

        // These go through the overridden addCommand, so they land in the sorted menu Vector, and
        // exit goes on the List, rather than on the canvas itself.
        this.addCommand(BaseScreen.playCommand);
        this.addCommand(BaseScreen.keysCommand);
        this.addCommand(BaseScreen.hallOfFameCommand);
        this.addCommand(BaseScreen.exitCommand);
        this.resetFrameTiming();
    }

    public void drawScreen(Graphics g)
    {
    }

    public void onKeyPressed(int keyCode, int actionCode) {    	
    }

    public void onKeyReleased(int keyCode, int actionCode)
    {
    }

    public void onKeyRepeated(int keyCode, int actionCode)
    {
    }

    public void start()
    {
        this.refreshContinueCommand();
        this.active = true;
        this.paused = false;
        this.resetFrameTiming();
        // Starting the clock here keeps the time spent before start() out of the first frame
        // delta.
        this.lastTime = System.currentTimeMillis();
    }

    private void resetFrameTiming()
    {
        this.totalElapsed = 0;
        this.frameIndex = 0;
        this.frameTimes = new int[this.frameTimes.length];
        // Slot i receives baseFrameTime once for every idx >= i, that is length - i times, so five
        // slots with a base of 20 start as [100, 80, 60, 40, 20].
        for(int idx = this.frameTimes.length - 1; idx >= 0; --idx)
        {
            for(int innerIndex = idx; innerIndex >= 0; --innerIndex)
            {
                this.frameTimes[innerIndex] += this.baseFrameTime;
            }
        }

        this.averageFrame = this.baseFrameTime;
    }

    // Adds the elapsed time and updates the averaged frame time
    void recordFrame(int deltaTime)
    {
        if(deltaTime > this.maxFrameTime)
        {
            deltaTime = this.maxFrameTime;
        }

        // totalElapsed sums the clamped deltas since the last reset and is passed to advance() as
        // the total time.
        this.totalElapsed += deltaTime;
        int i = -1;
        while(true)
        {
            ++i;
            if(i >= this.frameTimes.length)
            {
                break;
            }

            this.frameTimes[i] += deltaTime;
        }

        // The read slot has collected one delta per call since it was cleared, so once every slot
        // has been cleared this is the integer mean of the last five deltas, e.g. steady 30 ms
        // deltas give 150 / 5 = 30; on the very first call with the seeded slots and a delta of 30
        // it gives (100 + 30) / 5 = 26.
        int average = this.frameTimes[this.frameIndex] / this.frameTimes.length;
        this.frameTimes[this.frameIndex] = 0;
        // The read position walks 0, 1, 2, 3, 4 and wraps back to 0.
        this.frameIndex = ++this.frameIndex % this.frameTimes.length;
        this.averageFrame = average;
    }

    public void suspend()
    {
        if(!this.paused)
        {
            this.paused = true;
        }
    }

    public void resume()
    {
        this.refreshContinueCommand();
        if(this.paused)
        {
            this.paused = false;
            this.active = true;
            this.refreshContinueCommand();
            // Resetting lastTime keeps the paused interval out of the next delta; without it the
            // first tick after resuming would see the whole pause, clamped to 500 ms.
            this.lastTime = System.currentTimeMillis();
        }
    }

    public void stop()
    {
        this.active = false;
        this.paused = false;
    }

    public void dispose() {
    }

    public void advance(int elapsedTime, int totalTime)
    {
    }

    public boolean isPaused()
    {
        return this.paused;
    }

    public void paint(Graphics g)
    {
        if(this.active)
        {
            this.drawScreen(g);
        }
        else
        {
            // While inactive drawScreen is skipped and the canvas is cleared, to black on colour
            // displays and to white otherwise.
            if(Display.getDisplay(this.midlet).isColor())
            {
                g.setColor(0, 0, 0);
            }
            else
            {
                g.setColor(255, 255, 255);
            }

            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    protected void keyPressed(int keyCode)
    {
        // The right softkey opens the menu at its first entry instead of reaching onKeyPressed.
        if(keyCode == FullCanvas.KEY_SOFTKEY2)
        {
            this.showMenu(0);
        }
        else
        {
            this.onKeyPressed(keyCode, this.getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Both softkeys and key code -5 are kept away from the release and repeat hooks.
        if(keyCode != FullCanvas.KEY_SOFTKEY1 && keyCode != FullCanvas.KEY_SOFTKEY2 && keyCode != -5)
        {
            this.onKeyReleased(keyCode, this.getGameAction(keyCode));
        }
    }

    protected void keyRepeated(int keyCode)
    {
        if(keyCode != FullCanvas.KEY_SOFTKEY1 && keyCode != FullCanvas.KEY_SOFTKEY2 && keyCode != -5)
        {
            this.onKeyRepeated(keyCode, this.getGameAction(keyCode));
        }
    }

    public void hideNotify()
    {
        // Pausing and resuming on visibility only applies to an active screen, so a stopped screen
        // stays stopped when it becomes visible again.
        if(this.active && !this.isPaused())
        {
            this.suspend();
        }
    }

    public void showNotify()
    {
        if(this.active && this.isPaused())
        {
            this.resume();
        }
    }
    
    public void tick() {
        try
        {
        	if(!this.isPaused()) 
        	{
	        	long currentTime = System.currentTimeMillis();
	        	// Wall-clock milliseconds since the previous tick, or since start() or resume()
	        	// last set lastTime.
	        	int delta = (int)(currentTime - this.lastTime);
	        	this.recordFrame(delta);
	        	this.lastTime = currentTime;
	        	// advance() gets the smoothed frame time rather than the raw delta, together with
	        	// the running total.
	        	this.advance(this.averageFrame, this.totalElapsed);
	        	// Painting happens only while this canvas is the current displayable, so nothing
	        	// is drawn behind the menu List or a form; serviceRepaints waits for that paint to
	        	// finish.
	        	if(Display.getDisplay(this.midlet).getCurrent() == this) {
	        		this.repaint();
	        		this.serviceRepaints();
	        	}
        	}
        	
        	Thread.yield();
        }
        catch(Exception ex)
        {
            // Exceptions from the hooks are printed and swallowed, so tick returns normally and
            // its caller can keep looping.
            ex.printStackTrace();
        }        
    }

    void refreshContinueCommand()
    {
        // Removing before adding keeps continueCommand in the Vector at most once, and with
        // priority 1 it sorts ahead of every other menu command.
        this.removeCommand(BaseScreen.continueCommand);
        if(BaseScreen.continueVisible)
        {
            this.addCommand(BaseScreen.continueCommand);
        }
    }

    public static void setContinueVisible(boolean visible)
    {
        BaseScreen.continueVisible = visible;
    }

    // Menu commands are kept sorted by priority; the exit command goes on the list itself
    public void addCommand(Command command)
    {
        // Exit is attached to the menu List as a real command and never becomes a List row.
        if(command == BaseScreen.exitCommand)
        {
            this.menuList.addCommand(BaseScreen.exitCommand);
        }
        else if(!this.commands.contains(command))
        {
            int insertAt = -1;
            for(int i = 0; i < this.commands.size(); ++i)
            {
                // A command is inserted before the first one with a strictly greater priority, so
                // equal priorities keep their insertion order: play (2), then keys (5), then hall
                // of fame (3) gives [play, hall of fame, keys], and continue (1) later goes to
                // index 0. contains() makes adding the same Command twice a no-op.
                if(((Command)this.commands.elementAt(i)).getPriority() > command.getPriority())
                {
                    insertAt = i;
                    break;
                }
            }

            if(insertAt == -1)
            {
                this.commands.addElement(command);
            }
            else
            {
                this.commands.insertElementAt(command, insertAt);
            }
        }
    }

    public void removeCommand(Command command)
    {
        if(command == BaseScreen.exitCommand)
        {
            this.menuList.removeCommand(BaseScreen.exitCommand);
        }
        else
        {
            this.commands.removeElement(command);
        }
    }

    public void setCommandListener(CommandListener listener)
    {
        this.commandListener = listener;
    }

    public void showMenu(int selectIndex)
    {
        Display display = Display.getDisplay(this.midlet);
        // Returning while the List is already current keeps the highlighted row from being reset.
        if(display.getCurrent() == this.menuList)
        {
            return;
        }

        this.refreshContinueCommand();
        if(this.menuList.size() > 0)
        {
            while(this.menuList.size() > 0)
            {
                this.menuList.delete(0);
            }
        }

        // Rows are built in Vector order, which commandAction relies on to map a selected row back
        // to its Command.
        for(int i = 0; i < this.commands.size(); ++i)
        {
            this.menuList.append(((Command)this.commands.elementAt(i)).getLabel(), null);
        }

        // An index outside the list leaves the List's default selection.
        if(this.menuList.size() > selectIndex)
        {
            this.menuList.setSelectedIndex(selectIndex, true);
        }

        display.setCurrent(this.menuList);
    }

    public void onBack() {
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        // Only a SELECT on this screen's List, the list back command and exit pass; every other
        // command, from any displayable, is ignored.
        if((displayable != this.menuList || command != List.SELECT_COMMAND) && command != this.listBackCommand && command != BaseScreen.exitCommand)
        {
            return;
        }

        if(command == this.listBackCommand)
        {
            // onBack runs before the canvas returns to the display, and the List is emptied so
            // showMenu rebuilds it next time.
            this.onBack();
            Display.getDisplay(this.midlet).setCurrent(this);
            while(this.menuList.size() > 0)
            {
                this.menuList.delete(0);
            }
        }
        else if(command == BaseScreen.exitCommand)
        {
            this.midlet.requestQuit();
        }
        else
        {
            this.selectedIndex = this.menuList.getSelectedIndex();
            // The selected row index doubles as the index into commands; the listener receives the
            // mapped Command with this canvas as the displayable, so a listener must be set before
            // any selection arrives.
            this.commandListener.commandAction(((Command)this.commands.elementAt(this.menuList.getSelectedIndex())), this);
        }
    }
}
