/*
 * Drives one whole race from the menu. The race goes through the start lights to green, then
 * accelerates and steers while the screen is checked for the car, the opponents and the black
 * border. The car is then moved to just before a checkpoint to see time added, and time is let run
 * out to reach the result, the loser tune and the score stored in the table.
 */
package com.nokia.mid.appl.raci;

import static com.nokia.mid.appl.raci.Raci.*;
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class NewGameTest {

    /**
     * Pixel colours searched for on the screen, compared on their low 24 bits by shows.
     */
    static final int CAR = 0xdc0000, OPPONENT = 0x0000c8, LAMP = 0xfff000;

    @Test
    public void startLightsDrivingCheckpointTimeOutAndResult() {
        start(MIDLET);
        press('1');
        pick("New game");
        // No lamp colour may show before the lights begin, so the later check proves the lamp was
        // drawn by the lights.
        assertFalse(shows(LAMP));
        waitUntil("the first lamp", 15000, () -> getInt(race(), "lightsLit") >= 1);
        assertTrue("lamp on the start gantry", shows(LAMP));
        waitUntil("green", 10000, () -> state() == 2);

        hold(ACCELERATE);
        hold(LEFT);
        waitUntil("speed", 10000, () -> getInt(race(), "speed") > 20);
        // Steering left must lower both the lane index below 3 and the player's offset below zero.
        assertTrue("steered left", getInt(race(), "laneIndex") < 3 && getInt(race(), "playerOffset") < 0);
        release(LEFT);
        assertTrue("car and opponents on the road", shows(CAR) && shows(OPPONENT));
        int[] rgb = screen();
        for (int i = 0; i < rgb.length; i++) {
            // The screen buffer is 176 pixels wide, so pixel i is at column i % 176 and row i /
            // 176. Every pixel outside the top-left 128x128 view must be black. For example, i =
            // 176*5 + 130 is column 130 of row 5, which must be 0.
            assertTrue("cleared around the 128x128 view", i % 176 < 128 && i / 176 < 128 || (rgb[i] & 0xffffff) == 0);
        }
        assertNotEquals("in a curve", 0, getInt(race(), "curveValue"));

        pauseByMenu(); // hold the race still, then put the car just before the checkpoint of 2000
        // Both fields are written again on each pass until they hold through a 300 ms wait,
        // because a frame that was still running could overwrite them.
        waitUntil("the car stays before the checkpoint", 5000, () -> { // a frame under way on a busy machine may undo it
            set(race(), "curveIndex", 6);
            set(race(), "segmentProgress", 1999);
            sleep(300);
            return getInt(race(), "curveIndex") == 6 && getInt(race(), "segmentProgress") == 1999;
        });
        int time = getInt(race(), "timeLeft");
        pick("Continue");
        hold(ACCELERATE);
        waitUntil("the checkpoint", 5000, () -> getInt(race(), "curveIndex") == 8);
        // More than 200 must have been added to timeLeft at the checkpoint.
        assertTrue("23 s more", getInt(race(), "timeLeft") > time + 200);

        pauseByMenu();
        set(race(), "timeLeft", 3);
        // timeLeft was set to 3 while paused, and accelerate is released, so the race runs out of
        // time within the 15 s wait.
        pick("Continue");
        release(ACCELERATE);
        waitUntil("time out", 15000, () -> state() == 4);
        int score = getInt(race(), "score");
        assertTrue(score > 0);
        // State 4 is the time-out. State 6, with a List shown, is the menu that follows the result
        // screen.
        waitUntil("the result, then the menu", 10000, () -> state() == 6 && current() instanceof javax.microedition.lcdui.List);
        assertSame("loser tune", sound("loserSound"), sound("currentSound"));
        // The race's score must equal entry (0, 0) of the MIDlet's score table.
        assertEquals("the score in the table", score, call(get(midlet(), "scores"), "getScore", 0, 0));
    }
}
