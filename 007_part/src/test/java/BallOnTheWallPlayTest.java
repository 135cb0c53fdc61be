/*
 * Plays the game screen through key presses and the Ball helpers. whilePaused sets the ball,
 * racket, score and miss fields while the game is paused, so each case can be set up without
 * waiting for it to happen. The game takes up these values when it resumes. The checks read the
 * fields back, sample pixels in the colours named here, or compare the status bar and the
 * game-over screen with what the same font draws.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The game itself, from Start2play: racket, serve, hits, misses, second ball, status bar, pause, game over. */
public class BallOnTheWallPlayTest {

    /**
     * The racket, ball and fallen tyre colours that the pixel checks look for.
     */
    static final int RACKET = 0x30a030, BALL = 0xe0e040, TYRE = 0x202020;

    @Test
    public void startContinueAndPlayAgain() {
        Object m = Ball.menu();
        Ball.assertFirstRow("Start2play");
        Ball.choose(m, 1);
        Ball.waitGame(m);
        hold(RIGHT);
        // A new game puts the racket at x 50, so a value above 50 shows it moved right.
        waitUntil("the racket moves", 3000, () -> getInt(m, "racketX") > 50);
        release(RIGHT);
        press(SOFT_LEFT);
        Ball.waitState(m, 2);
        int racketX = getInt(m, "racketX");
        Ball.assertFirstRow("Continue2play");
        Ball.choose(m, 1);
        Ball.waitGame(m);
        // Continue keeps the racket where it was left, while Play Again puts it back at 50 and
        // resets the misses.
        assertEquals(racketX, getInt(m, "racketX")); // the same game goes on
        set(m, "miss", 5);
        waitUntil("game over", 5000, () -> current() == get(m, "gameover"));
        press(FIRE);
        Ball.waitState(m, 2);
        Ball.assertFirstRow("Play Again");
        Ball.choose(m, 1);
        Ball.waitGame(m);
        assertEquals(50, getInt(m, "racketX")); // a new game
        assertTrue(getInt(m, "miss") < 5);
    }

    @Test
    public void racketMovesToTheCanvasEdges() {
        Object m = Ball.play();
        hold(RIGHT);
        hold(DOWN);
        // RIGHT and DOWN are held together so that both limits are reached in one wait.
        waitUntil("the racket at the bottom right", 5000,
                () -> getInt(m, "racketX") >= getInt(m, "WD") - 25 && getInt(m, "racketY") >= getInt(m, "HT") - 25);
        // The keys stay held for another 300 so the racket has time to pass its limits if it
        // could.
        sleep(300);
        release(RIGHT);
        release(DOWN);
        int racketX = getInt(m, "racketX"), racketY = getInt(m, "racketY");
        // Together with the wait above, this puts x between WD-25 and WD-19 and y between HT-25
        // and HT-19.
        assertTrue(racketX < getInt(m, "WD") - 18);
        assertTrue(racketY < getInt(m, "HT") - 18); // the down limit is the height, not the width
        // The pixel at racketX+10, racketY+20 lies inside the drawn racket.
        assertEquals(RACKET, Ball.pixel(racketX + 10, racketY + 20));
        hold(UP);
        waitUntil("the racket at the top", 8000, () -> getInt(m, "racketY") <= 0);
        release(UP);
    }

    @Test
    public void fireServesTheWaitingBall() {
        Object m = Ball.play();
        // dir 0 with bounce 0 leaves the ball waiting at 70,60 next to the racket placed at 55,55.
        Ball.whilePaused(m, "dir", 0, "ballX", 70, "ballY", 60, "bounce", 0, "racketX", 55, "racketY", 55);
        sleep(300);
        assertEquals(0, getInt(m, "bounce"));
        assertEquals(BALL, Ball.pixel(80, 62)); // the ball waits beside the racket
        press(FIRE);
        // Fire sets bounce to 1 with a positive dir, and the serve then adds 1 to totalScore.
        waitUntil("the ball flies to the wall", 3000, () -> getInt(m, "bounce") == 1 && getInt(m, "dir") > 0);
        waitUntil("the serve scores", 3000, () -> getInt(m, "totalScore") == 1);
    }

    @Test
    public void racketReturnsTheBallAndItKnocksDownAWallObject() {
        Object m = Ball.play();
        hold(LEFT); // meet the first ball where it comes back
        hold(DOWN);
        // x at most 36 and y at least 64 is where the racket meets the first ball.
        waitUntil("the racket in place", 3000, () -> getInt(m, "racketX") <= 36 && getInt(m, "racketY") >= 64);
        release(LEFT);
        release(DOWN);
        waitUntil("the ball is returned", 8000, () -> getInt(m, "totalScore") == 1);
        assertEquals(0, getInt(m, "miss"));
        // The ball is put at 75,50 coming from the wall with fall6 at 1; the next hit sets fall6
        // to 2 and takes totalScore from 1 to 2.
        Ball.whilePaused(m, "dir", 0, "ballX", 75, "ballY", 50, "bounce", 2, "fall6", 1, "elements", 6, "totalScore", 1, "scoring", 0);
        waitUntil("the tyre falls", 3000, () -> getInt(m, "fall6") == 2);
        waitUntil("it scores", 3000, () -> getInt(m, "totalScore") == 2);
        assertEquals(TYRE, Ball.pixel(78, 82)); // drawn fallen
    }

    @Test
    public void missedBallCountsAndComesAgain() {
        Object m = Ball.play();
        // Without the racket in its way, the first ball is missed and the miss tune starts.
        waitUntil("a miss and its tune", 15000, () -> getInt(m, "miss") == 1 && Ball.soundState(m, "missSound") == 0);
        assertEquals(0, getInt(m, "totalScore"));
        assertTrue(getInt(m, "bounce") >= 2); // the ball comes from the wall again
    }

    @Test
    public void secondBallComesAt25() {
        Object m = Ball.play();
        // levelScore 24 plus one hit gives 25, which brings level 2 and the second ball.
        Ball.whilePaused(m, "levelScore", 24, "dir", 0, "ballX", 75, "ballY", 50, "bounce", 2, "fall6", 1, "elements", 6);
        waitUntil("level 2", 5000, () -> getInt(m, "level") == 2);
        assertEquals(25, getInt(m, "levelScore"));
        int ball2Y = getInt(m, "ball2Y");
        waitUntil("the second ball flies", 3000, () -> getInt(m, "ball2Y") != ball2Y);
    }

    @Test
    public void bothBallsLostAtOnceComeAgainEach() {
        Object m = Ball.play();
        // Both balls are stopped at once, with different lostFrames; the level falls back to 1 and
        // each ball adds one miss, so miss reaches 2.
        Ball.whilePaused(m, "level", 2, "miss", 0, "dir", 0, "lostFrames", 5, "dir2", 0, "bounce2", 2, "lostFrames2", 7);
        waitUntil("the second ball is reset", 5000, () -> getInt(m, "level") == 1);
        waitUntil("the first ball comes again", 5000, () -> getInt(m, "dir") != 0);
        assertEquals(2, getInt(m, "miss"));
    }

    @Test
    public void statusBarShowsMissesAndScore() {
        Object m = Ball.play();
        // totalScore 13 is drawn as Score: 130, next to Miss: 2, in the black bar 18 pixels tall
        // from y 110.
        Ball.whilePaused(m, "dir", 0, "ballX", 70, "ballY", 60, "bounce", 2, "miss", 2, "totalScore", 13);
        sleep(300);
        Ball.assertDrawn(0x000000, 0, 110, 176, 18, g -> {
            g.setColor(Ball.STATUS_GREEN);
            g.drawString("Miss: 2", 85, 114, Graphics.TOP | Graphics.LEFT);
            g.drawString("Score: 130", 8, 114, Graphics.TOP | Graphics.LEFT);
        });
    }

    @Test
    public void rightSoftKeyPausesLeftSoftKeyGoesToTheMenu() {
        Object m = Ball.play();
        press(SOFT_RIGHT);
        waitUntil("paused", 3000, () -> (Boolean) get(m, "paused"));
        sleep(200);
        int ballX = getInt(m, "ballX"), ballY = getInt(m, "ballY"), racketX = getInt(m, "racketX");
        // While paused, RIGHT and SOFT_LEFT change nothing: the ball and racket stay put and the
        // game screen stays current.
        press(RIGHT, SOFT_LEFT);
        sleep(300);
        assertEquals(ballX, getInt(m, "ballX"));
        assertEquals(ballY, getInt(m, "ballY"));
        assertEquals(racketX, getInt(m, "racketX"));
        assertSame(get(m, "gameCanvas"), current());
        assertEquals(0x000000, Ball.pixel(2, 105)); // the PAUSED band
        // Once resumed, SOFT_LEFT goes to the menu, where row 1 offers Continue2play.
        press(SOFT_RIGHT);
        waitUntil("the ball moves again", 3000, () -> getInt(m, "ballX") != ballX || getInt(m, "ballY") != ballY);
        press(SOFT_LEFT);
        Ball.waitState(m, 2);
        assertSame(get(m, "intro"), current());
        Ball.assertFirstRow("Continue2play");
    }

    @Test
    public void gameOverAfterFiveMisses() {
        Object m = Ball.play();
        Ball.whilePaused(m, "miss", 4);
        sleep(300);
        // Four misses leave the game running; the fifth one, below, ends it.
        assertSame(get(m, "gameCanvas"), current()); // 4 misses: still playing
        waitUntil("game over", 15000, () -> current() == get(m, "gameover"));
        assertEquals(5, getInt(m, "miss"));
        assertEquals(0, Ball.soundState(m, "overSound")); // the game-over tune
        // The game-over screen shows the score on a 128 by 128 area in this red.
        Ball.assertDrawn(0x901010, 0, 0, 128, 128, g -> {
            g.setColor(Ball.WHITE);
            g.drawString("Score: 0", 80, 110, Graphics.HCENTER | Graphics.TOP);
        });
        press(FIRE);
        Ball.waitState(m, 2);
        assertSame(get(m, "intro"), current());
    }
}
