package com.telredex;

import static testkit.Phone.*;

import java.util.Random;

/** What the Bejeweled tests share: the game's objects, the menu, a dealt board and dice. */
abstract class Play {
    /**
     * The fully qualified MIDlet class that running() compares against and starts.
     */
    static final String MIDLET = "com.telredex.BejeweledMIDlet";
    /**
     * Key code of the 0 key: the character code of '0', which is 48.
     */
    static final int ZERO = '0';

    /** Starts the game anew unless it runs; waits for the menu. */
    static void running() {
        // The game is started again only when no MIDlet runs or another one does, so an open menu
        // is reused.
        if (midlet() == null || !midlet().getClass().getName().equals(MIDLET)) {
            start(MIDLET);
        }
        waitUntil("the menu", 15000, () -> current() != null && current().getClass().getName().equals("unnamed.MenuCanvas"));
    }

    static Object canvas() {
        return get(gameClass("unnamed.GameCanvas"), "instance");
    }

    /** 0 menu, 1 options, 2 game. */
    static Object part(int id) {
        return ((Object[]) get(canvas(), "screens"))[id];
    }

    static Object board() {
        return get(part(2), "boardView");
    }

    static Object timer() {
        return get(part(2), "timeBar");
    }

    /** Moves the menu highlight home, then along the keys, and chooses. */
    static void choose(int... keys) {
        press(UP, UP, LEFT, LEFT, UP);
        press(keys);
        press(FIRE);
    }

    /** Starts a game in this mode (menu item 0, 1 or 2) and waits until the cursor is up. */
    static void play(int mode) {
        // Mode 0 presses nothing extra, mode 1 presses RIGHT once and mode 2 presses it twice.
        choose(mode == 0 ? new int[0] : mode == 1 ? new int[] {RIGHT} : new int[] {RIGHT, RIGHT});
        waitUntil("the gems are dealt", 10000, () -> getInt(board(), "state") == 5);
    }

    /** Quits the running game with key 0 and Yes. */
    static void quit() {
        press(ZERO);
        command("Yes");
        running();
    }

    /** The text of the current message dialog, lines joined ("" on other screens). */
    static String message() {
        Object label = current().getClass().getName().equals("unnamed.DialogScreen") ? get(current(), "messageLabel") : null;
        Object text = label == null ? null : get(label, "text");
        return text == null ? "" : ((String) text).replace('\n', ' ');
    }

    /** Lays these rows of gem kinds on the board; the dice then throw 0, 1, 2, ... 63 and go on from a fixed seed. */
    static void deal(String... rows) {
        byte[][] gems = (byte[][]) get(board(), "gems");
        Object[][] tiles = (Object[][]) get(board(), "tiles");
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                // Each row needs at least 8 digit characters. For example, '3' becomes kind 3.
                // Both the gem bytes and the tiles' kinds are set so they agree.
                gems[r][c] = (byte) (rows[r].charAt(c) - '0');
                set(tiles[r][c], "kind", gems[r][c]);
            }
        }
        set(canvas(), "random", new Random(2) {
            int n;

            public int nextInt() {
                return n < 64 ? n++ : super.nextInt();
            }
        });
    }

    /**
     * Scans every screen pixel for this exact ARGB value.
     */
    static boolean shows(int argb) {
        for (int p : screen()) {
            if (p == argb) {
                return true;
            }
        }
        return false;
    }

    static void waitForResults() {
        waitUntil("the results", 15000, () -> findCommand(current(), "OK") != null);
        waitUntil("the results drawn", 3000, () -> {
            set(part(2), "dirty", true);
            return shows(0xff101050);
        });
    }
}
