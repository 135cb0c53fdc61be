import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_titleIntroPlaysIntoTheMainMenu() {
        G.startToTitle();
        G.waitFor("the intro runs", () -> G.i("stateTime") > 10);
        float z = ((float[]) get(G.mc, "cameraPos"))[2];
        G.waitFor("the camera swoops", () -> ((float[]) get(G.mc, "cameraPos"))[2] < z - 1);
        press(FIRE);
        G.waitFor("fire skips to the menu", () -> G.i("stateTime") > 150);
        G.waitFor("the logo", () -> screen()[30 * 176 + 60] == 0xffffc800);
        press(RIGHT, RIGHT);
        G.waitFor("Battle", () -> G.i("menuIndex") == 2);
        press(LEFT, LEFT, LEFT);
        G.waitFor("Help, round the ring", () -> G.i("menuIndex") == 4);
    }

    @Test
    public void b_helpPagesEndWithAboutAndTheVersion() {
        press(FIRE);
        G.waitFor("help", () -> G.i("screen") == 3);
        press(RIGHT);
        G.waitFor("page 2", () -> G.i("selection") == 1);
        press(LEFT, LEFT);
        G.waitFor("the About page", () -> G.i("selection") == 4);
        G.waitFor("the title and the version line below it", () -> {
            int[] px = screen();
            return px[85 * 176 + 80] == -1 && px[100 * 176 + 20] == -1;
        });
        assertEquals("1.0.0", midlet().getAppProperty("MIDlet-Version"));
        press(SOFT_RIGHT);
        G.waitFor("back to the menu", () -> G.i("screen") == 0);
    }

    @Test
    public void c_optionsSoundAndLanguageAreKeptInRms() {
        press(LEFT);
        G.waitFor("Options", () -> G.i("menuIndex") == 3);
        press(FIRE);
        G.waitFor("options", () -> G.i("screen") == 2 && G.i("selection") == 3);
        press(FIRE);
        G.waitFor("sound off", () -> (G.i("optionFlags") & 1) == 0);
        press(DOWN, FIRE);
        G.waitFor("second language", () -> "Nova hra".equals(((String[]) get(G.mc, "texts"))[24]));
        restart();
        G.mc = get(gameClass("BomberMan3D"), "mainCanvas");
        G.waitFor("the title", () -> G.scene() == 0x30000);
        assertEquals(0, G.i("optionFlags") & 1);
        assertEquals(1, G.i("languageIndex"));
        assertEquals("Nova hra", ((String[]) get(G.mc, "texts"))[24]);
    }
}
