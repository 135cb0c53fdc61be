/*
 * Canvas that drives the game loop. A java.util.Timer runs RepaintTask, whose renderFrame has the
 * active screen update and draw into a fixed 176×183 offscreen image, then requests a repaint that
 * copies that image to the display. The needsRepaint flag is a handshake between the two:
 * renderFrame sets it and skips ticks until paint clears it, so updates never outrun painting. Key
 * presses and soft-key commands go to activeScreen, and the timer stops and restarts as the canvas
 * is hidden and shown.
 */
package renrinia;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends Canvas implements CommandListener
{
    /**
     * When false, the constructor attaches no commands or listener, so soft keys reach only
     * keyPressed.
     */
    boolean commandsEnabled = true;
    GameAppBase midlet;
    public Image offscreenImage = null;
    public Graphics offscreenGraphics = null;
    public BaseScreen activeScreen = null;

    boolean needsRepaint;
    Timer frameTimer;
    int screenHeight;
    int screenWidth;

    GameState scene = null;
    TextInputScreen nameEntry = null;
    boolean wasHidden = false;

    static final byte STATE_INIT = 0;
    static final byte STATE_PLAYING = 1;
    static final byte STATE_PAUSED = 2;
    static final byte STATE_OVER = 3;
    static final byte STATE_MENU = 4;
    static final byte STATE_SAVE = 5;
    static final byte STATE_EXIT = 6;

    Command leftCommand;  
    Command rightCommand;
  
    Command defaultLeftCommand = null;
    Command defaultRightCommand = null;
    Command selectCommand = null;
    Command pauseCommand = null;
    Command resumeCommand = null;
    Command exitCommand = null;
    Command saveCommand = null;
    Command backCommand = null;
    Command continueCommand = null;

    Random random = new Random();
    public int randomRange(int low, int high) 
    {
        // A negative draw is negated, then folded into high-low+1 buckets with both bounds
        // inclusive; for low 1 and high 6, a draw of 20 gives 20%6+1 = 3.
        int result = random.nextInt();
        if (result < 0)
            result = -result;
        return result%(1+high-low) + low;
    }

    boolean active = true;
    static class RepaintTask extends TimerTask {
        private final GameScreen screen;
        private int counter;
        public RepaintTask(GameScreen screen) {
            this.screen = screen;
            this.counter = 0;
        }

        public void run() {            
            screen.renderFrame();
        }
    }

    public GameScreen(GameAppBase midlet)
    {
        this.midlet = midlet;
        offscreenGraphics = null;
        needsRepaint = true;
        // The buffer size is fixed here rather than taken from getWidth and getHeight, so drawing
        // and the repaint area stay 176 by 183.
        screenHeight = 183;
        screenWidth = 176;

        // Create the game scene
        scene = new GameState();
        activeScreen = scene;
        // The command labels below are chosen from scene.language, which is read only after this
        // init call.
        scene.init(this);
        nameEntry = new TextInputScreen();
        nameEntry.init(this);
        
        offscreenImage=Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreenImage.getGraphics();

        // Blank placeholders keep both soft keys mapped; their CANCEL and OK types decide which
        // key code commandAction forwards.
        defaultLeftCommand = new Command("", Command.CANCEL, 0);
        defaultRightCommand = new Command("", Command.OK, 1);

        switch (scene.language)
        {
            case 1:
                selectCommand = new Command("选择", Command.OK, 0);
                pauseCommand = new Command("暂停", Command.OK, 0);
                resumeCommand = new Command("继续", Command.OK, 0);
                exitCommand = new Command("退出", Command.CANCEL, 1);
                saveCommand = new Command("保存", Command.OK, 0);
                backCommand = new Command("返回", Command.CANCEL, 1);
                continueCommand = new Command("继续", Command.OK, 0);
                break;
            default:
                selectCommand = new Command("Select", Command.OK, 0);
                pauseCommand = new Command("Pause", Command.OK, 0);
                resumeCommand = new Command("Resume", Command.OK, 0);
                exitCommand = new Command("Exit", Command.CANCEL, 1);
                saveCommand = new Command("Save", Command.OK, 0);
                backCommand = new Command("Back", Command.CANCEL, 1);
                continueCommand = new Command("Continue", Command.OK, 0);
                break;
        };

        if (commandsEnabled)
        {
            setCommands(defaultLeftCommand, defaultRightCommand);
            setCommandListener(this);
        }
    }

    protected void setCommands(Command left, Command right)
    {
        if (leftCommand != null) removeCommand(leftCommand);
        if (rightCommand != null) removeCommand(rightCommand);

        leftCommand = left;
        rightCommand = right;

        addCommand(leftCommand);
        addCommand(rightCommand);
    }

    protected void showNotify()
    {
        // Clearing the flag lets renderFrame draw again even if a paint was lost while hidden; the
        // timer restarts only if hideNotify stopped it.
        needsRepaint = false;
        if (wasHidden)
        {
            wasHidden = false;
            startTimer(10);
        }
    }

    protected void hideNotify()
    {
        wasHidden = true;
        stopTimer();
    }

    public void paint(Graphics g)
    {
        // The image is copied only when a frame is pending, and clearing the flag releases
        // renderFrame for the next frame; a system repaint with no pending frame draws nothing.
        if (needsRepaint)
        {
            if (offscreenImage != null) {
                g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            needsRepaint = false;
        }
    }

    public void commandAction(Command c, Displayable s) 
    { 
        // OK commands are sent as key code -7 and all others as -6, so they take the same path as
        // the hardware soft keys.
        if (c.getCommandType() == Command.OK)
            activeScreen.onKeyPressed(-7);
        else
            activeScreen.onKeyPressed(-6);
    }

    public void startTimer(int frameDelay)
    {
        // Any running timer is cancelled first, so repeated calls leave one timer; a cancelled
        // Timer cannot be scheduled again, hence the new instance.
        stopTimer();
        RepaintTask t = new RepaintTask(this );
        frameTimer = new Timer();
        frameTimer.schedule(t, 0, frameDelay);
    }

    public void stopTimer()
    {
        if (frameTimer == null)
            return;
        frameTimer.cancel();
        frameTimer = null;
    }

    public void renderFrame()
    {
        if (offscreenGraphics == null)
            return;

        // The previous frame has not been painted yet, so this tick is dropped.
        if (needsRepaint)
            return;

        if (activeScreen == null)
            return;

        activeScreen.update();

        needsRepaint = true;
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
    }

    public void drawSprite(int x, int y, int w, int h, int imageX, int imageY, ImageHolder image)
    {
        if (image.image == null || offscreenGraphics == null)
            return;
        // The clip is set to the w×h target box and the sheet is shifted so its point (imageX,
        // imageY) lands at (x, y); a 16×16 frame at sheet (32, 0) drawn at (10, 20) places the
        // sheet at (-22, 20). The clip is then reset to the full buffer.
        offscreenGraphics.setClip(x, y, w, h);
        offscreenGraphics.drawImage(image.image, x-imageX, y-imageY, Graphics.TOP | Graphics.LEFT);            
        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    protected void keyPressed(int keyCode)
    {
        activeScreen.onKeyPressed(keyCode);
    }
    protected void keyReleased(int keyCode)
    {
        activeScreen.onKeyReleased(keyCode);
    }
}
