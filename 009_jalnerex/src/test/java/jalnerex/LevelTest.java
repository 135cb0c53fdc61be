/*
 * Plays Bubble Soccer levels on one MIDlet started before all the tests. The tests cover clearing
 * a stage, the ceiling lowering until a life is lost, game over with name entry, the stored table
 * surviving a restart, and game over with no new score. Each test starts at the main menu and ends
 * back there, through leave or through the hiscore table's soft key.
 */
package jalnerex;

import static jalnerex.Game.*;
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {

    @BeforeClass
    public static void startGame() {
        begin();
    }

    @Test
    public void stageClearLeadsToTheNextLevel() {
        play(0);
        // Two balls of colour 1 lie side by side at the top. Shooting ball 0, which is colour 1
        // per Game.shoot, makes three and clears the level.
        layout(new int[] {4, 0, 1}, new int[] {5, 0, 1});
        shoot(0); // the third red
        await(STAGE_CLEAR);
        waitUntil("level 2 is played", 15000, () -> menu() == PLAY && getInt(g, "ingame_level") == 1);
        assertEquals(34, balls(0));
        assertTrue("level 2's pitch bg_B_02", pixels(0x005028, 100, 150) > 1000);
        leave();
    }

    @Test
    public void ceilingLowersUntilALifeIsLost() {
        play(0);
        ceilingDropsAfter(0);
        waitUntil("the ceiling drops a line", 5000, () -> getInt(g, "ingame_concrete_level") == 1);
        assertEquals(PLAY, menu());
        // Seven lines are already counted, so the next drop, due within a few ticks, is the one
        // the comment says reaches the shooter's line.
        ceilingDropsAfter(7); // the 8th line brings the balls to the shooter's line
        await(LOST_A_LIFE_ANIM);
        await(PLAY);
        // PlayTest shows a game starting with 4 lives, so 3 here means exactly one life was lost.
        assertEquals(3, getInt(g, "ingame_lives"));
        assertEquals("the same level anew", 0, getInt(g, "ingame_level"));
        assertEquals(0, getInt(g, "ingame_concrete_level"));
        assertEquals(34, balls(0));
        leave();
    }

    @Test
    public void gameOverNameEntryAndTableKeptInRms() {
        play(0);
        int c = getInt(g, "ingame_cursorpos");
        // The LEFT press is pushed until play has used it, so that a left flag left over from it
        // cannot lower the first letter in the name entry.
        push(LEFT, () -> getInt(g, "ingame_cursorpos") != c); // its flag must not reach the name entry
        inPause(() -> {
            set(g, "ingame_lives", 1);
            set(g, "ingame_score", 1234);
        });
        ceilingDropsAfter(7);
        await(YOU_DIED);
        await(HISCORE);
        final Object table = get(g, "hiscoremenu");
        final char[] name = (char[]) get(table, "name");
        // Two RIGHT presses turn 'A' to 'C'. UP confirms it, RIGHT makes the second letter 'B',
        // the left soft key confirms it, LEFT wraps the third letter from 'A' to 'Z', and FIRE
        // confirms it, giving "CBZ".
        push(RIGHT, () -> name[0] == 'B');
        push(RIGHT, () -> name[0] == 'C');
        push(UP, () -> getInt(table, "letter") == 1);
        push(RIGHT, () -> name[1] == 'B');
        push(SOFT_LEFT, () -> getInt(table, "letter") == 2);
        push(LEFT, () -> name[2] == 'Z');
        push(FIRE, () -> getInt(table, "letter") == 3);
        assertEquals("CBZ", ((String[]) get(table, "names"))[0]);
        assertEquals(1234, ((int[]) get(table, "scores"))[0]);

        restart();
        // After the restart, g must be read again, because it still refers to the canvas of the
        // ended instance.
        g = current();
        await(MENU);
        choose(2);
        await(HISCORE);
        Object kept = get(g, "hiscoremenu");
        assertEquals("CBZ", ((String[]) get(kept, "names"))[0]);
        assertEquals(1234, ((int[]) get(kept, "scores"))[0]);
        // Row 1 still holds the default "---", so only the new row was written.
        assertEquals("---", ((String[]) get(kept, "names"))[1]);
        pushTo(SOFT_LEFT, MENU);
    }

    @Test
    public void noScoreGoesStraightToTheTable() {
        play(0);
        inPause(() -> set(g, "ingame_lives", 1));
        ceilingDropsAfter(7);
        await(HISCORE);
        // newPos of -1 means the table opened no row for this score and skipped name entry.
        assertEquals(-1, getInt(get(g, "hiscoremenu"), "newPos"));
        pushTo(SOFT_RIGHT, MENU);
    }
}
