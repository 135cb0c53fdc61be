import static testkit.Phone.*;

import java.util.function.BooleanSupplier;

/** Drives BomberMan3D as a player: its canvas state is read by reflection. */
class G {
    /**
     * Set by startToTitle. It must be read again after a restart, because the canvas is a new
     * object.
     */
    static Object mc;

    static void startToTitle() {
        start("BomberMan3D");
        mc = get(gameClass("BomberMan3D"), "mainCanvas");
        waitFor("the title", () -> scene() == 0x30000);
    }

    /** Starts the MIDlet and skips the title intro with fire. */
    static void startToMenu() {
        startToTitle();
        toMenu();
    }

    /** Skips the title intro with fire. */
    static void toMenu() {
        waitFor("the main menu", () -> {
            // A stateTime of 150 or more counts as the menu. Until then fire is pressed on each
            // poll.
            if (i("stateTime") >= 150)
                return true;
            press(FIRE);
            return false;
        });
    }

    static void newGame() {
        startToMenu();
        press(FIRE);
        skipIntro();
    }

    /** Skips the stage or round intro with fire, once it shows. */
    static void skipIntro() {
        // Fire is pressed only after tick 2 of a stage or round intro.
        waitFor("the intro", () -> (scene() == 0x10001 || scene() == 0x10040) && i("stateTime") > 2);
        press(FIRE);
        waitFor("play", () -> scene() == 0x10002);
    }

    static void waitFor(String what, BooleanSupplier cond) {
        waitUntil(what, 30000, cond);
    }

    static int i(String field) {
        return getInt(mc, field);
    }

    static int scene() {
        return i("currentScene");
    }

    static int[] me() {
        return (int[]) get(mc, "playerState");
    }

    static int[][] pool(String name) {
        return (int[][]) get(mc, name);
    }

    static int[] cell(int x, int y) {
        // Cells are stored row by row. For example, (3, 2) on a 13-wide map is cell 29.
        return pool("cells")[x + y * i("mapWidth")];
    }

    /** Holds a direction key until the player reaches the middle of tile (x, y). */
    static void walkTo(int key, int x, int y) {
        // Tile 2 has its centre at 2 * 256 + 128 = 640. Stopping within 16 units of it counts as
        // arrived.
        int cx = x * 256 + 128, cz = y * 256 + 128;
        hold(key);
        waitFor("the player reaches " + x + "," + y, () -> {
            int[] p = me();
            // Any key other than RIGHT, LEFT or DOWN is treated as UP, which moves toward smaller
            // z.
            return key == RIGHT ? p[2] >= cx - 16 : key == LEFT ? p[2] <= cx + 16 : key == DOWN ? p[4] >= cz - 16 : p[4] <= cz + 16;
        });
        release(key);
        waitFor("the player stops", () -> me()[9] == 0);
    }

    static void killEnemies() {
        for (int[] c : pool("creatures"))
            if (c[0] != -1)
                call(mc, "startDeath", (Object) c);
    }
}
