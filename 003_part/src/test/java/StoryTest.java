/*
 * Plays through the story map in name order, each test continuing from the last. The first stage's
 * gate stays shut while enemies live and clearing it opens the next node; the map cursor moves
 * only onto open nodes; the boss stage ends in the ending scene and returns to the menu; a second
 * gate leads to another branch; and clearing the last uncleared stage shows the all-clear scene.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story world: each stage's gate (at 2,0) opens when all its enemies are dead. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Kills every enemy at the gate and expects stage clear (0x10020), then the map (0x40000) or,
     * after the boss, the ending (0x60000), with levelNumber at next.
     */
    static void clearStage(int next) {
        G.walkTo(RIGHT, 2, 0);
        G.killEnemies();
        G.waitFor("stage clear", () -> G.scene() == 0x10020);
        G.waitFor("the map board", () -> G.scene() == 0x40000 || G.scene() == 0x60000);
        assertEquals(next, G.i("levelNumber"));
    }

    /**
     * FIRE on the map board enters the stage under the cursor, and its intro is skipped.
     */
    static void enter() {
        press(FIRE);
        G.skipIntro();
    }

    @Test
    public void a_theGateOpensWhenAllEnemiesAreDeadAndClearsTheStage() {
        G.newGame();
        G.walkTo(RIGHT, 2, 0);
        // Standing on the gate for 1.5 seconds with enemies alive must leave the scene at 0x10002
        // and entry 10 of the first gate at 0.
        sleep(1500);
        assertEquals("enemies live: the gate stays shut", 0x10002, G.scene());
        assertEquals(0, G.pool("gates")[0][10]);
        G.killEnemies();
        G.waitFor("stage clear", () -> G.scene() == 0x10020);
        // Scene 0x40002 shows the newly opened path before the board settles at 0x40000.
        G.waitFor("the path unlocks on the map", () -> G.scene() == 0x40002);
        G.waitFor("the map board", () -> G.scene() == 0x40000);
        assertEquals(9, G.i("levelNumber"));
        assertTrue(((boolean[]) get(G.mc, "levelCleared"))[8]);
        assertTrue(((boolean[]) get(G.mc, "levelsOpen"))[9]);
    }

    @Test
    public void b_theMapBoardMovesOnlyToOpenStages() {
        press(DOWN);
        sleep(800);
        // DOWN points at a closed node, so the cursor stays on 9.
        assertEquals("stage 5 is shut", 9, G.i("levelNumber"));
        press(LEFT);
        G.waitFor("back to stage 1", () -> G.i("levelNumber") == 8 && G.scene() == 0x40000);
        press(UP);
        G.waitFor("on to stage 2", () -> G.i("levelNumber") == 9 && G.scene() == 0x40000);
    }

    @Test
    public void c_theBossStageLeadsToTheEnding() {
        // as if stages 4 and 5 were cleared: the boss's node is open
        ((boolean[]) get(G.mc, "levelsOpen"))[7] = true;
        set(G.mc, "levelNumber", 7);
        enter();
        int[] boss = G.pool("creatures")[0];
        assertEquals(20, boss[0]);
        // After the boss, levelNumber stays 7 and the ending scene replaces the map.
        clearStage(7);
        assertEquals(0x60000, G.scene());
        assertTrue(G.i("highScore") >= G.i("score"));
        // FIRE is pressed on each poll until the ending hands back to the menu.
        G.waitFor("the menu", () -> {
            press(FIRE);
            return G.scene() == 0x30000;
        });
    }

    @Test
    public void d_theSecondGateLeadsToTheOtherBranch() {
        G.toMenu();
        enter();
        G.walkTo(RIGHT, 2, 0);
        // Going down from the first gate to (2,1) reaches the second gate, which leads to stage 10
        // instead of 9.
        G.walkTo(DOWN, 2, 1);
        G.killEnemies();
        G.waitFor("stage clear", () -> G.scene() == 0x10020);
        G.waitFor("the map board", () -> G.scene() == 0x40000);
        assertEquals(10, G.i("levelNumber"));
    }

    @Test
    public void e_clearingTheLastStageShowsTheAllClearScene() {
        boolean[] cleared = (boolean[]) get(G.mc, "levelCleared");
        // Stages 7 to 13 except 10 are marked cleared, so stage 10, where the cursor stands after
        // the previous test, is the last one left.
        for (int k = 7; k < 14; k++)
            cleared[k] = k != 10; // as if the other stages were cleared
        enter();
        G.walkTo(RIGHT, 2, 0);
        G.killEnemies();
        // Scene 0x10021 replaces the plain stage clear; FIRE is pressed only once its
        // transitionTimer has run out.
        G.waitFor("all clear", () -> G.scene() == 0x10021 && G.i("transitionTimer") == 0);
        assertTrue(cleared[10]);
        press(FIRE);
        G.waitFor("the map board", () -> G.scene() == 0x40000);
    }
}
