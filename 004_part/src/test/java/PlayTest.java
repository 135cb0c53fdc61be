/*
 * Checks serving and racket play on the running game, and checks SpriteSheet drawing. sheet builds
 * a tiny sprite file in memory and parses it, canvas points the sheets' shared Graphics at a fresh
 * 20x20 image, and pixel reads one ARGB value back, so each drawing test compares exact colours.
 * The drawing tests run while holding the game object's lock.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
    /**
     * Opaque ARGB values, since getRGB returns alpha in the top byte.
     */
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    /**
     * A one-frame sprite sheet in the .bsprite format with one byte per pixel: colours 1 red, 2 green,
     * 129 blue, the rest black; one animation entry with this flip byte.
     */
    static Object sheet(int w, int[] pixels, int flip) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The last byte is the palette size, 130, matching the number of entries written below.
        b.write(new byte[] {0x02, 0x56, 0, 0, 1, (byte) 130});
        for (int c = 0; c < 130; c++) {
            // Each palette entry goes out as two bytes, low byte first, and 130 entries make index
            // 129 valid.
            int argb = c == 1 ? 0xff00 : c == 2 ? 0xf0f0 : c == 129 ? 0xf00f : 0xf000;
            b.write(argb & 255);
            b.write(argb >> 8);
        }
        // Frame record: width, then height as pixels.length / w (the pixels {1, 2} with w 2 make a
        // 2x1 frame), then the pixel count in a single byte.
        b.write(new byte[] {1, 0, (byte) w, (byte) (pixels.length / w), 0, 0, (byte) pixels.length, 0});
        for (int p : pixels) {
            b.write(p);
        }
        // The fifth byte of this animation entry holds the stored flip.
        b.write(new byte[] {1, 0, 0, 0, (byte) flip, 0, 1, 0, 1, 0, 0, 0});
        java.lang.reflect.Constructor<?> c = gameClass("SpriteSheet").getDeclaredConstructor();
        c.setAccessible(true);
        Object sheet = c.newInstance();
        call(sheet, "parse", b.toByteArray(), 0);
        return sheet;
    }

    /** A white 20x20 image that the game's sheets draw on. */
    static Image canvas() {
        Image image = Image.createImage(20, 20);
        set(gameClass("SpriteSheet"), "graphics", image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void serveAndPlay() {
        Play.begin();
        int x = getInt(Play.racket(), "x");
        hold(RIGHT);
        waitUntil("the racket moves right", 5000, () -> getInt(Play.racket(), "x") > x);
        // Positions are in 1/256 pixel, so the racket's right edge stops at pixel 167.
        waitUntil("the racket stops at the right wall", 5000, () -> getInt(Play.racket(), "x") + getInt(Play.racket(), "racketWidth") / 2 == 167 * 256);
        release(RIGHT);
        Object ball = Play.ball(0);
        assertTrue("the ball rides the racket", Math.abs(getInt(Play.racket(), "x") - getInt(ball, "x")) < getInt(Play.racket(), "racketWidth") / 2);
        press(FIRE);
        waitUntil("fire serves the ball", 5000, () -> get(Play.racket(), "heldBall") == null);
        waitUntil("the ball breaks a brick and scores", 10000, () -> Play.score() > 0);
        // dx turning negative is taken as the bounce off the right wall.
        waitUntil("the ball bounces off the right wall", 10000, () -> getInt(ball, "dx") < 0);
    }

    @Test
    public void aFramesStoredFlipShows() throws Exception {
        Object game = Play.begin();
        Object sheet = sheet(2, new int[] {1, 2}, 128);
        java.lang.reflect.Constructor<?> c = gameClass("AnimatedSprite").getDeclaredConstructor(gameClass("SpriteSheet"));
        c.setAccessible(true);
        Object sprite = c.newInstance(sheet);
        call(sprite, "setOrigin", 10 * 256, 10 * 256);
        synchronized (game) {
            for (int n = 0; n < 2; n++) { // drawn, then drawn from the image cache
                Image image = canvas();
                call(sprite, "draw", 0, 0, 0, false, false);
                // The stored pixels are red then green. Flip 128 in the entry swaps them on
                // screen, both on the first draw and on the cached one.
                assertEquals("mirrored, draw " + n, GREEN, pixel(image, 10, 10));
                assertEquals(RED, pixel(image, 11, 10));
            }
        }
    }

    @Test
    public void aFrameDrawnMirroredIsMirrored() throws Exception {
        Object game = Play.begin();
        Object sheet = sheet(2, new int[] {1, 2}, 0);
        synchronized (game) {
            Image image = canvas();
            call(sheet, "paintFrame", 0, 10, 10, 2); // the horizontal mirror, as the racket's right end
            // Mode 2 likewise shows green at x 10 and red at x 11.
            assertEquals(GREEN, pixel(image, 10, 10));
            assertEquals(RED, pixel(image, 11, 10));
        }
    }

    @Test
    public void colourIndicesFrom128Draw() throws Exception {
        Object game = Play.begin();
        // A pixel byte above 127 must still reach palette entry 129, blue.
        Object sheet = sheet(1, new int[] {129}, 0);
        synchronized (game) {
            Image image = canvas();
            call(sheet, "paintFrame", 0, 5, 5, 0);
            assertEquals(BLUE, pixel(image, 5, 5));
        }
    }

    @Test
    public void clearingASheetsCacheKeepsOtherSheetsImages() throws Exception {
        Object game = Play.begin();
        Object sheet = sheet(1, new int[] {1}, 0);
        Object[] cache = (Object[]) get(Play.G, "imageCache");
        // Slot 0 of Game.imageCache is filled by the game's own drawing, not by the new sheet.
        waitUntil("play caches a frame", 5000, () -> cache[0] != null);
        synchronized (game) {
            Object image = cache[0];
            call(sheet, "clearCache");
            assertSame("another sheet's frame stays cached", image, cache[0]);
            call(sheet, "clearCache");
        }
    }
}
