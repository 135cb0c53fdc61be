/*
 * Runs the application: the constructor wires a title screen and a race screen to a shared score
 * table and sound set, and one game thread, started by startApp, drives whichever screen is
 * current. run() loops, ticking the current screen (0 title, 1 race) and turning a start request
 * or a finished race into pendingAction, which handlePendingAction then applies on that same
 * thread. UI callbacks only set volatile flags such as pendingAction, newRace and quitRequested,
 * so screen switches happen between ticks. On quit the current screen is stopped, and the next
 * pass disposes both screens and calls notifyDestroyed unless destroyApp is waiting in join().
 */
package com.nokia.mid.appl.raci;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
    private Display display;
    private TitleScreen titleScreen;
    private RaceScreen raceCanvas;
    private volatile boolean firstRun;
    /**
     * -1 until startApp first shows the title, then 0 for the title screen and 1 for the race
     * screen.
     */
    private volatile int currentScreen = -1;
    private volatile boolean quitRequested = false;
    private volatile boolean loopDone = false;
    private volatile boolean newRace;
    private Thread gameThread;
    ScoreTable scores;
    /**
     * -1 means nothing pending, 0 switches to the title and 1 to the race; handlePendingAction
     * sets it back to -1.
     */
    private volatile int pendingAction = -1;
    /**
     * Set by destroyApp so the game thread skips notifyDestroyed for a destroy the system has
     * already begun.
     */
    private volatile boolean destroyPending = false;

    public GameMIDlet()
    {
        this.firstRun = true;
        try
        {
            GameContext context = new GameContext();
            this.raceCanvas = new RaceScreen();
            this.raceCanvas.setMidlet(this);
            this.raceCanvas.setContext(context);
            String date = Strings.format(4, new String[]{this.raceCanvas.getText(0)});
            // Replace the date placeholders of the default entry name with dashes
            int index;
            // Each check replaces only the first occurrence with a single dash, so a text of
            // "DD.MM.YYYY" becomes "-.-.-".
            if((index = date.indexOf("DD")) != -1)
            {
                date = date.substring(0, index) + "-" + date.substring(index + 2);
            }

            if((index = date.indexOf("MM")) != -1)
            {
                date = date.substring(0, index) + "-" + date.substring(index + 2);
            }

            if((index = date.indexOf("YYYY")) != -1)
            {
                date = date.substring(0, index) + "-" + date.substring(index + 4);
            }

            try
            {
                // One row of four entries where higher scores rank first; if the record store
                // cannot be used, scores stays null and every later use checks for that.
                this.scores = new ScoreTable("HallOfFame", date, 0, 1, 4, true);
            }
            catch(Throwable t)
            {
                this.scores = null;
            }

            this.display = Display.getDisplay(this);
            this.titleScreen = new TitleScreen();
            this.titleScreen.setScores(this.scores);
            this.titleScreen.setMidlet(this);
            this.titleScreen.initialize(null);
            // Both screens report menu selections to titleScreen, which turns them into race or
            // quit requests.
            this.titleScreen.setCommandListener(this.titleScreen);
            this.raceCanvas.setCommandListener(this.titleScreen);
            SoundManager.loadSounds(this);
            this.titleScreen.setRaceView(this.raceCanvas);
            // Continue is offered only if the race screen already reports a started race.
            BaseScreen.setContinueVisible(this.raceCanvas.isRaceStarted());
            return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            this.notifyDestroyed();
            return;
        }
    }

    public void startApp()
    {
        try
        {
            // The first call shows the title; later calls, after pauseApp, resume whichever screen
            // was current.
            if(this.firstRun)
            {
                this.titleScreen.start();
                DeviceControl.setLights(0, 100);
                this.display.setCurrent(this.titleScreen);
                this.pendingAction = -1;
                this.currentScreen = 0;
            }
            else if(this.currentScreen == 0)
            {
                this.titleScreen.resume();
            }
            else
            {
                this.raceCanvas.resume();
            }

            // The game thread is created once and keeps running across pause and resume.
            if(this.gameThread == null)
            {
                this.gameThread = new Thread(this);
                this.gameThread.start();
            }

            return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            this.notifyDestroyed();
            return;
        }
    }

    public void pauseApp()
    {
        if(this.currentScreen == 0)
        {
            this.titleScreen.suspend();
        }
        else
        {
            this.raceCanvas.suspend();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        this.quitRequested = true;
        try
        {
            if(this.gameThread != null)
            {
                this.destroyPending = true;
                // join() waits until run() has disposed both screens and returned.
                this.gameThread.join();
            }
        }
        catch(Exception ex)
        {
        }

    }

    public void requestRace(boolean newRace)
    {
        this.newRace = newRace;
        this.pendingAction = 1;
    }

    private void showTitleScreen()
    {
        if(this.currentScreen == 0)
        {
            return;
        }

        this.currentScreen = 0;
        boolean highScore = false;
        // A finished race that is no longer running is stopped and continue hidden, as there is
        // nothing to resume; otherwise the race is only suspended and continue follows
        // isRaceStarted().
        if(this.raceCanvas.isFinished() && !this.raceCanvas.isRaceStarted())
        {
            this.raceCanvas.stop();
            BaseScreen.setContinueVisible(false);
            if(this.scores != null)
            {
                highScore = this.scores.qualifies(0, this.raceCanvas.getScore());
            }
        }
        else if(!this.raceCanvas.isPaused())
        {
            this.raceCanvas.suspend();
            BaseScreen.setContinueVisible(this.raceCanvas.isRaceStarted());
        }
        else
        {
            BaseScreen.setContinueVisible(this.raceCanvas.isRaceStarted());
        }

        this.titleScreen.start();
        // resetIdle pushes idleTime past the five-second mark, so the menu opened here is not
        // opened again by TitleScreen.advance.
        this.titleScreen.resetIdle();
        this.titleScreen.showMenu(0);
    }

    private void handlePendingAction()
    {
        switch(this.pendingAction)
        {
            case 0: 
            {
                this.showTitleScreen();
                break;
            }
            case 1: 
            {
                this.showRace();
                break;
            }
            default: 
            {
                break;
            }
        }

        // Cleared for any value, so each request is handled once.
        this.pendingAction = -1;
    }

    public void requestQuit()
    {
        this.quitRequested = true;
    }

    private void showRace()
    {
        BaseScreen.setContinueVisible(true);
        this.titleScreen.stop();
        this.currentScreen = 1;
        if(this.newRace)
        {
            // An unfinished race is stopped before a fresh start, except on the very first race.
            if(!this.raceCanvas.isFinished() && !this.firstRun)
            {
                this.raceCanvas.stop();
            }

            this.raceCanvas.repaint();
            if(this.scores != null)
            {
                // The race gets the table's top entry (row 0, entry 0) as its best score, or 0
                // when no table was loaded.
                this.raceCanvas.setBestScore(this.scores.getScore(0, 0));
            }
            else
            {
                this.raceCanvas.setBestScore(0);
            }

            this.raceCanvas.start();
            this.display.setCurrent(this.raceCanvas);
        }
        else
        {
            // Continuing a finished race starts it afresh; an unfinished one resumes.
            if(this.raceCanvas.isFinished())
            {
                this.raceCanvas.start();
            }
            else
            {
                this.raceCanvas.resume();
            }

            this.display.setCurrent(this.raceCanvas);
        }

        // From now on startApp resumes the current screen instead of restarting the title.
        this.firstRun = false;
    }

    public void run()
    {
        // Last seen race-started state, compared on each pass to keep continue visibility in step.
        boolean raceStarted = this.raceCanvas.isRaceStarted();
        while(true)
        {
            if(this.loopDone)
            {
                this.raceCanvas.dispose();
                this.titleScreen.dispose();
                if(!this.destroyPending)
                {
                    this.notifyDestroyed();
                }

                return;
            }
            else
            {
                boolean requireHandler = false;
                // Each pass ticks only the current screen, and a title start request or a finished
                // race becomes pendingAction unless a request is already waiting.
                if(this.currentScreen == 0)
                {
                    this.titleScreen.tick();
                    requireHandler = this.titleScreen.isStartRequested();
                    if((requireHandler) && this.pendingAction == -1)
                    {
                        this.pendingAction = 1;
                    }
                }
                else if(this.currentScreen == 1)
                {
                    this.raceCanvas.tick();
                    requireHandler = this.raceCanvas.isFinished();
                    if((requireHandler) && this.pendingAction == -1)
                    {
                        this.pendingAction = 0;
                    }
                }

                if(!requireHandler && this.pendingAction == -1)
                {
                    if(raceStarted != this.raceCanvas.isRaceStarted())
                    {
                        raceStarted = this.raceCanvas.isRaceStarted();
                        BaseScreen.setContinueVisible(raceStarted);
                    }
                }
                else
                {
                    this.handlePendingAction();
                }

                // Quit is checked after the tick, so the current screen is stopped before the next
                // pass disposes both screens.
                if(this.quitRequested)
                {
                    if(this.currentScreen == 0)
                    {
                        this.titleScreen.stop();
                    }
                    else
                    {
                        this.raceCanvas.stop();
                    }

                    this.loopDone = true;
                }
            }
        }
    }
}
