/*
 * Plays BoboBox through renrinia.GameAppBase by commands and keys. The tests cover a round with
 * one catch, pause and resume, a miss that ends the round, multi-tap name entry, and the score
 * table and its storage in RMS. They also cover a score too low for the table, the menu's volume,
 * labels in the phone's language, and Exit. Every test begins at the menu state through
 * startAtTheMenu, which starts the MIDlet only when it is not already running and re-reads the
 * scene. The scene's fields are read and set by reflection.
 */
package renrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

import testkit.Phone;

/** BoboBox from its MIDlet start, played by keys and commands. */
public class BoboBoxTest {

    /**
     * These are the values of the scene's state field as the tests compare them.
     */
    private static final int MENU = 4, PLAYING = 1, PAUSED = 2, OVER = 3, TABLE = 8;

    /**
     * The scene is read again by startAtTheMenu after each restart, because the old object belongs
     * to the stopped instance.
     */
    private Object scene;

    @Before
    public void startAtTheMenu() {
        // The running game is reused across tests; the MIDlet is started only when none is running
        // or another one is current, for example after Exit.
        if (Phone.midlet() == null || !Phone.midlet().getClass().getName().equals("renrinia.GameAppBase")) {
            Phone.start("renrinia.GameAppBase");
        }
        scene = scene();
        Phone.waitUntil("the menu", 5000, () -> Phone.getInt(scene, "state") == MENU);
    }

    private static Object scene() {
        return Phone.get(Phone.get(Phone.midlet(), "gameScreen"), "scene");
    }

    private void waitState(int state) {
        Phone.waitUntil("state " + state, 5000, () -> Phone.getInt(scene, "state") == state);
    }

    /** Starts a round and catches one box by moving the catcher under it. */
    private void playAndCatchOne() {
        Phone.command("Select");
        waitState(PLAYING);
        int column = Phone.getInt(scene, "boxColumn");
        // The catcher column is read again after every press, and presses continue until it equals
        // the box's column.
        while (Phone.getInt(scene, "catcherColumn") < column) {
            Phone.press(Phone.RIGHT);
        }
        while (Phone.getInt(scene, "catcherColumn") > column) {
            Phone.press(Phone.LEFT);
        }
        // One caught box is worth 10 points, so a score of exactly 10 means the first box was
        // caught.
        Phone.waitUntil("the box is caught", 5000, () -> Phone.getInt(scene, "score") == 10);
    }

    /** Moves the catcher away from the falling box until the round ends. */
    private void missOne() {
        // The catcher moves right when the box is in column 0 or 1 and left otherwise. Three
        // presses in that direction take it away from the box, so the box is missed.
        int away = Phone.getInt(scene, "boxColumn") < 2 ? Phone.RIGHT : Phone.LEFT;
        Phone.press(away, away, away);
        waitState(OVER);
    }

    @Test
    public void menuPlayPauseGameOverNameEntryAndTable() {
        Phone.waitUntil("the menu's commands", 3000, () -> Phone.findCommand(Phone.current(), "Exit") != null);
        playAndCatchOne();

        Phone.command("Pause");
        waitState(PAUSED);
        int y = Phone.getInt(scene, "boxY");
        Phone.sleep(300);
        // boxY must not change across 300 ms while paused.
        assertEquals("nothing falls while paused", y, Phone.getInt(scene, "boxY"));
        Phone.command("Resume");
        waitState(PLAYING);

        missOne();
        assertEquals(10, Phone.getInt(scene, "score"));
        Phone.command("Continue");
        Object nameEntry = Phone.get(Phone.get(Phone.midlet(), "gameScreen"), "nameEntry");
        Phone.waitUntil("the name entry", 3000, () -> Phone.get(Phone.get(Phone.midlet(), "gameScreen"), "activeScreen") == nameEntry);
        Phone.waitUntil("the entry is shown", 3000, () -> Phone.getInt(nameEntry, "frame") >= 7);
        // Two taps on '2' within the tap window cycle one letter, giving "b". Waiting until
        // framesSinceKey reaches 9 closes the window, so '6' starts a new letter, "m". After the
        // next wait, another '6' adds a letter and LEFT deletes it again, leaving "bm".
        Phone.hold('2');
        Phone.release('2');
        Phone.hold('2');
        Phone.release('2');
        Phone.waitUntil("the tap window closes", 3000, () -> Phone.getInt(nameEntry, "framesSinceKey") == 9);
        Phone.press('6');
        Phone.waitUntil("the tap window closes", 3000, () -> Phone.getInt(nameEntry, "framesSinceKey") == 9);
        Phone.press('6', Phone.LEFT);
        assertEquals("a second tap cycles the letter; LEFT deletes the last", "bm", Phone.get(nameEntry, "text"));
        Phone.command("Save");
        waitState(TABLE);
        // After Save, the scene is the active screen again and shows the table.
        assertSame(scene, Phone.get(Phone.get(Phone.midlet(), "gameScreen"), "activeScreen"));
        StringBuffer[] names = (StringBuffer[]) Phone.get(Phone.get(scene, "saveData"), "names");
        assertEquals("bm", names[0].toString());
        Phone.command("Back");
        waitState(MENU);

        // a round whose name entry is left by Exit keeps the table as it was
        playAndCatchOne();
        missOne();
        Phone.command("Continue");
        Phone.waitUntil("the name entry", 3000, () -> Phone.get(Phone.get(Phone.midlet(), "gameScreen"), "activeScreen") == nameEntry);
        Phone.press('2');
        Phone.command("Exit");
        waitState(TABLE);
        assertEquals("bm", names[0].toString());
        assertEquals("NO NAME", names[2].toString());
        Phone.command("Back");
        waitState(MENU);

        // the table is kept in RMS
        Phone.restart();
        // After the restart, calling startAtTheMenu again refreshes the scene, so the table read
        // next comes from the new instance.
        startAtTheMenu();
        names = (StringBuffer[]) Phone.get(Phone.get(scene, "saveData"), "names");
        assertEquals("bm", names[0].toString());
        assertEquals(10, ((int[]) Phone.get(Phone.get(scene, "saveData"), "scores"))[0]);
    }

    @Test
    public void aScoreBelowTheTableGoesStraightToIt() {
        Phone.command("Select");
        waitState(PLAYING);
        // The table is replaced so that every row is above this round's score. Continue must then
        // go straight to the TABLE state without name entry.
        Phone.set(Phone.get(scene, "saveData"), "scores", new int[] {50, 40, 30, 20, 10});
        missOne();
        Phone.command("Continue");
        waitState(TABLE);
        Phone.command("Back");
        waitState(MENU);
    }

    @Test
    public void volumeIsSetFromTheMenuAppliedAndKeptAcrossRestarts() {
        // The expected volume is the next step of 25, wrapping below 125. For example, 50 becomes
        // 75 and 100 becomes 0.
        int volume = (Phone.getInt(scene, "volume") + 25) % 125;
        // DOWN and then Select choose the menu's second entry, which the test expects to change
        // the volume.
        Phone.press(Phone.DOWN);
        Phone.command("Select");
        Phone.waitUntil("the volume changes", 3000, () -> Phone.getInt(scene, "volume") == volume);
        Object[] players = (Object[]) Phone.get(scene, "players");
        // The music player in players[1] must take the same volume and hold a player object.
        assertEquals(volume, Phone.getInt(players[1], "volume"));
        assertNotNull("the music it sets", Phone.get(players[1], "player"));
        Phone.restart();
        startAtTheMenu();
        // The volume read after the restart must equal the one chosen, so it was stored.
        assertEquals(volume, Phone.getInt(scene, "volume"));
    }

    @Test
    public void labelsFollowThePhonesLanguage() {
        // english holds whatever default locale was current, and the finally block restores it
        // even when an assertion fails.
        Locale english = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINESE);
            Phone.restart();
            startAtTheMenu();
            // Under Locale.CHINESE, the scene's language is 1 and the Exit command carries the
            // Chinese label.
            assertEquals(1, Phone.getInt(scene, "language"));
            Phone.waitUntil("the Chinese commands", 3000, () -> Phone.findCommand(Phone.current(), "退出") != null);
        } finally {
            Locale.setDefault(english);
        }
        Phone.restart();
        startAtTheMenu();
        // With the default locale restored, the language after a restart is back to 0.
        assertEquals(0, Phone.getInt(scene, "language"));
    }

    @Test
    public void exitEndsTheMidletAndSavesTheVolume() {
        // The volume is set by reflection rather than from the menu, so reading 75 after a fresh
        // start shows that Exit itself saved it.
        Phone.set(scene, "volume", 75);
        Phone.command("Exit");
        Phone.waitUntil("the MIDlet ends", 5000, () -> !Phone.midlet().getClass().getName().equals("renrinia.GameAppBase"));
        // The ended MIDlet cannot be restarted, so a new one is started and must build its game
        // screen.
        Phone.start("renrinia.GameAppBase");
        assertNotNull(Phone.get(Phone.midlet(), "gameScreen"));
        startAtTheMenu();
        assertEquals(75, Phone.getInt(scene, "volume"));
    }
}
