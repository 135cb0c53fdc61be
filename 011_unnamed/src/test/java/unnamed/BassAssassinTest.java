/*
 * Drives the whole MIDlet in an emulator through the testkit Phone helpers. They choose menu
 * items, press keys and commands, read the screen's text, and read or set game fields by name. The
 * class setup starts the MIDlet once, and each test begins by waiting for the main menu in
 * atTheMenu(); the test that exits the MIDlet starts it again. Helpers reach into the running
 * Tournament to place the hook on a fish, strike and reel, so catches happen without waiting on
 * play. Saves and trophy counts sit in record stores and carry across restarts within a run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Phone;

/** BassAssassin from its MIDlet start: one emulator, the tests in the order a player goes. */
public class BassAssassinTest {

    @BeforeClass
    public static void splashesThenMenu() {
        long t0 = System.currentTimeMillis();
        Phone.start("unnamed.BassAssassin");
        // The assertion expects two splash screens of SHOW_TIME 2000 ms each to pass before
        // Phone.start returns, 4000 ms in all.
        assertTrue("startApp shows both splashes, 2 s each", System.currentTimeMillis() - t0 >= 4000);
        Phone.waitUntil("the main menu", 10000, () -> Phone.current().getClass().getName().equals("unnamed.MainMenu"));
        assertEquals("Bass Assassin\nNew Game\nHigh Scores\nInstructions\nAbout", Phone.text());
    }

    @Before
    public void atTheMenu() {
        // A test may end while the MIDlet is still moving back to the menu, so each test waits up
        // to 10 s for it.
        Phone.waitUntil("the main menu", 10000, () -> Phone.current().getClass().getName().equals("unnamed.MainMenu"));
    }

    private static int roomCatches() {
        int caught = 0;
        // Sums column 0, the catch count, over every species row of the stored "trophyRoom"
        // record.
        Object room = Phone.call(Phone.gameClass("unnamed.TrophyStore"), "load", "trophyRoom");
        for (int[] species : (int[][]) Phone.get(room, "stats")) {
            caught += species[0];
        }
        return caught;
    }

    private static Object game() {
        // The midlet's field named tournament holds the running game object that the helpers read
        // and set.
        return Phone.get(Phone.midlet(), "tournament");
    }

    private static void newGame(String kind) {
        Phone.choose("New Game");
        Phone.choose(kind);
        Phone.waitUntil("the game shows", 5000, () -> Phone.current().getClass().getName().equals("unnamed.Tournament"));
    }

    /** Puts the hook on a fish and strikes; returns the hooked fish. */
    private static Object hookAFish() {
        Object t = game();
        // This is always the first fish. The wait checks that its x is on screen, with 24 px to
        // spare before the last 10 px of the width, before aiming at it.
        Object fish = ((Object[]) Phone.get(t, "fish"))[0];
        Phone.waitUntil("a fish in view", 10000, () -> Phone.getInt(fish, "x") >= 0
                && Phone.getInt(fish, "x") + 24 < Phone.current().getWidth() - 10);
        // The hook is set 12 px right of and 6 px below the fish's corner, directly in the fields,
        // so fire() finds the hook inside that fish's box.
        Phone.set(t, "hookX", Phone.getInt(fish, "x") + 12);
        Phone.set(t, "hookY", Phone.getInt(fish, "y") + 6);
        // FIRE with no fish hooked is a strike, so hooked must be set after it.
        Phone.press(Phone.FIRE);
        assertNotNull("the fish under the hook is struck", Phone.get(t, "hooked"));
        return fish;
    }

    private static void landIt() {
        Object t = game();
        // Each FIRE takes REEL (10) off the line while ticks add the fish's pull. The 200 presses
        // bound the loop, so a fish that won't come in fails the assert instead of hanging.
        for (int i = 0; i < 200 && Phone.get(t, "hooked") != null; i++) {
            Phone.press(Phone.FIRE);
        }
        assertNull("the fish is landed", Phone.get(t, "hooked"));
    }

    @Test
    public void tournamentPlayLandsAndLosesFishThenEndsWithTheBestScore() {
        newGame("New Tournament");
        Object t = game();
        int hookY = Phone.getInt(t, "hookY");
        Phone.press(Phone.UP);
        // One UP moves the hook HOOK_STEP = 4 px up.
        assertEquals(hookY - 4, Phone.getInt(t, "hookY"));

        int inRoom = roomCatches();
        hookAFish();
        landIt();
        assertEquals("the landed fish is kept in the trophy room", inRoom + 1, roomCatches());
        int score = Phone.getInt(t, "score");
        assertTrue("a landed fish scores its weight", score > 0);
        int[][] trip = (int[][]) Phone.get(Phone.get(t, "trip"), "stats");
        int caught = 0;
        for (int[] species : trip) {
            caught += species[0];
        }
        assertEquals(1, caught);

        hookAFish();
        // Just below LINE_BREAK: the next tick adds at least 1 and reaches 200, so the fish gets
        // away within one tick.
        Phone.set(t, "line", 199);
        Phone.waitUntil("the line breaks", 3000, () -> Phone.get(t, "hooked") == null);
        assertEquals("a lost fish scores nothing", score, Phone.getInt(t, "score"));

        // With 1 tick left, the next tick's pre-decrement reaches 0 and calls finishCatch.
        Phone.set(t, "timeLeft", 1);
        Phone.waitUntil("the tournament ends", 3000, () -> Phone.text().startsWith("High Score"));
        // The first tournament's score is the best so far, so the high score screen shows it, and
        // View opens its trip summary with its one catch.
        assertTrue(Phone.text().contains("Current High Score" + score));
        Phone.command("View");
        assertTrue(Phone.text().startsWith("Summary\n\nCaught: 1"));
        Phone.command("Back");

        // a second tournament that doesn't beat the best shows its trip's summary
        newGame("New Tournament");
        // This tournament catches nothing, so its summary reads Empty!.
        Phone.set(game(), "timeLeft", 1);
        Phone.waitUntil("the summary", 3000, () -> Phone.text().startsWith("Summary"));
        assertTrue(Phone.text().contains("Empty!"));
        Phone.command("Back");

        Phone.choose("High Scores");
        Phone.choose("Tournament Scores");
        assertTrue(Phone.text().contains("Current High Score" + score));
        Phone.command("Back");
        Phone.choose("Trophy Room");
        assertTrue(Phone.text().startsWith("Trophy Room\n\nCaught: "));
        // Pages through the species with Next until the page that offers Back.
        while (Phone.findCommand(Phone.current(), "Back") == null) {
            Phone.command("Next");
        }
        Phone.command("Back");
        Phone.command("Back");  // from the High Scores list to the main one
    }

    @Test
    public void freeFishingIsLeftByMenuAndContinuedAfterPauseAndRestart() {
        newGame("Free Fishing");
        Object t = game();
        hookAFish();
        landIt();
        // The odd hook position marks this game, so a hookX of 33 after Continue shows that the
        // save was read back.
        Phone.set(t, "hookX", 33);
        Phone.command("Menu");
        // The menu now lists Continue, which shows that the game was left with a save.
        Phone.waitUntil("the menu with Continue", 3000, () -> Phone.text().startsWith("Bass Assassin\nContinue"));

        Phone.choose("Continue");
        Phone.waitUntil("the game again", 5000, () -> Phone.current().getClass().getName().equals("unnamed.Tournament"));
        assertEquals(33, Phone.getInt(game(), "hookX"));
        assertEquals(false, Phone.get(game(), "tournament"));

        // Pausing also leaves the game for the menu with a save; the restart then checks that the
        // save outlives the MIDlet.
        Phone.pauseApp();
        Phone.waitUntil("the menu with Continue", 3000, () -> Phone.text().startsWith("Bass Assassin\nContinue"));
        Phone.resumeApp();
        Phone.restart();
        atTheMenu();
        Phone.choose("Continue");
        Phone.waitUntil("the game again", 5000, () -> Phone.current().getClass().getName().equals("unnamed.Tournament"));
        assertEquals(33, Phone.getInt(game(), "hookX"));

        // Done calls finishCatch(); free fishing then returns to a menu without Continue.
        Phone.command("Done");
        assertEquals("free fishing ends in the menu, its save gone", "Bass Assassin\nNew Game\nHigh Scores\nInstructions\nAbout", Phone.text());
    }

    @Test
    public void aSpeciesCaughtMoreThan127TimesKeepsItsCountInTheTrophyRoom() {
        Class<?> trophyStore = Phone.gameClass("unnamed.TrophyStore");
        Object room = Phone.call(trophyStore, "newEmpty");
        int[][] stats = (int[][]) Phone.get(room, "stats");
        for (int[] species : stats) {
            // 127 is the largest value a signed byte holds, so one more catch checks counts past
            // it.
            species[0] = 127;
        }
        Phone.call(trophyStore, "save", room, "trophyRoom");
        newGame("Free Fishing");
        hookAFish();
        landIt();
        // Every species row starts at 127, so one catch gives stats.length * 127 + 1; with 6 rows,
        // for example, that is 763.
        assertEquals("the 128th catch of a species counts on", stats.length * 127 + 1, roomCatches());
        Phone.command("Done");
    }

    @Test
    public void aSaveThatCantBeReadIsDroppedOnContinue() throws Exception {
        RecordStore store = RecordStore.openRecordStore("savedGame", true);
        // Two bytes: readBoolean takes the first, then readInt needs four and hits the end, so
        // loadState throws EOFException before begin().
        store.addRecord(new byte[] {1, 2}, 0, 2);
        store.closeRecordStore();
        Phone.restart();
        atTheMenu();
        Phone.choose("Continue");
        // After the failed read the menu no longer offers Continue, so the unreadable save is
        // gone.
        assertFalse(Phone.text().contains("Continue"));
    }

    @Test
    public void trophyRoomIsEmptyWithoutCatchesAndPagesThroughSpecies() {
        Object midlet = Phone.midlet();
        Object room = Phone.call(Phone.gameClass("unnamed.TrophyStore"), "newEmpty");
        // showTrophies on an empty store shows only the title and Empty!.
        Phone.call(midlet, "showTrophies", "Trophy Room", room);
        Phone.waitUntil("the slides", 3000, () -> Phone.text().startsWith("Trophy Room"));
        assertEquals("Trophy Room\nEmpty!", Phone.text());
        int[][] stats = (int[][]) Phone.get(room, "stats");
        // Only species 1 and 4 have catches, so there are two pages: 2 caught with the biggest at
        // 9 kg, then 1 caught with the biggest at 20 kg.
        stats[1] = new int[] {2, 9, 0};
        stats[4] = new int[] {1, 20, 0};
        Phone.command("Back");
        Phone.call(midlet, "showTrophies", "Trophy Room", room);
        Phone.waitUntil("the slides", 3000, () -> Phone.text().startsWith("Trophy Room"));
        assertTrue(Phone.text().contains("Caught: 2\n\nBiggest: 9kg"));
        Phone.command("Next");
        assertTrue(Phone.text().contains("Caught: 1\n\nBiggest: 20kg"));
        // The second page is the last one, and it offers Back.
        assertNotNull("the last page goes back", Phone.findCommand(Phone.current(), "Back"));
        Phone.command("Back");
    }

    @Test
    public void instructionsAboutBackAndExit() {
        Phone.choose("Instructions");
        assertTrue(Phone.text().contains("Press FIRE when the hook is on a fish"));
        Phone.command("Back");
        Phone.choose("About");
        assertTrue(Phone.text().contains("Bass Assassin\n\nVersion 1.0.0"));
        assertTrue(Phone.text().contains("Magmic"));
        Phone.command("Back");
        Phone.choose("New Game");
        Phone.command("Back");
        assertTrue(Phone.text().contains("Instructions"));
        Phone.command("Back");
        // Back from the main menu exits, so the wait lasts until Phone no longer reports a
        // BassAssassin midlet.
        Phone.waitUntil("the MIDlet ends", 5000, () -> !Phone.midlet().getClass().getName().equals("unnamed.BassAssassin"));
        // Started again so that later tests find the main menu in atTheMenu().
        Phone.start("unnamed.BassAssassin");   // for the tests after this one
    }
}
