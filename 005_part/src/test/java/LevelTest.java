import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class LevelTest {
    @Test
    public void nextLevel() {
        Object engine = Play.begin();
        synchronized (engine) {
            int[] cells = Play.cells();
            java.util.Arrays.fill(cells, 1, cells.length, 0);
            cells[0] = 1;
            set(Play.E, "bricks", 1);
            call(engine, "breakBrick", 0);
        }
        waitUntil("the next level", 5000, () -> getInt(Play.G, "level") == 1);
        synchronized (engine) {
            assertTrue("a new board", getInt(Play.E, "bricks") >= 30);
            assertNotNull(get(Play.paddle(), "heldBall"));
            assertEquals("the level's first ball is faster", 965, getInt(Play.ball(0), "speed"));
        }
    }
}
