/*
 * Hits bricks of the first level through Play and checks cell codes and score: a plain brick goes
 * with one hit, a two-hit brick cracks to code 6 first, a hard brick holds until its hit points
 * run out, a chain brick takes its neighbour with it, and bombs arm (code 19), raise the alarm and
 * blow.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

/** The brick kinds the Board handles, hit as a ball or missile hits them (level 1 of levels.dat). */
public class BricksTest {
    static Object game;

    @Test
    public void plainTwoHitHardChainAndBombBricks() {
        game = Play.begin();
        Play.hit(0, 1, false, 0);
        assertEquals(0, Play.cell(0, 1));
        assertEquals(300, Play.score());
        Play.hit(0, 0, false, 0);
        assertEquals("two-hit brick cracks", 6, Play.cell(0, 0));
        Play.hit(0, 0, false, 0);
        assertEquals(0, Play.cell(0, 0));
        assertEquals(300 + 600 + 300, Play.score());
        Play.hit(0, 4, false, 0);
        assertEquals(11, Play.cell(0, 4));
        ((byte[][]) get(Play.B, "hitPoints"))[2][3] = 2;
        Play.hit(2, 3, false, 0);
        assertEquals("hard brick holds while it has hit points", 4, Play.cell(2, 3));
        Play.hit(2, 3, false, 0);
        assertEquals(0, Play.cell(2, 3));
        Play.hit(3, 2, false, 0);
        waitUntil("the chain brick blows up its neighbour", 5000, () -> Play.cell(4, 2) == 0 && Play.cell(3, 2) == 0);
        Play.hit(4, 4, false, 0);
        Play.hit(6, 4, false, 0);
        assertEquals("bomb armed", 19, Play.cell(6, 4));
        waitUntil("the alarm goes off", 5000, () -> (Boolean) get(Play.B, "alarm"));
        waitUntil("the bombs blow", 5000, () -> Play.cell(4, 4) == 0 && Play.cell(6, 4) == 0);
    }
}
