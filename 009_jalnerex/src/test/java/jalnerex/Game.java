package jalnerex;

import static testkit.Phone.*;

import java.util.function.BooleanSupplier;

/** Drives Bubble Soccer as a player would; the game's state is read by reflection. */
class Game {
    /**
     * Values of the game's menu field, one for each screen.
     */
    static final int YOU_DIED = 2, LOST_A_LIFE_ANIM = 4, HISCORE = 5, MENU = 6, STAGE_CLEAR = 10,
            HELP = 12, CREDITS = 13, DIFFICULTY = 14, PAUSE = 16, PLAY = 99;
    static Object g;

    static void begin() {
        start("jalnerex.jalnerex_2");
        // The shown canvas is the object whose fields the tests read.
        g = current();
        await(MENU);
    }

    static int menu() {
        return getInt(g, "menu");
    }

    static void await(int state) {
        // On timeout the message shows the state actually reached.
        waitUntil("state " + state + " (now " + menu() + ")", 15000, () -> menu() == state);
    }

    /** Holds the key until the game has seen it (its loops read key flags; a lagging event queue can
     *  otherwise deliver press and release together), then lets go. A loop clears its flags after each
     *  pass, so a press landing within a pass on a busy machine is lost: pressed again each second. */
    static void push(int key, BooleanSupplier seen) {
        hold(key);
        // An array, so the lambda can move the next re-press time forward.
        long[] again = {System.currentTimeMillis() + 1000};
        waitUntil("key " + key + " seen", 10000, () -> {
            if (System.currentTimeMillis() > again[0]) {
                release(key);
                hold(key);
                again[0] += 1000;
            }
            return seen.getAsBoolean();
        });
        release(key);
        // A short gap keeps the next push from merging with this one.
        sleep(60);
    }

    static void pushTo(int key, int state) {
        push(key, () -> menu() == state);
    }

    /** Main menu entry n (0 Play, 1 Help, 2 Hiscores, 3 Credits), chosen with the select key. */
    static void choose(int entry) {
        cursorTo(entry);
        push(FIRE, () -> menu() != MENU);
    }

    /** DOWN until the arrows stand at entry n (4 Exit). */
    static void cursorTo(int entry) {
        // Each DOWN moves one entry. The value is re-read each pass, so wrapping round the menu
        // still ends on the entry.
        while (getInt(g, "menu_value") != entry) {
            int v = getInt(g, "menu_value");
            push(DOWN, () -> getInt(g, "menu_value") != v);
        }
    }

    /** From the main menu: Play, then the start level 0, 10 or 20 (DOWN steps by 10). */
    static void play(int downs) {
        choose(0);
        await(DIFFICULTY);
        for (int i = 0; i < downs; i++) {
            step(DOWN);
        }
        push(FIRE, () -> menu() != DIFFICULTY);
        await(PLAY);
    }

    /** UP or DOWN in the difficulty menu. */
    static void step(int key) {
        int v = getInt(g, "ingame_start_level");
        push(key, () -> getInt(g, "ingame_start_level") != v);
    }

    /** Pause (right soft), then MENU (left soft): back to the main menu through the splash. */
    static void leave() {
        pushTo(SOFT_RIGHT, PAUSE);
        push(SOFT_LEFT, () -> menu() != PAUSE);
        await(MENU);
    }

    static byte[][] grid() {
        return (byte[][]) get(g, "playground");
    }

    static int balls(int colour) {
        int n = 0;
        for (byte[] col : grid()) {
            for (byte b : col) {
                // Positive cells are balls; colour 0 counts every colour.
                n += b > 0 && (colour == 0 || b == colour) ? 1 : 0;
            }
        }
        return n;
    }

    /** Pauses the game (right soft), changes its state, resumes (right soft). */
    static void inPause(Runnable change) {
        pushTo(SOFT_RIGHT, PAUSE);
        change.run();
        pushTo(SOFT_RIGHT, PLAY);
    }

    /** Replaces the level by these cells {x, y, ball}. */
    static void layout(int[]... cells) {
        inPause(() -> {
            for (byte[] col : grid()) {
                // The grid is edited while paused, so no pass of the game sees it half changed.
                java.util.Arrays.fill(col, (byte) 0);
            }
            for (int[] c : cells) {
                // The grid is indexed [x][y].
                grid()[c[0]][c[1]] = (byte) c[2];
            }
        });
    }

    /** Sets the ceiling to drop a line within a few ticks, after the given number of lines. */
    static void ceilingDropsAfter(int lines) {
        inPause(() -> {
            set(g, "ingame_concrete_level", lines);
            set(g, "ingame_time", 800 - 8 * getInt(g, "ingame_level") - 3);
        });
    }

    /** Loads the shooter with this ball (0-6 colours 1-7, 7 colour changer, 8 flash), shoots (UP) and waits until it lands. */
    static void shoot(int ball) {
        set(g, "ingame_ball", ball);
        // Wait until the ball rolls, so the UP press is known to have been seen.
        push(UP, () -> (Boolean) get(g, "ingame_ball_rolling"));
        waitUntil("the ball lands", 10000, () -> !(Boolean) get(g, "ingame_ball_rolling"));
    }

    /** Counts pixels of this colour (RGB) in rows y0..y1 of the screen as painted now. */
    static int pixels(int rgb, int y0, int y1) {
        int[] s = screen();
        int n = 0;
        // Rows are 176 pixels wide; row y1 is excluded.
        for (int i = y0 * 176; i < y1 * 176; i++) {
            n += (s[i] & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }
}
