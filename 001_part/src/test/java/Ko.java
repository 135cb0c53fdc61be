import static testkit.Phone.*;

import java.util.function.IntSupplier;

/** Knockout as a player sees it: its screens are the states of one GameCanvas. */
final class Ko {
    /**
     * These are the values of GameCanvas.gameState for each screen.
     */
    static final int TITLE = 0, MENU = 1, LEVEL = 99, NAME = -1, FIGHT = 4, PAUSE = 6, LOSE = 71, WIN = 72,
            HELP = 3, CONTROLS = 2, SCORES = -2, SETTINGS = 221, ABOUT = 61;

    private Ko() {
    }

    static Class<?> canvas() {
        return gameClass("GameCanvas");
    }

    static Object game() {
        return get(midlet(), "game");
    }

    static int state() {
        return getInt(canvas(), "gameState");
    }

    static int menuRow() {
        return getInt(canvas(), "selRectPos");
    }

    static int num(String field) {
        return getInt(game(), field);
    }

    /** Starts Knockout anew (record stores kept) and waits for the title. */
    static void boot() {
        // Restart if Knockout is already running, otherwise start it.
        if (midlet() != null && midlet().getClass().getName().equals("Knockout")) {
            restart();
        } else {
            start("Knockout");
        }
        waitTitle();
    }

    static void waitTitle() {
        waitUntil("the title", 15000, () -> game() != null && current() == game() && state() == TITLE);
    }

    static void waitState(int s) {
        waitUntil("state " + s, 10000, () -> state() == s);
    }

    static void waitFor(String what, IntSupplier value, int atLeast) {
        waitUntil(what + " >= " + atLeast, 20000, () -> value.getAsInt() >= atLeast);
    }

    /** Title, New game, a difficulty (0..2 rows down), the name typed; the fight's opening card. */
    static Object fight(int level, String name) {
        boot();
        return newFight(level, name);
    }

    static Object newFight(int level, String name) {
        press(FIRE, FIRE);
        waitState(LEVEL);
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(NAME);
        type(name);
        waitState(FIGHT);
        return game();
    }

    /** Cuts the opening card short and waits for the bell: the fight is on. */
    static Object bell() {
        set(game(), "cardFrames", 23);
        waitUntil("the bell", 10000, () -> (Boolean) get(game(), "bellring"));
        return game();
    }

    /** On the on-screen keyboard (7 columns, A..Z then Del, OK) from A: types the letters, then OK. */
    static void type(String name) {
        int at = 0;
        for (char c : name.toCharArray()) {
            // The key index is c - 'A', so names use A..Z only.
            at = moveTo(at, c - 'A');
            press(FIRE);
        }
        // Key 27 is OK.
        moveTo(at, 27);
        press(FIRE);
    }

    /** Moves the cursor the short way round (the keyboard wraps). */
    static int moveTo(int from, int to) {
        // For example, from 2 (C) to 26 (Del): down = 3, so one UP, and right = 3, so three RIGHT.
        int down = (to / 7 - from / 7 + 4) % 4, right = (to % 7 - from % 7 + 7) % 7;
        // min picks the shorter way round. A tie of two rows goes down.
        for (int i = 0; i < Math.min(down, 4 - down); i++) {
            press(down <= 2 ? DOWN : UP);
        }
        for (int i = 0; i < Math.min(right, 7 - right); i++) {
            press(right <= 3 ? RIGHT : LEFT);
        }
        return to;
    }

    /** Puts the opponent in reach of the player's punch and punches, until a punch lands. */
    static void landPunch() {
        Object g = game();
        int health = num("opponentHealth");
        long end = System.currentTimeMillis() + 20000;
        // The loop also stops when the punch ends the fight and the state leaves FIGHT.
        while (num("opponentHealth") == health && state() == FIGHT) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no punch landed");
            }
            set(g, "opponentX", num("playerX") + 7);
            set(g, "opponentY", num("playerY") - 10);
            // The opponent was put at playerX + 7, playerY - 10 just before this punch.
            press(FIRE);
            // This gives the game loop time to act on the key.
            sleep(150);
        }
    }

    /** The colour (RGB) of a pixel of the current screen. */
    static int pixel(int x, int y) {
        // screen() is row-major. The mask drops the alpha byte.
        return screen()[y * current().getWidth() + x] & 0xFFFFFF;
    }

    static int soundState(String sound) {
        return (Integer) call(get(gameClass("SoundPlayer"), sound), "getState");
    }
}
