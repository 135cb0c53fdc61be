/*
 * Drops capsules straight onto the racket and waits for each effect, then breaks a brick whose
 * capsule adds a twin ball, serves and fires; a second test checks that capsule 3's pulse turns a
 * far ball back toward the racket.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class CapsuleTest {
    static Object game;

    static void catchCapsule(int type, BooleanSupplier effect) {
        synchronized (game) {
            // Holding game's monitor keeps the drop from landing mid-tick; the capsule starts 4 px
            // left of and 10 px above the racket's position (1/256-pixel units), so it soon falls
            // onto it.
            call(Play.G, "dropCapsule", type, getInt(Play.racket(), "x") - 1024, getInt(Play.racket(), "y") - 2560);
        }
        waitUntil("capsule " + type + " takes effect", 5000, effect);
    }

    static int powerUps() {
        return getInt(Play.racket(), "powerUps");
    }

    @Test
    public void capsulesAndEachPowerUp() {
        game = Play.begin();
        catchCapsule(2, () -> (powerUps() & 8) != 0);
        catchCapsule(3, () -> (powerUps() & 0x10) != 0);
        // The racket starts at size 2, so growing gives 3 and shrinking returns 2.
        catchCapsule(4, () -> getInt(Play.racket(), "size") == 3);
        catchCapsule(5, () -> getInt(Play.racket(), "size") == 2);
        catchCapsule(6, () -> getInt(Play.ball(0), "kind") == 3072);
        catchCapsule(7, () -> getInt(Play.ball(0), "kind") == 3073);
        catchCapsule(9, () -> getInt(gameClass("Racket"), "lockTimer") > 0);
        catchCapsule(10, () -> getInt(Play.G, "multiplier") == 2);
        long score = Play.score();
        // Capsule 10 set the multiplier to 2, so a 1000-point capsule adds 2000 and capsule 21
        // adds budget * 10 * 2.
        catchCapsule(11, () -> Play.score() == score + 2000);
        catchCapsule(21, () -> Play.score() == score + 2000 + 20 * getInt(Play.G, "budget"));
        synchronized (game) {
            // Breaking the brick at (5,3) drops its capsule, which must add a second ball held as
            // twinBall.
            call(Play.board(), "interactCell", 5, 3, true, 0, false, false);
        }
        waitUntil("the brick's capsule falls onto the racket: a second ball", 10000, () -> getInt(Play.G, "ballCount") == 2);
        assertSame(Play.ball(1), get(game, "twinBall"));
        press(FIRE);
        waitUntil("fire serves the held ball", 5000, () -> get(Play.racket(), "heldBall") == null);
        press(FIRE);
        int[] m1 = (int[]) get(gameClass("Racket"), "MISSILE_Y"), m2 = (int[]) get(gameClass("Racket"), "MISSILE2_Y");
        waitUntil("the turret fires", 5000, () -> m1[0] + m1[1] + m2[0] + m2[1] > -4);
        catchCapsule(1, () -> (powerUps() & 2) != 0);
    }

    @Test
    public void attractPulseTurnsAFarBallTowardTheRacket() {
        game = Play.begin();
        catchCapsule(3, () -> (powerUps() & 0x10) != 0);
        press(FIRE);
        waitUntil("fire serves the held ball", 5000, () -> get(Play.racket(), "heldBall") == null);
        synchronized (game) {
            Object racket = Play.racket(), ball = Play.ball(0);
            set(racket, "x", 30 * 256); // at the left wall
            set(ball, "x", 162 * 256); // near the top right corner
            set(ball, "y", 30 * 256);
            set(ball, "dx", 256);
            set(ball, "dy", -1024);
            // With bit 0x10 set, tryFire and the following update must turn the ball from the top
            // right back down and left.
            call(racket, "tryFire");
            call(racket, "update");
            assertTrue("the ball heads left to the racket", getInt(ball, "dx") < 0);
            assertTrue("and down", getInt(ball, "dy") > 0);
        }
    }
}
