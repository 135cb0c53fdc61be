/*
 * Checks the soft key menu during a race: Continue and Back each resume it, and Exit ends the
 * MIDlet.
 */
package com.nokia.mid.appl.raci;

import static com.nokia.mid.appl.raci.Raci.*;
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class RaceMenuTest {

    /**
     * Racing means the race canvas is on screen and not paused; the race's own isPaused is asked,
     * since the canvas stays the same object across pauses.
     */
    static boolean racing() {
        return current() == race() && !(Boolean) call(race(), "isPaused");
    }

    @Test
    public void softKeyMenuContinueBackAndExit() {
        start(MIDLET);
        press('1');
        pick("New game");
        waitUntil("the race", 5000, RaceMenuTest::racing);
        pauseByMenu();
        assertEquals("Raci\nContinue\nNew game\nTop scores\nInstructions", text());
        pick("Continue");
        waitUntil("the race again", 5000, RaceMenuTest::racing);

        pauseByMenu();
        command("Back");
        waitUntil("the race after Back", 5000, RaceMenuTest::racing);

        pauseByMenu();
        Object game = midlet();
        command("Exit");
        waitUntil("the game ends", 5000, () -> midlet() != game);
    }
}
