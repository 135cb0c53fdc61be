import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class LevelTest {
    static void clearBoard(Object game) {
        synchronized (game) {
            for (byte[] column : Play.cells()) {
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
            assertEquals(12, Play.cells()[0][0]);
            assertNotNull("a new ball on the racket", get(Play.racket(), "heldBall"));
        }
        clearBoard(game);
        waitUntil("a generated level", 5000, () -> getInt(Play.G, "level") == 2);
        synchronized (game) {
            assertTrue((Boolean) get(gameClass("PuzzleGenerator"), "initialized"));
            assertEquals(13, getInt(Play.B, "height"));
        }
        waitUntil("its bricks are counted", 5000, () -> getInt(Play.B, "solidCount") > 0);
        clearBoard(game);
        waitUntil("another generated level", 5000, () -> getInt(Play.G, "level") == 3);
        assertEquals(5, getInt(Play.G, "screen"));
    }
}
