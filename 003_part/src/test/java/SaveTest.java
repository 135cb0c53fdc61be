/*
 * Checks pausing, saving and loading in a fixed name order, each test starting where the previous
 * one stopped. The pause menu freezes the level timer, toggles sound and shows help; quitting
 * through it saves the current stage to the second slot; and a restarted game loads that slot
 * back.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @Test
    public void a_thePauseMenuStopsPlayTogglesSoundShowsHelpAndResumes() {
        G.newGame();
        press(SOFT_RIGHT);
        G.waitFor("the pause menu", () -> G.i("screen") == 2 && G.i("selection") == 0);
        int time = G.i("timeLeft");
        // Three steps down reach the fourth pause entry, and FIRE there clears the lowest bit of
        // optionFlags, turning sound off.
        press(DOWN, DOWN, DOWN, FIRE);
        G.waitFor("sound off", () -> (G.i("optionFlags") & 1) == 0);
        press(UP, FIRE);
        G.waitFor("help", () -> G.i("screen") == 3);
        // Help is opened from the pause menu, so timeLeft must still hold the value read when play
        // stopped.
        assertEquals("paused", time, G.i("timeLeft"));
        press(SOFT_RIGHT);
        G.waitFor("back", () -> G.i("screen") == 0);
        press(SOFT_RIGHT);
        G.waitFor("the pause menu", () -> G.i("screen") == 2);
        press(FIRE);
        // Resume is the first entry; timeLeft dropping below its paused value shows the clock runs
        // again.
        G.waitFor("resumed", () -> G.i("screen") == 0 && G.i("timeLeft") < time);
    }

    @Test
    public void b_quittingAGameSavesItToASlot() {
        press(SOFT_RIGHT);
        G.waitFor("the pause menu", () -> G.i("screen") == 2);
        // The second pause entry asks whether to save before quitting (screen 5); LEFT then FIRE
        // answers yes and opens the slot list.
        press(DOWN, FIRE);
        G.waitFor("save before quitting?", () -> G.i("screen") == 5);
        press(LEFT, FIRE);
        G.waitFor("the slots", () -> G.i("screen") == 4);
        press(DOWN, FIRE);
        G.waitFor("the menu", () -> G.scene() == 0x30000 && G.i("screen") == 0);
        // Only the second slot, picked with one DOWN, holds a stage: 8, the levelNumber of the
        // game that was quit.
        assertArrayEquals(new int[] {0, 8, 0}, (int[]) get(G.mc, "savedLevels"));
    }

    @Test
    public void c_loadGameStartsTheSavedStageFromItsSlot() {
        restart();
        G.mc = get(gameClass("BomberMan3D"), "mainCanvas");
        G.waitFor("the title", () -> G.scene() == 0x30000);
        // FIRE is pressed on every poll until stateTime reaches 150, when the main menu is taken
        // as shown.
        G.waitFor("the main menu", () -> {
            if (G.i("stateTime") >= 150)
                return true;
            press(FIRE);
            return false;
        });
        // RIGHT then FIRE picks loading, which opens the same slot screen with saveMode 1.
        press(RIGHT, FIRE);
        G.waitFor("the slots", () -> G.i("screen") == 4 && G.i("saveMode") == 1);
        press(FIRE);
        sleep(500);
        // The first slot was never written, so FIRE on it leaves the slot screen up.
        assertEquals("an empty slot loads nothing", 4, G.i("screen"));
        press(DOWN, FIRE);
        G.skipIntro();
        assertEquals(8, G.i("levelNumber"));
        assertEquals(5, G.i("lives"));
    }
}
