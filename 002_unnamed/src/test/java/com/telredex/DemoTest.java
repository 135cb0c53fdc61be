/*
 * These tests run the game as shipped, with Demo true. They run in name order, so the boot splash
 * comes first. Each later test reaches the menu through running() from Play.
 */
package com.telredex;

import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game as shipped: Demo: true. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the splash first, Buy last
public class DemoTest extends Play {

    @Test
    public void bootSplashShowsTheTitleAndItsBar() {
        // The MIDlet is started if none is running, or restarted otherwise, so the splash is the
        // first screen seen.
        if (midlet() == null) {
            start(MIDLET);
        } else {
            restart();
        }
        Object splash = current();
        assertEquals("unnamed.SplashCanvas", splash.getClass().getName());
        assertArrayEquals(new int[] {30, 150, 116, 6}, (int[]) get(splash, "barBounds"));
        // Both flags are set on every poll so the splash keeps repainting its background and bar
        // until the expected pixels appear.
        waitUntil("the title with its bar", 8000, () -> {
            set(splash, "needsBackground", true);
            set(splash, "needsBar", true);
            int[] px = screen();
            return px[0] == 0xff204080 && px[151 * 176 + 31] == 0xff7c0362;
        });
        running();
    }

    @Test
    public void menuShowsTheBestScoreAndLocksTheTimedModes() {
        running();
        Object menu = current();
        // Whatever these moves do, the check below shows that the selection ends on mode 0.
        press(UP, UP, LEFT, LEFT, UP, RIGHT);
        assertEquals(0, getInt(menu, "selectedIndex"));
        int[] px = screen();
        assertEquals(0xffc02020, px[50 * 176 + 130]); // DEMO badge
        assertEquals(0xff808080, px[100 * 176 + 65]); // greyed timed modes
        assertEquals(0xffe0c040, px[100 * 176 + 10]); // mode 0 highlighted
        boolean digits = false;
        // Any pixel in this box that differs from the panel colour 0xff306030 means the best
        // score's digits were drawn.
        for (int y = 72; y < 92; y++) {
            for (int x = 105; x < 169; x++) {
                digits |= px[y * 176 + x] != 0xff306030;
            }
        }
        assertTrue("the best score is drawn", digits);
    }

    @Test
    public void theDemoEndsAtItsFirstBonusWithBuyAndExit() {
        running();
        play(0);
        // With the CASCADE deal and timeOffset at 179000, a single scoring swap fills the bar and
        // reaches the bonus, board state 12.
        deal(GameTest.CASCADE);
        set(timer(), "timeOffset", 179000);
        press(RIGHT, RIGHT, FIRE, DOWN);
        waitUntil("the bonus", 10000, () -> getInt(board(), "state") == 12);
        waitUntil("the demo-over message", 15000, () -> message().contains("Thank you for playing the demo."));
        assertEquals(List.of("Buy", "Exit"), commands(current()).stream().map(Command::getLabel).collect(Collectors.toList()));
        // Buy ends the game, just as Exit would.
        command("Buy");
        waitUntil("the game ends", 5000, () -> !midlet().getClass().getName().equals(MIDLET));
    }
}
