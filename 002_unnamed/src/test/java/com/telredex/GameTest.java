/*
 * These tests run the full game from a temporary JAD that copies the shipped manifest with Demo
 * set to false. They run in name order, and each one begins at the menu. Fixed deals come from
 * deal(). The tests then drive the board with key presses and wait on its states: 5 when settled,
 * 11 when no moves are left, and 12 for a bonus. The game's own states are 7 for Game Over and 4
 * for play.
 */
package com.telredex;

import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The full game: the shipped manifest with this test's own Demo: false, so the tests begin behind the trial check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the Exit test last
public class GameTest extends Play {
    /** A deal where (3,3)-(3,4) makes no line, and (3,5)-(4,5) makes one with a cascade after it (dice 0, 1, 2, ...). */
    static final String[] CASCADE = {"50030660", "11643103", "15115603", "36462425", "32015200", "06254233", "23002430", "21646465"};
    /** A deal whose one line, (1,2)-(0,2), leaves no move once the dice refill it. */
    static final String[] LAST_MOVE = {"00461350", "13002461", "24613502", "35024613", "46135024", "50246135", "61350246", "02461350"};
    /** A deal where (0,3)-(1,3) makes a line of 2s in the top row; three 0s dropping into it make a row of seven. */
    static final String[] ROW_OF_SEVEN = {"00212003", "34526345", "56134561", "23456123", "61234560", "45601234", "12345612", "66066115"};

    @BeforeClass
    public static void fullGame() throws Exception {
        // The JAD is deleted when the JVM exits, so each run writes its own.
        Path jad = Files.createTempFile("full-game", ".jad"); // this run's own, gone when its JVM ends
        jad.toFile().deleteOnExit();
        // Only the Demo line of the manifest changes. Everything else is shipped as it is.
        Files.writeString(jad, Files.readString(Path.of("target/classes/META-INF/MANIFEST.MF")).replace("Demo: true", "Demo: false"));
        start(MIDLET, jad.toString());
    }

    @Before
    public void menu() {
        running();
        assertFalse((Boolean) get(canvas(), "demo"));
    }

    @Test
    public void mode0SwapsBackOrMatchesWithCascades() {
        play(0);
        deal(CASCADE);
        Object game = part(2), board = board();
        // FIRE picks (3,3) and RIGHT swaps it with (3,4). No line forms, so the gems swap back.
        // The score stays 0, and gems[3][3] is again 6, the fourth digit of "36462425".
        press(FIRE, RIGHT);
        waitUntil("the gems swap back", 5000, () -> getInt(board, "state") == 5);
        assertEquals(0, getInt(game, "score"));
        assertEquals(6, ((byte[][]) get(board, "gems"))[3][3]);
        press(RIGHT, RIGHT, FIRE, DOWN);
        waitUntil("the board settles", 10000, () -> getInt(board, "state") == 5);
        // One cascade follows the scoring swap, giving at least two matches in all.
        assertEquals(1, getInt(game, "cascades"));
        assertTrue(getInt(game, "matches") >= 2);
        assertTrue(getInt(game, "score") > 20);
        quit();
    }

    @Test
    public void idlingShowsAHint() {
        play(0);
        Object[][] tiles = (Object[][]) get(board(), "tiles");
        set(board(), "stateTime", System.currentTimeMillis() - 15000);
        // Moving stateTime back 15 seconds makes the board seem idle, so exactly two tiles start
        // blinking as the hint.
        waitUntil("two gems blink", 3000, () -> Arrays.stream(tiles).flatMap(Arrays::stream).filter(t -> (Long) get(t, "blinkStart") != 0).count() == 2);
        quit();
    }

    @Test
    public void aFullBarGivesABonusLevel() {
        play(0);
        deal(CASCADE);
        set(timer(), "timeOffset", 179000);
        press(RIGHT, RIGHT, FIRE, DOWN);
        // timeOffset at 179000 leaves the bar almost full, so this swap's points fill it and start
        // bonus state 12.
        waitUntil("the bonus", 10000, () -> getInt(board(), "state") == 12);
        assertNotNull(get(part(2), "popup"));
        assertTrue(shows(0xfff08010));
        assertEquals(2, getInt(board(), "bonusLevel"));
        int score = getInt(part(2), "score");
        waitUntil("the board settles", 15000, () -> getInt(board(), "state") == 5);
        // The bonus adds at least 9 * 20 = 180 points and takes time back off the bar.
        assertTrue(getInt(part(2), "score") >= score + 9 * 20);
        assertTrue(getInt(timer(), "timeOffset") < 179000);
        quit();
    }

    @Test
    public void noMovesLeftEndsTheGameWithResults() {
        play(0);
        deal(LAST_MOVE);
        Object game = part(2);
        // These keys make the (1,2)-(0,2) swap of LAST_MOVE. Its one line scores 10, and after it
        // no move is left.
        press(UP, UP, LEFT, FIRE, UP);
        waitUntil("no more moves", 10000, () -> getInt(board(), "state") == 11);
        assertEquals("No more moves", ((String[]) get(game, "messageLines"))[0]);
        waitUntil("Game Over", 5000, () -> getInt(game, "state") == 7);
        assertEquals("Game Over", ((String[]) get(game, "messageLines"))[0]);
        assertTrue(shows(0xffc0c0c0));
        waitForResults();
        assertEquals(10, getInt(game, "score"));
        command("OK");
        running();
        // The best score is kept both on part 1 and on the menu canvas, and both must agree.
        int best = getInt(part(1), "bestScore");
        assertTrue(best >= 10);
        assertEquals(best, getInt(current(), "bestScore"));
    }

    @Test
    public void timedModesRunTheirBarAndWarnOfLowTime() {
        choose(RIGHT);
        assertEquals(1, getInt(part(2), "mode"));
        // Mode 1's bar starts at 60 percent.
        waitUntil("the bar at 60%", 3000, () -> getInt(part(2), "barPercent") == 60);
        quit();
        play(2);
        // Mode 2 runs for 90000 ms. Moving startTime back 88 s at 892 leaves 2 s, enough to
        // trigger the low-time warning and then the end.
        assertEquals(90000, call(timer(), "getTotalTime"));
        int left = getInt(part(2), "barPercent");
        assertTrue(left > 30 && left <= 40);
        set(timer(), "startTime", System.currentTimeMillis() - 88000);
        waitUntil("the low-time warning", 3000, () -> (Long) get(timer(), "lastWarnTime") != 0);
        waitUntil("time is up", 8000, () -> getInt(part(2), "state") == 7);
        waitForResults();
        command("OK");
        running();
    }

    @Test
    public void optionsAreKeptInTheRecordStore() {
        choose(DOWN);
        Object list = get(part(1), "menu");
        assertSame(list, current());
        // FIRE toggles the first option and DOWN, FIRE the second. Save stores both, and the
        // restart reads them back from the record store as 0.
        press(FIRE, DOWN, FIRE);
        command("Save");
        restart();
        running();
        Vector<?> flags = (Vector<?>) get(part(1), "flags");
        assertEquals(Arrays.asList((byte) 0, (byte) 0), flags);
        choose(DOWN);
        press(FIRE);
        // Cancel drops the toggle just made, so the first option stays unchecked.
        command("Cancel");
        assertEquals(false, call(get(part(1), "menu"), "isChecked", 0));
        choose();
        assertFalse((Boolean) get(canvas(), "soundEnabled"));
        assertFalse((Boolean) get(canvas(), "vibrationEnabled"));
        quit();
    }

    @Test
    public void helpTopicsFromTheMenuAndInGame() {
        choose(DOWN, DOWN);
        // The help topics form is held by the dialog manager stored statically on BaseScreen.
        Object topics = get(get(gameClass("unnamed.BaseScreen"), "dialogManager"), "menuForm");
        assertSame(topics, current());
        press(FIRE);
        waitUntil("the rules", 5000, () -> message().contains("neighbouring gems"));
        command("OK");
        assertSame(topics, current());
        command("Back");
        running();
        choose();
        command("Help");
        assertSame(topics, current());
        press(DOWN, FIRE);
        waitUntil("the keys", 5000, () -> message().contains("0 quits"));
        command("OK");
        command("Back");
        assertSame(canvas(), current());
        // State 4 shows that the game resumes after leaving Help.
        assertEquals(4, getInt(part(2), "state"));
        quit();
    }

    @Test
    public void creditsShowTheVersion() {
        choose(DOWN, RIGHT);
        waitUntil("the credits", 5000, () -> message().contains("Telredex"));
        assertTrue(message(), message().contains("Version: 1.1.0 Library: 1.1.0.0008"));
        command("OK");
        running();
    }

    @Test
    public void exitAndKeyZeroAskBeforeQuitting() {
        choose();
        command("Exit");
        // The expected title starts with a space.
        assertEquals(" Quit game", current().getTitle());
        assertTrue(message().contains("Quit this game?"));
        command("No");
        assertSame(canvas(), current());
        assertEquals(4, getInt(part(2), "state"));
        // Key ZERO brings up the same quit question as Exit.
        press(ZERO);
        command("Yes");
        running();
    }

    @Test
    public void aWordWiderThanTheLineStandsWhole() {
        Object font = get(canvas(), "fontSmall");
        // A word wider than 60 pixels gets a line of its own and is not split. Every line,
        // including the last, ends with a newline.
        assertEquals("A\nSupercalifragilisticexpialidocious\nword\n",
                call(gameClass("unnamed.DialogManager"), "wrapText", "A Supercalifragilisticexpialidocious word", font, 60));
    }

    @Test
    public void aRowOfSevenScoresAsTheLongestLine() {
        play(0);
        deal(ROW_OF_SEVEN);
        set(canvas(), "random", new Random(2) {
            int n;

            // The first three nextInt calls return 0, so the three gems that drop in are 0s and
            // complete a top row of seven.
            public int nextInt() {
                return n++ < 3 ? 0 : super.nextInt();
            }
        });
        press(UP, UP, UP, FIRE, DOWN);
        waitUntil("the board settles", 15000, () -> getInt(board(), "state") == 5);
        assertEquals(7, getInt(part(2), "longestLine"));
        assertTrue(getInt(part(2), "score") >= 10 + 50);
        quit();
    }

    @Test
    public void aGemFallingInShowsItsLowerPart() {
        Class<?> gem = gameClass("unnamed.GemSprite");
        int size = (Integer) call(gem, "getFrameWidth");
        // The sheet holds 8 by 16 frames of size pixels each. Every frame is red in its top half
        // and blue in its bottom half.
        Image sheet = Image.createImage(8 * size, 16 * size); // each frame red above, blue below
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 8 * size, 16 * size);
        g.setColor(0x0000ff);
        for (int y = size / 2; y < 16 * size; y += size) {
            g.fillRect(0, y, 8 * size, size / 2);
        }
        Object art = get(gem, "gemImage");
        Object tile = ((Object[][]) get(board(), "tiles"))[0][0];
        int top = getInt(board(), "top");
        Image view = Image.createImage(176, 208);
        set(gem, "gemImage", sheet);
        try {
            // The gem is drawn half a frame above the board's top, so the first pixel row at top
            // comes from the frame's lower, blue half.
            call(gem, "drawStrip", tile, view.getGraphics(), 10, top - size / 2, 0, 0); // half of it above the board
        } finally {
            set(gem, "gemImage", art);
        }
        int[] px = new int[1];
        view.getRGB(px, 0, 1, 11, top, 1, 1);
        assertEquals(0xff0000ff, px[0]);
    }

    @Test
    public void aBestScoreAbove32767IsKept() {
        play(0);
        deal(LAST_MOVE);
        set(part(2), "score", 40000);
        press(UP, UP, LEFT, FIRE, UP);
        waitForResults();
        command("OK");
        running();
        restart();
        running();
        // The best score is 40000 plus the 10 points of the LAST_MOVE line, giving 40010. That is
        // above 32767, so it must survive the restart undamaged.
        assertEquals(40010, getInt(part(1), "bestScore"));
    }

    @Test
    public void comboTimeIsAddedOncePerTurn() {
        play(0);
        deal(CASCADE);
        press(RIGHT, RIGHT, FIRE, DOWN);
        waitUntil("the board settles", 10000, () -> getInt(board(), "state") == 5);
        // Combos are capped at 4. Each adds {0, 2, 3, 5} percent of 180000. For example, a combo
        // of 2 adds 2 * 180000 / 100 = 3600.
        int combo = Math.min(getInt(board(), "comboCount"), 4);
        assertTrue(combo >= 2);
        assertEquals(new int[] {0, 2, 3, 5}[combo - 1] * 180000 / 100, getInt(timer(), "timeOffset"));
        quit();
    }

    @Test
    public void aLanguageWithNoStringsOfItsOwnStartsInEnglish() {
        Locale before = Locale.getDefault();
        // German has no string table of its own, so the English text must load. The finally block
        // restores the locale and restarts the game.
        Locale.setDefault(Locale.GERMAN);
        try {
            restart();
            running();
            assertEquals("Ready!", get(gameClass("unnamed.StringTable"), "ready"));
        } finally {
            Locale.setDefault(before);
            restart();
        }
    }

    @Test
    public void aSoundThatFailedToLoadLetsTheGamePause() {
        play(0);
        Object[] sounds = (Object[]) get(canvas(), "sounds");
        Object last = sounds[5];
        sounds[5] = null; // as a phone leaves it when the last sound fails to load
        try {
            command("Help");
            assertSame(get(get(gameClass("unnamed.BaseScreen"), "dialogManager"), "menuForm"), current());
            command("Back");
            assertSame(canvas(), current());
            Object tile = ((Object[][]) get(board(), "tiles"))[3][3];
            long flash = (Long) get(tile, "lastFlashTime");
            // A change in lastFlashTime shows that the game loop runs again after Help is closed.
            waitUntil("the game runs again", 3000, () -> (Long) get(tile, "lastFlashTime") != flash);
        } finally {
            sounds[5] = last;
        }
        quit();
    }

    @Test
    public void whenExitIsChosenTheGameEnds() {
        Object game = midlet();
        // DOWN, DOWN, RIGHT select Exit. The test then sees the midlet instance change.
        choose(DOWN, DOWN, RIGHT);
        waitUntil("the game ends", 5000, () -> midlet() != game);
        assertNotEquals(MIDLET, midlet().getClass().getName());
    }
}
