/*
 * Checks that a race paused through the right soft key's menu stands still and then goes on from
 * the same distance. It checks this both within one run and after the MIDlet restarts. A second
 * test checks that the phone's own pause and resume leave the number of game loop threads
 * unchanged. Fields of the race canvas are read by reflection through the phone test kit, and
 * distances are compared before and after each pause.
 */
package com.nokia.mid.appl.raci;

import static com.nokia.mid.appl.raci.Raci.*;
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueTheRaceLeftByTheMenuAndAfterARestart() {
        start(MIDLET);
        newGame();
        hold(ACCELERATE);
        waitUntil("moving", 10000, () -> getInt(race(), "speed") > 20);
        release(ACCELERATE);
        pauseByMenu();
        int left = getInt(race(), "distance");
        // If any frame still ran during the pause, the distance read after this 300 ms wait would
        // differ from the one read just before it.
        sleep(300);
        assertEquals("held still", left, getInt(race(), "distance"));
        pick("Continue");
        waitUntil("the same race goes on", 5000, () -> current() == race() && getInt(race(), "distance") > left);

        pauseByMenu();
        int saved = getInt(race(), "distance");
        // The restart brings the race back at the distance that was read while paused, so the
        // saved race must survive the MIDlet being stopped and started again.
        restart();
        assertEquals("the race is back", saved, getInt(race(), "distance"));
        press('1');
        waitMenu();
        assertTrue(text(), text().startsWith("Raci\nContinue\nNew game"));
        pick("Continue");
        waitUntil("it goes on from there", 10000, () -> current() == race() && getInt(race(), "distance") > saved);
        // State 2 is the same racing state that newGame waits for, so the restored race is running
        // again rather than restarting its lights.
        assertEquals(2, state());
    }

    @Test
    public void thePhonesPauseHoldsTheRaceAndItsResumeKeepsOneGameLoop() {
        start(MIDLET);
        newGame();
        // The count is taken before pauseApp, so a resume that started a second loop would make
        // the final assertion fail.
        int loops = gameLoops();
        pauseApp();
        assertTrue("held", (Boolean) call(race(), "isPaused"));
        resumeApp();
        hold(ACCELERATE);
        waitUntil("the race goes on", 10000, () -> getInt(race(), "speed") > 20);
        release(ACCELERATE);
        assertEquals("one game loop", loops, gameLoops());
    }

    /** Threads running the MIDlet's loop. */
    static int gameLoops() {
        // Each thread counts once at most: the break stops scanning its stack after the first
        // frame of the MIDlet's run method, even if run appears in it more than once.
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(MIDLET) && e.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }
}
