/*
 * Runs the racket-and-ball game on one canvas: a worker thread ticks about every 50 ms into an
 * off-screen 176 by 204 buffer that paint copies to the screen. Key callbacks only record state
 * (keyState, firePressed) or queue commands, and the CommandQueue hands those back to
 * processCommand, which locks the same Game instance as each tick, so a new game or an exit never
 * lands in the middle of one. A tick shows the advert splash until it expires, otherwise runs play
 * on screen 5 and then draws the board, capsules, balls, racket, effects and score bar. Most state
 * is static, and Board and Racket statics are reset here between levels.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game canvas and its thread: holds the shared state and joins the
 * racket, the balls, the board, the capsules and the effects.
 * Screens: 0 advert splash, 5 in play, 6 game over.
 */
class Game extends Canvas implements Runnable, CommandListener {

    static int screen;
    static Game instance;
    Ball twinBall;
    static Racket racket;
    static Board board;
    /**
     * Only the first ballCount entries are live; a lost ball is replaced by the last live one, and
     * the fourth slot caps twin balls.
     */
    static Ball[] balls = new Ball[4];
    static int ballCount;
    static SpriteSheet ballSprites, effectSheet, capsuleSheet, font;
    static SpriteSheet[] sheets = new SpriteSheet[6];
    static int[] racketWidths = {26, 32, 38, 48, 60};
    /**
     * multiplier starts at 1 and each type 10 capsule adds one; keyState holds the last game
     * action and drops to 0 on any key release.
     */
    static int level, levelCount, budget, multiplier = 1, keyState, flashTimer, flashColor;
    /**
     * One offset per stored level; levels past the end are generated.
     */
    static int[] levelOffsets;
    static int rallyState, borderColor, borderColorIndex;
    static int[] borderColors = {0xffffff, 0xffff00, 0x00ffff};
    static long score;
    static boolean levelStartPending, fixedSpeed, unlocked, fullRedraw, drawingRacket, levelDone, firePressed;
    static boolean cacheAllFrames, useUpperCacheSlots, narrowFont;
    static Image[] imageCache = new Image[150];
    static Random random = new Random();
    static Object commandLock = new Object();
    /**
     * Volatile so writes made by start, pause and destroy are seen by the run thread without a
     * lock.
     */
    static volatile boolean running, paused;
    static Vector capsules = new Vector(), effects = new Vector();
    CommandQueue commands = new CommandQueue(this);
    Image buffer = Image.createImage(176, 204);
    Thread thread;

    Game() {
        instance = this;
        setFullScreenMode(true);
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
        ballSprites = load("/ball");
        effectSheet = load("/effects");
        capsuleSheet = load("/capsules");
        font = load("/font");
        sheets[5] = load("/explosion");
        board = new Board();
        board.background = Image.createImage(176, 204);
        // levels.dat starts with a little-endian 16-bit count, then one little-endian 32-bit
        // offset per level; bytes 02 00 give two levels. A failure before the count is read, a
        // missing resource included, leaves levelCount at 0, so startLevel generates every level.
        try {
            InputStream in = getClass().getResourceAsStream("levels.dat");
            levelCount = in.read() | in.read() << 8;
            levelOffsets = new int[levelCount];
            for (int n = 0; n < levelCount; n++) {
                levelOffsets[n] = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
            }
            in.close();
        } catch (Exception e) {
            System.out.println(e + ": can't read levels.dat");
        }
    }

    private static SpriteSheet load(String name) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadSprite(name, true);
        return sheet;
    }

    /**
     * Only the first call starts the command queue and the game thread; later calls just clear
     * paused and wake the waiting loop, clearing the flag first so the loop's recheck sees it.
     */
    final void start() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        if (thread == null) {
            running = true;
            Advertising.prepareAdverts();
            commands.start();
            thread = new Thread(this);
            thread.start();
        }
        paused = false;
        releaseLock(commandLock);
    }

    /**
     * The run loop blocks at the top of its next frame; clearing keyState keeps the racket from
     * moving on resume with no key down.
     */
    final void pause() {
        paused = true;
        keyState = 0;
    }

    final void destroy() {
        running = false;
        commands.stop();
    }

    /**
     * notifyAll must run while holding the lock's monitor, or it throws
     * IllegalMonitorStateException.
     */
    static void releaseLock(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    // commands from the queue thread: 0 exit, 1 new game
    final synchronized boolean processCommand(int command) {
        if (command == 0) {
            cMIDlet.instance.destroyApp(true);
        } else if (command == 1) {
            newGame();
        }
        return true;
    }

    /**
     * Every command, Exit included, queues code 0, so exiting happens on the queue thread and not
     * in this callback.
     */
    public void commandAction(Command c, Displayable d) {
        commands.enqueue(0);
    }

    protected void keyPressed(int code) {
        if (code == -6 || code == -7) { // the soft keys: a full-screen canvas shows no Exit command
            commandAction(null, this);
            return;
        }
        int action = getGameAction(code);
        // Any key on the advert screen zeroes its expiry, so the next tick starts a new game.
        if (screen == 0) {
            Advertising.advertExpiry = 0;
        } else if (action == FIRE && screen == 6) {
            commands.enqueue(1);
        } else if (action == FIRE) {
            firePressed = true;
        }
        keyState = action;
    }

    protected void keyReleased(int code) {
        // Any release stops the racket, even while another key is still down.
        keyState = 0;
    }

    protected void paint(Graphics g) {
        // Blacks out the whole screen first, since it may be larger than the 176 by 204 buffer.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(buffer, 0, 0, 0);
    }

    public void run() {
        Graphics g = buffer.getGraphics();
        while (running) {
            // The frame is timed from before the pause wait, so after a resume the elapsed time is
            // large and the sleep falls to its 5 ms floor.
            long time = System.currentTimeMillis();
            synchronized (commandLock) {
                // Rechecks both flags after every wake-up; start's notifyAll releases the wait.
                while (paused && running) {
                    try {
                        commandLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            synchronized (this) {
                tick(g);
            }
            repaint();
            serviceRepaints();
            // Sleeps what is left of 50 ms, never under 5: a 30 ms tick sleeps 20, a 60 ms tick
            // sleeps 5.
            time = 50 - (System.currentTimeMillis() - time);
            try {
                Thread.sleep(time > 5 ? time : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    final void newGame() {
        score = 0;
        multiplier = 1;
        level = 0;
        // The generator is switched off so level 0 loads from levels.dat, unless levelCount is 0;
        // screen becomes 5 only once the board is ready.
        PuzzleGenerator.enabled = false;
        startLevel();
        screen = 5;
    }

    final void startLevel() {
        // Drops everything from the previous level: capsules, effects, the racket with its
        // power-ups, the lock timer and Board's queue.
        capsules.removeAllElements();
        effects.removeAllElements();
        racket = new Racket();
        Racket.lockTimer = 0;
        Board.queueHead = Board.queueTail = 0;
        Graphics bg = board.background.getGraphics();
        // Black, then grey walls 11 px wide on the left, 9 px from x 167 on the right and a 5 px
        // bar from y 17, leaving the play area x 11 to 166, y 22 to 203, the rectangle the flash
        // fills.
        bg.setColor(0);
        bg.fillRect(0, 0, 176, 204);
        bg.setColor(0x808080);
        bg.fillRect(0, 17, 11, 187);
        bg.fillRect(167, 17, 9, 187);
        bg.fillRect(0, 17, 176, 5);
        // Past the stored levels the generator builds the board, with Board's offsets zeroed
        // before loading.
        if (level >= levelCount) {
            PuzzleGenerator.enabled = true;
            Board.offsetX = Board.offsetY = 0;
        }
        board.loadLevel(level);
        levelStartPending = true;
        // The new ball starts held on the racket, so play skips it until FIRE serves it.
        balls[0] = new Ball(racket.x, racket.y, 0, 0);
        ballCount = 1;
        racket.heldBall = balls[0];
        twinBall = null;
        rallyState = 0;
        // Cycles the three border colours: level 4 gets index 1.
        borderColorIndex = level % borderColors.length;
        fullRedraw = true;
    }

    static void completeLevel() {
        levelDone = true;
    }

    static int getBallSpeed() {
        // Level 0 gives 1024, level 10 gives 1074.
        return 1024 + 5 * level;
    }

    static void flash(int ticks, boolean white) {
        flashTimer = ticks;
        flashColor = white ? 0xffffff : 0xff0000;
    }

    static int sign(int value) {
        return value < 0 ? -1 : 1;
    }

    // integer square root; 0 for a negative (overflowed) value
    static int sqrt(int value) {
        // Bit-by-bit root, stepping bit down from 2^30 by factors of four: for 10, root becomes 4
        // at bit 4 and 3 at bit 1, so 3 is returned. A negative value never passes the comparison,
        // which is how it yields 0.
        int root = 0;
        for (int bit = 1 << 30; bit > 0; bit >>= 2) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    static void playSound(int id, int loops) {
        try {
            // Tone note is 48 plus id mod 36 (48 to 83), 20 ms per loop at volume 60, so id 39
            // plays note 51; any failure, such as no tone support, is swallowed.
            Manager.playTone(48 + id % 36, 20 * loops, 60);
        } catch (Throwable e) {
        }
    }

    // drops the capsule of a broken brick; 0 and the push codes (30 and up) drop nothing
    static void dropCapsule(int type, int x, int y) {
        // Types 15 to 20 and 22 to 29 drop nothing as well; only 1 to 14 and 21 do.
        if (type <= 0 || (type > 14 && type != 21)) {
            return;
        }
        Capsule capsule = new Capsule(capsuleSheet);
        capsule.type = type;
        capsule.x = x;
        capsule.y = y;
        // Type n uses animation n - 1, and 21 takes animation 14, the one after type 14's.
        capsule.sprite.setAnimation(type == 21 ? 14 : type - 1);
        capsules.addElement(capsule);
    }

    static void addSprite(AnimatedSprite sprite) {
        // tick draws each effect every frame and drops it once finished.
        effects.addElement(sprite);
    }

    // the effect of a caught capsule
    final void apply(int type) {
        switch (type) {
        case 1:
            // Types 1 to 3 add power-up bits 2, 8 and 0x10; with bit 2 set, play catches a falling
            // ball on the racket.
            racket.addPowerUps(2);
            break;
        case 2:
            racket.addPowerUps(8);
            break;
        case 3:
            racket.addPowerUps(0x10);
            break;
        case 4:
            // Sizes stay within 0 to 4, one per racketWidths entry.
            if (racket.size < 4) {
                racket.size++;
            }
            break;
        case 5:
            if (racket.size > 0) {
                racket.size--;
            }
            break;
        case 6:
        case 7:
            for (int i = 0; i < ballCount; i++) {
                balls[i].kind = type == 6 ? 3072 : 3073;
                // Applies to every live ball; 3072 gives halfSize 1536.
                balls[i].halfSize = balls[i].kind / 2;
            }
            break;
        case 8:
            // The twin copies balls[0] with dx mirrored, only while a slot is free.
            if (ballCount < balls.length) {
                twinBall = balls[ballCount++] = new Ball(balls[0], 1);
                twinBall.dx = -twinBall.dx;
                twinBall.normalizeSpeed();
            }
            break;
        case 9:
            // 200 ticks, about 10 seconds at 50 ms a tick; play counts it down.
            Racket.lockTimer = 200;
            break;
        case 10:
            multiplier++;
            break;
        default:
            // With multiplier 2, a type 11 capsule adds 2000, and type 21 adds budget * 20.
            score += (type == 21 ? budget * 10 : 1000) * multiplier;
        }
        playSound(39, 1);
    }

    final void tick(Graphics g) {
        // Hands the buffer's Graphics to the sprite code before anything draws.
        SpriteSheet.graphics = g;
        g.setClip(0, 0, 176, 204);
        if (screen == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            if (Advertising.advertImage != null) {
                g.drawImage(Advertising.advertImage, 88, 90, Graphics.HCENTER | Graphics.VCENTER);
            }
            font.drawText(g, Advertising.advertNames[Advertising.advertIndex], 88, 170, 1);
            if (System.currentTimeMillis() > Advertising.advertExpiry) {
                newGame();
            }
            return;
        }
        if (screen == 5) {
            play();
        }
        board.paint(g, false);
        // Backwards, so removeElementAt does not skip the next capsule.
        for (int i = capsules.size() - 1; i >= 0; i--) {
            Capsule capsule = (Capsule) capsules.elementAt(i);
            // Capsules fall only in play; on game over they are drawn where they stopped.
            capsule.updatePhysics(screen == 5);
            if (screen == 5 && capsule.collidesWith(racket)) {
                capsules.removeElementAt(i);
                apply(capsule.type);
            } else if ((capsule.y >> 8) >= 189) {
                capsules.removeElementAt(i);
            }
        }
        for (int i = 0; i < ballCount; i++) {
            balls[i].draw(g);
        }
        racket.render(g, false);
        for (int i = effects.size() - 1; i >= 0; i--) {
            AnimatedSprite sprite = (AnimatedSprite) effects.elementAt(i);
            sprite.draw(0, 0, 0, true, false);
            if (sprite.finished) {
                effects.removeElementAt(i);
            }
        }
        g.setClip(0, 0, 176, 204);
        // A non-zero borderColor outlines the play area for one frame only, so black cannot be
        // shown this way.
        if (borderColor != 0) {
            g.setColor(borderColor);
            g.drawRect(10, 21, 157, 190);
            borderColor = 0;
        }
        // The score bar is painted after the board so it covers the top 17 rows.
        g.setColor(0);
        g.fillRect(0, 0, 176, 17);
        font.drawText(g, "SCORE " + score, 2, 5, 0);
        font.drawText(g, "LEVEL " + (level + 1), 174, 5, 8);
        if (flashTimer > 0) {
            flashTimer--;
            g.setColor(flashColor);
            // Fills the play area every frame until flashTimer reaches 0.
            g.fillRect(11, 22, 156, 182);
        }
        if (screen == 6) {
            font.drawText(g, "GAME OVER", 88, 100, 1);
        }
    }

    // one tick of play: racket, balls, board, then level end and game end
    private final void play() {
        if (keyState == LEFT || keyState == RIGHT) {
            racket.accelerate(keyState == RIGHT);
        }
        racket.update();
        if (firePressed) {
            firePressed = false;
            // A latched FIRE serves the held ball if there is one, otherwise it fires.
            if (racket.heldBall != null) {
                racket.releaseBall();
            } else {
                racket.tryFire();
            }
        }
        if (Racket.lockTimer > 0) {
            Racket.lockTimer--;
        }
        // Backwards because a lost ball is replaced by the last live one, which was already
        // updated this tick.
        for (int i = ballCount - 1; i >= 0; i--) {
            Ball ball = balls[i];
            if (ball == racket.heldBall) {
                continue;
            }
            ball.update();
            board.moveActor(ball);
            // Only a falling ball meets the racket, so one rising through it is not turned back.
            if (ball.dy > 0 && ball.collidesWith(racket)) {
                if ((racket.powerUps & 2) != 0 && racket.heldBall == null) {
                    racket.heldBall = ball;
                    // dx keeps the ball's offset from the racket centre while it is held.
                    ball.dx = ball.x - racket.x;
                } else {
                    // The new dx grows with the offset from the centre and equals the ball's speed
                    // at half the racket width; a quarter of the racket's velocity is passed in as
                    // well.
                    ball.bounceOffRacket((ball.x - racket.x) * 2 * ball.speed / racket.racketWidth, racket.velocity >> 2, true);
                }
            }
            if ((ball.getTop() >> 8) >= 189) {
                if (ball == twinBall) {
                    twinBall = null;
                }
                balls[i] = balls[--ballCount];
            }
        }
        if (Board.queueHead != Board.queueTail) {
            board.processQueue();
        }
        if (Board.alarm) {
            board.tickEvent();
        }
        board.applyPush();
        board.updateSlots();
        // Clearing the level wins over losing the last ball in the same tick: the level advances
        // and a new ball is served.
        if (levelDone || Board.solidCount == 0) {
            levelDone = false;
            level++;
            startLevel();
        } else if (ballCount == 0) {
            // Only the screen changes; tick keeps drawing, and FIRE then starts a new game.
            screen = 6;
        }
    }
}
