/*
 * These tests walk the screens around the fight using key presses and GameCanvas.gameState values.
 * They check pixels for the art, and the sound players' getState for the tunes. In these checks 0
 * stands for a tune playing, and 1 for one that is not.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The screens around the fight: logo, title, main menu, help, controls, settings, about, exit. */
public class MenusTest {

    @Test
    public void logoWithLoadingBarThenTitle() {
        start("Knockout");
        Object logo = current();
        assertEquals("LogoCanvas", logo.getClass().getName());
        // The logo is painted into an off-screen 176x220 image, so its pixels can be read directly
        // through getRGB.
        Image shot = Image.createImage(176, 220);
        call(logo, "paint", shot.getGraphics());
        int[] rgb = new int[176 * 220];
        shot.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        // Index 110 * 176 + 88 is the pixel (88, 110), the centre of the screen.
        assertEquals("logo.png in the middle", 0xC81E1E, rgb[110 * 176 + 88] & 0xFFFFFF);
        assertEquals("the bar's frame", 0xFCFF00, rgb[170 * 176 + 100] & 0xFFFFFF);
        Ko.waitTitle();
        // loadedMedia counts 35 once loading is done, and only then does the title appear.
        assertEquals(35, getInt(Ko.canvas(), "loadedMedia"));
        call(logo, "paint", shot.getGraphics());
        shot.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        // After loading, the bar is repainted as filled, so (120, 175) turns red.
        assertEquals("the bar filled", 0xFF0000, rgb[175 * 176 + 120] & 0xFFFFFF);
    }

    @Test
    public void titleShowsArtAndFireOpensMenu() {
        Ko.boot();
        assertEquals("title.png", 0xDCB428, Ko.pixel(60, 120));
        assertEquals("Inside.png", 0x286E28, Ko.pixel(5, 5));
        assertEquals("the bg tune", 0, Ko.soundState("bgSound"));
        press(FIRE);
        Ko.waitState(Ko.MENU);
    }

    @Test
    public void mainMenuByCursor() {
        Ko.boot();
        // After FIRE opens the menu on row 0, DOWN, DOWN and UP leave the cursor on row 1.
        press(FIRE, DOWN, DOWN, UP);
        assertEquals(1, Ko.menuRow());
        assertEquals("Help row highlighted", 0x975100, Ko.pixel(22, 80));
        press(FIRE);
        Ko.waitState(Ko.HELP);
        press(SOFT_LEFT);
        Ko.waitState(Ko.MENU);
        press(UP, UP, DOWN, DOWN, DOWN, DOWN, FIRE);
        Ko.waitState(Ko.SCORES);
    }

    @Test
    public void mainMenuByNumberKeys() {
        Ko.boot();
        press(FIRE);
        // Keys 1 to 6 open the menu rows directly, and SOFT_RIGHT returns to the menu each time.
        int[] screens = {Ko.LEVEL, Ko.HELP, Ko.CONTROLS, Ko.SETTINGS, Ko.SCORES, Ko.ABOUT};
        for (int i = 0; i < screens.length; i++) {
            press('1' + i);
            Ko.waitState(screens[i]);
            press(SOFT_RIGHT);
            Ko.waitState(Ko.MENU);
        }
        press('7');
        waitUntil("Knockout ends", 10000, () -> !midlet().getClass().getName().equals("Knockout"));
    }

    @Test
    public void helpHasThreePages() {
        Ko.boot();
        press(FIRE, '2');
        Ko.waitState(Ko.HELP);
        press(FIRE);
        // Help pages two and three have the states 31 and 32. A FIRE on the last page returns to
        // the menu.
        Ko.waitState(31);
        press(FIRE);
        Ko.waitState(32);
        press(FIRE);
        Ko.waitState(Ko.MENU);
    }

    @Test
    public void gameControlsHaveTwoPages() {
        Ko.boot();
        press(FIRE, '3');
        Ko.waitState(Ko.CONTROLS);
        press(FIRE);
        Ko.waitState(21);
        press(FIRE);
        Ko.waitState(Ko.MENU);
    }

    @Test
    public void aboutHasTwoPages() {
        Ko.boot();
        press(FIRE, '6');
        Ko.waitState(Ko.ABOUT);
        press(FIRE);
        Ko.waitState(62);
        press(FIRE);
        Ko.waitState(Ko.MENU);
    }

    @Test
    public void settingsTurnSoundOffAndOn() {
        Ko.boot();
        press(FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        Ko.waitState(Ko.SETTINGS);
        press(DOWN, FIRE, DOWN, FIRE);
        Ko.waitState(Ko.MENU);
        assertFalse((Boolean) get(Ko.game(), "soundon"));
        assertEquals("back on Settings", 4, Ko.menuRow());
        press('5');
        Ko.waitState(Ko.SCORES);
        sleep(500);
        // With sound off, the Scores screen does not start its hall tune.
        assertEquals("no hall tune", 1, Ko.soundState("hallSound"));
        // This sequence leaves Scores, turns sound back on through Settings, and reopens Scores,
        // where the hall tune now plays.
        press(FIRE, '4', '1', '3', '5');
        Ko.waitState(Ko.SCORES);
        waitUntil("the hall tune", 5000, () -> Ko.soundState("hallSound") == 0);
    }

    @Test
    public void exitFromMenu() {
        Ko.boot();
        press(FIRE, UP);
        // UP from the first row wraps round to row 6, the Exit row.
        assertEquals(6, Ko.menuRow());
        press(FIRE);
        waitUntil("Knockout ends", 10000, () -> !midlet().getClass().getName().equals("Knockout"));
    }
}
