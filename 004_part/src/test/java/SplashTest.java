/*
 * Starts the MIDlet on screen 0 with the advert loaded. It then waits for the pixel at (88, 90),
 * read row by row from the 176-wide screen, to show one of two advert colours. Fire then starts
 * play with the ball held on the racket.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class SplashTest {
    @Test
    public void advertSplashThenPlay() {
        start("cMIDlet");
        Class<?> game = gameClass("Game"), ad = gameClass("Advertising");
        assertEquals(0, getInt(game, "screen"));
        assertNotNull(get(ad, "advertImage"));
        waitUntil("the advert image shows", 5000, () -> {
            int c = screen()[90 * 176 + 88] & 0xffffff;
            return c == 0x2060c0 || c == 0xc06020;
        });
        press(FIRE);
        waitUntil("play starts", 5000, () -> getInt(game, "screen") == 5);
        assertNotNull(get(get(game, "racket"), "heldBall"));
    }
}
