/*
 * Plays one serve against the running game: it checks a generated board, drives the paddle to the
 * right wall, serves with fire, and waits for a brick to break, the score to reach 300 and the
 * ball to turn back from the right wall.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class PlayTest {
    @Test
    public void serveAndPlay() {
        Play.begin();
        assertTrue("a generated board", getInt(Play.E, "bricks") >= 30);
        int x = getInt(Play.paddle(), "x");
        hold(RIGHT);
        waitUntil("the paddle moves right", 5000, () -> getInt(Play.paddle(), "x") > x);
        // The paddle counts as stopped only when x is exactly 148*256, because 167*256 minus
        // 19*256 leaves 148*256.
        waitUntil("the paddle stops at the right wall", 5000, () -> getInt(Play.paddle(), "x") + 19 * 256 == 167 * 256);
        release(RIGHT);
        Object ball = Play.ball(0);
        assertEquals("the ball rides the paddle", getInt(Play.paddle(), "x"), getInt(ball, "x"));
        press(FIRE);
        waitUntil("fire serves the ball", 5000, () -> get(Play.paddle(), "heldBall") == null);
        int bricks = getInt(Play.E, "bricks");
        waitUntil("the ball breaks a brick and scores", 10000, () -> Play.score() >= 300 && getInt(Play.E, "bricks") < bricks);
        waitUntil("the ball bounces off the right wall", 10000, () -> getInt(ball, "dx") < 0);
    }
}
