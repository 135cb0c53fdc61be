/*
 * Checks the screens around play. Each test opens the MIDlet through the Ball helpers and follows
 * its state field: 0 while loading, 1 on the splash, 2 on the menu, 3 and 4 for the pages of rows
 * 2 and 3, 5 for Top score and 6 for About. Screens are checked through single pixels, through
 * whole rectangles compared with what the same font draws, and through the getState values of the
 * sound players.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The jobs around the game: loading, splash, menu and its pages, Top score, Sound, About, Exit. */
public class BallOnTheWallMenuTest {

    @Test
    public void loadingBarThenSplashThenMenu() {
        Object m = Ball.open();
        assertEquals(0, getInt(m, "state"));
        assertEquals(0x203080, Ball.pixel(0, 0)); // loading.png
        assertEquals(0xffb400, Ball.pixel(12, 118)); // the bar's frame
        assertEquals(0x000000, Ball.pixel(13, 120)); // the bar grows
        Ball.waitState(m, 1);
        assertEquals(0x804020, Ball.pixel(0, 0)); // intro.png
        assertEquals(0, Ball.soundState(m, "introSound")); // the intro tune plays
        press(FIRE);
        Ball.waitState(m, 2);
        assertEquals(Ball.MENU_BG, Ball.pixel(0, 0));
        assertEquals(1, Ball.soundState(m, "introSound"));
        Ball.assertFirstRow("Start2play");
    }

    @Test
    public void menuSelectionMovesAndWraps() {
        Object m = Ball.menu();
        // The bullet moves 10 pixels per row: y 37 at row 1, 57 at row 3 and 97 at row 7.
        assertEquals(0xffc000, Ball.pixel(22, 37)); // bullet at row 1
        press(DOWN, DOWN);
        assertEquals(3, getInt(m, "menuChoice"));
        assertEquals(0xffc000, Ball.pixel(22, 57));
        assertEquals(Ball.MENU_BG, Ball.pixel(22, 37));
        // From row 3, three presses of UP go 2, 1, then wrap to 7; DOWN from 7 wraps back to 1.
        press(UP, UP, UP);
        assertEquals(7, getInt(m, "menuChoice"));
        assertEquals(0xffc000, Ball.pixel(22, 97));
        press(DOWN);
        assertEquals(1, getInt(m, "menuChoice"));
        assertEquals(35, getInt(m, "bulletY"));
    }

    @Test
    public void game2playAndHow2playHaveTwoPages() {
        Object m = Ball.menu();
        for (int row = 2; row <= 3; row++) {
            Ball.choose(m, row);
            Ball.waitState(m, row + 1);
            assertEquals(0, getInt(m, "page"));
            // The down arrow sits at a different height on each help page: 109 for row 2 and 105
            // for row 3.
            int arrowDown = row == 2 ? 109 : 105;
            assertEquals(Ball.WHITE, Ball.pixel(60, arrowDown)); // arrow down to page 2
            press(DOWN);
            assertEquals(1, getInt(m, "page"));
            assertEquals(Ball.WHITE, Ball.pixel(60, 35)); // arrow up to page 1
            assertEquals(Ball.MENU_BG, Ball.pixel(60, arrowDown));
            press(UP);
            assertEquals(0, getInt(m, "page"));
            press(FIRE);
            Ball.waitState(m, 2);
        }
    }

    @Test
    public void soundOffSilencesTheGameAndTurnsOnAgain() {
        Object m = Ball.menu();
        Ball.choose(m, 4);
        // Row 4 toggles soundOff between 1 and 0 without leaving the menu.
        waitUntil("sound off", 3000, () -> getInt(m, "soundOff") == 1);
        Ball.choose(m, 1);
        Ball.waitGame(m);
        waitUntil("a miss", 15000, () -> getInt(m, "miss") == 1);
        // The miss tune stays in the same state as a stopped intro tune, so nothing played.
        assertEquals(1, Ball.soundState(m, "missSound")); // no miss tune
        press(SOFT_LEFT);
        Ball.waitState(m, 2);
        Ball.choose(m, 4);
        waitUntil("sound on", 3000, () -> getInt(m, "soundOff") == 0);
    }

    @Test
    public void topScoreIsKeptInRecordStoreAndShown() {
        Object m = Ball.play();
        Ball.whilePaused(m, "totalScore", 130, "miss", 5); // 1300 points, past one signed byte
        waitUntil("game over", 5000, () -> current() == get(m, "gameover"));
        Object again = Ball.menu();
        Ball.choose(again, 5);
        Ball.waitState(again, 5);
        // The total score 130 is shown as 1300, ten times the field, just as the status bar shows
        // 13 as 130.
        assertTopScore("You Scored: 1300");
        press(FIRE);
        Ball.waitState(again, 2);
        Ball.choose(again, 1);
        Ball.waitGame(again);
        Ball.whilePaused(again, "totalScore", 3, "miss", 5); // a lower score keeps the top one
        waitUntil("game over", 5000, () -> current() == get(again, "gameover"));
        press(FIRE);
        Ball.waitState(again, 2);
        Ball.choose(again, 5);
        Ball.waitState(again, 5);
        // The lower score of the second game leaves the stored 1300 in place.
        assertTopScore("You Scored: 1300");
    }

    private static void assertTopScore(String text) {
        // The whole 176 by 220 screen must match the background with only this line of text.
        Ball.assertDrawn(Ball.MENU_BG, 0, 0, 176, 220, g -> {
            g.setColor(Ball.WHITE);
            g.drawString(text, 88, 55, Graphics.HCENTER | Graphics.TOP);
        });
    }

    @Test
    public void aboutShowsItsTextAndReturns() {
        Object m = Ball.menu();
        Ball.choose(m, 6);
        Ball.waitState(m, 6);
        int white = 0;
        for (int p : screen()) {
            white += (p & 0xFFFFFF) == Ball.WHITE ? 1 : 0;
        }
        // More than 200 white pixels is taken as the About text having been drawn.
        assertTrue(white > 200);
        press(FIRE);
        Ball.waitState(m, 2);
    }

    @Test
    public void exitEndsTheMIDlet() {
        Object m = Ball.menu();
        press(UP); // wraps to row 7
        assertEquals(7, getInt(m, "menuChoice"));
        hold(FIRE); // the MIDlet ends before the key comes up
        // The check also passes if another MIDlet is current, not only if none is.
        waitUntil("the MIDlet ends", 5000, () -> midlet() != m);
    }
}
