/*
 * Runs the app's screen flow: on first start it shows two splash images in turn, blocking on each
 * splash thread, then the main menu, from which MainMenu calls back into startGame, continueGame,
 * showHighScore, showTrophyRoom, showInstructions, showAbout and quit. Only one Tournament is held
 * at a time, in a field; endGame saves its state before dropping it, and finishCatch reads its
 * score and trophies before disposing of it. The best tournament score is kept as a single int
 * record in the "tournamentScore" record store, and that trip's trophies in "tournamentTrip". The
 * forms built here share commandAction, which uses the viewed field to tell a trophy slide show
 * apart from the high score screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A fishing game MIDlet with tournaments, free fishing, a high score and a trophy room.
 */
public class BassAssassin extends MIDlet implements CommandListener {

    // globals
    private boolean firstStart = true;
    /**
     * Created lazily by showMainMenu and dropped on pause or destroy, so the next start builds a
     * fresh one.
     */
    private MainMenu mainMenu;
    /**
     * Non-null only between startGame or a successful continueGame and the next endGame or
     * finishCatch.
     */
    private Tournament tournament;

    /* For browsing the trophy room. */
    private TrophyStore viewed;
    /**
     * Index into viewed.stats of the species on screen; -1 before the first slide, so fillSlide
     * starts scanning at 0.
     */
    private int slideIndex;


    protected final void startApp() {
        // startApp runs again after a resume from pause, so this flag keeps the splash images to
        // the first start.
        if (firstStart) {  // first start only
            firstStart = false;
            // brief intro to show some assets
            showSplash("/pub.png");
            // Each call blocks until its splash thread ends, so the two images appear one after
            // the other before the menu.
            showSplash("/splash.png");
        }
        showMainMenu();  // show menu, continue enabled, if game exists
    }


    protected final void pauseApp() {
        // Saves any running game so Continue can resume it; endGame also shows the main menu.
        endGame();
        // Dropping the menu makes the next startApp build a new one.
        mainMenu = null;
    }


    protected final void destroyApp(boolean unconditional) {
        endGame();
        mainMenu = null;
    }


    /**
     * If the image can't be loaded, nothing is shown and the method returns at once.
     */
    private void showSplash(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) { }

        if (image != null) {
            Splash.SplashScreen splash = new Splash.SplashScreen(image);
            Display.getDisplay(this).setCurrent(splash);

            // run splash screen in another thread
            Thread t = new Thread(splash);
            t.start();
            // wait for this splash screen before moving on
            try {
                // Blocks the caller, here startApp, until the splash runner ends.
                t.join();
            } catch (InterruptedException e) { }
        }
    }


    private void showMainMenu() {
        if (mainMenu == null)
            mainMenu = new MainMenu(this);
        viewed = null;
        // Recomputed each time the menu appears, so Continue tracks whether a saved game exists.
        mainMenu.setContinueVisible(Tournament.hasSavedGame());
        Display.getDisplay(this).setCurrent(mainMenu);
    }


    /**
     * Falls back to the menu when continueGame had to discard a game it couldn't load.
     */
    private void showTournament() {
        if (tournament != null)
            Display.getDisplay(this).setCurrent(tournament.canvas);
        else
            showMainMenu();
    }


    final void startGame(boolean isTournament) {
        // instantiate the main game object, show it, it's now the displayable
        tournament = new Tournament(this);
        // true starts a scored tournament and false starts free fishing; finishCatch records a
        // score only for a tournament.
        tournament.start(isTournament);
        showTournament();
    }

    final void endGame() {
        if (tournament != null) {
            try {
                // Save errors are swallowed, so leaving a game still reaches the menu.
                tournament.saveState();
            } catch (Exception e) { }
            tournament = null;
        }
        showMainMenu();
    }

    final void continueGame() {
        // instantiate the main game object, show it, it's now the displayable
        tournament = new Tournament(this);
        try {
            // On any failure the half-built game is disposed and nulled, and showTournament then
            // shows the menu instead.
            tournament.loadState();  // continue the saved game
        } catch (Exception e) {
            // get rid of this one
            tournament.dispose();
            tournament = null;
        }
        showTournament();
    }

    /** Wrap up the last game, storing its score and trophies; then reset. */
    final void finishCatch() {
        // With no running game it returns without changing the screen.
        if (tournament == null) return;
        boolean backToMenu = true;
        // Score, trophies and mode are all read before dispose and before the reference is
        // cleared.
        int score = tournament.getScore();
        TrophyStore s = tournament.getTrophies();
        boolean showScore = tournament.isTournament();
        tournament.dispose();
        tournament = null;

        if (showScore) {
            // A new best goes to the high score screen, whose View reloads the saved trip;
            // otherwise this trip's catches are shown at once as a summary.
            if (recordIfBest(score, s))
                showHighScore();  // nice scoreboard
            else
                showTrophies("Summary", s);
            backToMenu = false;
        }

        if (backToMenu)
            showMainMenu();
    }

    final void showTrophyRoom() {
        // load returns an empty store when nothing is saved, so the slide show then reads Empty!.
        TrophyStore room = TrophyStore.load("trophyRoom");
        showTrophies("Trophy Room", room);
    }

    /**
     * Setting viewed switches commandAction into slide mode; slideIndex -1 makes the first
     * fillSlide pick the first caught species.
     */
    private final void showTrophies(String title, TrophyStore s) {
        Form form = new Form(title);
        viewed = s;
        slideIndex = -1;
        fillSlide(form, new Command("Next", Command.SCREEN, 0));
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    /**
     * Advances slideIndex to the next species with a nonzero catch count and shows it, keeping
     * Next only while another caught species follows. Example: counts {0,2,0,1} starting from -1
     * pick index 1, see that 3 is also caught and keep Next; the next call picks 3, finds none
     * after it and swaps Next for Back.
     */
    private void fillSlide(Form form, Command cmd) {
        // skip till the next unseen and get out of slide mode if last
        int first = -1;
        boolean lastSlide = true;
        for (int i=slideIndex+1; i < viewed.stats.length; i++)
            if (first < 0) {
                // Species never caught are skipped.
                if (viewed.stats[i][0] > 0)
                    first = slideIndex = i;
            } else if (viewed.stats[i][0] > 0) {
                lastSlide = false;
                break;
            }

        // clear
        while (form.size() > 0)
            form.delete(0);

        // Still -1 only if the first scan found no caught species.
        if (slideIndex < 0) {
            // no slides to show
            form.append(new StringItem(null, "Empty!"));
        } else {
            // show this slide info
            form.append(new ImageItem(null, Fish.loadFishImage((byte)slideIndex),
                                      ImageItem.LAYOUT_CENTER,
                                      null));
            // Each slide shows the count and the biggest weight from that species' row.
            form.append(new StringItem(null, "Caught: " + Integer.toString(viewed.stats[slideIndex][0])));
            form.append(new StringItem(null, "\nBiggest: " + Integer.toString(viewed.stats[slideIndex][1]) + "kg"));
        }

        if (lastSlide) {
            // The last slide keeps only Back, which commandAction turns into a return to the menu.
            form.removeCommand(cmd);
            form.addCommand(new Command("Back", Command.BACK, 0));
        } else {
            // Adding a command that is already on the form has no effect, so repeated Next slides
            // keep one Next.
            form.addCommand(cmd);
        }
    }


    final void showHighScore() {
        Form form = new Form("High Score");
        // Shows 0 when no score has been stored yet.
        form.append(new StringItem("Current High Score", Integer.toString(readHighScore())));
        form.append(new StringItem(null, "\n\nSelect View to see the fish caught."));
        // With viewed null, commandAction treats View as the request to show the saved best trip.
        form.addCommand(new Command("View", Command.SCREEN, 0));
        form.addCommand(new Command("Back", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    private final boolean recordIfBest(int score, TrophyStore s) {
        // Strictly greater, so a tie keeps the earlier score and trip; the trip is saved only
        // along with a new best.
        if (score > readHighScore()) {
            writeHighScore(score);
            TrophyStore.save(s, "tournamentTrip");
            return true;
        }
        return false;
    }

    private final int readHighScore() {
        RecordStore store = null;
        int score = 0;
        try {
            // Opens without creating, so a missing store throws and score stays 0.
            store = RecordStore.openRecordStore("tournamentScore", false);
            DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
            score = dis.readInt();
            dis.close();
            store.closeRecordStore();
        } catch (Exception e) {
            // Closes the store if it was opened before the failure.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException re) { }
            }
            // fail silently if unable to read
        }
        return score;
    }

    private final void writeHighScore(int score) {
        RecordStore store = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // The store holds one record: it is added when the store is empty, otherwise the first
            // enumerated record is overwritten.
            store = RecordStore.openRecordStore("tournamentScore", true);
            dos.writeInt(score);
            byte[] bytes = bos.toByteArray();
            if (store.getNumRecords() == 0)
                store.addRecord(bytes, 0, bytes.length);
            else
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(),
                                bytes, 0, bytes.length);
            dos.close();
            store.closeRecordStore();
        } catch (Exception e) {
            // fail silently
            try {
                if (store != null)
                    store.closeRecordStore();
                // After a failure the store is deleted, so later reads find nothing and return 0.
                RecordStore.deleteRecordStore("tournamentScore");
            } catch (RecordStoreException excp) { }
        }
    }


    final void showInstructions() {
        InputStreamReader reader;
        StringBuffer buf = new StringBuffer();
        try {
            // Reads the bundled help text in 1024-char chunks; on a missing resource or a read
            // error the form shows whatever was read, possibly nothing.
            reader = new InputStreamReader(getClass().getResourceAsStream("/help"));
            char[] chars = new char[1024];
            int count;
            while ((count = reader.read(chars, 0, 1024)) != -1)
                buf.append(chars, 0, count); // count is length read
            reader.close();
        } catch (Exception e) { }

        Form form = new Form("Instructions");
        form.append(new StringItem(null, buf.toString()));
        form.addCommand(new Command("Back", Command.BACK, 0));
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }


    final void showAbout() {
        Image logo = null;
        try {
            logo = Image.createImage("/magmic_logo_96.png");
        } catch (IOException e) { }

        Form form = new Form("About");
        form.append(new ImageItem(null, logo,
                                 ImageItem.LAYOUT_CENTER,
                                 null));
        form.append(new StringItem(null, getAppProperty("MIDlet-Name")));
        form.append(new StringItem(null, "\nVersion " + getAppProperty("MIDlet-Version")));
        // The year comes from the device clock when the form is built.
        form.append(new StringItem(null, "\n\u00A9 " + Calendar.getInstance().get(Calendar.YEAR) +
                                         " " + getAppProperty("MIDlet-Vendor")));
        form.addCommand(new Command("Back", Command.BACK, 0));
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }


    final void quit() {
        // destroyApp saves any running game before the MIDlet reports that it is finished.
        destroyApp(true);
        notifyDestroyed();
    }


    public final void commandAction(Command c, Displayable s) {
        // Back on any form here returns to the menu and ends slide mode.
        if (c.getCommandType() == Command.BACK) {
            s.setCommandListener(null);
            showMainMenu();
            viewed = null;
        } else if (viewed != null) {
            fillSlide((Form)s, c);   // see if moving to the next fish
        } else if (c.getLabel().equals("View")) {
            TrophyStore room = TrophyStore.load("tournamentTrip");
            showTrophies("Summary", room);
        }
    }
}
