import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class CapsuleTest {
    static Object engine;

    // gives a brick the capsule, breaks it and returns the falling capsule
    static Object breakWith(int type) {
        int i = 0;
        while (Play.cells()[i] == 0) {
            i++;
        }
        ((int[]) get(Play.E, "labels"))[i] = type;
        call(engine, "breakBrick", i);
        return ((Vector<?>) get(Play.E, "capsules")).lastElement();
    }

    static void catchCapsule(int type, BooleanSupplier effect) {
        synchronized (engine) {
            Object capsule = breakWith(type);
            set(capsule, "posX", getInt(Play.paddle(), "x") - 1024);
            set(capsule, "posY", getInt(Play.paddle(), "y") - 2560);
        }
        waitUntil("capsule " + type + " takes effect", 5000, effect);
    }

    @Test
    public void capsulesCaught() {
        engine = Play.begin();
        catchCapsule(4, () -> getInt(Play.paddle(), "size") == 3);
        catchCapsule(5, () -> getInt(Play.paddle(), "size") == 2);
        catchCapsule(6, () -> getInt(Play.ball(0), "state") == 3072);
        catchCapsule(7, () -> getInt(Play.ball(0), "state") == 3073);
        catchCapsule(9, () -> getInt(gameClass("Bounds"), "effectTimer") > 0);
        catchCapsule(10, () -> getInt(Play.E, "multiplier") == 2);
        long score = Play.score();
        catchCapsule(11, () -> Play.score() == score + 300 * 2 + 1000 * 2);
        catchCapsule(8, () -> getInt(Play.E, "ballCount") == 2);
        assertSame(Play.ball(1), get(get(Play.G, "session"), "shadowBall"));
    }
}
