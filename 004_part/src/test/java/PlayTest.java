import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class PlayTest {
    @Test
    public void serveAndPlay() {
        Play.begin();
        int x = getInt(Play.racket(), "x");
        hold(RIGHT);
        waitUntil("the racket moves right", 5000, () -> getInt(Play.racket(), "x") > x);
        waitUntil("the racket stops at the right wall", 5000, () -> getInt(Play.racket(), "x") + getInt(Play.racket(), "racketWidth") / 2 == 167 * 256);
        release(RIGHT);
        Object ball = Play.ball(0);
        assertTrue("the ball rides the racket", Math.abs(getInt(Play.racket(), "x") - getInt(ball, "x")) < getInt(Play.racket(), "racketWidth") / 2);
        press(FIRE);
        waitUntil("fire serves the ball", 5000, () -> get(Play.racket(), "heldBall") == null);
        waitUntil("the ball breaks a brick and scores", 10000, () -> Play.score() > 0);
        waitUntil("the ball bounces off the right wall", 10000, () -> getInt(ball, "dx") < 0);
    }
}
