/*
 * Runs in name order. a_ starts play, serves, and checks that pausing the MIDlet freezes the ball
 * and that resuming moves it on. b_ then presses the right soft key on that same running MIDlet
 * and waits for the game loop and the MIDlet to end.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseExitTest {
    @Test
    public void a_pauseAndResume() {
        Play.begin();
        press(FIRE);
        waitUntil("fire serves the ball", 5000, () -> get(Play.racket(), "heldBall") == null);
        pauseApp();
        sleep(200);
        int y = getInt(Play.ball(0), "y");
        // Two samples are taken 300 ms apart after a 200 ms settle, so an unchanged y means no
        // ticks ran in between.
        sleep(300);
        assertEquals("paused: the ball stands still", y, getInt(Play.ball(0), "y"));
        resumeApp();
        waitUntil("resumed: the ball moves on", 5000, () -> getInt(Play.ball(0), "y") != y);
        assertEquals(5, getInt(Play.G, "screen"));
    }

    @Test
    public void b_exit() {
        Object game = midlet();
        press(SOFT_RIGHT); // the Exit command is not shown on the full screen
        waitUntil("the game ends", 5000, () -> !(Boolean) get(Play.G, "running"));
        waitUntil("the MIDlet ends", 5000, () -> midlet() != game);
    }
}
