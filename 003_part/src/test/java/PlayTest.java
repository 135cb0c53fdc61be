/*
 * Runs in JUnit name order through a single story game, each method continuing from the previous
 * one's state. It starts a stage and walks, breaks the crate and takes its item, and kills an
 * enemy with a held blast. Then it loses a life to a touch, reaches game over and continues on the
 * map, finds another item, and finally quits from a second game over to the main menu.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One story game, played on: the map has the start at 0,0 and a crate with an item at 0,2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @Test
    public void a_newGameShowsTheStageIntroThenPlays() {
        G.startToMenu();
        press(FIRE);
        G.waitFor("the stage intro", () -> G.scene() == 0x10001);
        G.waitFor("play", () -> G.scene() == 0x10002);
        assertEquals(8, G.i("levelNumber"));
        assertEquals(5, G.i("lives"));
        // 6 * 60 * 30 = 10800 ticks; once the clock drops below that, play has begun.
        G.waitFor("the clock runs", () -> G.i("timeLeft") < 6 * 60 * 30);
        G.walkTo(RIGHT, 1, 0);
        G.walkTo(LEFT, 0, 0);
    }

    @Test
    public void b_aBlastBreaksTheCrateAndTheItemIsTaken() {
        // Kind 2 is the crate here; below it turns to 3 while the item shows, and to 0 once the
        // item is taken.
        assertEquals(2, G.cell(0, 2)[0]);
        G.walkTo(DOWN, 0, 1);
        press(FIRE);
        G.waitFor("a bomb", () -> G.pool("bombs")[0][0] != -1);
        // Leaving column 0 for (1,0) gets the player out of the bomb's line up the column.
        G.walkTo(UP, 0, 0);
        G.walkTo(RIGHT, 1, 0);
        G.waitFor("the crate breaks and shows its item", () -> G.cell(0, 2)[0] == 3);
        G.waitFor("the flames die", () -> G.cell(0, 1)[4] == 0 && G.cell(0, 0)[4] == 0);
        G.walkTo(LEFT, 0, 0);
        G.walkTo(DOWN, 0, 2);
        G.waitFor("the longer blast is taken", () -> G.me()[18] == 4);
        assertEquals(0, G.cell(0, 2)[0]);
    }

    @Test
    public void c_aBlastKillsAnEnemyForPoints() {
        G.walkTo(UP, 0, 1);
        press(FIRE);
        G.walkTo(UP, 0, 0);
        G.walkTo(RIGHT, 1, 0);
        int[] enemy = G.pool("creatures")[0];
        // The centre of tile (0,2) is x 128 and z 2 * 256 + 128 = 640.
        enemy[2] = 128;
        enemy[4] = 2 * 256 + 128;
        set(G.mc, "freezeTimer", 300); // the clock item's freeze holds it in the blast's line
        G.waitFor("the enemy dies", () -> enemy[0] == -1);
        assertTrue(G.i("score") > 0);
        G.waitFor("the flames die", () -> G.cell(0, 1)[4] == 0);
    }

    static void touchEnemy() {
        int[] enemy = G.pool("creatures")[1];
        // Putting the enemy at the player's exact x and z makes them touch.
        enemy[2] = G.me()[2];
        enemy[4] = G.me()[4];
    }

    @Test
    public void d_anEnemysTouchCostsALifeAndTheStageRestarts() {
        touchEnemy();
        G.waitFor("the player dies", () -> G.me()[9] == 2);
        G.skipIntro();
        // The death takes the starting 5 lives down to 4.
        assertEquals(4, G.i("lives"));
    }

    /** The last life lost: Game over, until its Continue/Quit prompt shows. */
    static void gameOverPrompt() {
        set(G.mc, "lives", 0);
        touchEnemy();
        G.waitFor("game over", () -> G.scene() == 0x10010);
        G.waitFor("the continue/quit prompt", () -> G.i("stateTime") >= 90);
    }

    @Test
    public void e_gameOverOffersContinue() {
        gameOverPrompt();
        press(FIRE);
        G.waitFor("continue on the map", () -> G.scene() == 0x40000);
        assertEquals(5, G.i("lives"));
        // Continuing restores 5 lives and keeps level 8.
        assertEquals(8, G.i("levelNumber"));
    }

    @Test
    public void f_aBlastShowsAnotherKindOfItem() {
        // FIRE is pressed only once the map's fade has ended.
        G.waitFor("the map's fade ends", () -> G.i("transitionTimer") == 0);
        press(FIRE);
        G.skipIntro();
        G.walkTo(RIGHT, 1, 0);
        press(FIRE);
        G.waitFor("a bomb", () -> G.pool("bombs")[0][0] != -1);
        G.walkTo(LEFT, 0, 0);
        G.walkTo(DOWN, 0, 1);
        // This time the crate is at (3,0), along the row the bomb lies in.
        G.waitFor("the crate breaks and shows its item", () -> G.cell(3, 0)[0] == 3);
        G.waitFor("the flames die", () -> G.cell(0, 0)[4] == 0 && G.cell(1, 0)[4] == 0 && G.cell(2, 0)[4] == 0);
        G.walkTo(UP, 0, 0);
        G.walkTo(RIGHT, 3, 0);
        // Index 17 of the player's state was compared earlier as well, and this pickup brings it
        // to 2.
        G.waitFor("the extra bomb is taken", () -> G.me()[17] == 2);
    }

    @Test
    public void g_gameOverQuitsToTheMainMenu() {
        gameOverPrompt();
        press(SOFT_RIGHT);
        G.waitFor("the main menu", () -> G.scene() == 0x30000);
        assertEquals(0, G.i("screen"));
    }
}
