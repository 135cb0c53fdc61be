/*
 * Runs one fishing game on a canvas. A thread started by begin() calls tick() and repaint() every
 * TICK ms, while key presses move the hook and call fire() to strike or reel. tick(),
 * keyPressed(), paint() and saveState() are synchronized on the game, so the fish array, the
 * hooked fish and the line count change under one lock. start() sets up a fresh game and
 * loadState() restores one written by saveState(); both end in begin(). A landed fish is counted
 * in this trip and in the stored "trophyRoom" record, and the game ends through the midlet's
 * finishCatch() or endGame().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** The game: fish swim by, the player moves the hook, strikes with FIRE
    and reels the hooked fish in against its pull until it is landed or lost.
    A tournament lasts a fixed time and ends with midlet.finishCatch();
    free fishing lasts until Done.
*/
class Tournament extends Canvas implements Runnable, CommandListener {

    /**
     * Name of the record store that holds the one saved game; hasSavedGame, saveState, loadState
     * and dispose all use it.
     */
    private final static String SAVE_NAME = "savedGame";
    private final static int FISH_COUNT = 3;
    private final static int TICK = 100;             // ms a frame
    /**
     * 1200 ticks of 100 ms is 120 s, which paint shows as "Time 120" at the start.
     */
    private final static int TOURNAMENT_TICKS = 1200; // two minutes
    private final static int HOOK_STEP = 4;
    private final static int LINE_START = 100;      // line out when a fish is hooked
    /**
     * tick() adds 1 + weight/8 to the line each tick. A 20 kg fish adds 3, so from LINE_START it
     * breaks after 34 ticks (100 + 3*34 = 202), about 3.4 s, unless FIRE reels it in.
     */
    private final static int LINE_BREAK = 200;      // the line breaks past this
    /**
     * From LINE_START, ten FIRE presses with no tick between them bring the line to 0 and land the
     * fish.
     */
    private final static int REEL = 10;             // line taken in by one FIRE

    private BassAssassin midlet;

    /** What the midlet shows, and the area the fish swim in. */
    final Displayable canvas;
    final Canvas playArea;
    final Image statusBar;

    private Fish[] fish;
    /**
     * The fish on the hook, or null; it is the same object as one entry of fish, which is how
     * saveState finds its index.
     */
    private Fish hooked;
    private TrophyStore trip;
    private boolean tournament;
    private int score;
    private int timeLeft;   // ticks, in a tournament
    private int line;
    private int hookX, hookY;
    /**
     * Read by the loop in run() and cleared by saveState() and dispose(), which may be called from
     * another thread; volatile lets the loop see the change on its next turn.
     */
    private volatile boolean running;

    private final Command doneCommand = new Command("Done", Command.SCREEN, 1);
    private final Command menuCommand = new Command("Menu", Command.STOP, 2);


    Tournament(BassAssassin midlet) {
        this.midlet = midlet;
        this.canvas = this;
        this.playArea = this;
        // Sized from the canvas width at construction; its 16 px height is taken off the bottom of
        // the play area in start, keyPressed and paint.
        this.statusBar = Image.createImage(getWidth(), 16);
        addCommand(menuCommand);
        setCommandListener(this);
    }


    /** Whether a game left by the menu is saved. */
    static final boolean hasSavedGame() {
        // MIDP returns null rather than an empty array when there are no record stores, hence the
        // null check in the loop.
        String[] names = RecordStore.listRecordStores();
        for (int i=0; names != null && i < names.length; i++)
            if (SAVE_NAME.equals(names[i]))
                return true;
        return false;
    }


    /** Begin a new tournament or free fishing. */
    final void start(boolean isTournament) {
        this.tournament = isTournament;
        this.score = 0;
        // Set even for free fishing, where tick never counts it down.
        this.timeLeft = TOURNAMENT_TICKS;
        this.trip = TrophyStore.newEmpty();
        this.hookX = getWidth() / 2;
        // The middle of the water above the status bar: on a 208 px canvas, (208 - 16) / 2 = 96.
        this.hookY = (getHeight() - this.statusBar.getHeight()) / 2;
        this.fish = new Fish[FISH_COUNT];
        for (int i=0; i < FISH_COUNT; i++)
            this.fish[i] = new Fish(this);
        begin();
    }

    private void begin() {
        // Done is offered only in free fishing; a tournament ends on its timer.
        if (!this.tournament)
            addCommand(doneCommand);
        this.running = true;
        new Thread(this).start();
    }


    /** Store the game to continue it later; the game stops. */
    final synchronized void saveState() throws IOException, javax.microedition.rms.RecordStoreException {
        // Clearing running stops the loop after its current sleep, and the method's lock keeps
        // tick from changing state while it is written.
        this.running = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // The field order here is the record layout. loadState reads the same fields in the same
        // order, so the two must change together.
        dos.writeBoolean(this.tournament);
        dos.writeInt(this.score);
        dos.writeInt(this.timeLeft);
        dos.writeInt(this.hookX);
        dos.writeInt(this.hookY);
        dos.writeInt(this.line);
        TrophyStore.write(this.trip, dos);
        dos.writeByte(this.fish.length);
        // -1 means no fish is hooked. It is written as one signed byte, so it comes back as -1
        // through readByte.
        int hookedIndex = -1;
        for (int i=0; i < this.fish.length; i++) {
            this.fish[i].writeState(dos);
            if (this.fish[i] == this.hooked)
                hookedIndex = i;
        }
        dos.writeByte(hookedIndex);
        byte[] bytes = bos.toByteArray();
        dos.close();

        RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
        try {
            // The store holds a single record: the first save adds it, and later saves overwrite
            // it under the id of the one record there.
            if (store.getNumRecords() == 0)
                store.addRecord(bytes, 0, bytes.length);
            else
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(),
                                bytes, 0, bytes.length);
        } finally {
            store.closeRecordStore();
        }
    }


    /** Continue the stored game; throws if there is none or it can't be read. */
    final void loadState() throws IOException, javax.microedition.rms.RecordStoreException {
        // With false the store is not created, so a missing save throws to the caller.
        RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
        byte[] bytes;
        try {
            bytes = store.enumerateRecords(null, null, false).nextRecord();
        } finally {
            store.closeRecordStore();
        }
        // A short record ends in an EOFException from one of these reads, and since begin() comes
        // last the game is not started.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        this.tournament = dis.readBoolean();
        this.score = dis.readInt();
        this.timeLeft = dis.readInt();
        this.hookX = dis.readInt();
        this.hookY = dis.readInt();
        this.line = dis.readInt();
        this.trip = new TrophyStore();
        TrophyStore.read(this.trip, dis);
        this.fish = new Fish[dis.readByte()];
        for (int i=0; i < this.fish.length; i++) {
            this.fish[i] = new Fish(this);
            this.fish[i].readState(dis);
        }
        int hookedIndex = dis.readByte();
        // -1 gives no hooked fish; any other index points back at the matching restored Fish
        // object.
        this.hooked = hookedIndex < 0 ? null : this.fish[hookedIndex];
        dis.close();
        begin();
    }


    /** End the game for good: stop it and delete its save. */
    final void dispose() {
        // Stops the loop. The delete is wrapped because deleteRecordStore throws when there is no
        // save, as after a game that was never saved.
        this.running = false;
        Fish.releaseImages();
        try {
            RecordStore.deleteRecordStore(SAVE_NAME);
        } catch (Exception e) { }
    }


    final int getScore() {
        return this.score;
    }

    final TrophyStore getTrophies() {
        return this.trip;
    }

    final boolean isTournament() {
        return this.tournament;
    }


    public final void run() {
        while (this.running) {
            tick();
            repaint();
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) { }
        }
    }

    /**
     * The fish move first, then the hooked one pulls. Each tournament tick counts timeLeft down,
     * and at 0 running is cleared before finishCatch, so the loop ends after this pass.
     */
    private synchronized void tick() {
        for (int i=0; i < this.fish.length; i++)
            this.fish[i].update();

        if (this.hooked != null) {
            // the fish pulls the line out by its weight
            this.line += 1 + this.hooked.getWeight() / 8;
            if (this.line >= LINE_BREAK) {
                // A lost fish is respawned with false, a landed one in land() with true. line
                // keeps its value until the next strike sets LINE_START.
                this.hooked.spawn(false);   // it got away
                this.hooked = null;
            }
        }

        // Pre-decrement: with timeLeft at 1, the very next tick ends the tournament.
        if (this.tournament && --this.timeLeft <= 0) {
            this.running = false;
            this.midlet.finishCatch();
        }
    }

    /** Reel the hooked fish in, or strike at the fish under the hook. */
    private void fire() {
        // While a fish is hooked, FIRE only reels and no strike is tried.
        if (this.hooked != null) {
            this.line -= REEL;
            if (this.line <= 0)
                land();
            return;
        }
        // The first active fish in array order whose box holds the hook point is struck; its right
        // and bottom edges are outside the box.
        for (int i=0; i < this.fish.length; i++) {
            Fish f = this.fish[i];
            if (f.active && this.hookX >= f.getX() && this.hookX < f.getX() + f.getWidth() &&
                this.hookY >= f.getY() && this.hookY < f.getY() + f.getHeight()) {
                this.hooked = f;
                this.line = LINE_START;
                f.setFighting(true);
                return;
            }
        }
    }

    /** The hooked fish is caught: count it in this trip and in the trophy room. */
    private void land() {
        Fish f = this.hooked;
        this.hooked = null;
        f.wobbling = false;
        int kg = f.getWeight();
        // Only tournaments score; free fishing still counts the catch in the trip and the trophy
        // room.
        if (this.tournament)
            this.score += kg;
        count(this.trip, f.species, kg);
        // The room is read, counted and written back on every landing, so each catch is stored as
        // soon as it is landed.
        TrophyStore room = TrophyStore.load("trophyRoom");
        count(room, f.species, kg);
        TrophyStore.save(room, "trophyRoom");
        f.spawn(true);
    }

    /**
     * Row species of stats holds the catch count at index 0 and the biggest weight in kg at index
     * 1; catching 9 kg and then 5 kg leaves {2, 9}.
     */
    private static void count(TrophyStore s, int species, int kg) {
        s.stats[species][0]++;
        if (kg > s.stats[species][1])
            s.stats[species][1] = kg;
    }


    protected final synchronized void keyPressed(int keyCode) {
        // The lowest row the hook may reach, one pixel above the status bar; DOWN is clamped to
        // it.
        int bottom = getHeight() - this.statusBar.getHeight() - 1;
        switch (getGameAction(keyCode)) {
            case UP:    this.hookY = Math.max(0, this.hookY - HOOK_STEP); break;
            case DOWN:  this.hookY = Math.min(bottom, this.hookY + HOOK_STEP); break;
            case LEFT:  this.hookX = Math.max(0, this.hookX - HOOK_STEP); break;
            case RIGHT: this.hookX = Math.min(getWidth() - 1, this.hookX + HOOK_STEP); break;
            case FIRE:  fire(); break;
        }
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }


    protected final synchronized void paint(Graphics g) {
        int h = getHeight() - this.statusBar.getHeight();
        g.setColor(0x3060A0);  // water
        g.fillRect(0, 0, getWidth(), h);
        // fish stays null until start or loadState runs, and the canvas may be painted before
        // that.
        for (int i=0; this.fish != null && i < this.fish.length; i++)
            if (this.fish[i].active)
                this.fish[i].paint(g);

        // line and hook
        g.setColor(this.hooked != null ? 0xFF0000 : 0xFFFFFF);
        // The line runs from the top edge down to the hook, and it is red while a fish is hooked.
        g.drawLine(this.hookX, 0, this.hookX, this.hookY);
        g.fillRect(this.hookX - 1, this.hookY - 1, 3, 3);

        // The status bar is drawn into its own image and then copied below the water with one
        // drawImage.
        Graphics s = this.statusBar.getGraphics();
        s.setColor(0x000000);
        s.fillRect(0, 0, this.statusBar.getWidth(), this.statusBar.getHeight());
        s.setColor(0xFFFFFF);
        // timeLeft is shown in seconds: 350 ticks * 100 ms / 1000 = 35.
        String status = this.tournament ? "Score " + this.score + "  Time " + (this.timeLeft * TICK / 1000)
                                        : "Free fishing";
        if (this.hooked != null)
            status += "  Line " + this.line;
        s.drawString(status, 2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.statusBar, 0, h, Graphics.TOP | Graphics.LEFT);
    }


    public final void commandAction(Command c, Displayable d) {
        // Done exists only in free fishing; Menu leaves the game through endGame().
        if (c == doneCommand)
            this.midlet.finishCatch();
        else if (c == menuCommand)
            this.midlet.endGame();
    }
}
