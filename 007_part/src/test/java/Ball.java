import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testkit.Phone.*;

import java.util.function.Consumer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives BallOnTheWall from its own start, as a player does. */
final class Ball {

    static final int MENU_BG = 0x105060, STATUS_GREEN = 0xb8da1b, WHITE = 0xffffff;

    private Ball() {
    }

    /** Starts the MIDlet anew (the record stores stay) on its loading bar. */
    static Object open() {
        Object m = midlet();
        // A restart keeps the record stores, and a start is used only when BallOnTheWall is not
        // running.
        return m != null && m.getClass().getName().equals("BallOnTheWall") ? restart() : start("BallOnTheWall");
    }

    static void waitState(Object m, int state) {
        waitUntil("state " + state, 20000, () -> getInt(m, "state") == state);
    }

    /** From the start, through the splash, to the menu. */
    static Object menu() {
        Object m = open();
        waitState(m, 1);
        press(FIRE);
        waitState(m, 2);
        // Pixel checks must wait for this picture, which the first menu paint loads.
        waitUntil("the menu's picture", 5000, () -> get(m, "imgmenu") != null); // loaded by the first menu paint
        return m;
    }

    /** Moves the menu selection down to this row (1..7) and chooses it with FIRE. */
    static void choose(Object m, int row) {
        // The menu wraps 7 to 1, so (row - choice + 7) % 7 DOWN presses reach the row. For
        // example, from 6 to row 2 that is (2 - 6 + 7) % 7 = 3 presses: 6 to 7 to 1 to 2.
        for (int n = (row - getInt(m, "menuChoice") + 7) % 7; n > 0; n--) {
            press(DOWN);
        }
        assertEquals(row, getInt(m, "menuChoice"));
        press(FIRE);
    }

    static void waitGame(Object m) {
        waitUntil("the game shows", 5000, () -> current() == get(m, "gameCanvas"));
    }

    /** From the start to a new game: menu, Start2play. */
    static Object play() {
        Object m = menu();
        choose(m, 1);
        waitGame(m);
        return m;
    }

    /** Pauses the game with the right soft key, sets the fields (name, value, ...), and resumes it. */
    static void whilePaused(Object m, Object... fieldValues) {
        press(SOFT_RIGHT);
        waitUntil("the game pauses", 3000, () -> (Boolean) get(m, "paused"));
        // Gives the pause a moment to settle before the fields are written.
        sleep(150);
        // Takes the arguments as name, value pairs. An odd count throws on the missing value.
        for (int i = 0; i < fieldValues.length; i += 2) {
            set(m, (String) fieldValues[i], fieldValues[i + 1]);
        }
        press(SOFT_RIGHT);
    }

    static int pixel(int x, int y) {
        // Masks off alpha so colours compare as plain RGB.
        return screen()[y * current().getWidth() + x] & 0xFFFFFF;
    }

    static int soundState(Object m, String sound) {
        return (Integer) call(get(m, sound), "getState");
    }

    /** The screen's rectangle is exactly the background with what draw puts on it (bold small font). */
    static void assertDrawn(int bg, int x, int y, int w, int h, Consumer<Graphics> draw) {
        int width = current().getWidth(), height = current().getHeight();
        Image expected = Image.createImage(width, height);
        Graphics g = expected.getGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, width, height);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        draw.accept(g);
        // Compares only the w by h rectangle at (x, y). With a scan length of w, want is packed
        // row by row, the same layout as got.
        int[] want = new int[w * h], got = new int[w * h], all = screen();
        expected.getRGB(want, 0, w, x, y, w, h);
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                got[r * w + c] = all[(y + r) * width + x + c];
                // Both sides are forced opaque, so a difference in alpha alone never fails the
                // match.
                want[r * w + c] |= 0xFF000000;
                got[r * w + c] |= 0xFF000000;
            }
        }
        assertArrayEquals(want, got);
    }

    /** Menu row 1 shows this label, selected. */
    static void assertFirstRow(String label) {
        // The first row is a 146 by 10 strip at (30, 35), with its label drawn at (35, 35).
        assertDrawn(MENU_BG, 30, 35, 146, 10, g -> {
            g.setColor(STATUS_GREEN);
            g.drawString(label, 35, 35, Graphics.TOP | Graphics.LEFT);
        });
    }
}
