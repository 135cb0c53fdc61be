/*
 * Drives the game with key presses, commands and reflective field access, and every test starts at
 * the main menu after a fresh start or a restart. Tests follow the game's flow through the screen
 * object's gameMode field, so the mode constants must match the numbers the screen uses. The
 * helpers build on each other: startGame goes from the menu through START to GAME, and touch keeps
 * moving the player onto a target until a condition holds. collectBombs and dieOnce are built on
 * touch. The last tests set fields or call methods directly, so they can check a rule without
 * playing up to it.
 */
package melteren;

import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/** MelteRen's jobs, each from the MIDlet's own start, driven by keys and commands. */
public class MelteRenTest {

    /**
     * These are the gameMode numbers that waitMode, startGame and the assertions compare against.
     */
    static final int PAUSE = -1, GAME = 1, GAMEOVER = 2, NEXTLEVEL = 3, DIE = 4, WAIT = 10, START = 11,
            ABOUT = 12, HISCORE = 13, ENTER_NAME = 14, MENU = 50;

    /**
     * Read again after every restart, because the restarted MIDlet has a new screen object.
     */
    Object s; // the MelteRenScreen

    @Before
    public void startAtMenu() {
        // A running instance of the same MIDlet is restarted rather than started again, which
        // keeps the stored high scores and settings that later tests read back after restart.
        if (midlet() != null && midlet().getClass().getName().equals("melteren.MelteRen")) {
            restart();
        } else {
            start("melteren.MelteRen");
        }
        s = get(midlet(), "gameScreen");
        // The 20000 limit on this first wait leaves room for loading before the menu appears.
        waitMode(MENU);
    }

    int mode() {
        return getInt(s, "gameMode");
    }

    void waitMode(int m) {
        // The message text reads mode() once, when the wait begins, so on a timeout it reports the
        // mode at the start of the wait, not the last mode seen.
        waitUntil("game mode " + m + " (now " + mode() + ")", 20000, () -> mode() == m);
    }

    Object player() {
        // The player is read from the class on each call, so the helpers always see the current
        // instance after a restart or a new level.
        return get(gameClass("melteren.Player"), "player");
    }

    int p(String field) {
        return getInt(player(), field);
    }

    static boolean setting(String name) {
        // Unboxes a Boolean field of the screen class; a null field would throw instead of reading
        // as false.
        return (Boolean) get(gameClass("melteren.MelteRenScreen"), name);
    }

    /** Start game (menu entry 0) and wait until the level is in play. */
    void startGame(boolean invincible) {
        // Fire chooses the highlighted entry, and that is entry 0 while the menu is still
        // untouched.
        press(FIRE);
        waitMode(START);
        set(s, "invincible", invincible);
        // invincible is written while the mode is START, so it is in place before play begins.
        waitMode(GAME);
        // A PAUSE command on the current displayable confirms that the play screen is showing.
        assertNotNull(findCommand(current(), "PAUSE"));
    }

    /** Pauses the game and keys in the skip-level cheat from this level. */
    void skipLevelFrom(int level) {
        command("PAUSE");
        set(s, "currentLevel", (byte) level);
        // The level is set while paused so the cheat skips from that level: from 96 the game goes
        // on at 97, from 35 at 36, and from 98 it reaches 99 and ends.
        press('7', '8', '3', '5', '5', '6');
    }

    /** Puts the player onto the target (a bomb, the power ball, an enemy) until the game reacts. */
    void touch(String what, Object target, BooleanSupplier done) {
        // Each poll checks done first, and only if it fails copies the target's y and x onto the
        // player and gives the game 30 to react. The target's position is read on every poll, so a
        // target that moves is followed.
        waitUntil(what, 15000, () -> {
            if (!done.getAsBoolean()) {
                set(player(), "y", getInt(target, "y"));
                set(player(), "x", getInt(target, "x"));
                sleep(30);
            }
            return done.getAsBoolean();
        });
    }

    /** Collects the bombs with ids 0..n-1 in their order (each one is the lit one after the first). */
    void collectBombs(int n) {
        // The array is cloned so that index i keeps naming the same bomb whatever the screen later
        // does to its own array.
        Object[] bombs = ((Object[]) get(s, "bombs")).clone();
        for (int i = 0; i < n; i++) {
            // k is an effectively final copy for the lambda: bomb i counts as collected once
            // bombCollect reaches i+1, so the third bomb, i 2, is done at 3.
            int k = i + 1;
            touch("bomb " + i, bombs[i], () -> p("bombCollect") >= k);
        }
    }

    /** An enemy that is on the field (not still appearing). */
    Object enemy() {
        // The one-element array carries the enemy out of the lambda, which cannot assign to a
        // local variable.
        Object[] found = new Object[1];
        waitUntil("an enemy on the field", 15000, () -> {
            for (Object e : (Object[]) get(s, "enemies")) {
                // Null slots and enemies in mode 6 are passed over.
                if (e != null && getInt(e, "mode") != 6) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    void dieOnce() {
        // Only used after startGame(false); the wait ends when touching the enemy switches the
        // screen to DIE.
        touch("dying", enemy(), () -> mode() == DIE);
    }

    void menuAt(int entry) {
        waitUntil("menu entry " + entry, 5000, () -> getInt(s, "currentMenu") == entry);
    }

    @Test
    public void menuMovesTheCursorAndOffersOkAndExit() {
        assertNotNull(findCommand(current(), "OK"));
        assertNotNull(findCommand(current(), "EXIT"));
        press(DOWN, DOWN);
        // Down twice from entry 0 reaches entry 2, and one UP goes back to 1.
        menuAt(2);
        press(UP);
        menuAt(1);
        // The second UP arrives at entry 0, and the wait for entry 0 passes only if the cursor
        // stops at the top instead of wrapping.
        press(UP, UP);
        menuAt(0);
        int[] px = screen();
        // The alpha byte is masked off so only the RGB value is compared.
        assertTrue("logo drawn", Arrays.stream(px).anyMatch(c -> (c & 0xFFFFFF) == 0x2060C0));
        assertTrue("cursor drawn", Arrays.stream(px).anyMatch(c -> (c & 0xFFFFFF) == 0x00FFFF));
    }

    @Test
    public void playWalkJumpAndHover() {
        startGame(true);
        assertEquals(0, getInt(s, "currentLevel"));
        // Level 0 holds 24 bombs, the count that the bomb-collecting test uses.
        assertEquals(24, ((Object[]) get(s, "bombs")).length);
        assertEquals(3, p("lives"));
        int x = p("x");
        hold(RIGHT);
        waitUntil("walking right", 5000, () -> p("x") >= x + 9);
        release(RIGHT);
        hold(LEFT);
        waitUntil("walking left", 5000, () -> p("x") <= x);
        release(LEFT);
        // The test waits for mode 0, standing, so the jump below starts from the ground.
        waitUntil("standing", 5000, () -> p("mode") == 0);
        int y = p("y");
        hold(UP);
        waitUntil("jumping", 5000, () -> p("mode") == 1);
        release(UP);
        // The 10 points are already counted when mode 1 is first seen.
        assertEquals("a jump scores 10", 10, p("score"));
        waitUntil("rising", 5000, () -> p("y") < y - 10);
        hold(FIRE);
        // As this test reads them, the player's modes are 0 standing, 1 jumping, 4 hovering while
        // FIRE is held, and 2 falling after FIRE is released.
        waitUntil("hovering", 5000, () -> p("mode") == 4);
        release(FIRE);
        waitUntil("falling after the hover", 5000, () -> p("mode") == 2);
        waitUntil("landed", 10000, () -> p("mode") == 0);
    }

    @Test
    public void collectingThe24BombsEndsTheLevelAndStartsTheNext() {
        startGame(true);
        collectBombs(24);
        waitMode(NEXTLEVEL);
        assertEquals(24, p("bombCollect"));
        // Of the 24 bombs, 23 count in order: every bomb after the first is the lit one when it is
        // taken.
        assertEquals("23 lit bombs in order", 23, p("orderCollect"));
        assertTrue("50000 for 23 firebombs", p("score") > 50000);
        screen();
        waitMode(START);
        // currentLevel counts from 0, so 1 is the second level, and its bomb count and bomb slots
        // start afresh.
        assertEquals(1, getInt(s, "currentLevel"));
        assertEquals(0, p("bombCollect"));
        assertTrue(Arrays.stream((Object[]) get(s, "bombs")).allMatch(b -> b != null));
        waitMode(GAME);
        int[] px = screen();
        assertTrue("level 2 background", Arrays.stream(px).anyMatch(c -> (c & 0xFFFFFF) == 0x003000));
    }

    @Test
    public void powerBallTurnsEnemiesIntoPoints() {
        startGame(true);
        // Ten bombs collected are enough for the power ball to appear.
        collectBombs(10);
        waitUntil("the power ball", 5000, () -> get(s, "powerball") != null);
        Object ball = get(s, "powerball");
        // Touching the ball turns on powerMode and takes the ball off the screen.
        touch("power mode", ball, () -> (Boolean) get(player(), "powerMode"));
        assertNull(get(s, "powerball"));
        Object e = enemy();
        int score = p("score");
        touch("eating an enemy", e, () -> p("enemyCollect") == 1);
        // Eating an enemy adds at least 100 points and removes that enemy object from the array.
        assertTrue(p("score") >= score + 100);
        assertFalse(Arrays.asList((Object[]) get(s, "enemies")).contains(e));
        screen();
    }

    @Test
    public void losingAllLivesEndsTheGame() {
        startGame(false);
        dieOnce();
        waitMode(START);
        // Each death costs one life and passes through START back to GAME, counting down 3, 2, 1.
        assertEquals(2, p("lives"));
        waitMode(GAME);
        dieOnce();
        waitMode(START);
        assertEquals(1, p("lives"));
        waitMode(GAME);
        dieOnce();
        // After the third death the game goes to GAMEOVER with 0 lives instead of to START.
        waitMode(GAMEOVER);
        assertEquals(0, p("lives"));
        screen();
        int score = p("score");
        // getLocalPos gives the score's place in the table; a negative value means no place, and
        // then the game returns to MENU instead of ENTER_NAME.
        boolean qualifies = (Integer) call(s, "getLocalPos", score) >= 0;
        waitMode(qualifies ? ENTER_NAME : MENU);
    }

    @Test
    public void newHighScoreNameGoesIntoTheTableAndStays() {
        startGame(false);
        hold(UP);
        // The jump is only there so that a score above zero can reach the table.
        waitUntil("a jump's points", 5000, () -> p("score") > 0);
        release(UP);
        set(player(), "lives", (short) 1);
        // With lives set to 1, this single death ends the game.
        dieOnce();
        waitMode(ENTER_NAME);
        int score = p("score");
        // As the checks below expect, FIRE takes A, RIGHT steps to B, and FIRE takes B, giving the
        // name AB.
        press(FIRE, RIGHT, FIRE);
        waitUntil("name AB", 5000, () -> "B".equals(((String[]) get(s, "playerName"))[1]));
        screen();
        command("OK");
        // OK and BACK are checked at once, without a wait, so their mode change has taken effect
        // by the time command returns.
        assertEquals(HISCORE, mode());
        int pos = Arrays.asList((String[]) get(s, "scoreNames")).indexOf("AB");
        assertTrue("AB in the table", pos >= 0);
        assertEquals(score, ((int[]) get(s, "scores"))[pos]);
        screen();
        command("BACK");
        assertEquals(MENU, mode());
        restart();
        s = get(midlet(), "gameScreen");
        waitMode(MENU);
        // The name and score are still at the same position after the restart, so the table
        // survives it.
        assertEquals("AB", ((String[]) get(s, "scoreNames"))[pos]);
        assertEquals(score, ((int[]) get(s, "scores"))[pos]);
        // DOWN then FIRE opens entry 1, the high-score table.
        press(DOWN, FIRE);
        waitMode(HISCORE);
    }

    @Test
    public void vibraAndSoundSettingsAreKeptAcrossRestarts() {
        press(DOWN, DOWN);
        menuAt(2);
        // Entry 2 toggles vibration and entry 3 toggles sound; FIRE is pressed only when a setting
        // is on, so both end up off whatever they were at the start.
        if (setting("doVibrate")) {
            press(FIRE);
        }
        press(DOWN);
        menuAt(3);
        if (setting("doSound")) {
            press(FIRE);
        }
        waitUntil("both off", 5000, () -> !setting("doVibrate") && !setting("doSound"));
        restart();
        s = get(midlet(), "gameScreen");
        waitMode(MENU);
        assertFalse(setting("doVibrate"));
        assertFalse(setting("doSound"));
        // DOWN, DOWN, FIRE turns vibration on at entry 2, and DOWN, FIRE turns sound on at entry
        // 3.
        press(DOWN, DOWN, FIRE, DOWN, FIRE);
        waitUntil("both on", 5000, () -> setting("doVibrate") && setting("doSound"));
        restart();
        s = get(midlet(), "gameScreen");
        waitMode(MENU);
        assertTrue(setting("doVibrate"));
        assertTrue(setting("doSound"));
        assertNotNull("the music it switches", get(gameClass("melteren.MelteRenScreen"), "musicPlayer"));
    }

    @Test
    public void aboutAndHelpShowTheirTexts() {
        // About is menu entry 4 and Help is entry 5, and both show their text in mode ABOUT
        // through displayText.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitUntil("about text", 5000, () -> mode() == ABOUT && get(s, "displayText") != null);
        String[] about = (String[]) get(s, "displayText");
        // Lines are compared exactly as stored, leading digits included.
        assertEquals("11MelteRen", about[0]);
        assertTrue(Arrays.asList(about).contains("11Version: 1.0.0"));
        assertTrue(Arrays.stream(screen()).anyMatch(c -> (c & 0xFFFFFF) != 0));
        command("BACK");
        assertEquals(MENU, mode());
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitUntil("help text", 5000, () -> mode() == ABOUT && get(s, "displayText") != null);
        String[] help = (String[]) get(s, "displayText");
        assertEquals("12How to play", help[0]);
        assertTrue(Arrays.asList(help).contains("132: jump"));
        screen();
        command("BACK");
        assertEquals(MENU, mode());
    }

    @Test
    public void pauseNoResumesAndYesEndsTheGame() {
        startGame(true);
        command("PAUSE");
        assertEquals(PAUSE, mode());
        assertNotNull(findCommand(current(), "YES"));
        screen();
        // NO returns to GAME; YES, below, ends the game at the menu, where EXIT is offered again.
        command("NO");
        assertEquals(GAME, mode());
        command("PAUSE");
        command("YES");
        assertEquals(MENU, mode());
        assertNotNull(findCommand(current(), "EXIT"));
    }

    @Test
    public void midletPauseHoldsTheGameAndResumeGoesOn() {
        startGame(true);
        waitUntil("standing", 5000, () -> p("mode") == 0);
        pauseApp();
        // pauseApp puts the screen into WAIT, and while it is there a held RIGHT key must leave x
        // unchanged.
        assertEquals(WAIT, mode());
        int x = p("x");
        hold(RIGHT);
        sleep(500);
        release(RIGHT);
        assertEquals("nothing moves while paused", x, p("x"));
        resumeApp();
        // resumeApp returns straight to GAME, and walking works again.
        assertEquals(GAME, mode());
        hold(RIGHT);
        waitUntil("walking again", 5000, () -> p("x") > x);
        release(RIGHT);
    }

    @Test
    public void exitEndsTheMidlet() {
        command("EXIT");
        // The wait also ends if another MIDlet has taken MelteRen's place.
        waitUntil("MelteRen ends", 10000, () -> midlet() == null || !midlet().getClass().getName().equals("melteren.MelteRen"));
    }

    // rules the jobs rest on

    @Test
    public void robotFactoryListedAfterAPlacedEnemyBuildsTheLevel() {
        startGame(true);
        command("PAUSE");
        set(gameClass("melteren.ImageLoader"), "enemydata", new short[][] {{2, 28, 14}, {1, 3, 16, 1, 40, 0, 2}});
        call(s, "buildLevel");
        call(s, "startLevel");
        assertArrayEquals(new byte[] {0}, (byte[]) get(s, "robotFactories"));
        Object[] enemies = (Object[]) get(s, "enemies");
        assertEquals(10, getInt(enemies[0], "type"));
        assertEquals(11, getInt(enemies[1], "type"));
    }

    @Test
    public void skippingPastLevel97AndLevel99EndsTheGame() {
        startGame(true);
        skipLevelFrom(96);
        waitMode(NEXTLEVEL);
        waitMode(START);
        assertEquals(97, getInt(s, "currentLevel"));
        // Level 97 still holds 24 bombs.
        assertEquals(24, ((Object[]) get(s, "bombs")).length);
        waitMode(GAME);
        skipLevelFrom(98);
        waitMode(GAMEOVER);
        // Skipping from 98 leaves currentLevel at 99 and the game in GAMEOVER instead of another
        // level.
        assertEquals(99, getInt(s, "currentLevel"));
    }

    @Test
    public void level37LoadsABlockThatLevelsDatHolds() {
        startGame(true);
        skipLevelFrom(35);
        waitMode(NEXTLEVEL);
        waitMode(START);
        // currentLevel counts from 0, so 36 is the 37th level of the test's name; the block it
        // loads must fall in 0 to 20.
        assertEquals(36, getInt(s, "currentLevel"));
        int block = getInt(gameClass("melteren.ImageLoader"), "levelLoaded");
        assertTrue("block " + block + " is one of the 21 in the header", block >= 0 && block < 21);
    }

    @Test
    public void enemiesEatenPastTheSeventhScoreTheTopPoints() {
        startGame(true);
        // The game is paused so the enemy stays where it is and is not eaten while getPoints is
        // called.
        command("PAUSE");
        Object e = enemy();
        set(player(), "powerMode", true);
        set(player(), "enemyCollect", 0);
        // With enemyCollect at 0 an enemy is worth 100; at 8, past the seventh, it is worth 2000.
        assertEquals(100, call(e, "getPoints"));
        set(player(), "enemyCollect", 8);
        assertEquals(2000, call(e, "getPoints"));
    }
}
