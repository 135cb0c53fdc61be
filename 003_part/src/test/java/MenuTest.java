/*
 * Runs in JUnit name order (a, ab, b, bb, c, d, e), sharing the one running MIDlet. It checks the
 * title intro and menu ring, restarting the music, the help pages and word wrapping, and that
 * options stay in RMS across a restart. It also checks a sprite's texture coordinates and a
 * hand-built font whose extra glyph is read back by colour.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_titleIntroPlaysIntoTheMainMenu() {
        G.startToTitle();
        G.waitFor("the intro runs", () -> G.i("stateTime") > 10);
        // The z read before the wait shows that the camera moves during the intro.
        float z = ((float[]) get(G.mc, "cameraPos"))[2];
        G.waitFor("the camera swoops", () -> ((float[]) get(G.mc, "cameraPos"))[2] < z - 1);
        press(FIRE);
        G.waitFor("fire skips to the menu", () -> G.i("stateTime") > 150);
        // The screen is 176 pixels wide, so this index is the pixel at x 60, y 30.
        G.waitFor("the logo", () -> screen()[30 * 176 + 60] == 0xffffc800);
        press(RIGHT, RIGHT);
        G.waitFor("Battle", () -> G.i("menuIndex") == 2);
        press(LEFT, LEFT, LEFT);
        // From item 2, three steps left go 1, 0 and then wrap to 4, so the ring has five items.
        G.waitFor("Help, round the ring", () -> G.i("menuIndex") == 4);
    }

    @Test
    public void ab_theMenuMusicStartsAgainAfterItWasStopped() {
        G.waitFor("the menu music", () -> get(G.mc, "midiPlayer") != null && G.i("currentTrack") == 0);
        call(G.mc, "stopMusic");
        assertNull(get(G.mc, "midiPlayer"));
        // This call comes right after stopMusic, with the player now null.
        call(G.mc, "playTrack", 0);
        assertNotNull("a new player for the same track", get(G.mc, "midiPlayer"));
    }

    @Test
    public void b_helpPagesEndWithAboutAndTheVersion() {
        press(FIRE);
        G.waitFor("help", () -> G.i("screen") == 3);
        press(RIGHT);
        G.waitFor("page 2", () -> G.i("selection") == 1);
        press(LEFT, LEFT);
        // From page 1, two steps left go 0 and then wrap to 4, the last of the five help pages.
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
    public void bb_helpLinesBreakBetweenWords() {
        String text = ((String[][]) get(G.mc, "helpPages"))[1][1];
        Class<?> gs = gameClass("GameScreen");
        String[] lines = (String[]) call(gs, "wrapText", text, 140);
        assertTrue(lines.length > 1);
        // Joining with no separator gives back the text, so wrapping drops no characters and keeps
        // each space at the end of its line.
        assertEquals(text, String.join("", lines));
        for (int k = 0; k < lines.length; k++) {
            // The line is trimmed first, so its trailing space is not counted against the
            // 140-pixel width.
            assertTrue(lines[k], (Integer) call(gs, "getTextWidth", 0, lines[k].trim()) < 140);
            assertTrue(lines[k], k == lines.length - 1 || lines[k].endsWith(" "));
        }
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
        // restart builds a new canvas, so the reference is read again before any state is checked.
        restart();
        G.mc = get(gameClass("BomberMan3D"), "mainCanvas");
        G.waitFor("the title", () -> G.scene() == 0x30000);
        assertEquals(0, G.i("optionFlags") & 1);
        assertEquals(1, G.i("languageIndex"));
        assertEquals("Nova hra", ((String[]) get(G.mc, "texts"))[24]);
    }

    @Test
    public void d_aSpriteMapsItsWholeImage() throws Exception {
        Object image = ((Object[]) get(G.mc, "textures"))[7];
        int w = (Integer) call(image, "getWidth");
        Object sprite = gameClass("Sprite").getConstructor(image.getClass()).newInstance(image);
        // Read as pairs, the eight shorts are (0,w), (w,w), (w,0) and (0,0), using the width on
        // both axes.
        assertArrayEquals(new short[] {0, (short) w, (short) w, (short) w, (short) w, 0, 0, 0}, (short[]) get(sprite, "texCoordData"));
    }

    /** An upper-case-only font of 4-pixel glyphs A-Z, 0-9 and ".,!", each glyph in its own colour. */
    static byte[] upperCaseFont() throws IOException {
        // There are 39 glyphs of 4 pixels each: 26 letters, 10 digits and the 3 characters written
        // below.
        BufferedImage glyphs = new BufferedImage(39 * 4, 4, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < glyphs.getWidth(); x++)
            for (int y = 0; y < 4; y++)
                glyphs.setRGB(x, y, 0xff000000 | (x / 4) * 6 << 16 | 0x80);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(glyphs, "png", png);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeUTF("");
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(png.size());
        out.write(png.toByteArray());
        // These come after A-Z and 0-9, so '!' is glyph 38.
        out.writeUTF(".,!");
        out.writeShort(1);
        out.writeByte(0);
        out.writeBoolean(true);
        return file.toByteArray();
    }

    @Test
    public void e_anUpperCaseFontDrawsItsExtraCharacters() throws Exception {
        Class<?> gs = gameClass("GameScreen");
        call(gs, "loadFonts", new DataInputStream(new ByteArrayInputStream(upperCaseFont())));
        try {
            Image image = Image.createImage(4, 4);
            Graphics g = image.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, 4, 4);
            call(gs, "drawText", g, 0, "!", 0, 0, 0);
            int[] px = new int[1];
            // Pixel (1,1) lies inside the 4 by 4 glyph drawn at the origin.
            image.getRGB(px, 0, 1, 1, 1, 1, 1);
            assertEquals("the glyph after A-Z, 0-9, '.' and ','", 0xff000000 | 38 * 6 << 16 | 0x80, px[0]);
        } finally {
            // The finally block reloads the game's own font, so later drawing is not left with the
            // 39-glyph one.
            call(gs, "loadFonts", new DataInputStream(gs.getResourceAsStream("/font")));
        }
    }
}
