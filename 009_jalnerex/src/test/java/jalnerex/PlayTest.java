/*
 * Plays Bubble Soccer moves on one MIDlet started before all the tests. The tests cover choosing
 * the difficulty, aiming and a wall bounce, a three-colour match with a falling ball, the colour
 * changer's combo, the flash ball, and pausing by the soft key and by the phone. Each test starts
 * at the main menu and must end in play, because the @After leave opens the pause screen from
 * there and goes back to the menu.
 */
package jalnerex;

import static jalnerex.Game.*;
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void startGame() {
        begin();
    }

    @After
    public void backToMenu() {
        // leave waits for PAUSE after the right soft key, so every test here must end in the PLAY
        // state.
        leave();
    }

    @Test
    public void difficultyChoosesStartLevel() {
        choose(0);
        await(DIFFICULTY);
        // The start level cycles through 0, 10 and 20 in both directions: 0 UP gives 20, 20 DOWN
        // gives 0, and 0 DOWN gives 10.
        step(UP); // 0 -> wraps to 20
        assertEquals(20, getInt(g, "ingame_start_level"));
        step(DOWN); // 20 -> wraps to 0
        step(DOWN);
        assertEquals(10, getInt(g, "ingame_start_level"));
        push(FIRE, () -> menu() != DIFFICULTY);
        await(PLAY);
        assertEquals(10, getInt(g, "ingame_level"));
        // A new game starts with 4 lives and a score of 0, whatever the start level.
        assertEquals(4, getInt(g, "ingame_lives"));
        assertEquals(0, getInt(g, "ingame_score"));
        assertEquals("the level file's 34 balls", 34, balls(0));
    }

    @Test
    public void aimLeftAndShootBouncesOffTheWall() {
        play(0);
        // The cursor starts at 18; holding LEFT moves it down to 0, the leftmost aim.
        assertEquals(18, getInt(g, "ingame_cursorpos"));
        hold(LEFT);
        waitUntil("aimed fully left", 5000, () -> getInt(g, "ingame_cursorpos") == 0);
        release(LEFT);
        int before = balls(0);
        set(g, "ingame_ball", 5);
        // Ball 5 is loaded by reflection and then shot. A negative dx means it leaves heading
        // left, and dx turns positive after the bounce off the left wall.
        push(UP, () -> (Boolean) get(g, "ingame_ball_rolling"));
        assertTrue(getInt(g, "ingame_ball_fix_dx") < 0);
        waitUntil("bounce off the left wall", 5000, () -> getInt(g, "ingame_ball_fix_dx") > 0);
        waitUntil("the ball lands", 5000, () -> !(Boolean) get(g, "ingame_ball_rolling"));
        // The ball count changes either way: a ball that sticks adds one, and a match removes
        // several.
        assertTrue("the ball sticks (or matches)", balls(0) != before);
    }

    @Test
    public void threeOfAColourGoAndLooseBallsFall() {
        play(0);
        // green at the ceiling holds a red; a red below it holds a blue beside it
        layout(new int[] {4, 0, 2}, new int[] {3, 1, 1}, new int[] {4, 2, 1}, new int[] {5, 2, 3});
        // The shot red joins the two reds below the green. The blue, which hung only from a red,
        // falls too, and the green stays at the ceiling.
        shoot(0); // red, straight up
        waitUntil("score counted", 5000, () -> getInt(g, "ingame_score") > 0);
        assertEquals("only the green is left", 1, balls(0));
        assertEquals(1, balls(2));
        // The score is 3 reds plus the falling blue, which is 4 balls at 5 points each, or 20.
        assertEquals("3 reds and the falling blue, 5 points each", 20, getInt(g, "ingame_score"));
    }

    @Test
    public void colourChangerClearsAColourWithACombo() {
        play(0);
        int colours = 0;
        // Counts how many of the colours 1 to 9 are present before and after the colour changer.
        for (int c = 1; c <= 9; c++) {
            colours += balls(c) > 0 ? 1 : 0;
        }
        shoot(7);
        waitUntil("score counted", 5000, () -> getInt(g, "ingame_score") > 0);
        int left = 0;
        for (int c = 1; c <= 9; c++) {
            left += balls(c) > 0 ? 1 : 0;
        }
        assertEquals("one colour is gone", colours - 1, left);
        // 5 balls or more at once: the combo bonus and its "Combo" text
        int n = 34 - balls(0);
        // The base score is 5 per ball, plus a bonus of the same amount times n / 5 in integer
        // division. For example, n = 7 gives 35 + 35*1 = 70 and n = 12 gives 60 + 60*2 = 180; n
        // below 5 gives no bonus.
        assertEquals(n * 5 + n * 5 * (n / 5), getInt(g, "ingame_score"));
        boolean comboShown = false;
        // The Combo text is detected as any entry of fallingBalls_what above 300.
        for (int w : (int[]) get(g, "fallingBalls_what")) {
            comboShown |= w > 300;
        }
        assertTrue(comboShown);
    }

    @Test
    public void flashBallBurnsTheRowItLandsIn() {
        play(0);
        // Row 0 holds nine balls of colour 1. Row 1 holds four balls of colour 2 at columns 0, 1,
        // 6 and 7, leaving a gap in the middle for the flash ball to land in.
        layout(new int[] {0, 0, 1}, new int[] {1, 0, 1}, new int[] {2, 0, 1}, new int[] {3, 0, 1}, new int[] {4, 0, 1},
                new int[] {5, 0, 1}, new int[] {6, 0, 1}, new int[] {7, 0, 1}, new int[] {8, 0, 1},
                new int[] {0, 1, 2}, new int[] {1, 1, 2}, new int[] {6, 1, 2}, new int[] {7, 1, 2});
        shoot(8); // lands under the reds, in the row of the greens
        waitUntil("the greens burnt", 5000, () -> balls(2) == 0);
        // All nine balls of colour 1 stay, so the flash burns only the row it lands in.
        assertEquals(9, balls(1));
    }

    @Test
    public void pauseStopsTheGameAndBackResumes() {
        play(0);
        pushTo(SOFT_RIGHT, PAUSE);
        assertTrue("'Game in Pause Mode'", pixels(0xffffff, 84, 130) > 0);
        int t = getInt(g, "ingame_time");
        sleep(300);
        // ingame_time does not move during the 300 ms pause.
        assertEquals(t, getInt(g, "ingame_time"));
        pushTo(SOFT_RIGHT, PLAY);
        waitUntil("time runs again", 5000, () -> getInt(g, "ingame_time") != t);
    }

    @Test
    public void phonePauseOpensThePauseScreenUntilBack() {
        play(0);
        // pauseApp during play sets the same flag as the right soft key, so the game reaches
        // PAUSE. resumeApp does not leave it: after 300 ms the state is still PAUSE and the time
        // is unchanged, until the soft key resumes play.
        pauseApp();
        await(PAUSE);
        int t = getInt(g, "ingame_time");
        resumeApp();
        sleep(300);
        assertEquals(PAUSE, menu());
        assertEquals(t, getInt(g, "ingame_time"));
        pushTo(SOFT_RIGHT, PLAY);
    }
}
