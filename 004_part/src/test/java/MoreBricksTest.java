/*
 * Completes level 1 under the game object's lock, waits for the second level (level index 1, a
 * board 9 wide), then strikes single cells through Board.interactCell. Each strike checks one
 * brick kind's reply, score or cell change, and the run ends when the exit brick moves the game on
 * to level index 2.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

/** The brick kinds the Board handles, hit as a ball or missile hits them (level 2 of levels.dat). */
public class MoreBricksTest {
    static Object game;

    @Test
    public void oneWayRespawnPushSlotFlashAndExitBricks() {
        game = Play.begin();
        synchronized (game) {
            call(Play.G, "completeLevel");
        }
        waitUntil("level 2", 5000, () -> getInt(Play.G, "level") == 1 && getInt(Play.B, "width") == 9);
        // Side 1 gets reply 4 from the one-way brick; a strike from side 0 then breaks it and
        // leaves the cell 0.
        assertEquals("one-way brick shut from this side", 4, Play.hit(1, 2, false, 1));
        Play.hit(1, 2, false, 0);
        assertEquals(0, Play.cell(1, 2));
        // The score is taken just before the hit, so the 15 points come from the moving brick
        // alone.
        long score = Play.score();
        Play.hit(1, 4, false, 0);
        assertEquals("the moving brick scores 15", score + 15, Play.score());
        assertEquals(0, Play.cell(1, 4));
        Play.hit(4, 3, false, 0);
        waitUntil("the push ring turns marked cells", 5000, () -> Play.cell(2, 3) == 2 && Play.cell(7, 3) == 9);
        Play.hit(5, 3, false, 0);
        waitUntil("the slot brick spins", 5000, () -> Play.cell(5, 3) != 25);
        synchronized (game) {
            call(Play.board(), "interactCell", 5, 2, false, 0, false, false);
            assertEquals("flash brick", 3, getInt(Play.G, "flashTimer"));
        }
        Play.hit(5, 4, false, 0);
        waitUntil("the exit brick ends the level", 5000, () -> getInt(Play.G, "level") == 2);
    }
}
