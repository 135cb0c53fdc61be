/*
 * Adds frame pacing and lifecycle hooks to BaseScreen. advance stores its total time in
 * elapsedTime and passes the frame delta to update. drawScreen clears the whole canvas to black
 * before paintFrame draws. tick sleeps frameDelay after each BaseScreen tick. The empty update,
 * paintFrame and on methods are called from start, suspend, stop, hideNotify and dispose around
 * the BaseScreen calls.
 */
package com.nokia.mid.appl.raci;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The race canvas base: drives update/paintFrame from BaseScreen's loop and paces the frames
public class GameScreen extends BaseScreen
{
    private int frameDelay = 100;
    int elapsedTime;

    public void setContext(GameContext context) throws Exception
    {
        this.initialize(context);
        // SoundPlayer.vibrate uses this display, so it needs setContext to have run first.
        SoundPlayer.display = Display.getDisplay(this.midlet);
    }

    public String getText(int id)
    {
        return Strings.get(id);
    }

    public void update(int deltaTime, int currentTime)
    {
    }

    public void paintFrame(Graphics g)
    {
    }

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void onHideNotify()
    {
    }

    public void onUnload()
    {
    }

    public void onSave()
    {
    }

    public void advance(int elapsedTime, int totalTime)
    {
        // elapsedTime holds the total time, not the delta, which goes to update.
        this.elapsedTime = totalTime;
        this.update(elapsedTime, totalTime);
    }

    // The view is smaller than the canvas: clear what the last screen left around it
    public void drawScreen(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.paintFrame(g);
    }

    public void start()
    {
        super.start();
        this.onStart();
    }

    public void suspend()
    {
        super.suspend();
        this.onSave();
    }

    public void stop()
    {
        // The hooks run before BaseScreen's stop, while the screen is still set up.
        this.onStop();
        this.onSave();
        super.stop();
    }

    public void hideNotify()
    {
        this.onHideNotify();
        super.hideNotify();
    }

    public void dispose()
    {
        this.onUnload();
    }

    public void tick()
    {
        super.tick();
        try
        {
            // The 100 sleep limits the loop to about ten ticks a second, less the time each tick
            // takes.
            Thread.sleep(this.frameDelay);
        }
        catch(InterruptedException ex)
        {
        }
    }
}
