/*
 * Runs in name order: the first test loses the only ball and expects the game-over screen (6) with
 * no balls left, and the second presses FIRE there and expects a fresh game with score, level and
 * a held ball reset.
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
        waitUntil("fire serves the ball", 5000, () -> get(Play.racket(), "heldBall") == null);
        hold(LEFT);
        // The racket's left edge, x minus half its width, rests on the wall at pixel 11.
        waitUntil("the racket reaches the left wall", 5000, () -> getInt(Play.racket(), "x") - getInt(Play.racket(), "racketWidth") / 2 == 11 * 256);
        release(LEFT);
        synchronized (game) {
            Object ball = Play.ball(0);
            set(ball, "x", 150 * 256);
            set(ball, "y", 150 * 256);
            set(ball, "dy", 1024);
        }
        // Moved far right of the racket and sent down, the ball passes pixel 189 without a bounce
        // and is lost.
        waitUntil("the ball is lost and the game ends", 5000, () -> getInt(Play.G, "screen") == 6);
        assertEquals(0, getInt(Play.G, "ballCount"));
    }

    @Test
    public void b_newGame() {
        set(Play.G, "level", 1);
        set(Play.G, "score", 500L);
        // FIRE on screen 6 queues a new game, so the level and score set above must come back as
        // 0.
        press(FIRE);
        waitUntil("a new game starts", 5000, () -> getInt(Play.G, "screen") == 5);
        synchronized (game) {
            assertEquals(0, Play.score());
            assertEquals(0, getInt(Play.G, "level"));
            assertEquals(1, getInt(Play.G, "ballCount"));
            assertEquals(11, getInt(Play.B, "width"));
            assertNotNull(get(Play.racket(), "heldBall"));
        }
    }
}
