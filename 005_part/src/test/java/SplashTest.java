/*
 * Checks the advert splash before play: the engine starts in state 0 with a splash image, and fire
 * moves it to state 5 with a ball held on the paddle.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class SplashTest {
    @Test
    public void advertSplashThenPlay() {
        start("cMIDlet");
        Class<?> engine = gameClass("GameEngine");
        assertEquals(0, getInt(engine, "gameState"));
        assertNotNull(get(gameClass("Advertising"), "splashImage"));
        waitUntil("the advert image shows", 5000, () -> {
            // Index 100*176+88 is the pixel at x 88, y 100 when rows are 176 wide.
            int c = screen()[100 * 176 + 88] & 0xffffff;
            return c == 0x2060c0 || c == 0xc06020;
        });
        press(FIRE);
        waitUntil("play starts", 5000, () -> getInt(engine, "gameState") == 5);
        assertNotNull(get(get(engine, "paddle"), "heldBall"));
    }
}
