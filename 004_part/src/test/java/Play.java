/*
 * Starts cMIDlet, caches the Game and Board classes, presses fire to leave the splash and waits
 * for screen 5. The accessors read the live fields by reflection on each call, so they follow a
 * new board or a new ball.
 */
import static testkit.Phone.*;

/** Starts the brick-breaker past its advert splash and reaches its state. */
class Play {
    static Class<?> G, B;

    static Object begin() {
        start("cMIDlet");
        G = gameClass("Game");
        B = gameClass("Board");
        press(FIRE);
        waitUntil("play starts", 5000, () -> getInt(G, "screen") == 5);
        return game();
    }

    static int hit(int col, int row, boolean force, int side) {
        synchronized (game()) {
            return (Integer) call(board(), "interactCell", col, row, force, side, false, false);
        }
    }

    static int cell(int col, int row) {
        // Board coordinates minus the board's offsets give array indices: with offsetX 1, column 4
        // is cells[3].
        return cells()[col - getInt(B, "offsetX")][row - getInt(B, "offsetY")];
    }

    static Object game() {
        return get(gameClass("cMIDlet"), "game");
    }

    static Object board() {
        return get(G, "board");
    }

    static Object racket() {
        return get(G, "racket");
    }

    static Object ball(int i) {
        return ((Object[]) get(G, "balls"))[i];
    }

    static byte[][] cells() {
        return (byte[][]) get(board(), "cells");
    }

    static long score() {
        return (Long) get(G, "score");
    }
}
