/*
 * Runs in name order. a_ serves, parks the paddle at the left wall and drops the ball far to the
 * right, so the last ball is lost and the state becomes 6. b_ then sets level and score away from
 * their start values and checks that fire resets them on a new board.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {
    static Object game;

    @Test
    public void a_losingTheLastBallEndsTheGame() {
        game = Play.begin();
        press(FIRE);
        waitUntil("fire serves the ball", 5000, () -> get(Play.paddle(), "heldBall") == null);
        hold(LEFT);
        // A size-2 paddle is 38 pixels wide, so its centre stops 19 pixels right of the wall at
        // pixel 11.
        waitUntil("the paddle reaches the left wall", 5000, () -> getInt(Play.paddle(), "x") - 19 * 256 == 11 * 256);
        release(LEFT);
        synchronized (game) {
            Object ball = Play.ball(0);
            set(ball, "x", 150 * 256);
            set(ball, "y", 150 * 256);
            set(ball, "dy", 1024);
        }
        waitUntil("the ball is lost and the game ends", 5000, () -> getInt(Play.E, "gameState") == 6);
        assertEquals(0, getInt(Play.E, "ballCount"));
    }

    @Test
    public void b_newGame() {
        set(Play.G, "level", 1);
        set(Play.E, "score", 500L);
        press(FIRE);
        waitUntil("a new game starts", 5000, () -> getInt(Play.E, "gameState") == 5);
        synchronized (game) {
            assertEquals(0, Play.score());
            assertEquals(0, getInt(Play.G, "level"));
            assertEquals(1, getInt(Play.E, "ballCount"));
            assertTrue(getInt(Play.E, "bricks") >= 30);
            assertNotNull(get(Play.paddle(), "heldBall"));
        }
    }
}
