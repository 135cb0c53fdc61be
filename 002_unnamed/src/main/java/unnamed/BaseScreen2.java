package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class BaseScreen2 extends BaseScreen
{

    private final byte stateIdle = 0;
    private final byte stateStart = 1;
    private final byte stateRunning = 4;
    private final byte stateEnding = 7;
    private final byte stateExiting = 8;
    private final byte stateClosing = 9;
    private final short animationDelayMs = 3000;
    public short cellSize;
    public short centerX;
    public short wideSize;
    public byte returnState;
    private long stateStartTime;
    public Command startCommand;
    public Command backCommand;
    public Command cancelCommand;
    public Command exitCommand;

    public BaseScreen2()
    {
    }

    public final boolean isActive()
    {
        return getState() == 4;
    }

    public final boolean isTransitioning()
    {
        byte currentState = getState();
        return currentState > 4 && currentState < 8;
    }

    public final boolean isExiting()
    {
        byte currentState = getState();
        return currentState >= 8 && currentState < 9;
    }

    public final int elapsedMillis()
    {
        return (int)(System.currentTimeMillis() - stateStartTime);
    }

    public void onPhaseEnd(byte state)
    {
    }

    public final void goToState(byte state)
    {
        setPhase(state, false);
    }

    public final void showConfirm()
    {
        Entity.resourceLoader.pause();
        themeManager.showDialog(this, (byte)2, StringTable.exitTitle, StringTable.exitMessage);
    }

    public final void showAlert()
    {
        Entity.resourceLoader.pause();
        themeManager.showMenu(this);
    }

    public final void returnToMenu()
    {
        Entity.resourceLoader.setScreen((byte)0);
    }

    public Displayable createDisplayable()
    {
        return Entity.resourceLoader;
    }

    public void load()
        throws IOException
    {
        cellSize = (short)(((Entity) this).width / 5);
        centerX = (short)(((Entity) this).width / 2);
        wideSize = (short)(cellSize * 4);
        startCommand = new Command(StringTable.okSoftkey, 4, 0);
        backCommand = new Command(StringTable.cancelSoftkey, 3, 1);
        cancelCommand = new Command(StringTable.helpSoftkey, 5, 1);
        exitCommand = new Command(StringTable.exitSoftkey, 7, 1);
        ((Displayable)Entity.resourceLoader).setCommandListener(this);
    }

    public void setPaused(boolean paused, long currentTime)
    {
        if(paused)
        {
            setState((byte)1);
            ((Displayable)Entity.resourceLoader).removeCommand(cancelCommand);
            ((Displayable)Entity.resourceLoader).removeCommand(exitCommand);
            beginPlay((byte)0);
            Entity.resourceLoader.soundEnabled = Entity.resourceLoader.getMenuScreen().isFlagSet(SaveStore.firstOptionSlot);
            Entity.resourceLoader.vibrationEnabled = Entity.resourceLoader.getMenuScreen().isFlagSet(SaveStore.secondOptionSlot);
        }
        super.setPaused(paused, currentTime);
    }

    public void pause(long currentTime)
    {
    }

    public void onEnter()
    {
    }

    public void beginPlay(byte nextState)
    {
        setState((byte)4);
        returnState = nextState;
        ((Displayable)Entity.resourceLoader).removeCommand(startCommand);
        ((Displayable)Entity.resourceLoader).removeCommand(backCommand);
        ((Displayable)Entity.resourceLoader).addCommand(cancelCommand);
        ((Displayable)Entity.resourceLoader).addCommand(exitCommand);
        stateStartTime = System.currentTimeMillis();
        setPaused(false, stateStartTime);
    }

    public void setPhase(byte state, boolean immediate)
    {
        stateStartTime = System.currentTimeMillis();
        setState((byte)7);
        ((Displayable)Entity.resourceLoader).removeCommand(cancelCommand);
        ((Displayable)Entity.resourceLoader).removeCommand(exitCommand);
        onPhaseEnd(state);
    }

    public void paintContent(Graphics graphics)
    {
        if(((Entity) this).dirty)
        {
            short halfHeight = (short)super.getHeight2();
            graphics.setClip(0, 0, ((Entity) this).width, halfHeight);
            graphics.setColor(lightColor);
            graphics.fillRect(0, 0, ((Entity) this).width, halfHeight);
        }
    }

    public void onTick(long currentTime)
    {
        switch(getState())
        {
        default:
            break;

        case 7:
            if(elapsedMillis() > 3000)
            {
                setState((byte)8);
                stateStartTime = currentTime;
                Entity.resourceLoader.showScreen((byte)2);
            }
            break;
        }
    }

    public void handleCommand(byte command)
    {
        getState();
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
        if(keyCode == 48)
            showConfirm();
        super.onKeyPressed(keyCode);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(command == cancelCommand)
            showAlert();
        if(command == exitCommand)
            showConfirm();
    }
}
