/*
 * Plays a battle under JUnit name order, each method starting from where the previous one left the
 * game. First it sets wins, time and handicap on the setup screen, then lets a round run out of
 * time. Next it wins a round by killing the three AI bombers and leaves through the wins table and
 * the results. The last method, with the shared generator pinned, checks that the swap curse moves
 * the player onto a bomber that stands still.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @Test
    public void a_theSetupSetsWinsTimeAndHandicap() {
        G.startToMenu();
        // Two steps right lands on Battle, menu item 2.
        press(RIGHT, RIGHT, FIRE);
        G.waitFor("the battle setup", () -> G.i("screen") == 8);
        assertEquals(1, G.i("gameMode"));
        press(RIGHT);
        G.waitFor("4 wins", () -> G.i("winsNeeded") == 4);
        press(LEFT, LEFT, LEFT);
        G.waitFor("1 win", () -> G.i("winsNeeded") == 1);
        // DOWN moves to the time row; one step left takes the default 6 to 5.
        press(DOWN, LEFT);
        G.waitFor("2:30", () -> G.i("timeSetting") == 5);
        press(DOWN, RIGHT);
        G.waitFor("handicap 1", () -> G.i("handicap") == 1);
    }

    @Test
    public void b_roundsAgainstTheAiBombersEndInTheResults() {
        press(FIRE);
        G.skipIntro();
        assertEquals(49, G.i("levelNumber"));
        // The 4500 ticks match 2:30 if the clock ticks 30 times a second; the delta of 30 allows
        // for ticks already counted.
        assertEquals(5 * 30 * 30, G.i("timeLeft"), 30);
        assertEquals(1, G.me()[22]);
        int[][] bombers = G.pool("actors");
        // Indexes 2 and 4 hold x and z. A bomber freed to -1 also counts, since it can no longer
        // move.
        int x = bombers[1][2], z = bombers[1][4];
        G.waitFor("an AI bomber moves", () -> bombers[1][2] != x || bombers[1][4] != z || bombers[1][0] == -1);
        set(G.mc, "timeLeft", 1);
        G.waitFor("time up", () -> G.scene() == 0x10043);
        G.skipIntro();
        assertEquals(2, G.i("roundNumber"));
        for (int k = 1; k < 4; k++)
            call(G.mc, "startDeath", (Object) G.pool("actors")[k]);
        G.waitFor("round won", () -> G.scene() == 0x10041);
        G.waitFor("the wins table", () -> G.scene() == 0x10044 && G.i("stateTime") > 30);
        assertEquals(1, G.me()[25]);
        press(FIRE);
        G.waitFor("the results", () -> G.scene() == 0x50000);
        // FIRE is pressed on every poll, because the number of screens before the menu is not
        // fixed.
        G.waitFor("the menu", () -> {
            press(FIRE);
            return G.scene() == 0x30000;
        });
    }

    /** The swap curse trades the player's place with a bomber that stands or walks, never with a busy one. */
    @Test
    public void c_theSwapCurseTradesPlacesWithAFreeBomber() {
        G.startToMenu();
        press(RIGHT, RIGHT, FIRE);
        G.waitFor("the battle setup", () -> G.i("screen") == 8);
        press(FIRE);
        G.skipIntro();
        press(SOFT_RIGHT);
        G.waitFor("the pause menu", () -> G.i("screen") == 2);
        int[] me = G.me(), free = null;
        for (int[] bomber : G.pool("actors")) {
            assertNotEquals(-1, bomber[0]);
            if (bomber == me)
                continue;
            if (free == null) {
                free = bomber;
                // 0 is the state that walkTo waits for when the player stops.
                free[9] = 0;
            } else { // stunned after a fall
                bomber[9] = 12;
                bomber[10] = 0;
                bomber[11] = 30;
            }
        }
        int x = free[2], z = free[4];
        Class<?> core = gameClass("GameCore");
        Object random = get(core, "random");
        set(core, "random", new Random() {
            public int nextInt() {
                return 1;
            }
        });
        try {
            me[1] |= 0x400;
            call(G.mc, "changeScene", 0x10031);
            G.waitFor("the curse", () -> G.scene() == 0x10031);
            press(FIRE);
            G.waitFor("play again", () -> G.scene() == 0x10002 && G.i("screen") == 0);
        } finally {
            set(core, "random", random);
        }
        // The tolerance of 16 units is one sixteenth of a 256-unit tile.
        assertEquals(x, me[2], 16);
        assertEquals(z, me[4], 16);
    }
}
