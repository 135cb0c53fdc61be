/*
 * Drives the quit flow from the main menu: the right soft key opens the quit dialog (screen 13),
 * FIRE alone takes its default No back to the menu, and LEFT then FIRE confirms, loads the ending
 * images, plays the exit animation for ten frames and ends the MIDlet.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitAsksThenPlaysTheExitAnimationAndEnds() {
        G.startToMenu();
        press(SOFT_RIGHT);
        G.waitFor("the quit dialog", () -> G.i("screen") == 13);
        press(FIRE);
        G.waitFor("No, the default, keeps the menu", () -> G.i("screen") == 0);
        assertEquals(0x30000, G.scene());
        press(SOFT_RIGHT);
        G.waitFor("the quit dialog", () -> G.i("screen") == 13);
        Object before = midlet();
        press(LEFT, FIRE);
        G.waitFor("the exit animation", () -> G.i("nextScene") == 0x70000);
        assertNotNull(((Object[]) get(G.mc, "endingImages"))[3]);
        G.waitFor("the MIDlet ends after its ten frames", () -> midlet() != before);
        assertEquals(10, G.i("stateTime"));
    }
}
