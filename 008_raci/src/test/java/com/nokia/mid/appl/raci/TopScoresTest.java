/*
 * Wins a race and then finds the winning score with the day's date in the Top scores list after a
 * restart.
 */
package com.nokia.mid.appl.raci;

import static com.nokia.mid.appl.raci.Raci.*;
import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class TopScoresTest {

    static final int WINNER = 0xe6be00;

    @Test
    public void aWinningScoreIsKeptWithItsDate() {
        start(MIDLET);
        newGame();
        hold(ACCELERATE);
        waitUntil("some way driven", 10000, () -> getInt(race(), "score") > 0);
        pauseByMenu(); // then far down the track, with the time running out
        set(race(), "distance", 44000);
        set(race(), "timeLeft", 0);
        // With distance pushed to 44000 and no time left, resuming must end the race in state 5,
        // which shows the winner picture.
        pick("Continue");
        waitUntil("the winner picture", 20000, () -> state() == 5);
        assertTrue(shows(WINNER));
        assertSame(sound("winnerSound"), sound("currentSound"));
        int score = getInt(race(), "score");
        assertTrue(score > 1000);
        waitUntil("the menu after 5 s", 10000, () -> state() == 6 && current() instanceof List);

        restart();
        press('1');
        pick("Top scores");
        // Each row shows the date in dd.MM.yyyy format directly followed by the score. Unused rows
        // read "-.-.-" followed by 0.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertEquals("Top scores\n" + today + score + "\n-.-.-0\n-.-.-0\n-.-.-0", text());
    }
}
