/*
 * These tests play Knockout through key presses and field pokes from testkit.Phone and the Ko
 * helpers. They wait on GameCanvas.gameState values to follow each screen change. They cover
 * choosing a difficulty, the on-screen name keyboard, moving and punching in the ring, power-ups,
 * pausing and the lose screen.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** From New game to the end of a fight: difficulty, name, the fight itself, pause, lose. */
public class FightTest {

    @Test
    public void difficultyChoosesLevelAndAsksForANameOnce() {
        Ko.boot();
        press(FIRE, FIRE);
        Ko.waitState(Ko.LEVEL);
        // Two DOWNs from the first row select the third difficulty, which sets level to 3.
        press(DOWN, DOWN, FIRE);
        Ko.waitState(Ko.NAME);
        assertEquals(3, Ko.num("level"));
        Ko.type("KO");
        Ko.waitState(Ko.FIGHT);
        press(SOFT_LEFT);
        Ko.waitState(Ko.PAUSE);
        // Ko.menuRow reads selRectPos, the highlighted row.
        assertEquals("the pause menu opens on Continue", 0, Ko.menuRow());
        press(DOWN, FIRE);
        Ko.waitState(Ko.LEVEL);
        press(UP, FIRE);
        Ko.waitState(Ko.FIGHT);
        assertEquals("the known name is kept", 1, Ko.num("level"));
    }

    @Test
    public void nameEntryOnTheOnScreenKeyboard() {
        Ko.boot();
        press(FIRE, '1', FIRE);
        Ko.waitState(Ko.NAME);
        // 0x975100 is the highlight colour set by setColor(151, 81, 0) in ShowKeyBoard. Cell A
        // starts at (18, 65) and cell B at (38, 65), so (20, 67) and (40, 67) fall inside them.
        assertEquals("cursor on A", 0x975100, Ko.pixel(20, 67));
        press(RIGHT);
        assertEquals("cursor on B", 0x975100, Ko.pixel(40, 67));
        // The keys type B, then A, then C, leaving the cursor on C (index 2).
        press(FIRE, LEFT, FIRE, RIGHT, RIGHT, FIRE); // B A C
        // From C (row 0, col 2) to Del (26, row 3, col 5), down is 3, so one UP, and right is 3,
        // so three RIGHTs. Del then removes C, and one more RIGHT reaches OK.
        Ko.moveTo(2, 26);
        press(FIRE, RIGHT, FIRE); // Del, OK
        Ko.waitState(Ko.FIGHT);
        assertEquals("BA", get(gameClass("GameDataManager"), "nameStr"));
    }

    @Test
    public void keyboardNeedsALetterKeepsEightAndOffersTheKnownName() {
        Ko.boot();
        press(FIRE, '1', FIRE);
        Ko.waitState(Ko.NAME);
        // Going from A to OK (27, row 3, col 6) takes one UP and one LEFT. With an empty name, OK
        // leaves the state unchanged.
        Ko.moveTo(0, 27);
        press(FIRE);
        sleep(300);
        assertEquals("no empty name", Ko.NAME, Ko.state());
        Ko.moveTo(27, 0);
        // Nine presses on A give only eight letters because MAX_NAME caps the name.
        for (int i = 0; i < 9; i++) {
            press(FIRE);
        }
        Ko.moveTo(0, 27);
        press(FIRE);
        Ko.waitState(Ko.FIGHT);
        assertEquals("AAAAAAAA", get(gameClass("GameDataManager"), "nameStr"));
        press(SOFT_LEFT, DOWN, FIRE, '2');
        Ko.waitState(Ko.NAME);
        // SetupKeyBoard starts the keyboard with nameStr and the cursor on A, so pressing OK at
        // once keeps the eight A's.
        Ko.moveTo(0, 27);
        press(FIRE);
        Ko.waitState(Ko.FIGHT);
        assertEquals("AAAAAAAA", get(gameClass("GameDataManager"), "nameStr"));
    }

    @Test
    public void fightMovesPunchesAndCounts() {
        Object g = Ko.fight(0, "A");
        // start is false while the opening card is shown.
        assertFalse("the opening card", (Boolean) get(g, "start"));
        waitUntil("the bell", 10000, () -> (Boolean) get(g, "bellring"));
        hold(RIGHT);
        waitUntil("the player moves", 5000, () -> Ko.num("playerX") > 70);
        release(RIGHT);
        // 70 and 65 are the opponent's starting coordinates, so any change means it has moved.
        waitUntil("the opponent moves", 10000, () -> Ko.num("opponentX") != 70 || Ko.num("opponentY") != 65);
        Ko.landPunch();
        // A landed punch takes at least 3 of the opponent's 100 health.
        assertTrue(Ko.num("opponentHealth") <= 97);
        Ko.waitFor("the clock", () -> Ko.num("sec"), 2);
        assertEquals("blue health bar", 0x0000FF, Ko.pixel(25, 195));
        assertEquals("red health bar", 0xFF0000, Ko.pixel(87, 195));
        assertEquals("the fight screen", g, current());
    }

    @Test
    public void powerUpGivesHealth() {
        Object g = Ko.fight(0, "A");
        Ko.bell();
        // While the power-up shows (roll 1 to 3), the player is placed on it. Otherwise the
        // player's health is reset to 100 so the fight cannot be lost meanwhile. Health above 100
        // can then only come from the power-up.
        waitUntil("the power-up is taken", 60000, () -> {
            int c = Ko.num("powerUpRoll"), x = Ko.num("powerUpX");
            if ((Boolean) get(g, "poweron")) {
                return true;
            }
            if (c > 0 && c < 4) { // it shows: step onto it
                set(g, "playerX", x >= 31 ? x - 20 : x + 1);
                set(g, "playerY", Ko.num("powerUpY") - 17);
            } else { // the player stays on his feet meanwhile
                set(g, "playerHealth", 100);
            }
            return false;
        });
        assertTrue("+10 health", Ko.num("playerHealth") > 100);
    }

    @Test
    public void bingoAfterThreeHitsInARow() {
        Object g = Ko.fight(0, "A");
        Ko.bell();
        waitUntil("Bingo", 60000, () -> {
            Ko.landPunch();
            return (Boolean) get(g, "bingoShown");
        });
        // The Bingo bonus brings at least 9 health off the opponent's starting 100.
        assertTrue(Ko.num("opponentHealth") <= 91);
    }

    @Test
    public void softKeyPausesAndContinueResumes() {
        Object g = Ko.fight(0, "A");
        Ko.bell();
        Ko.landPunch();
        press(SOFT_RIGHT);
        Ko.waitState(Ko.PAUSE);
        int health = Ko.num("opponentHealth"), sec = Ko.num("sec");
        // The 700 ms wait gives a running clock time to tick. The check shows it stays still
        // during the pause.
        sleep(700);
        assertEquals("the clock stops", sec, Ko.num("sec"));
        press(FIRE);
        Ko.waitState(Ko.FIGHT);
        assertEquals(health, Ko.num("opponentHealth"));
        assertEquals(g, current());
    }

    @Test
    public void hiddenFightPausesItself() {
        Object g = Ko.fight(0, "A");
        // Showing another screen hides the canvas, as an incoming call would, and the game reacts
        // by pausing itself.
        display().setCurrent(new Form("Incoming call"));
        Ko.waitState(Ko.PAUSE);
        display().setCurrent((javax.microedition.lcdui.Displayable) g);
        // The number key 1 picks Continue from the pause menu.
        press('1');
        Ko.waitState(Ko.FIGHT);
    }

    @Test
    public void pauseMenuLeadsToTheOtherScreensAndBack() {
        Ko.fight(0, "A");
        press(SOFT_LEFT, DOWN, DOWN, FIRE);
        Ko.waitState(Ko.HELP);
        // The three FIREs step through help pages 3, 31 and 32, then back to the pause menu.
        press(FIRE, FIRE, FIRE);
        Ko.waitState(Ko.PAUSE);
        press('3');
        // 21 is the second page of the controls.
        Ko.waitState(21);
        press(FIRE);
        Ko.waitState(Ko.PAUSE);
        press(DOWN, DOWN, FIRE);
        Ko.waitState(Ko.SCORES);
        press(FIRE);
        Ko.waitState(Ko.PAUSE);
        press(DOWN, FIRE, UP, FIRE);
        Ko.waitState(Ko.PAUSE);
        press(DOWN, FIRE);
        Ko.waitState(Ko.ABOUT);
        press(FIRE);
        Ko.waitState(62);
        press(FIRE);
        Ko.waitState(Ko.PAUSE);
        press('4');
        // Key 4 ends the MIDlet. The test sees this when the running midlet is no longer Knockout.
        waitUntil("Knockout ends", 10000, () -> !midlet().getClass().getName().equals("Knockout"));
    }

    @Test
    public void electrifiedRopesWearThePlayerDownToTheLoseScreen() {
        Object g = Ko.fight(0, "A");
        Ko.bell();
        press(SOFT_RIGHT);
        Ko.waitState(Ko.PAUSE);
        press(FIRE);
        Ko.waitState(Ko.FIGHT);
        hold(LEFT);
        // Holding LEFT walks the player to the ropes at x 15 or less, where shock becomes
        // positive.
        waitUntil("the player is shocked", 10000, () -> Ko.num("playerX") <= 15 && Ko.num("shock") > 0);
        waitUntil("it hurts", 10000, () -> Ko.num("playerHealth") < 100);
        set(g, "playerHealth", 3);
        Ko.waitState(Ko.LOSE);
        release(LEFT);
        sleep(200);
        assertEquals("lose.png", 0x6E3C3C, Ko.pixel(10, 10));
        assertEquals("the lose tune", 0, Ko.soundState("looseSound"));
        press(FIRE);
        Ko.waitState(Ko.MENU); // not the pause menu of the fight that was paused
        // The fight that had been paused is replaced with a new one, so the player's health is
        // back to 100.
        assertEquals("a new fight is set", 100, Ko.num("playerHealth"));
    }
}
