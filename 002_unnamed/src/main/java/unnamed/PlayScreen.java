/*
 * Provides the play state machine on top of BaseScreen: beginPlay enters running (4) and swaps the
 * ok and cancel softkeys for help and exit, startEnding enters ending (7), and onTick moves to
 * exiting (8) once the ending has lasted more than three seconds. isActive, isTransitioning and
 * isExiting classify the current state for subclasses, and elapsedMillis measures from
 * stateStartTime, which each of those transitions resets. Key 0 and the exit softkey open a
 * confirmation dialog; the help softkey opens the dialog manager's menu.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class PlayScreen extends BaseScreen
{

    /**
     * Unnamed values 5 and 6 still count as transitioning; only 8 counts as exiting.
     */
    private final byte stateIdle = 0;
    private final byte stateStart = 1;
    private final byte stateRunning = 4;
    private final byte stateEnding = 7;
    private final byte stateExiting = 8;
    private final byte stateClosing = 9;
    /**
     * onTick leaves the ending state once elapsedMillis exceeds this.
     */
    private final short endingDurationMs = 3000;
    /**
     * Derived from the width in load: for a 176-pixel screen cellSize is 35, centerX 88 and
     * wideSize 140.
     */
    public short cellSize;
    public short centerX;
    public short wideSize;
    /**
     * The byte last passed to beginPlay.
     */
    public byte returnState;
    private long stateStartTime;
    public Command okCommand;
    public Command cancelCommand;
    public Command helpCommand;
    public Command exitCommand;

    public PlayScreen()
    {
    }

    public final boolean isActive()
    {
        return getState() == stateRunning;
    }

    public final boolean isTransitioning()
    {
        byte currentState = getState();
        return currentState > stateRunning && currentState < stateExiting;
    }

    public final boolean isExiting()
    {
        byte currentState = getState();
        return currentState >= stateExiting && currentState < stateClosing;
    }

    /**
     * After Integer.MAX_VALUE milliseconds in one state, about 24.8 days, the cast wraps to a
     * negative value.
     */
    public final int elapsedMillis()
    {
        return (int)(System.currentTimeMillis() - stateStartTime);
    }

    /**
     * Hook called at the end of startEnding with the caller's byte; empty here.
     */
    public void onEnding(byte state)
    {
    }

    public final void endPlay(byte state)
    {
        startEnding(state, false);
    }

    public final void confirmQuit()
    {
        Entity.resourceLoader.pause();
        dialogManager.showDialog(this, (byte)2, StringTable.exitTitle, StringTable.exitMessage);
    }

    public final void showHelp()
    {
        Entity.resourceLoader.pause();
        dialogManager.showMenu(this);
    }

    public final void returnToMenu()
    {
        Entity.resourceLoader.setScreen((byte)0);
    }

    /**
     * Play screens are shown on the shared loader, which is itself the Displayable.
     */
    public Displayable createDisplayable()
    {
        return Entity.resourceLoader;
    }

    /**
     * Also registers this screen as the loader's command listener, so the softkeys reach
     * commandAction.
     */
    public void load()
        throws IOException
    {
        cellSize = (short)(width / 5);
        centerX = (short)(width / 2);
        wideSize = (short)(cellSize * 4);
        okCommand = new Command(StringTable.okSoftkey, Command.OK, 0);
        cancelCommand = new Command(StringTable.cancelSoftkey, Command.CANCEL, 1);
        helpCommand = new Command(StringTable.helpSoftkey, Command.HELP, 1);
        exitCommand = new Command(StringTable.exitSoftkey, Command.EXIT, 1);
        Entity.resourceLoader.setCommandListener(this);
    }

    /**
     * With paused true this restarts play: it passes through the start state, removes help and
     * exit, calls beginPlay(0), which a subclass may override, and reloads the sound and vibration
     * switches before the base class records the flag. With false only the base class is told.
     */
    public void setPaused(boolean paused, long currentTime)
    {
        if(paused)
        {
            setState(stateStart);
            Entity.resourceLoader.removeCommand(helpCommand);
            Entity.resourceLoader.removeCommand(exitCommand);
            beginPlay((byte)0);
            // Before the save store has loaded its slots are -1, and isFlagSet then reports true.
            Entity.resourceLoader.soundEnabled = Entity.resourceLoader.getSaveStore().isFlagSet(SaveStore.soundSlot);
            Entity.resourceLoader.vibrationEnabled = Entity.resourceLoader.getSaveStore().isFlagSet(SaveStore.vibrationSlot);
        }
        super.setPaused(paused, currentTime);
    }

    public void pause(long currentTime)
    {
    }

    public void release()
    {
    }

    /**
     * Subclasses call this after resetting their own state; it adds the play softkeys and
     * unpauses.
     */
    public void beginPlay(byte nextState)
    {
        setState(stateRunning);
        returnState = nextState;
        Entity.resourceLoader.removeCommand(okCommand);
        Entity.resourceLoader.removeCommand(cancelCommand);
        Entity.resourceLoader.addCommand(helpCommand);
        Entity.resourceLoader.addCommand(exitCommand);
        stateStartTime = System.currentTimeMillis();
        setPaused(false, stateStartTime);
    }

    public void startEnding(byte state, boolean immediate)
    {
        // Timing starts before the state change, so the ending delay in onTick counts from here.
        stateStartTime = System.currentTimeMillis();
        setState(stateEnding);
        Entity.resourceLoader.removeCommand(helpCommand);
        Entity.resourceLoader.removeCommand(exitCommand);
        onEnding(state);
    }

    /**
     * Fills the whole screen with lightColor only when a repaint is pending; the clip is reset
     * first so the fill is not limited by an earlier clip.
     */
    public void paintContent(Graphics graphics)
    {
        if(dirty)
        {
            short screenHeight = super.getHeight();
            graphics.setClip(0, 0, width, screenHeight);
            graphics.setColor(lightColor);
            graphics.fillRect(0, 0, width, screenHeight);
        }
    }

    public void onTick(long currentTime)
    {
        switch(getState())
        {
        default:
            break;

        case stateEnding:
            // Example: an ending that began at time t switches to exiting on the first tick after
            // t + 3000 and redisplays screen 2.
            if(elapsedMillis() > endingDurationMs)
            {
                setState(stateExiting);
                stateStartTime = currentTime;
                Entity.resourceLoader.showScreen((byte)2);
            }
            break;
        }
    }

    /**
     * Command 2 goes to the main screen and 3 redisplays screen 2.
     */
    public void handleCommand(byte command)
    {
        switch(command)
        {
        case 2:
            Entity.resourceLoader.setScreen((byte)0);
            break;

        case 3:
            Entity.resourceLoader.showScreen((byte)2);
            break;

        default:
            break;
        }
    }

    public void onKeyPressed(int keyCode)
    {
        // The base class still receives key 0 after the confirmation dialog is opened.
        if(keyCode == Canvas.KEY_NUM0)
            confirmQuit();
        super.onKeyPressed(keyCode);
    }

    /**
     * Only help and exit are handled here; other commands are left to subclasses.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == helpCommand)
            showHelp();
        if(command == exitCommand)
            confirmQuit();
    }
}
