/*
 * Tests the title screen, which opens the menu by itself, and the menu's entries. It covers the
 * Instructions page with its key names, Exit, and Back, and checks the first record of the
 * "HallOfFame" record store. Before each test the running game is restarted, or a new one is
 * started when none of this MIDlet is current.
 */
package com.nokia.mid.appl.raci;

import static com.nokia.mid.appl.raci.Raci.*;
import static org.junit.Assert.*;
import static testkit.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void startGame() {
        // A restart reuses the MIDlet instance that is already known. Start is needed when there
        // is no MIDlet yet, or when another one is current after an Exit ended the game.
        if (midlet() != null && midlet().getClass().getName().equals(MIDLET)) {
            restart();
        } else {
            start(MIDLET); // the first time, or after Exit
        }
    }

    @Test
    public void titleAndItsTuneThenTheMenuOpensByItself() {
        assertTrue(current() instanceof javax.microedition.lcdui.Canvas);
        assertEquals("title picture", 128, call(get(get(midlet(), "titleScreen"), "titleImage"), "getWidth"));
        waitUntil("the title tune", 5000, () -> sound("currentSound") == sound("titleSound"));
        // A player state of 0 is taken here as playing, and the title tune must be the sound the
        // manager reports as current.
        assertEquals(0, call(sound("titleSound"), "getState")); // playing
        waitMenu();
        assertEquals("Raci\nNew game\nTop scores\nInstructions", text());
        assertNotNull(findCommand(current(), "Exit"));
    }

    @Test
    public void instructionsNameTheKeys() {
        press('1');
        pick("Instructions");
        Object title = get(midlet(), "titleScreen");
        // The expected key names come from the title canvas's own mapping of game actions 8 and 6
        // (Canvas FIRE and DOWN) to key codes. The expected text therefore follows whatever keys
        // the phone assigns.
        String fire = (String) call(title, "getKeyName", call(title, "getKeyCode", 8));
        String down = (String) call(title, "getKeyName", call(title, "getKeyCode", 6));
        assertTrue(text(), text().startsWith("Instructions\nAccelerate: " + fire + "\n"));
        assertTrue(text(), text().endsWith("Brake: " + down));
        command("Back");
        // Back must return to the menu exactly as it was, with no Continue entry, since no race
        // was started.
        assertEquals("back where it was opened", "Raci\nNew game\nTop scores\nInstructions", text());
    }

    @Test
    public void exitEndsTheGame() {
        press('1');
        waitMenu();
        Object game = midlet();
        command("Exit");
        // The MIDlet reported by the kit changes once the game has ended. loopDone, read on the
        // old instance, then shows that its loop finished.
        waitUntil("the game ends", 5000, () -> midlet() != game);
        assertTrue((Boolean) get(game, "loopDone"));
    }

    @Test
    public void backLeavesTheMenuAndTheFirstScoreRecordIsWhole() throws Exception {
        press('1');
        waitMenu();
        command("Back");
        assertTrue(current() instanceof javax.microedition.lcdui.Canvas);
        RecordStore rs = RecordStore.openRecordStore("HallOfFame", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        // Only the first three bytes of record 1 are compared; the message reads them as one row
        // of four entries, with higher scores ranking better.
        assertEquals("1 row of 4 entries, higher is better", "[1, 4, 1]",
                java.util.Arrays.toString(java.util.Arrays.copyOf(r, 3)));
    }
}
