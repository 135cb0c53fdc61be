package com.nokia.mid.appl.raci;

import static testkit.Phone.*;

import javax.microedition.lcdui.List;

/** What the tests of Raci share: its start, its menu, its race state. */
final class Raci {

    static final String MIDLET = "com.nokia.mid.appl.raci.GameMIDlet";
    /**
     * The '5' key accelerates.
     */
    static final int ACCELERATE = '5';

    private Raci() {
    }

    static Object race() {
        return get(midlet(), "raceCanvas");
    }

    static int state() {
        return getInt(race(), "raceState");
    }

    static Object sound(String field) {
        // The sounds are static fields, so they are read from the class.
        return get(gameClass("com.nokia.mid.appl.raci.SoundManager"), field);
    }

    static void waitMenu() {
        waitUntil("the menu", 10000, () -> current() instanceof List);
    }

    /** Picks an entry of the menu shown, as the phone's select key does. */
    static void pick(String entry) {
        // The menu may not be up yet when a pick is asked for.
        waitMenu();
        choose(entry);
    }

    /** From the title: a key opens the menu, New game starts the race; waits for the green lights. */
    static void newGame() {
        press('1');
        pick("New game");
        // 20 s leaves room for the start lights.
        waitUntil("the race is on", 20000, () -> state() == 2);
    }

    /** The right soft key opens the menu during the race, which holds the race still. */
    static void pauseByMenu() {
        press(SOFT_RIGHT);
        waitMenu();
        waitUntil("the race holds", 5000, () -> (Boolean) call(race(), "isPaused"));
        sleep(300); // the frame under way ends
    }

    static boolean shows(int rgb) {
        for (int p : screen()) {
            // Only RGB is compared; the alpha byte is masked off.
            if ((p & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }
}
