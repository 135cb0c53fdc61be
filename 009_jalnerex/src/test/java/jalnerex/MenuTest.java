/*
 * Checks the main menu's Credits, Help and Hiscores screens, the order in which the intro images
 * are loaded as shown by the game's console output, and Exit. All tests run on one MIDlet started
 * before them. Methods run in name order, so quitFromMenu comes last and the others still have a
 * running game.
 */
package jalnerex;

import static jalnerex.Game.*;
import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // quit last
public class MenuTest {
    /**
     * Holds every byte printed to System.out since startGame, which the intro-order test searches.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeClass
    public static void startGame() {
        final PrintStream out = System.out;
        // Each byte goes both to the log and to the previous stream, so the output still appears.
        // The write method is synchronized because the game thread and the test thread may print
        // at the same time.
        System.setOut(new PrintStream(new OutputStream() { // the game's own trace, kept
            public synchronized void write(int b) {
                log.write(b);
                out.write(b);
            }
        }, true));
        begin();
    }

    @Test
    public void credits() {
        choose(3);
        await(CREDITS);
        assertTrue(pixels(0xffffff, 10, 190) > 100);
        pushTo(FIRE, MENU);
    }

    @Test
    public void help() {
        choose(1);
        await(HELP);
        assertTrue(pixels(0xffffff, 10, 150) > 100);
        pushTo(FIRE, MENU);
    }

    @Test
    public void hiscoresFromMenu() {
        choose(2);
        await(HISCORE);
        Object table = get(g, "hiscoremenu");
        // The table opened from the menu has 7 rows.
        assertEquals(7, ((String[]) get(table, "names")).length);
        assertEquals("---", ((String[]) get(table, "names"))[0]);
        assertTrue(pixels(0xffffff, 30, 160) > 100);
        pushTo(SOFT_RIGHT, MENU);
    }

    @Test
    public void introLogoThenSplashThenMenu() {
        // The test waits until the menu text image has been logged, so every string searched for
        // below has already been printed.
        waitUntil("the menu is drawn", 10000, () -> log.toString().contains("menuscreen_text"));
        String s = log.toString();
        int logo = s.indexOf("/gfx/logo_mediaplazza_01.png"), splash = s.indexOf("/gfx/introscreen.png");
        assertTrue(logo >= 0 && logo < splash);
        // The expected order is the logo, then the splash, then "frames=16", then the menu text
        // image.
        assertTrue(splash < s.indexOf("frames=16") && s.indexOf("frames=16") < s.indexOf("/gfx/menuscreen_text.png"));
    }

    @Test
    public void quitFromMenu() {
        MIDlet game = midlet();
        // Entry 4 is Exit, and FIRE is pushed until the kit reports another MIDlet.
        cursorTo(4);
        push(FIRE, () -> midlet() != game);
    }
}
