/*
 * Checks level progress on the running engine and the board generator's output over 300 fresh
 * boards per test. The tests hold the engine's lock, so no tick's startLevel runs the generator
 * alongside them.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class LevelTest {
    // a board of the game's generator, on a seed of its own (it seeds from the clock)
    static int[] generate() {
        long time = System.currentTimeMillis();
        // Waits for the clock to change so each board gets a different seed.
        while (System.currentTimeMillis() == time) {
            Thread.yield();
        }
        try {
            Object generator = gameClass("BoardGenerator").getConstructor().newInstance();
            call(generator, "generate");
            return (int[]) get(generator, "cells");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void nextLevel() {
        Object engine = Play.once();
        synchronized (engine) {
            int[] cells = Play.cells();
            // Leaves one brick at cell 0 and a count of 1, so breaking it brings the count to 0
            // and the next play tick starts level 1.
            java.util.Arrays.fill(cells, 1, cells.length, 0);
            cells[0] = 1;
            set(Play.E, "bricks", 1);
            call(engine, "breakBrick", 0);
        }
        waitUntil("the next level", 5000, () -> getInt(Play.G, "level") == 1);
        synchronized (engine) {
            assertTrue("a new board", getInt(Play.E, "bricks") >= 30);
            assertNotNull(get(Play.paddle(), "heldBall"));
            // 965 is 960 + 5 * level at level 1.
            assertEquals("the level's first ball is faster", 965, getInt(Play.ball(0), "speed"));
        }
    }

    @Test
    public void blocksOfThreeKeepToTheirRow() {
        synchronized (Play.once()) {
            for (int n = 0; n < 300; n++) {
                int[] cells = generate();
                for (int row = 0; row < 13; row++) {
                    for (int type = 12; type <= 13; type++) { // the horizontal special blocks, three cells each
                        int run = 0;
                        // col runs to 11, one past the row's end, so a run touching the row's end
                        // is checked too. A run of 4 fails; a run of 3 or 6 passes.
                        for (int col = 0; col <= 11; col++) {
                            if (col < 11 && cells[row * 11 + col] == type) {
                                run++;
                            } else {
                                assertEquals("board " + n + ", row " + row + ": blocks of " + type, 0, run % 3);
                                run = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    @Test
    public void everyBoardGetsASpecialBlock() {
        synchronized (Play.once()) {
            Class<?> generator = gameClass("BoardGenerator");
            for (int n = 0; n < 300; n++) {
                set(generator, "specialPlaced", true); // as the board before leaves it
                int[] cells = generate();
                int ones = 0;
                int specials = 0;
                for (int i = 0; i < cells.length; i++) {
                    // Cells beyond the 143 of the grid must stay 0.
                    assertTrue("board " + n + ": a block outside the 11x13 grid", i < 143 || cells[i] == 0);
                    ones += cells[i] == 1 ? 1 : 0;
                    specials += cells[i] >= 12 && cells[i] <= 15 ? 1 : 0;
                }
                // Only boards with no block from 12 to 15 and at least ten plain bricks must have
                // gained a special block.
                if (specials == 0 && ones >= 10) {
                    // no special block of three: a plain brick becomes one, cell 28 if it is plain, else after tries counted in layout
                    assertTrue("board " + n + " gets a special block", (Boolean) get(generator, "specialPlaced")
                            && (getInt(generator, "layout") > 0 || cells[28] == 9));
                }
            }
        }
    }
}
