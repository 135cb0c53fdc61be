/*
 * Each test boots Knockout through the Ko helpers and deletes the KnockoutTimes store, so every
 * run starts with no saved times. It then wins or pauses fights and reads the saved best times
 * back from GameCanvas.rnames and the game's rscores. A slot that has never been won shows "---"
 * and 60000.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The win, and the best time per difficulty kept in the record store and shown in High scores. */
public class BestTimeTest {

    /** Wins the fight now: the opponent is one punch from the floor. Returns the time in hundredths. */
    static int win() {
        Object g = Ko.bell();
        set(g, "opponentHealth", 3);
        Ko.landPunch();
        Ko.waitState(Ko.WIN);
        // The expected time is in hundredths, built from the min and sec fields alone. For
        // example, min 1 and sec 5 give 1*6000 + 5*100 = 6500.
        return Ko.num("min") * 6000 + Ko.num("sec") * 100;
    }

    static String[] names() {
        // rnames is static on the GameCanvas class, so it is read from the class. rscores, at 172,
        // is read from the game instance instead.
        return (String[]) get(Ko.canvas(), "rnames");
    }

    static int[] times() {
        return (int[]) get(Ko.game(), "rscores");
    }

    @Before
    public void noTimesYet() throws Exception {
        Ko.boot();
        // The store is deleted after the boot, so no time from an earlier test is saved at the
        // start of this one.
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("KnockoutTimes");
        }
    }

    @Test
    public void winSavesTheBestTimeShownInHighScores() {
        // Difficulty index 1 is the second row, so the time lands in record 2, which is array slot
        // 1.
        Ko.newFight(1, "JO");
        int time = win();
        sleep(200);
        assertEquals("win.png", 0xFADC78, Ko.pixel(10, 10));
        assertEquals("the win tune", 0, Ko.soundState("winSound"));
        press(SOFT_LEFT);
        Ko.waitState(Ko.MENU);
        // Rebooting shows that the names and times come back from the record store and not from
        // memory.
        Ko.boot();
        press(FIRE, '5');
        Ko.waitState(Ko.SCORES);
        sleep(300);
        assertArrayEquals(new String[] {"---", "JO", "---"}, names());
        assertArrayEquals(new int[] {60000, time, 60000}, times());
    }

    @Test
    public void onlyAFasterWinReplacesTheBestTimeOfItsDifficulty() {
        Ko.newFight(0, "AL");
        int best = win();
        // The name is already known, so after SOFT_LEFT, New game ('1') and FIRE on the first
        // difficulty, the fight starts without the keyboard.
        press(SOFT_LEFT, '1', FIRE);
        Ko.waitState(Ko.FIGHT);
        Ko.bell();
        set(Ko.game(), "min", 9);
        win();
        press(SOFT_LEFT, '5');
        Ko.waitState(Ko.SCORES);
        sleep(300);
        assertEquals("a slower win changes nothing", best, times()[0]);
        // The two DOWNs choose the third difficulty, whose time goes into slot 2.
        press(FIRE, '1', DOWN, DOWN, FIRE);
        Ko.waitState(Ko.FIGHT);
        int hard = win();
        press(SOFT_LEFT);
        Ko.waitState(Ko.MENU);
        // The middle difficulty was never won, so it keeps the empty-slot time of 60000.
        assertArrayEquals(new int[] {best, 60000, hard}, times());
    }

    @Test
    public void aFinishedFightCannotBeContinued() {
        Ko.newFight(0, "A");
        press(SOFT_LEFT);
        Ko.waitState(Ko.PAUSE);
        press('1');
        Ko.waitState(Ko.FIGHT);
        win();
        press(SOFT_LEFT);
        Ko.waitState(Ko.MENU);
        // The fight was paused before the win, so this checks that the win clears the pause flag.
        assertFalse((Boolean) get(Ko.game(), "menupaused"));
        assertEquals("a new fight is set", 100, Ko.num("opponentHealth"));
    }

    @Test
    public void anUnreadableRecordStoreDoesNotStopTheStart() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("KnockoutTimes", true);
        // A single byte is too short for readUTF's two-byte length, so reading fails. The test
        // then checks that all three slots keep their defaults.
        rs.addRecord(new byte[] {7}, 0, 1);
        rs.closeRecordStore();
        Ko.boot();
        press(FIRE, '5');
        Ko.waitState(Ko.SCORES);
        sleep(300);
        assertArrayEquals(new int[] {60000, 60000, 60000}, times());
    }
}
