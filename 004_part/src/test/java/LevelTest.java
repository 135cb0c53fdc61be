/*
 * Checks the switch from the two stored levels of levels.dat to generated ones, and the
 * generator's layouts. Script replaces PuzzleGenerator's random source so a seed and the first
 * layout shape can be fixed; generatedLevel starts a level past the stored ones so the generator
 * builds it; clearBoard empties the board so the game advances by itself. Other tests call the
 * generator directly through reflection.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.util.Random;

import org.junit.Test;

public class LevelTest {
    /** The generator's random numbers: a set seed, and a set layout shape when kind is 0 or more. */
    static class Script extends Random {
        long seed = -1;
        int kind = -1;
        boolean first;

        public void setSeed(long time) {
            // Every reseed, the generator's own included, uses the fixed seed when one is set, and
            // arms the shape override.
            super.setSeed(seed < 0 ? time : seed);
            first = true;
        }

        public int nextInt() {
            // Only the first nextInt after a reseed returns kind; later calls follow the seeded
            // sequence.
            boolean shape = first && kind >= 0;
            first = false;
            return shape ? kind : super.nextInt();
        }
    }

    static Object generator() throws Exception {
        // The constructor is not public, so reflection opens it.
        java.lang.reflect.Constructor<?> c = gameClass("PuzzleGenerator").getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** Starts a generated level of this layout shape as the game does after the levels of levels.dat. */
    static byte[][] generatedLevel(Object game, int kind) {
        Script script = new Script();
        script.kind = kind;
        set(gameClass("PuzzleGenerator"), "random", script);
        synchronized (game) {
            set(Play.G, "level", 2);
            call(game, "startLevel");
            return Play.cells();
        }
    }

    static void clearBoard(Object game) {
        synchronized (game) {
            for (byte[] column : Play.cells()) {
                // With no bricks left and the board marked dirty, the next play tick counts no
                // solid bricks and moves to the following level.
                java.util.Arrays.fill(column, (byte) 0);
            }
            set(Play.B, "isDirty", true);
        }
    }

    @Test
    public void nextLevelFromLevelsDatThenGenerated() {
        Object game = Play.begin();
        assertEquals("levels.dat header", 2, getInt(Play.G, "levelCount"));
        assertEquals(11, getInt(Play.B, "width"));
        clearBoard(game);
        waitUntil("level 2 of levels.dat", 5000, () -> getInt(Play.G, "level") == 1);
        synchronized (game) {
            assertEquals(9, getInt(Play.B, "width"));
            assertEquals(1, getInt(Play.B, "offsetX"));
            // The second stored level is 9 wide, shifted one column right, with code 12 in its
            // first cell.
            assertEquals(12, Play.cells()[0][0]);
            assertNotNull("a new ball on the racket", get(Play.racket(), "heldBall"));
        }
        clearBoard(game);
        waitUntil("a generated level", 5000, () -> getInt(Play.G, "level") == 2);
        synchronized (game) {
            assertTrue((Boolean) get(gameClass("PuzzleGenerator"), "enabled"));
            assertEquals(13, getInt(Play.B, "height"));
        }
        // Clearing again only after solidCount rises shows the move to level 3 comes from the
        // cleared board.
        waitUntil("its bricks are counted", 5000, () -> getInt(Play.B, "solidCount") > 0);
        clearBoard(game);
        waitUntil("another generated level", 5000, () -> getInt(Play.G, "level") == 3);
        assertEquals(5, getInt(Play.G, "screen"));
    }

    @Test
    public void generatedLevelsStandAsLaidOut() {
        Object game = Play.begin();
        byte[][] cells = generatedLevel(game, 5); // bricks around an empty middle
        assertEquals(0, cells[5][6]);
        assertTrue("bricks in the bottom corners", cells[0][12] != 0 && cells[10][12] != 0);
        assertTrue("bricks in the top corners", cells[0][0] != 0 && cells[10][0] != 0);
        cells = generatedLevel(game, 1); // two halves apart
        for (int row = 0; row < 13; row++) {
            assertEquals("the middle column stays empty, row " + row, 0, cells[5][row]);
        }
        assertTrue("the left half stands at the left", cells[0][6] != 0);
    }

    @Test
    public void horizontalRunsStayInTheirRow() throws Exception {
        Play.begin();
        Object generator = generator();
        // With the first 143 grid entries (11 columns by 13 rows) set to 1, a run of three fits
        // only inside one row: from column 8 it covers 8 to 10, from 9 or 10 it would wrap into
        // the next row.
        java.util.Arrays.fill((int[]) get(generator, "grid"), 0, 143, 1);
        assertTrue((Boolean) call(generator, "fitsHorizontal3", 4, 8));
        assertFalse("no run from column 9", (Boolean) call(generator, "fitsHorizontal3", 4, 9));
        assertFalse("no run from column 10", (Boolean) call(generator, "fitsHorizontal3", 4, 10));
    }

    @Test
    public void everyLayoutGetsItsSpecialCellOnTheBoard() throws Exception {
        Play.begin();
        Class<?> pg = gameClass("PuzzleGenerator");
        Script script = new Script();
        set(pg, "random", script);
        // Each of 300 seeds must place its special cell and leave every grid entry from 143 on,
        // past the board, at 0.
        for (script.seed = 0; script.seed < 300; script.seed++) {
            Object generator = generator();
            call(generator, "generate");
            int[] grid = (int[]) get(generator, "grid");
            assertTrue("a special in layout " + script.seed, (Boolean) get(pg, "placedSpecial"));
            for (int i = 143; i < grid.length; i++) {
                assertEquals("cell " + i + " is off the board, layout " + script.seed, 0, grid[i]);
            }
        }
    }

    @Test
    public void aLaterLayoutIsMadeAsAFirstOne() throws Exception {
        Play.begin();
        Class<?> pg = gameClass("PuzzleGenerator");
        Script script = new Script();
        set(pg, "random", script);
        // used keeps generating seed after seed while first is fresh each time with the static
        // placedSpecial reset, so equal grids and overlays show leftover state changes none of
        // these layouts.
        Object used = generator();
        for (script.seed = 0; script.seed < 100; script.seed++) {
            Object first = generator();
            set(pg, "placedSpecial", false); // as at the game's first layout
            call(first, "generate");
            call(used, "generate"); // after the layouts before it
            assertArrayEquals("layout " + script.seed, (int[]) get(first, "grid"), (int[]) get(used, "grid"));
            assertArrayEquals("capsules of layout " + script.seed, (int[]) get(first, "overlay"), (int[]) get(used, "overlay"));
        }
    }
}
