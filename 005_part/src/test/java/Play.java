import static testkit.Phone.*;

/** Starts this brick-breaker past its advert splash and reaches its state. */
class Play {
    /**
     * Set only by begin. once() treats a null E as "not started yet in this JVM".
     */
    static Class<?> E, G;

    static Object begin() {
        start("cMIDlet");
        E = gameClass("GameEngine");
        G = gameClass("Game");
        // FIRE leaves the advert splash.
        press(FIRE);
        waitUntil("play starts", 5000, () -> getInt(E, "gameState") == 5);
        return engine();
    }

    /** Starts the game at a test class's first call (each class runs in a JVM of its own). */
    static Object once() {
        return E == null ? begin() : engine();
    }

    static Object engine() {
        // The engine is read from a static field of cMIDlet each time.
        return get(gameClass("cMIDlet"), "engine");
    }

    static Object paddle() {
        return get(E, "paddle");
    }

    static Object ball(int i) {
        return ((Object[]) get(E, "balls"))[i];
    }

    static int[] cells() {
        return (int[]) get(E, "cells");
    }

    static long score() {
        return (Long) get(E, "score");
    }
}
