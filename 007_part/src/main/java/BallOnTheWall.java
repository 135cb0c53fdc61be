/*
 * Runs a squash game against a wall as a MIDlet. A java.util.Timer runs a FieldMover task every
 * 100 ms; it calls GameCanvas.tick while state is 10 and Intro.tick in every other state, and each
 * tick ends by asking for a repaint. Intro shows the loading, splash, menu and help screens.
 * GameCanvas moves the racket in tick and does all ball motion, target hits and scoring in paint.
 * Gameover stores a new best score in a record store and returns to the menu. All game and menu
 * data sits in the outer MIDlet's fields, which the three nested canvases read and write through
 * their outer reference.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds every piece of game, menu and score state as plain fields, so that the static nested
 * canvases can share it directly through the instance each one receives.
 */
public class BallOnTheWall extends MIDlet {

    Display display;
    Intro intro;
    GameCanvas gameCanvas;
    Gameover gameover;
    /**
     * Created here so the field is never null. startApp replaces both the task and the timer,
     * because a cancelled Timer cannot schedule again and a TimerTask cannot be scheduled twice.
     */
    FieldMover mover = new FieldMover(this);
    Timer timer = new Timer();
    public Image loading, imgblink, govertext, goverface, govertile, imgbg, bullet, imgintro;
    /**
     * menuPaints counts menu frames so the menu background is loaded once. menuChoice moves
     * together with selectedRow and is the value Intro.tick acts on. gameend is 1 after a game has
     * finished and gameOn is 1 while a game can be resumed; together they choose the first menu
     * label.
     */
    public int menuPaints, py, menuChoice, points, gameend, gameOn, arrowBlink;
    byte[] soundBuffer = new byte[200]; //buffer the sound resources are read into
    /**
     * Field initializers run in textual order, so soundBuffer is already allocated when these
     * calls run. Each call copies what it read into its own array, so the four sounds do not share
     * bytes.
     */
    Sound introSound = loadSound(this, "/intro.ott", soundBuffer);
    Sound hitSound = loadSound(this, "/ballhit.ott", soundBuffer);
    Sound missSound = loadSound(this, "/miss.ott", soundBuffer);
    Sound overSound = loadSound(this, "/over.ott", soundBuffer);
    /**
     * page selects which half of the two-page help screens is shown. splashFrames counts splash
     * frames so that the intro tune starts only on the first one.
     */
    public int page, splashFrames;
    /**
     * Set by the right soft key, or by GameCanvas.tick when the canvas is hidden after play has
     * been shown. While it is set, tick skips all movement and paint draws only the PAUSED banner.
     */
    public boolean paused;
    public Image imggameover, imgmenu, gamebg, racket, b1, b2, b3, b4, b5, b6, b7, tyre, bottle1, bottle2, bottle3, bottle4, guitar;
    /**
     * state drives both canvases: 0 loading bar, 1 splash, 2 menu, 3 game description, 4 controls
     * help, 5 top score, 6 about, 7 exit, 10 playing. up, down, left, right and fire are 0/1 key
     * flags. soundOff is 0 for sound on and 1 for off. totalScore counts points and is shown
     * multiplied by 10.
     */
    int state, loadingFrames, introStep, bulletX, bulletY, selectedRow, up, down, right, left, fire, soundOff = 0, topScore, totalScore, gameFrames, level;
    /**
     * Canvas width and height, copied once when GameCanvas is built. They bound the racket and
     * size the score bar and the pause banner.
     */
    public int WD;
    public int HT;
    /**
     * Ball one's motion state. dir is a direction code: 1 to 3 rise left, straight or right; 4 to
     * 6 drift left, stay still or drift right; 7 to 9 fall left, straight or right. bounce is the
     * rally phase: 0 waiting to be served, 1 flying to the wall, 2 coming back off the wall, 3 and
     * 4 after the floor. toWall and fromWall count frames in the flight and return phases. hit is
     * a one-shot flag that the racket met the ball, and wall marks a wall strike between x 21 and
     * 39.
     */
    public int racketX, racketY, ballX, ballY, dir, hit, dr, toWall, fromWall, dist2, bounce, wall;
    /**
     * fall1 to fall6 hold each target's state: 0 not yet placed, 1 standing, 2 knocked down.
     * lostFrames drives the growing-circle animation for a lost ball. levelScore counts points
     * toward the second ball. miss counts lost balls and ends the game at 5. elements counts
     * 100-frame periods and gates which standing targets are drawn. scoring and labelY run the
     * rising points label.
     */
    public int fall1, fall2, fall3, fall4, fall5, fall6, lostFrames, randomPick, levelScore, miss, levtime, elements, labelY, scoring, elementTimer;
    /**
     * Ball two's copies of ball one's position and motion fields; ball two's code reads them only
     * while level is 2.
     */
    public int lx1, ly1, ball2X, ball2Y, dir2, hit2, dra, toWall2, fromWall2, dista2, bounce2, wall2;
    public int falla1, falla2, falla3, falla4, falla5, falla6, lostFrames2;
    private Random mRandom;
    /**
     * Record store name. saveHighScore and readHighScore both use record ID 1 inside this store.
     */
    static final String DBNAME = "Ball50";
    public boolean highscorecheck = true;
    public boolean highscoretext = false;

    /**
     * Building Intro loads the loading and splash images, and building GameCanvas copies the
     * full-screen size into WD and HT. Both happen here, before startApp or any tick needs them.
     */
    public BallOnTheWall() {
        intro = new Intro(this);
        gameCanvas = new GameCanvas(this);
        display = Display.getDisplay(this);
    }

    //Function used to open the DB record, we create the DB here and add the score to it as its one record
    public boolean saveHighScore(int nbr) {
        // Starts as one byte so the missing-record branch has a slot to write. The value read from
        // the store is overwritten below and plays no part in the new record.
        byte[] record = new byte[1];
        try {
            // Passing true creates the store when it is absent, so a first run reaches the
            // InvalidRecordIDException branch instead of failing to open.
            RecordStore rs = RecordStore.openRecordStore(DBNAME, true);
            try {
                record = rs.getRecord(1);
            } catch (InvalidRecordIDException e) {
                record[0] = 0;
            }
            rs.closeRecordStore();
            rs = null;
            // The store is deleted and created again so that the single new record is once more
            // given ID 1, the ID readHighScore fetches. Adding to the old store would give the new
            // record a higher ID and keep the old score as record 1.
            RecordStore.deleteRecordStore(DBNAME);
            rs = RecordStore.openRecordStore(DBNAME, true);
            // Stored as decimal text. For example, a total of 37 is stored as the characters "37",
            // which readHighScore turns back into 37 with Integer.parseInt.
            record = Integer.toString(nbr).getBytes();
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return true;
    }

    //This function returns the score kept in the DB record, to be displayed
    public int readHighScore() {
        // Returns the stored raw total, not multiplied by 10. It returns 0 when the store has no
        // record 1 or a RecordStoreException occurs.
        byte[] record = new byte[1];
        try {
            RecordStore rs = RecordStore.openRecordStore(DBNAME, true);
            try {
                record = rs.getRecord(1);
                rs.closeRecordStore();
                rs = null;
                // The store is closed before parsing, so it is not left open on the normal path.
                return Integer.parseInt(new String(record));
            } catch (InvalidRecordIDException e) {
                record[0] = 0;
                rs.closeRecordStore();
                rs = null;
            }
        } catch (RecordStoreException e) {
        }
        return 0;
    }

    //Returns the game to state 2 which is what runs first in the menu, so we enter the game state 0 and 1 only once at the start of the game but not when we press continue play
    public void End() {
        // Setting state 2 makes FieldMover call Intro.tick instead of GameCanvas.tick, so no
        // further game ticks run behind the game-over screen. gameend 1 with gameOn 0 makes the
        // menu offer Play Again and makes the next start call PlayAgain.
        state = 2;
        gameend = 1;
        gameOn = 0;
        // Building Gameover reads and may update the high score, and plays the game-over sound,
        // before it is made current.
        gameover = new Gameover(this);
        display.setCurrent(gameover);
    }

    //Resets all the game variables for continues play
    public void PlayAgain() {
        // Called from Intro.paint on state 10 when gameend is 1. It puts ball one back at (70,60),
        // already moving down-left (bounce 2, dir 7), and parks ball two with bounce2 and dir2 at
        // 0 until the next level. It also clears targets, misses, scores, loss animations and key
        // flags, and puts the menu cursor back on row 1.
        highscorecheck = true;
        highscoretext = false;
        racketX = 50;
        racketY = 50;
        ballX = 70;
        ballY = 60;
        ball2X = 40;
        ball2Y = 60;
        level = 1;
        toWall = 0;
        fromWall = 0;
        toWall2 = 0;
        fromWall2 = 0;
        bounce = 2;
        bounce2 = 0;
        lostFrames=0;
        lostFrames2=0;
        scoring = 0;
        hit = 0;
        hit2 = 0;
        wall = 0;
        wall2 = 0;
        dir = 7;
        dir2 = 0;
        miss = 0;
        levelScore = 0;
        totalScore = 0;
        elementTimer = 0;
        elements = 0;
        fall1 = 0;
        fall2 = 0;
        fall3 = 0;
        fall4 = 0;
        fall5 = 0;
        fall6 = 0;
        left = 0;
        right = 0;
        up = 0;
        down = 0;
        bulletX = 0;
        bulletY = 35;
        selectedRow = 1;
        menuChoice = 1;
    }

    //function used to load the sounds
    public static Sound loadSound(MIDlet m, String path, byte[] soundBuffer) {
        // Reads the resource with a single read into the shared buffer, so at most
        // soundBuffer.length bytes are taken. Exactly the bytes read are then copied into a new
        // array that is decoded as a tone sequence (Sound.FORMAT_TONE), which leaves the buffer
        // free for the next call. Any exception prints its stack trace and the method returns
        // null.
        Sound sound = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(m.getClass().getResourceAsStream(path));
            int len = dis.read(soundBuffer);
            byte[] readSound = new byte[len];
            System.arraycopy(soundBuffer, 0, readSound, 0, readSound.length);
            sound = new Sound(readSound, Sound.FORMAT_TONE);
            dis.close();
            return (sound);
        } //try
        catch (Exception e) {
            e.printStackTrace();
            return (null);
        } //catch
    }

    //The load and open image function where we run the game
    public void startApp() {
        // All loads share one try block, so an exception on any image skips the images after it.
        try {
            bullet = Image.createImage("/bullet.png");
            gamebg = Image.createImage("/gamebg.png");
            racket = Image.createImage("/racqet.png");
            b1 = Image.createImage("/b1.png");
            b2 = Image.createImage("/b2.png");
            b3 = Image.createImage("/b3.png");
            b4 = Image.createImage("/b4.png");
            b5 = Image.createImage("/b5.png");
            b6 = Image.createImage("/b6.png");
            b7 = Image.createImage("/b7.png");
            tyre = Image.createImage("/tr.png");
            bottle1 = Image.createImage("/bot1.png");
            bottle2 = Image.createImage("/bot2.png");
            bottle3 = Image.createImage("/bot3.png");
            bottle4 = Image.createImage("/bot4.png");
            guitar = Image.createImage("/guitar.png");
            imggameover = Image.createImage("/gameover.png");
        } catch (Exception e) {
        }

        // Puts the menu and ball one back to their starting values. state 0 makes the first Intro
        // frames show the loading bar.
        state = 0;
        loadingFrames = 0;
        up = 0;
        down = 0;
        fire = 0;
        soundOff = 0;
        bulletX = 0;
        bulletY = 35;
        selectedRow = 1;
        menuChoice = 1;
        racketX = 50;
        racketY = 50;
        ballX = 70;
        ballY = 60;
        fall1 = 0;
        fall2 = 0;
        fall3 = 0;
        fall4 = 0;
        fall5 = 0;
        fall6 = 0;
        lx1 = 50;
        ly1 = 50;
        ball2X = 40;
        ball2Y = 60;
        labelY = 50;
        scoring = 0;
        level = 1;
        bounce = 2;
        dir = 7;
        introSound.setGain(100);
        hitSound.setGain(100);
        missSound.setGain(100);
        overSound.setGain(100);

        // The old timer is cancelled and a new timer and task are built, because neither can be
        // reused once cancelled or scheduled. This also lets startApp run again after pauseApp.
        timer.cancel();
        mover = new FieldMover(this);
        timer = new Timer();
        // The first run is immediate and then one tick follows every 100 ms. Game counters advance
        // once per painted frame, so the 100-frame target timer amounts to roughly ten seconds.
        timer.schedule(mover, 0, 100);
        display.setCurrent(intro);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Stopping the timer ends all further ticks. Intro's exit screen also calls this before
        // notifyDestroyed.
        timer.cancel();
    }

    //Game begins here
    static class FieldMover extends TimerTask {

        private final BallOnTheWall outer;

        FieldMover(BallOnTheWall outer) {
            this.outer = outer;
        }

        /**
         * During play only GameCanvas.tick runs, so Intro's state machine is idle. In any other
         * state only Intro.tick runs, so the game stops moving as soon as state leaves 10.
         */
        public void run() {
            if (outer.state == 10) {
                outer.gameCanvas.tick();
            } else {
                outer.intro.tick();
            }
        }
    }

    /**
     * The game screen. tick handles racket movement and the racket catching a returning ball, and
     * paint handles ball motion, target hits, scoring and game end. tick, paint and keyPressed are
     * synchronized on this canvas, so the timer thread and the event thread do not run them at the
     * same time.
     */
    public static class GameCanvas extends FullCanvas {

        private final BallOnTheWall outer;

        public GameCanvas(BallOnTheWall outer) {
            this.outer = outer;
            outer.highscorecheck = true;
            outer.highscoretext = false;
            // Taken once at construction. FullCanvas covers the whole display, so these are the
            // full screen size.
            outer.WD = this.getWidth();
            outer.HT = this.getHeight();
        }

        public synchronized void tick() {
            // gameFrames is reset to 0 when the canvas is made current and climbs to 2 over its
            // first painted frames. Until then the canvas cannot be paused for being hidden, which
            // covers the switch from the menu. Once set this way, paused stays on until the right
            // soft key clears it.
            if (outer.gameFrames >= 2 && !isShown()) {
                outer.paused = true;
            } else if (!outer.paused) {
                if (outer.up == 1) {
                    // The bound is tested before the 7-pixel step, so the racket can stop a little
                    // past an edge. For example, moving up from 50 it stops at -6 (50, 43, ..., 1,
                    // -6).
                    if (outer.racketY > 0) {
                        outer.racketY -= 7;
                    }
                }
                if (outer.down == 1) {
                    // Keeps the racket's top-left corner no more than about 25 pixels from the
                    // bottom edge, and the same for the right edge below, tested before each step.
                    if (outer.racketY < outer.HT - 25) {
                        outer.racketY += 7;
                    }
                }
                if (outer.left == 1) {
                    if (outer.racketX > 0) {
                        outer.racketX -= 7;
                    }
                }
                if (outer.right == 1) {
                    if (outer.racketX < outer.WD - 25) {
                        outer.racketX += 7;
                    }
                }
                //the racket returns a ball that comes back after bouncing
                if (outer.ballX < 150 && outer.ballX > -5 && outer.ballX < (outer.racketX + 20) && outer.ballX > (outer.racketX - 15) && outer.ballY < (outer.racketY + 20) && outer.ballY > (outer.racketY - 10) && outer.bounce >= 3) {
                    // Only a ball that has come off the floor (bounce 3 or more) and has been
                    // returning for 19 to 44 frames can be caught. Setting hit with dir 0 hands
                    // the ball to paint, whose grid picks the new direction. Example: a ball sent
                    // down-left from (70,60) lands at (58,90) with fromWall 7. It then rises one
                    // pixel a frame and becomes catchable 12 frames later, around (34,78).
                    if (outer.fromWall > 18 && outer.fromWall < 45) {
                        outer.hit = 1;
                        outer.bounce = 1;
                        outer.toWall = 0;
                        outer.fromWall = 0;
                        outer.dir = 0;
                    }
                }
                // The same catch rule applied to ball two's fields.
                if (outer.ball2X < 150 && outer.ball2X > -5 && outer.ball2X < (outer.racketX + 20) && outer.ball2X > (outer.racketX - 15) && outer.ball2Y < (outer.racketY + 20) && outer.ball2Y > (outer.racketY - 10) && outer.bounce2 >= 3) {
                    if (outer.fromWall2 > 18 && outer.fromWall2 < 45) {
                        outer.hit2 = 1;
                        outer.bounce2 = 1;
                        outer.toWall2 = 0;
                        outer.fromWall2 = 0;
                        outer.dir2 = 0;
                    }
                }
                // Only this repaint drives paint, so all ball motion advances only when tick asks
                // for a frame and the canvas is shown.
                repaint();
            }
        }
           
        /**
         * Runs one game step per frame in a fixed order: targets are put back on a timer, the
         * level is raised, ball one is tested against targets, drawn, has its racket hit resolved
         * and moves, then ball two does the same. After that come the racket, loss animations, the
         * game-over check, the score label and the status bar. State changes happen alongside
         * drawing, so reordering this code also shifts game behaviour by a frame.
         */
        public synchronized void paint(Graphics g) {
            if(!outer.paused){
            // DirectGraphics is used here only to draw knocked-down bottles rotated by 90 degrees.
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
              // Anchor 20 is Graphics.TOP | Graphics.LEFT, so every image position in these
              // canvases is the image's top-left corner.
              g.drawImage(outer.gamebg, 0, 0, 20);
            outer.elementTimer++;
            // Every 100 frames one target is put up. elements keeps counting past 6, so once six
            // periods have passed every standing target is drawn.
            if (outer.elementTimer == 100) {
                outer.elementTimer = 0;
                outer.elements++;
                //every 100 frames the first missing or knocked-down element is put up again
                if (outer.fall1 == 2 || outer.fall1 == 0) {
                    outer.fall1 = 1;
                } else if (outer.fall2 == 2 || outer.fall2 == 0) {
                    outer.fall2 = 1;
                } else if (outer.fall3 == 2 || outer.fall3 == 0) {
                    outer.fall3 = 1;
                } else if (outer.fall4 == 2 || outer.fall4 == 0) {
                    outer.fall4 = 1;
                } else if (outer.fall5 == 2 || outer.fall5 == 0) {
                    outer.fall5 = 1;
                } else if (outer.fall6 == 2 || outer.fall6 == 0) {
                    outer.fall6 = 1;
                }
            }
            // Level 2 starts when 25 points have been banked at level 1, shown on screen as 250.
            // Ball two is launched straight down (dir2 8), in its return phase, from wherever
            // ball2X and ball2Y were left. The equality test works because level 1 adds exactly
            // one point per award.
            if (outer.levelScore == 25 && outer.level == 1) {
                outer.level = 2;
                outer.bounce2 = 2;
                outer.dir2 = 8;
            }
            //FIRST BALL

            if (outer.level <= 2) {
                //actual code to understand the interaction between the elements and the balls
                if (outer.bounce == 2 && outer.ballX < 25 && outer.ballX > 10 && outer.ballY < 45 && outer.ballY > 30 && outer.fall1 == 1) {
                    outer.fall1 = 2;
                    outer.scoring = 1;
                }
                // A knocked bottle is drawn rotated 90 degrees (DirectGraphics manipulation 90) a
                // little lower. A standing one is drawn only once elements has reached the
                // target's number, here 1.
                if (outer.fall1 == 2) {
                    dg.drawImage(outer.bottle3, 23, 38, 20, 90);
                } else if (outer.elements >= 1 && outer.fall1 == 1) {
                    g.drawImage(outer.bottle3, 23, 32, 20);
                }

                if (outer.bounce == 2 && outer.ballX < 45 && outer.ballX > 30 && outer.ballY < 45 && outer.ballY > 30 && outer.fall2 == 1) {
                    outer.fall2 = 2;
                    outer.scoring = 1;
                }
                if (outer.fall2 == 2) {
                    dg.drawImage(outer.bottle2, 38, 36, 20, 90);
                } else if (outer.elements >= 2 && outer.fall2 == 1) {
                    g.drawImage(outer.bottle2, 38, 33, 20);
                }

                if (outer.bounce == 2 && outer.ballX < 126 && outer.ballX > 112 && outer.ballY < 35 && outer.ballY > 15 && outer.fall3 == 1) {
                    outer.fall3 = 2;
                    outer.scoring = 1;
                }
                if (outer.fall3 == 2) {
                    dg.drawImage(outer.bottle1, 119, 37, 20, 90);
                } else if (outer.elements >= 3 && outer.fall3 == 1) {
                    g.drawImage(outer.bottle1, 119, 27, 20);
                }

                if (outer.bounce == 2 && outer.ballX < 115 && outer.ballX > 97 && outer.ballY < 80 && outer.ballY > 65 && outer.fall4 == 1) {
                    outer.fall4 = 2;
                    outer.scoring = 1;
                }
                if (outer.fall4 == 2) {
                    dg.drawImage(outer.bottle4, 107, 75, 20, 90);
                } else if (outer.elements >= 4 && outer.fall4 == 1) {
                    g.drawImage(outer.bottle4, 107, 70, 20);
                }

                if (outer.bounce == 2 && outer.ballX < 16 && outer.ballX > -5 && outer.ballY < 70 && outer.ballY > 25 && outer.fall5 == 1) {
                    outer.fall5 = 2;
                    outer.scoring = 1;
                }
                // The guitar and tyre have no rotated form; a knocked one is drawn at a lower y
                // instead.
                if (outer.fall5 == 2) {
                    g.drawImage(outer.guitar, 0, 80, 20);
                } else if (outer.elements >= 5 && outer.fall5 == 1) {
                    g.drawImage(outer.guitar, 0, 30, 20);
                }

                if (outer.bounce == 2 && outer.ballX < 85 && outer.ballX > 65 && outer.ballY < 60 && outer.ballY > 35 && outer.fall6 == 1) {
                    outer.fall6 = 2;
                    outer.scoring = 1;
                }
                if (outer.fall6 == 2) {
                    g.drawImage(outer.tyre, 70, 74, 20);
                } else if (outer.elements >= 6 && outer.fall6 == 1) {
                    g.drawImage(outer.tyre, 70, 40, 20);
                }
                // While the ball flies to the wall, toWall 1 to 7 steps the sprite from b7 down to
                // b1. toWall 0 draws nothing here, and every direction block clears a value of 8
                // before the next frame.
                if (outer.toWall == 1) {
                    g.drawImage(outer.b7, outer.ballX, outer.ballY, 20);
                } else if (outer.toWall == 2) {
                    g.drawImage(outer.b6, outer.ballX, outer.ballY, 20);
                } else if (outer.toWall == 3) {
                    g.drawImage(outer.b5, outer.ballX, outer.ballY, 20);
                } else if (outer.toWall == 4) {
                    g.drawImage(outer.b4, outer.ballX, outer.ballY, 20);
                } else if (outer.toWall == 5) {
                    g.drawImage(outer.b3, outer.ballX, outer.ballY, 20);
                } else if (outer.toWall == 6) {
                    g.drawImage(outer.b2, outer.ballX, outer.ballY, 20);
                } else if (outer.toWall == 7) {
                    g.drawImage(outer.b1, outer.ballX, outer.ballY, 20);
                }

                // On the way back the sprite steps up from b1 to b7 every three frames of fromWall
                // and stays at b7 from 18 on. When both counters are 0, as for a ball waiting with
                // bounce 0, neither chain draws it. The waiting ball is drawn after ball two's
                // code.
                if (outer.fromWall >= 1 && outer.fromWall < 3) {
                    g.drawImage(outer.b1, outer.ballX, outer.ballY, 20);
                } else if (outer.fromWall >= 3 && outer.fromWall < 6) {
                    g.drawImage(outer.b2, outer.ballX, outer.ballY, 20);
                } else if (outer.fromWall >= 6 && outer.fromWall < 9) {
                    g.drawImage(outer.b3, outer.ballX, outer.ballY, 20);
                } else if (outer.fromWall >= 9 && outer.fromWall < 12) {
                    g.drawImage(outer.b4, outer.ballX, outer.ballY, 20);
                } else if (outer.fromWall >= 12 && outer.fromWall < 15) {
                    g.drawImage(outer.b5, outer.ballX, outer.ballY, 20);
                } else if (outer.fromWall >= 15 && outer.fromWall < 18) {
                    g.drawImage(outer.b6, outer.ballX, outer.ballY, 20);
                } else if (outer.fromWall >= 18) {
                    g.drawImage(outer.b7, outer.ballX, outer.ballY, 20);
                }

                // Resolves a catch from tick or a serve from FIRE. The racket area is split into a
                // 3 by 3 grid, with x offsets -15..2, 3..9 and 10..19 and y offsets -10..4, 5..14
                // and 15..24 from the racket's corner. The cell holding the ball picks dir 1 to 9
                // in reading order, and every cell restarts the flight to the wall and starts a
                // points award. Example: with the racket at (50,50), a ball at (56,62) has offsets
                // 6 and 12, which is the middle cell, so dir 5.
                if (outer.hit == 1) {
                    if (outer.ballX >= (outer.racketX - 15) && outer.ballX < (outer.racketX + 3) && outer.ballY >= (outer.racketY - 10) && outer.ballY < (outer.racketY + 5)) {
                        outer.dir = 1;
                        outer.toWall = 0;
                        outer.bounce = 1;
                        outer.fromWall = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ballX >= (outer.racketX + 3) && outer.ballX < (outer.racketX + 10) && outer.ballY >= (outer.racketY - 10) && outer.ballY < (outer.racketY + 5)) {
                        outer.dir = 2;
                        outer.toWall = 0;
                        outer.bounce = 1;
                        outer.fromWall = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ballX >= (outer.racketX + 10) && outer.ballX < (outer.racketX + 20) && outer.ballY >= (outer.racketY - 10) && outer.ballY < (outer.racketY + 5)) {
                        outer.dir = 3;
                        outer.toWall = 0;
                        outer.bounce = 1;
                        outer.fromWall = 0;
                        outer.scoring = 1;
                    }

                    if (outer.ballX >= (outer.racketX - 15) && outer.ballX < (outer.racketX + 3) && outer.ballY >= (outer.racketY + 5) && outer.ballY < (outer.racketY + 15)) {
                        outer.dir = 4;
                        outer.toWall = 0;
                        outer.bounce = 1;
                        outer.fromWall = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ballX >= (outer.racketX + 3) && outer.ballX < (outer.racketX + 10) && outer.ballY >= (outer.racketY + 5) && outer.ballY < (outer.racketY + 15)) {
                        outer.dir = 5;
                        outer.toWall = 0;
                        outer.bounce = 1;
                        outer.fromWall = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ballX >= (outer.racketX + 10) && outer.ballX < (outer.racketX + 20) && outer.ballY >= (outer.racketY + 5) && outer.ballY < (outer.racketY + 15)) {
                        outer.dir = 6;
                        outer.toWall = 0;
                        outer.bounce = 1;
                        outer.fromWall = 0;
                        outer.scoring = 1;
                    }

                    if (outer.ballX >= (outer.racketX - 15) && outer.ballX < (outer.racketX + 3) && outer.ballY >= (outer.racketY + 15) && outer.ballY < (outer.racketY + 25)) {
                        outer.dir = 7;
                        outer.toWall = 0;
                        outer.bounce = 1;
                        outer.fromWall = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ballX >= (outer.racketX + 3) && outer.ballX < (outer.racketX + 10) && outer.ballY >= (outer.racketY + 15) && outer.ballY < (outer.racketY + 25)) {
                        outer.dir = 8;
                        outer.toWall = 0;
                        outer.bounce = 1;
                        outer.fromWall = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ballX >= (outer.racketX + 10) && outer.ballX < (outer.racketX + 20) && outer.ballY >= (outer.racketY + 15) && outer.ballY < (outer.racketY + 25)) {
                        outer.dir = 9;
                        outer.toWall = 0;
                        outer.bounce = 1;
                        outer.fromWall = 0;
                        outer.scoring = 1;
                    }
                    outer.hit = 0;
                }

                // Rising left: 2 left and 3 up per frame, slowed to 1 up after the floor bounce.
                // On the fourth flight frame, a ball inside x 1..19 is turned to dir 3, bouncing
                // off the left side. After 8 flight frames it hits the wall and drops back as dir
                // 7, with wall set if it struck between x 21 and 39.
                if (outer.dir == 1) {
                    if (outer.bounce < 3) {
                        outer.ballX -= 2;
                        outer.ballY -= 3;
                    } else {
                        outer.ballX -= 2;
                        outer.ballY--;
                    }
                    if (outer.bounce == 1) {
                        outer.toWall++;
                    }
                    if (outer.toWall == 4 && outer.bounce == 1) {
                        if (outer.ballX > 0 && outer.ballX < 20) {
                            outer.dir = 3;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                    }
                    if (outer.toWall >= 8) {
                        outer.dir = 7;
                        outer.toWall = 0;
                        outer.bounce = 2;
                        if (outer.ballX > 20 && outer.ballX < 40) {
                            outer.wall = 1;
                        } else {
                            outer.wall = 0;
                        }
                    }
                    if (outer.bounce >= 2) {
                        outer.fromWall++;
                    }
                    // The ball is lost once it has been returning for 60 frames or has passed x
                    // -15. The loss counts a miss and serves the ball again from (70,60), in the
                    // return phase, on a random falling direction.
                    if (outer.fromWall >= 60 || outer.hit == 1 || outer.ballX < -15) {
                        outer.miss++;
                        outer.ballX = 70;
                        outer.ballY = 60;
                        outer.bounce = 2;
                        outer.toWall = 0;
                        outer.fromWall = 0;
                        outer.hit = 0;
                        // nextInt() % 3 keeps the sign of the dividend, so it lies in -2..2, and
                        // negating negative values folds it to 0..2. Example: -7 % 3 is -1, which
                        // folds to 1 and gives dir 8.
                        outer.mRandom = new Random();
                        outer.randomPick = outer.mRandom.nextInt() % 3;
                        if (outer.randomPick < 0) {
                            outer.randomPick = (-outer.randomPick);
                        }
                        if (outer.randomPick == 0) {
                            outer.dir = 7;
                        } else if (outer.randomPick == 1) {
                            outer.dir = 8;
                        } else if (outer.randomPick == 2) {
                            outer.dir = 9;
                        }
                        // Sounds play only while soundOff is 0. The hit and miss sounds are
                        // stopped first so the miss tone starts at once.
                        if (outer.soundOff == 0) {
                            outer.hitSound.stop();
                            outer.missSound.stop();
                            outer.missSound.play(1);
                        }

                    }
                } else if (outer.dir == 2) {
                    // Straight up: 3 pixels per frame before the floor bounce and 2 after it. On
                    // the fourth flight frame, a ball near either side (x 1..19 or 106..139) is
                    // turned toward the middle. After 8 flight frames it comes back on a random
                    // falling direction.
                    if (outer.bounce < 3) {
                        outer.ballY -= 3;
                    } else {
                        outer.ballY -= 2;
                    }
                    if (outer.bounce == 1) {
                        outer.toWall++;
                    }
                    if (outer.toWall == 4 && outer.bounce == 1) {
                        if (outer.ballX > 0 && outer.ballX < 20) {
                            outer.dir = 3;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                        if (outer.ballX > 105 && outer.ballX < 140) {
                            outer.dir = 1;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                    }
                    if (outer.toWall == 8) {
                        outer.toWall = 0;
                        outer.bounce = 2;
                        outer.mRandom = new Random();
                        outer.randomPick = outer.mRandom.nextInt() % 3;
                        if (outer.randomPick < 0) {
                            outer.randomPick = (-outer.randomPick);
                        }
                        if (outer.randomPick == 0) {
                            outer.dir = 7;
                        } else if (outer.randomPick == 1) {
                            outer.dir = 8;
                        } else if (outer.randomPick == 2) {
                            outer.dir = 9;
                        }
                    }
                    if (outer.bounce >= 2) {
                        outer.fromWall++;
                    }
                    // A straight-up ball is not reset at once. lostFrames 1 starts the
                    // growing-circle animation further down, dir 0 freezes the ball in place, and
                    // the miss is counted when the animation ends. The limit here is 35 return
                    // frames rather than 60, and leaving x 0..128 also loses the ball.
                    if (outer.fromWall >= 35 || outer.hit == 1 || outer.ballX < 0 || outer.ballX > 128) {
                        outer.lostFrames=1;
                        outer.fromWall = 0;
                        outer.dir = 0;
                    }
                } else if (outer.dir == 3) {
                    // Mirror of dir 1 to the right. On the fourth flight frame, a ball inside x
                    // 106..139 is turned to dir 1. After 8 flight frames it drops back as dir 9,
                    // and it is lost after 60 return frames or past x 140.
                    if (outer.bounce < 3) {
                        outer.ballX += 2;
                        outer.ballY -= 3;
                    } else {
                        outer.ballX += 2;
                        outer.ballY--;
                    }
                    if (outer.bounce == 1) {
                        outer.toWall++;
                    }
                    if (outer.toWall == 4 && outer.bounce == 1) {
                        if (outer.ballX > 105 && outer.ballX < 140) {
                            outer.dir = 1;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                    }
                    if (outer.toWall >= 8) {
                        outer.dir = 9;
                        outer.toWall = 0;
                        outer.bounce = 2;
                    }
                    if (outer.bounce >= 2) {
                        outer.fromWall++;
                    }
                    if (outer.fromWall >= 60 || outer.hit == 1 || outer.ballX > 140) {
                        outer.miss++;
                        outer.ballX = 70;
                        outer.ballY = 60;
                        outer.bounce = 2;
                        outer.toWall = 0;
                        outer.fromWall = 0;
                        outer.hit = 0;
                        outer.mRandom = new Random();
                        outer.randomPick = outer.mRandom.nextInt() % 3;
                        if (outer.randomPick < 0) {
                            outer.randomPick = (-outer.randomPick);
                        }
                        if (outer.randomPick == 0) {
                            outer.dir = 7;
                        } else if (outer.randomPick == 1) {
                            outer.dir = 8;
                        } else if (outer.randomPick == 2) {
                            outer.dir = 9;
                        }
                        if (outer.soundOff == 0) {
                            outer.hitSound.stop();
                            outer.missSound.stop();
                            outer.missSound.play(1);
                        }
                    }
                } else if (outer.dir == 4) {
                    // The flat flights: dir 4 drifts left, dir 5 stays put and dir 6 drifts right,
                    // each with the same fourth-frame side turns. None of them counts fromWall or
                    // can lose the ball. After 8 flight frames dir 4 becomes dir 7, dir 6 becomes
                    // dir 9, and dir 5 takes a random falling direction.
                    outer.ballX -= 2;
                    if (outer.bounce == 1) {
                        outer.toWall++;
                    }
                    if (outer.toWall == 4 && outer.bounce == 1) {
                        if (outer.ballX > 0 && outer.ballX < 20) {
                            outer.dir = 3;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                    }
                    if (outer.toWall == 8) {
                        outer.dir = 7;
                        outer.toWall = 0;
                        outer.bounce = 2;
                    }
                } else if (outer.dir == 5) {
                    if (outer.bounce == 1) {
                        outer.toWall++;
                    }
                    if (outer.toWall == 4 && outer.bounce == 1) {
                        if (outer.ballX > 0 && outer.ballX < 20) {
                            outer.dir = 3;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                        if (outer.ballX > 105 && outer.ballX < 140) {
                            outer.dir = 1;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                    }
                    if (outer.toWall == 8) {
                        outer.toWall = 0;
                        outer.bounce = 2;
                        outer.mRandom = new Random();
                        outer.randomPick = outer.mRandom.nextInt() % 3;
                        if (outer.randomPick < 0) {
                            outer.randomPick = (-outer.randomPick);
                        }
                        if (outer.randomPick == 0) {
                            outer.dir = 7;
                        } else if (outer.randomPick == 1) {
                            outer.dir = 8;
                        } else if (outer.randomPick == 2) {
                            outer.dir = 9;
                        }
                    }
                } else if (outer.dir == 6) {
                    outer.ballX += 2;
                    if (outer.bounce == 1) {
                        outer.toWall++;
                    }
                    if (outer.toWall == 4 && outer.bounce == 1) {
                        if (outer.ballX > 105 && outer.ballX < 140) {
                            outer.dir = 1;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                    }
                    if (outer.toWall == 8) {
                        outer.dir = 9;
                        outer.toWall = 0;
                        outer.bounce = 2;
                    }
                } else if (outer.dir == 7) {
                    // Falling left: 2 left and 5 down per frame. The checks below run in order
                    // within one frame. With wall set, reaching y 40 left of x 15 turns the ball
                    // down-right. Reaching y 90 sets bounce 3 and then at once bounce 4 and dir 1,
                    // so a ball that touches the floor leaves that frame rising left, with
                    // fromWall counted twice. Example from (70,60): y reaches 90 after 6 frames,
                    // at x 58, with fromWall 7.
                    outer.ballX -= 2;
                    outer.ballY += 5;
                    if (outer.bounce == 1) {
                        outer.toWall++;
                    }
                    if (outer.toWall == 4 && outer.bounce == 1) {
                        if (outer.ballX > 0 && outer.ballX < 20) {
                            outer.dir = 3;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                    }
                    if (outer.toWall == 8) {
                        outer.dir = 7;
                        outer.toWall = 0;
                        outer.bounce = 2;
                    }
                    if (outer.bounce == 2) {
                        outer.fromWall++;
                    }

                    if (outer.ballY >= 40 && outer.ballX < 15 && outer.wall == 1) {
                        outer.dir = 9;
                        outer.bounce = 2;
                        outer.toWall = 0;
                    } else if (outer.ballY >= 40 && outer.ballX < 15 && outer.wall == 1) {
                        outer.dir = 7;
                        outer.bounce = 3;
                        outer.toWall = 0;
                    } else if (outer.ballY >= 90) {
                        outer.dir = 7;
                        outer.bounce = 3;
                        outer.toWall = 0;
                    }
                    if (outer.bounce == 3) {
                        outer.fromWall++;
                    }
                    if (outer.bounce == 3 && outer.ballY >= 90) {
                        outer.dir = 1;
                        outer.bounce = 4;
                        outer.toWall = 0;
                    }
                    // A ball still in its return phase that has run 4 or more frames and moves
                    // left of x 10 is sent down-right as dir 9 with bounce 3, bouncing off the
                    // left side.
                    if (outer.fromWall >= 4 && outer.ballX < 10 && outer.bounce == 2) {
                        outer.dir = 9;
                        outer.toWall = 0;
                        outer.bounce = 3;
                    }
                    // Falling balls are lost after 50 return frames. The reset that follows
                    // matches the one for dir 1.
                    if (outer.fromWall >= 50 || outer.hit == 1) {
                        outer.miss++;
                        outer.toWall = 0;
                        outer.fromWall = 0;
                        outer.bounce = 2;
                        outer.hit = 0;
                        outer.ballX = 70;
                        outer.ballY = 60;
                        outer.mRandom = new Random();
                        outer.randomPick = outer.mRandom.nextInt() % 3;
                        if (outer.randomPick < 0) {
                            outer.randomPick = (-outer.randomPick);
                        }
                        if (outer.randomPick == 0) {
                            outer.dir = 7;
                        } else if (outer.randomPick == 1) {
                            outer.dir = 8;
                        } else if (outer.randomPick == 2) {
                            outer.dir = 9;
                        }
                        if (outer.soundOff == 0) {
                            outer.hitSound.stop();
                            outer.missSound.stop();
                            outer.missSound.play(1);
                        }
                    }
                } else if (outer.dir == 8) {
                    // Straight down. On reaching y 90 both floor checks fire in the same frame,
                    // leaving bounce 4 and dir 2. The ball then climbs 2 pixels per frame and goes
                    // to the circle animation once fromWall reaches 35, so it can be caught only
                    // while fromWall is 19 to 34.
                    outer.ballY += 5;
                    if (outer.bounce == 1) {
                        outer.toWall++;
                    }
                    if (outer.toWall == 4 && outer.bounce == 1) {
                        if (outer.ballX > 0 && outer.ballX < 20) {
                            outer.dir = 3;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                        if (outer.ballX > 105 && outer.ballX < 140) {
                            outer.dir = 1;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                    }
                    if (outer.toWall == 8) {
                        outer.toWall = 0;
                        outer.bounce = 2;
                        outer.mRandom = new Random();
                        outer.randomPick = outer.mRandom.nextInt() % 3;
                        if (outer.randomPick < 0) {
                            outer.randomPick = (-outer.randomPick);
                        }
                        if (outer.randomPick == 0) {
                            outer.dir = 7;
                        } else if (outer.randomPick == 1) {
                            outer.dir = 8;
                        } else if (outer.randomPick == 2) {
                            outer.dir = 9;
                        }
                    }

                    if (outer.bounce == 2) {
                        outer.fromWall++;
                    }
                    if (outer.ballY >= 90) {
                        outer.dir = 2;
                        outer.toWall = 0;
                        outer.bounce = 3;
                    }
                    if (outer.bounce == 3) {
                        outer.fromWall++;
                    }
                    if (outer.ballY >= 90) {
                        outer.dir = 2;
                        outer.toWall = 0;
                        outer.bounce = 4;
                    }
                    if (outer.fromWall >= 50 || outer.hit == 1) {
                        outer.miss++;
                        outer.toWall = 0;
                        outer.fromWall = 0;
                        outer.bounce = 2;
                        outer.hit = 0;
                        outer.ballX = 70;
                        outer.ballY = 60;
                        outer.mRandom = new Random();
                        outer.randomPick = outer.mRandom.nextInt() % 3;
                        if (outer.randomPick < 0) {
                            outer.randomPick = (-outer.randomPick);
                        }
                        if (outer.randomPick == 0) {
                            outer.dir = 7;
                        } else if (outer.randomPick == 1) {
                            outer.dir = 8;
                        } else if (outer.randomPick == 2) {
                            outer.dir = 9;
                        }
                        if (outer.soundOff == 0) {
                            outer.hitSound.stop();
                            outer.missSound.stop();
                            outer.missSound.play(1);
                        }
                    }
                } else if (outer.dir == 9) {
                    // Falling right. Reaching y 90 leaves bounce 4 and dir 3, so the ball rises
                    // right at 2 across and 1 up per frame and can be caught by tick, as in the
                    // dir 7 case.
                    outer.ballX += 2;
                    outer.ballY += 5;
                    if (outer.bounce == 1) {
                        outer.toWall++;
                    }
                    if (outer.toWall == 4 && outer.bounce == 1) {
                        if (outer.ballX > 105 && outer.ballX < 140) {
                            outer.dir = 1;
                            outer.bounce = 1;
                            outer.fromWall = 0;
                        }
                    }
                    if (outer.toWall == 8) {
                        outer.dir = 9;
                        outer.toWall = 0;
                        outer.bounce = 2;
                    }

                    if (outer.bounce == 2) {
                        outer.fromWall++;
                    }
                    if (outer.ballY >= 90) { //119-29
                        outer.dir = 3;
                        outer.bounce = 3;
                        outer.toWall = 0;
                    }
                    if (outer.bounce == 3) {
                        outer.fromWall++;
                    }
                    if (outer.bounce == 3 && outer.ballY >= 90) {  //119-29
                        outer.dir = 3;
                        outer.bounce = 4;
                        outer.toWall = 0;
                    }

                    if (outer.fromWall >= 50 || outer.hit == 1) {
                        outer.miss++;
                        outer.toWall = 0;
                        outer.fromWall = 0;
                        outer.bounce = 2;
                        outer.hit = 0;
                        outer.ballX = 70;
                        outer.ballY = 60;
                        outer.mRandom = new Random();
                        outer.randomPick = outer.mRandom.nextInt() % 3;
                        if (outer.randomPick < 0) {
                            outer.randomPick = (-outer.randomPick);
                        }
                        if (outer.randomPick == 0) {
                            outer.dir = 7;
                        } else if (outer.randomPick == 1) {
                            outer.dir = 8;
                        } else if (outer.randomPick == 2) {
                            outer.dir = 9;
                        }
                        if (outer.soundOff == 0) {
                            outer.hitSound.stop();
                            outer.missSound.stop();
                            outer.missSound.play(1);
                        }
                    }
                }
            }
            //SECOND BALL

            if (outer.level == 2) {
                // Ball two only marks targets as knocked. Ball one's block above has already drawn
                // the targets for this frame, so a target that ball two knocks shows as fallen
                // from the next frame.
                if (outer.bounce2 == 2 && outer.ball2X < 25 && outer.ball2X > 10 && outer.ball2Y < 45 && outer.ball2Y > 30 && outer.fall1 == 1) {
                    outer.fall1 = 2;
                    outer.scoring = 1;
                }

                if (outer.bounce2 == 2 && outer.ball2X < 45 && outer.ball2X > 30 && outer.ball2Y < 45 && outer.ball2Y > 30 && outer.fall2 == 1) {
                    outer.fall2 = 2;
                    outer.scoring = 1;
                }

                if (outer.bounce2 == 2 && outer.ball2X < 126 && outer.ball2X > 112 && outer.ball2Y < 35 && outer.ball2Y > 15 && outer.fall3 == 1) {
                    outer.fall3 = 2;
                    outer.scoring = 1;
                }

                if (outer.bounce2 == 2 && outer.ball2X < 115 && outer.ball2X > 97 && outer.ball2Y < 80 && outer.ball2Y > 65 && outer.fall4 == 1) {
                    outer.fall4 = 2;
                    outer.scoring = 1;
                }

                if (outer.bounce2 == 2 && outer.ball2X < 16 && outer.ball2X > -5 && outer.ball2Y < 70 && outer.ball2Y > 25 && outer.fall5 == 1) {
                    outer.fall5 = 2;
                    outer.scoring = 1;
                }

                if (outer.bounce2 == 2 && outer.ball2X < 85 && outer.ball2X > 65 && outer.ball2Y < 60 && outer.ball2Y > 35 && outer.fall6 == 1) {
                    outer.fall6 = 2;
                    outer.scoring = 1;
                }
                // The same sprite chains as ball one, driven by toWall2 and fromWall2.
                if (outer.toWall2 == 1) {
                    g.drawImage(outer.b7, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.toWall2 == 2) {
                    g.drawImage(outer.b6, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.toWall2 == 3) {
                    g.drawImage(outer.b5, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.toWall2 == 4) {
                    g.drawImage(outer.b4, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.toWall2 == 5) {
                    g.drawImage(outer.b3, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.toWall2 == 6) {
                    g.drawImage(outer.b2, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.toWall2 == 7) {
                    g.drawImage(outer.b1, outer.ball2X, outer.ball2Y, 20);
                }

                if (outer.fromWall2 >= 1 && outer.fromWall2 < 3) {
                    g.drawImage(outer.b1, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.fromWall2 >= 3 && outer.fromWall2 < 6) {
                    g.drawImage(outer.b2, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.fromWall2 >= 6 && outer.fromWall2 < 9) {
                    g.drawImage(outer.b3, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.fromWall2 >= 9 && outer.fromWall2 < 12) {
                    g.drawImage(outer.b4, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.fromWall2 >= 12 && outer.fromWall2 < 15) {
                    g.drawImage(outer.b5, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.fromWall2 >= 15 && outer.fromWall2 < 18) {
                    g.drawImage(outer.b6, outer.ball2X, outer.ball2Y, 20);
                } else if (outer.fromWall2 >= 18) {
                    g.drawImage(outer.b7, outer.ball2X, outer.ball2Y, 20);
                }

                // The same 3 by 3 racket grid as ball one, applied to ball two.
                if (outer.hit2 == 1) {
                    if (outer.ball2X >= (outer.racketX - 15) && outer.ball2X < (outer.racketX + 3) && outer.ball2Y >= (outer.racketY - 10) && outer.ball2Y < (outer.racketY + 5)) {
                        outer.dir2 = 1;
                        outer.toWall2 = 0;
                        outer.bounce2 = 1;
                        outer.fromWall2 = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ball2X >= (outer.racketX + 3) && outer.ball2X < (outer.racketX + 10) && outer.ball2Y >= (outer.racketY - 10) && outer.ball2Y < (outer.racketY + 5)) {
                        outer.dir2 = 2;
                        outer.toWall2 = 0;
                        outer.bounce2 = 1;
                        outer.fromWall2 = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ball2X >= (outer.racketX + 10) && outer.ball2X < (outer.racketX + 20) && outer.ball2Y >= (outer.racketY - 10) && outer.ball2Y < (outer.racketY + 5)) {
                        outer.dir2 = 3;
                        outer.toWall2 = 0;
                        outer.bounce2 = 1;
                        outer.fromWall2 = 0;
                        outer.scoring = 1;
                    }

                    if (outer.ball2X >= (outer.racketX - 15) && outer.ball2X < (outer.racketX + 3) && outer.ball2Y >= (outer.racketY + 5) && outer.ball2Y < (outer.racketY + 15)) {
                        outer.dir2 = 4;
                        outer.toWall2 = 0;
                        outer.bounce2 = 1;
                        outer.fromWall2 = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ball2X >= (outer.racketX + 3) && outer.ball2X < (outer.racketX + 10) && outer.ball2Y >= (outer.racketY + 5) && outer.ball2Y < (outer.racketY + 15)) {
                        outer.dir2 = 5;
                        outer.toWall2 = 0;
                        outer.bounce2 = 1;
                        outer.fromWall2 = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ball2X >= (outer.racketX + 10) && outer.ball2X < (outer.racketX + 20) && outer.ball2Y >= (outer.racketY + 5) && outer.ball2Y < (outer.racketY + 15)) {
                        outer.dir2 = 6;
                        outer.toWall2 = 0;
                        outer.bounce2 = 1;
                        outer.fromWall2 = 0;
                        outer.scoring = 1;
                    }

                    if (outer.ball2X >= (outer.racketX - 15) && outer.ball2X < (outer.racketX + 3) && outer.ball2Y >= (outer.racketY + 15) && outer.ball2Y < (outer.racketY + 25)) {
                        outer.dir2 = 7;
                        outer.toWall2 = 0;
                        outer.bounce2 = 1;
                        outer.fromWall2 = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ball2X >= (outer.racketX + 3) && outer.ball2X < (outer.racketX + 10) && outer.ball2Y >= (outer.racketY + 15) && outer.ball2Y < (outer.racketY + 25)) {
                        outer.dir2 = 8;
                        outer.toWall2 = 0;
                        outer.bounce2 = 1;
                        outer.fromWall2 = 0;
                        outer.scoring = 1;
                    }
                    if (outer.ball2X >= (outer.racketX + 10) && outer.ball2X < (outer.racketX + 20) && outer.ball2Y >= (outer.racketY + 15) && outer.ball2Y < (outer.racketY + 25)) {
                        outer.dir2 = 9;
                        outer.toWall2 = 0;
                        outer.bounce2 = 1;
                        outer.fromWall2 = 0;
                        outer.scoring = 1;
                    }
                    outer.hit2 = 0;
                }
                // Ball two follows ball one's direction rules, with one difference on loss (here
                // 60 return frames or x below -15). A loss returns to level 1, zeroes levelScore
                // and parks ball two with bounce2 and dir2 at 0 instead of serving it again, so
                // the next second ball needs another 25 points. ball2X and ball2Y stay where the
                // ball was lost.
                if (outer.dir2 == 1) {
                    if (outer.bounce2 < 3) {
                        outer.ball2X -= 2;
                        outer.ball2Y -= 3;
                    } else {
                        outer.ball2X -= 2;
                        outer.ball2Y--;
                    }
                    if (outer.bounce2 == 1) {
                        outer.toWall2++;
                    }
                    if (outer.toWall2 == 4 && outer.bounce2 == 1) {
                        if (outer.ball2X > 0 && outer.ball2X < 20) {
                            outer.dir2 = 3;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                    }
                    if (outer.toWall2 == 8) {
                        outer.dir2 = 7;
                        outer.toWall2 = 0;
                        outer.bounce2 = 2;
                        if (outer.ball2X > 20 && outer.ball2X < 40) {
                            outer.wall2 = 1;
                        } else {
                            outer.wall2 = 0;
                        }
                    }
                    if (outer.bounce2 >= 2) {
                        outer.fromWall2++;
                    }
                    if (outer.fromWall2 >= 60 || outer.hit2 == 1 || outer.ball2X < -15) {
                        if (outer.soundOff == 0) {
                        outer.hitSound.stop();
                        outer.missSound.stop();
                        outer.missSound.play(1);
                        }
                        outer.miss++;
                        outer.levelScore = 0;
                        outer.level = 1;
                        outer.toWall2 = 0;
                        outer.fromWall2 = 0;
                        outer.bounce2 = 0;
                        outer.dir2 = 0;
                        outer.hit2 = 0;
                    }
                } else if (outer.dir2 == 2) {
                    if (outer.bounce2 < 3) {
                        outer.ball2Y -= 3;
                    } else {
                        outer.ball2Y -= 2;
                    }
                    if (outer.bounce2 == 1) {
                        outer.toWall2++;
                    }
                    if (outer.toWall2 == 4 && outer.bounce2 == 1) {
                        if (outer.ball2X > 0 && outer.ball2X < 20) {
                            outer.dir2 = 3;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                        if (outer.ball2X > 105 && outer.ball2X < 140) {
                            outer.dir2 = 1;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                    }
                    // Unlike ball one, a straight-up second ball always comes back straight down
                    // (dir2 8) instead of on a random direction; dir2 5 below does the same. Its
                    // loss test has no x bounds.
                    if (outer.toWall2 == 8) {
                        outer.dir2 = 8;
                        outer.toWall2 = 0;
                        outer.bounce2 = 2;
                    }
                    if (outer.bounce2 >= 2) {
                        outer.fromWall2++;
                    }
                    if (outer.fromWall2 >= 35 || outer.hit2 == 1) {
                        outer.lostFrames2=1;
                        outer.fromWall2 = 0;
                        outer.dir2 = 0;
                    }
                } else if (outer.dir2 == 3) {
                    if (outer.bounce2 < 3) {
                        outer.ball2X += 2;
                        outer.ball2Y -= 3;
                    } else {
                        outer.ball2X += 2;
                        outer.ball2Y--;
                    }
                    if (outer.bounce2 == 1) {
                        outer.toWall2++;
                    }
                    if (outer.toWall2 == 4 && outer.bounce2 == 1) {
                        if (outer.ball2X > 105 && outer.ball2X < 140) {
                            outer.dir2 = 1;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                    }
                    if (outer.toWall2 == 8) {
                        outer.dir2 = 9;
                        outer.toWall2 = 0;
                        outer.bounce2 = 2;
                    }
                    // Counting for bounce2 values 2, 3 and 4 together gives the same result as
                    // ball one's bounce >= 2 test.
                    if (outer.bounce2 == 4) {
                        outer.fromWall2++;
                    }
                    if (outer.bounce2 == 2) {
                        outer.fromWall2++;
                    }
                    if (outer.bounce2 == 3) {
                        outer.fromWall2++;
                    }
                    if (outer.fromWall2 >= 60 || outer.hit2 == 1 || outer.ball2X > 140) {
                        if (outer.soundOff == 0) {
                        outer.hitSound.stop();
                        outer.missSound.stop();
                        outer.missSound.play(1);
                        }
                        outer.miss++;
                        outer.levelScore = 0;
                        outer.level = 1;
                        outer.toWall2 = 0;
                        outer.fromWall2 = 0;
                        outer.bounce2 = 0;
                        outer.dir2 = 0;
                        outer.hit2 = 0;
                    }
                } else if (outer.dir2 == 4) {
                    outer.ball2X -= 2;
                    if (outer.bounce2 == 1) {
                        outer.toWall2++;
                    }
                    if (outer.toWall2 == 4 && outer.bounce2 == 1) {
                        if (outer.ball2X > 0 && outer.ball2X < 20) {
                            outer.dir2 = 3;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                    }
                    if (outer.toWall2 == 8) {
                        outer.dir2 = 7;
                        outer.toWall2 = 0;
                        outer.bounce2 = 2;
                    }
                } else if (outer.dir2 == 5) {
                    if (outer.bounce2 == 1) {
                        outer.toWall2++;
                    }
                    if (outer.toWall2 == 4 && outer.bounce2 == 1) {
                        if (outer.ball2X > 0 && outer.ball2X < 20) {
                            outer.dir2 = 3;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                        if (outer.ball2X > 105 && outer.ball2X < 140) {
                            outer.dir2 = 1;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                    }
                    if (outer.toWall2 == 8) {
                        outer.dir2 = 8;
                        outer.toWall2 = 0;
                        outer.bounce2 = 2;
                    }
                } else if (outer.dir2 == 6) {
                    outer.ball2X += 2;
                    if (outer.bounce2 == 1) {
                        outer.toWall2++;
                    }
                    if (outer.toWall2 == 4 && outer.bounce2 == 1) {
                        if (outer.ball2X > 105 && outer.ball2X < 140) {
                            outer.dir2 = 1;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                    }
                    if (outer.toWall2 == 8) {
                        outer.dir2 = 9;
                        outer.toWall2 = 0;
                        outer.bounce2 = 2;
                    }
                } else if (outer.dir2 == 7) {
                    outer.ball2X -= 2;
                    outer.ball2Y += 5;
                    if (outer.bounce2 == 1) {
                        outer.toWall2++;
                    }
                    if (outer.toWall2 == 4 && outer.bounce2 == 1) {
                        if (outer.ball2X > 0 && outer.ball2X < 20) {
                            outer.dir2 = 3;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                    }
                    if (outer.toWall2 == 8) {
                        outer.dir2 = 7;
                        outer.toWall2 = 0;
                        outer.bounce2 = 2;
                    }
                    if (outer.bounce2 == 2) {
                        outer.fromWall2++;
                    }

                    if (outer.ball2Y >= 40 && outer.ball2X < 15 && outer.wall2 == 1) {
                        outer.dir2 = 9;
                        outer.bounce2 = 2;
                        outer.toWall2 = 0;
                    } else if (outer.ball2Y >= 40 && outer.ball2X < 15 && outer.wall2 == 1) {
                        outer.dir2 = 7;
                        outer.bounce2 = 3;
                        outer.toWall2 = 0;
                    } else if (outer.ball2Y >= 90) {
                        outer.dir2 = 7;
                        outer.bounce2 = 3;
                        outer.toWall2 = 0;
                    }
                    if (outer.bounce2 == 3) {
                        outer.fromWall2++;
                    }
                    if (outer.ball2Y >= 90) {
                        outer.dir2 = 1;
                        outer.bounce2 = 4;
                        outer.toWall2 = 0;
                    }
                    if (outer.bounce2 == 3 && outer.ball2Y >= 90) {
                        outer.dir2 = 1;
                        outer.bounce2 = 4;
                        outer.toWall2 = 0;
                    }

                    if (outer.fromWall2 >= 4 && outer.ball2X < 10 && outer.bounce2 == 2) {
                        outer.dir2 = 9;
                        outer.toWall2 = 0;
                        outer.bounce2 = 3;
                    }
                    if (outer.fromWall2 >= 50 || outer.hit2 == 1) {
                        if (outer.soundOff == 0) {
                        outer.hitSound.stop();
                        outer.missSound.stop();
                        outer.missSound.play(1);
                        }
                        outer.miss++;
                        outer.levelScore = 0;
                        outer.level = 1;
                        outer.toWall2 = 0;
                        outer.fromWall2 = 0;
                        outer.bounce2 = 0;
                        outer.dir2 = 0;
                        outer.hit2 = 0;
                    }
                } else if (outer.dir2 == 8) {
                    outer.ball2Y += 5;
                    if (outer.bounce2 == 1) {
                        outer.toWall2++;
                    }
                    if (outer.toWall2 == 4 && outer.bounce2 == 1) {
                        if (outer.ball2X > 0 && outer.ball2X < 20) {
                            outer.dir2 = 3;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                        if (outer.ball2X > 105 && outer.ball2X < 140) {
                            outer.dir2 = 1;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                    }
                    if (outer.toWall2 == 8) {
                        outer.dir2 = 8;
                        outer.toWall2 = 0;
                        outer.bounce2 = 2;
                    }

                    if (outer.bounce2 == 2) {
                        outer.fromWall2++;
                    }
                    if (outer.ball2Y >= 90) {
                        outer.dir2 = 2;
                        outer.toWall2 = 0;
                        outer.bounce2 = 3;
                    }
                    if (outer.bounce2 == 3) {
                        outer.fromWall2++;
                    }
                    if (outer.ball2Y >= 90) {
                        outer.dir2 = 2;
                        outer.toWall2 = 0;
                        outer.bounce2 = 4;
                    }
                    if (outer.fromWall2 >= 50 || outer.hit2 == 1) {
                        if (outer.soundOff == 0) {
                        outer.hitSound.stop();
                        outer.missSound.stop();
                        outer.missSound.play(1);
                        }
                        outer.miss++;
                        outer.levelScore = 0;
                        outer.level = 1;
                        outer.toWall2 = 0;
                        outer.fromWall2 = 0;
                        outer.bounce2 = 0;
                        outer.dir2 = 0;
                        outer.hit2 = 0;
                    }
                } else if (outer.dir2 == 9) {
                    outer.ball2X += 2;
                    outer.ball2Y += 5;
                    if (outer.bounce2 == 1) {
                        outer.toWall2++;
                    }
                    if (outer.toWall2 == 4 && outer.bounce2 == 1) {
                        if (outer.ball2X > 105 && outer.ball2X < 140) {
                            outer.dir2 = 1;
                            outer.bounce2 = 1;
                            outer.fromWall2 = 0;
                        }
                    }
                    if (outer.toWall2 == 8) {
                        outer.dir2 = 9;
                        outer.toWall2 = 0;
                        outer.bounce2 = 2;
                    }

                    if (outer.bounce2 == 2) {
                        outer.fromWall2++;
                    }
                    if (outer.ball2Y >= 90) { //119-29
                        outer.dir2 = 3;
                        outer.bounce2 = 3;
                        outer.toWall2 = 0;
                    }
                    if (outer.bounce2 == 3) {
                        outer.fromWall2++;
                    }
                    if (outer.ball2Y >= 90) {  //119-29
                        outer.dir2 = 3;
                        outer.bounce2 = 4;
                        outer.toWall2 = 0;
                    }
                    if (outer.fromWall2 >= 50 || outer.hit2 == 1) {
                        if (outer.soundOff == 0) {
                        outer.hitSound.stop();
                        outer.missSound.stop();
                        outer.missSound.play(1);
                        }
                        outer.miss++;
                        outer.levelScore = 0;
                        outer.level = 1;
                        outer.toWall2 = 0;
                        outer.fromWall2 = 0;
                        outer.bounce2 = 0;
                        outer.dir2 = 0;
                        outer.hit2 = 0;
                    }
                }
            }

            //DISPLAYING THE FIRST BALL
            if (outer.bounce == 0) {
                g.drawImage(outer.b7, 70, 60, 20);
            }
            // The racket is drawn after both balls, so it covers a ball beneath it.
            g.drawImage(outer.racket, outer.racketX, outer.racketY, 20);
             //growing circle before the lost first ball is reset
            if (outer.lostFrames > 0 && outer.lostFrames <= 3) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.ballX,outer.ballY-5,25,25,0,360);
                    outer.lostFrames ++;
                }
                else if (outer.lostFrames > 3 && outer.lostFrames <= 6) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.ballX,outer.ballY-8,40,40,0,360);
                    outer.lostFrames ++;
                }
                else if (outer.lostFrames > 6 && outer.lostFrames <= 9) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.ballX,outer.ballY-5,60,60,0,360);
                    outer.lostFrames ++;
                if(outer.lostFrames == 10) {
                        outer.miss++;
                        outer.toWall = 0;
                        outer.fromWall = 0;
                        outer.bounce = 2;
                        outer.hit = 0;
                        outer.ballX = 70;
                        outer.ballY = 60;
                        outer.mRandom = new Random();
                        outer.randomPick = outer.mRandom.nextInt() % 3;
                        if (outer.randomPick < 0) {
                            outer.randomPick = (-outer.randomPick);
                        }
                        if (outer.randomPick == 0) {
                            outer.dir = 7;
                        } else if (outer.randomPick == 1) {
                            outer.dir = 8;
                        } else if (outer.randomPick == 2) {
                            outer.dir = 9;
                        }
                        if (outer.soundOff == 0) {
                            outer.hitSound.stop();
                            outer.missSound.stop();
                            outer.missSound.play(1);
                        }
                    }
                }
            
            //growing circle before the lost second ball is reset
            if (outer.lostFrames2 > 0 && outer.lostFrames2 <= 3) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.ball2X,outer.ball2Y-5,25,25,0,360);
                    outer.lostFrames2 ++;
                }
                else if (outer.lostFrames2 > 3 && outer.lostFrames2 <= 6) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.ball2X,outer.ball2Y-8,40,40,0,360);
                    outer.lostFrames2 ++;
                }
                else if (outer.lostFrames2 > 6 && outer.lostFrames2 <= 9) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.ball2X,outer.ball2Y-5,60,60,0,360);
                    outer.lostFrames2 ++;
                if(outer.lostFrames2 == 10) {
                        // Ball two's animation end also returns to level 1 and puts ball two back
                        // at (40,60), where the next level-2 launch starts. lostFrames2 goes back
                        // to 0 here.
                        outer.lostFrames2 = 0;
                        outer.level = 1;
                        outer.levelScore = 0;
                        outer.miss++;
                        outer.toWall2 = 0;
                        outer.fromWall2 = 0;
                        outer.bounce2 = 0;
                        outer.dir2 = 0;
                        outer.hit2 = 0;
                        outer.ball2X = 40;
                        outer.ball2Y = 60;
                        if (outer.soundOff == 0) {
                        outer.hitSound.stop();
                        outer.missSound.stop();
                        outer.missSound.play(1);
                        }
                    }
                }

            //END GAME CODE
            if (outer.miss >= 5) {
                // End switches to the Gameover screen from inside this paint, and the rest of this
                // frame still draws. Because state is now 2, no further game ticks run.
                outer.End();
            }
            // The award is delayed. labelY steps 50, 40, 30, 20, 10, 0 while the floating "10" or
            // "20" is drawn above the racket. On the sixth frame, with labelY at 0, the points are
            // added (2 at level 2, otherwise 1) and labelY returns to 50. Further scoring during
            // those frames only keeps the flag set and adds no extra points.
            if (outer.scoring == 1) {
                if (outer.labelY > 0) {
                    outer.labelY -= 10;
                    g.setColor(16777215);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    if (outer.level == 2) {
                        g.drawString("20", outer.racketX, outer.labelY, 20);
                    } else {
                        g.drawString("10", outer.racketX, outer.labelY, 20);
                    }
                    g.setColor(16777215);
                    g.drawArc((outer.racketX) - 3, (outer.labelY) - 5, 18, 18, 0, 360);
                } else {
                    outer.scoring = 0;
                    outer.labelY = 50;
                    if (outer.level == 2) {
                        outer.levelScore += 2;
                        outer.totalScore += 2;
                    } else {
                        outer.levelScore++;
                        outer.totalScore++;
                    }
                    if (outer.soundOff == 0) {
                        outer.hitSound.stop();
                        outer.missSound.stop();
                        outer.hitSound.play(1);
                    }
                }
            }

            // gameFrames stops at 2, because tick only needs to know that at least two frames have
            // been painted since the canvas was shown.
            outer.gameFrames++;
           
            if (outer.gameFrames >= 2) {
                outer.gameFrames = 2;
            }
            // Black status bar from y 110, 18 pixels tall. The score is shown as totalScore times
            // 10, matching the floating label values.
            g.setColor(0x000000);
            g.fillRect(0, 110, outer.WD, 18);
            g.setColor(0xb8da1b);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Miss: " + outer.miss, 85, 114, 20);
            g.drawString("Score: " + (outer.totalScore * 10), 8, 114, 20);
            }
             if(outer.paused){ //Draws a rectangle to display "paused"
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0, 0, 0);
                g.fillRect(0, (outer.HT / 2) - 5, outer.WD, 10); //fill rectangle area with black
                g.setColor(255, 255, 255);
                g.drawString("PAUSED", outer.WD / 2, (outer.HT / 2) - 5, Graphics.HCENTER | Graphics.TOP);
            }
        }

        public synchronized void keyPressed(int keyCode) {
            // Direction keys set a held flag that tick reads on every 100 ms tick, so holding a
            // key moves the racket 7 pixels per tick until keyReleased clears the flag. No key
            // sets a flag while the game is paused.
            switch (getGameAction(keyCode)) {
                case UP:
                    if (!outer.paused) {
                    outer.up = 1;
                    }
                    break;

                case DOWN:
                    if (!outer.paused) {
                    outer.down = 1;
                    }
                    break;

                case LEFT:
                    if (!outer.paused) {
                    outer.left = 1;
                    }
                    break;

                case RIGHT:
                    if (!outer.paused) {
                    outer.right = 1;
                    }
                    break;

                case FIRE:
                    if (!outer.paused) {
                    // FIRE serves a ball only while it is waiting (bounce 0) inside the same catch
                    // box that tick uses. The serve then goes through paint's grid like a catch.
                    if (outer.ballX < (outer.racketX + 20) && outer.ballX > (outer.racketX - 15) && outer.ballY < (outer.racketY + 20) && outer.ballY > (outer.racketY - 10) && outer.bounce == 0) {
                        outer.hit = 1;
                        outer.bounce = 1;
                        outer.toWall = 0;
                        outer.fromWall = 0;
                        outer.dir = 0;
                    }
                    if (outer.ball2X < (outer.racketX + 20) && outer.ball2X > (outer.racketX - 15) && outer.ball2Y < (outer.racketY + 20) && outer.ball2Y > (outer.racketY - 10) && outer.bounce2 == 0) {
                        outer.hit2 = 1;
                        outer.bounce2 = 1;
                        outer.toWall2 = 0;
                        outer.fromWall2 = 0;
                        outer.dir2 = 0;
                    }
                    }
                    break;
                default:
                    if (keyCode == KEY_SOFTKEY2) { //right soft key: pause / unpause
                    outer.paused = !outer.paused; //Sets flag/switch from on to off or off to on
                    repaint();
                    }
                    if (keyCode == KEY_SOFTKEY1 && !outer.paused) { //left soft key: back to the menu
                    // Leaving play this way sets state 2, which hands the timer ticks back to
                    // Intro. gameOn stays 1 and gameend is unchanged, so the menu offers
                    // Continue2play and choosing it resumes without calling PlayAgain.
                    outer.gameFrames = 0;
                      outer.state=2;
                      outer.display.setCurrent(outer.intro);
                    }
                    break;
            }
        }

        /**
         * Clears the held flags set by keyPressed. FIRE and the soft keys have nothing to clear.
         */
        public void keyReleased(int keyCode) {
            switch (getGameAction(keyCode)) {
                case UP:
                 if (!outer.paused) {
                    outer.up = 0;
                 }
                    break;

                case DOWN:
                 if (!outer.paused) {
                    outer.down = 0;
                 }
                    break;
                case LEFT:
                 if (!outer.paused) {
                    outer.left = 0;
                 }
                    break;

                case RIGHT:
                 if (!outer.paused) {
                    outer.right = 0;
                 }
                    break;
            }
        }
    }

    /**
     * The canvas for every screen except play and game over. keyPressed only records what was
     * asked for, as the fire flag or a cursor move. tick turns a recorded fire into a state change
     * and asks for a repaint. paint draws the current state's screen and also performs the timed
     * moves between screens and the hand-off to the game canvas.
     */
    public static class Intro extends FullCanvas {

        private final BallOnTheWall outer;

        public Intro(BallOnTheWall outer) {
            this.outer = outer;
            try {
                // Both images are released, set to null, once their screens have passed.
                outer.loading = Image.createImage("/loading.png");
                outer.imgintro = Image.createImage("/intro.png");
            } catch (Exception e) {
            }
        }

        public void tick() {

            // At most one branch runs per tick, and each clears fire except the exit branch. The
            // splash paint sets introStep 5, so the first press after the splash opens the menu.
            // In the menu, choice 1 starts play; choices 2, 3, 5 and 6 open states 3, 4, 5 and 6,
            // and a second press returns to 2 because menuChoice cannot change outside the menu;
            // choice 4 toggles soundOff; choice 7 exits.
            if (outer.fire == 1 && outer.introStep == 5) {
                outer.state = 2;
                outer.introStep = 0;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.menuChoice == 1) {
                   // The switch itself happens in paint: the repaint at the end of this method
                   // lets Intro.paint see state 10 and make GameCanvas current.
                   outer.state = 10;
                   outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.menuChoice == 2) {
                outer.state = 3;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 3 && outer.menuChoice == 2) {
                outer.state = 2;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.menuChoice == 3) {
                outer.state = 4;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 4 && outer.menuChoice == 3) {
                outer.state = 2;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.menuChoice == 4 && outer.soundOff == 0) {
                outer.soundOff = 1;
                outer.fire = 0;
            }else if (outer.fire == 1 && outer.state == 2 && outer.menuChoice == 4 && outer.soundOff == 1) {
                outer.soundOff = 0;
                outer.fire = 0;
            }  else if (outer.fire == 1 && outer.state == 2 && outer.menuChoice == 5) {
                outer.state = 5;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 5 && outer.menuChoice == 5) {
                outer.state = 2;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.menuChoice == 6) {
                outer.state = 6;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 6 && outer.menuChoice == 6) {
                outer.state = 2;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.menuChoice == 7) {
                // fire is left at 1 here; paint on state 7 then ends the MIDlet.
                outer.state = 7;
            }
            repaint();
        }

        public void paint(Graphics g) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // loadingFrames advances on every Intro paint, whatever the state, but only the
            // loading screen reads it.
            outer.loadingFrames++;
            if (outer.state == 0) {
                g.drawImage(outer.loading, 0, 0, 20);
                g.setColor(0, 0, 0);
                // The bar grows 5 pixels per frame. After 21 frames it is 105 pixels wide, the
                // outline's width, and the check below moves on to the splash.
                g.fillRect(12, 118, outer.loadingFrames * 5, 5);
                g.setColor(255, 180, 0);
                g.drawRect(12, 118, 105, 5);

                if (outer.loadingFrames > 20) {
                    outer.state = 1;
                    outer.loadingFrames = 0;
                    outer.introStep = 0;
                }
            } else if (outer.state == 1) {
                // The loading image is released once the splash begins.
                outer.loading = null;
                g.drawImage(outer.imgintro, 0, 0, 20);
               
                outer.arrowBlink++;
                outer.splashFrames++;
                if (outer.splashFrames == 1) {
                    // play(2) plays the intro tune twice. splashFrames is only ever incremented,
                    // so the tune starts only on the first splash frame.
                    outer.introSound.play(2);
                }

                // arrowBlink runs 1..11 and then wraps to 0, and the arrow is hidden at 5 and 10,
                // so it blinks off twice in every eleven frames.
                if (outer.arrowBlink % 5 != 0) {
                    g.setColor(0xff0000);
                    g.fillRect(5, 115, 5, 3);
                    dg.fillTriangle(7, 123, 2, 118, 12, 118, 0xffff0000);
                }
                if (outer.arrowBlink > 10) {
                    outer.arrowBlink = 0;
                }

                // introStep 5 tells tick that the splash has been seen, so a fire press can open
                // the menu.
                outer.introStep = 5;
            } else if (outer.state == 2) {

                // The splash image is released. bgmenu.png is loaded on the first menu frame only
                // and is reused for the help, score and about screens.
                outer.imgintro = null;
                outer.menuPaints++;
                if (outer.menuPaints == 1) {
                    try {
                        outer.imgmenu = Image.createImage("/bgmenu.png");
                    } catch (Exception e) {
                    }
                }
                // Stops the intro, hit and miss sounds on every menu frame, which cuts them off
                // when returning to the menu.
                outer.introSound.stop();
                outer.hitSound.stop();
                outer.missSound.stop();
                // page is reset so a help screen always opens on its first page.
                outer.page = 0;
                g.drawImage(outer.imgmenu, 0, 0, 20);
                // keyPressed keeps bulletY at 35 + 10 * (selectedRow - 1), so the marker lines up
                // with the rows drawn at y 35 to 95.
                g.drawImage(outer.bullet, outer.bulletX + 20, outer.bulletY, 20);
                //Start Game
                g.setColor(0x000000);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // First row label: gameOn 1 gives Continue2play; otherwise gameend 1 gives Play
                // Again, and a fresh start gives Start2play. The selected row is drawn in 0xb8da1b
                // and the others in white, the same scheme used for every row below.
                if (outer.gameend == 1) {
                    if (outer.gameOn == 1) { //change to continue play
                    if (outer.selectedRow == 1) {
                        g.setColor(0xb8da1b);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString("Continue2play", 35, 35, 20);
                    } else {
                        g.setColor(0xffffff);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString("Continue2play", 35, 35, 20);
                    }
                	}else{ //unchange to playagain
                		 if (outer.selectedRow == 1) {
                           g.setColor(0xb8da1b);
                           g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                           g.drawString("Play Again", 35, 35, 20);
                       } else {
                           g.setColor(0xffffff);
                           g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                           g.drawString("Play Again", 35, 35, 20);
                       }
                	}
                } 
                
                   if (outer.gameend != 1) {
                	   if (outer.gameOn == 1) {
                           if (outer.selectedRow == 1) {
                               g.setColor(0xb8da1b);
                               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                               g.drawString("Continue2play", 35, 35, 20);
                           } else {
                               g.setColor(0xffffff);
                               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                               g.drawString("Continue2play", 35, 35, 20);
                           }
                       } else {
                    	   if (outer.selectedRow == 1) {
                               g.setColor(0xb8da1b);
                               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                               g.drawString("Start2play", 35, 35, 20);
                           } else {
                               g.setColor(0xffffff);
                               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                               g.drawString("Start2play", 35, 35, 20);
                           }
                       }
                }
               
             
                //Game->
                if (outer.selectedRow == 2) {
                    g.setColor(0xb8da1b);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("Game2play", 35, 45, 20);
                } else {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("Game2play", 35, 45, 20);
                }

                //How to play
                if (outer.selectedRow == 3) {
                    g.setColor(0xb8da1b);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("How2play", 35, 55, 20);
                } else {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("How2play", 35, 55, 20);
                }
                //Sound
                if (outer.soundOff == 0) {
                    if (outer.selectedRow == 4) {
                        g.setColor(0xb8da1b);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString("Sound(on)", 35, 65, 20);
                    } else {
                        g.setColor(0xffffff);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString("Sound(on)", 35, 65, 20);
                    }
                } else {
                    if (outer.selectedRow == 4) {
                        g.setColor(0xb8da1b);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString("Sound(off)", 35, 65, 20);
                    } else {
                        g.setColor(0xffffff);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString("Sound(off)", 35, 65, 20);
                    }
                }
                
                //Top score
                if (outer.selectedRow == 5) {
                    g.setColor(0xb8da1b);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("Top score", 35, 75, 20);
                } else {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("Top score", 35, 75, 20);
                }
                //About
                if (outer.selectedRow == 6) {
                    g.setColor(0xb8da1b);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("About", 35, 85, 20);
                } else {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("About", 35, 85, 20);
                }
                //EXIT
                if (outer.selectedRow == 7) {
                    g.setColor(0xb8da1b);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("Exit", 35, 95, 20);
                } else {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("Exit", 35, 95, 20);
                }
            } else if (outer.state == 3) {
                g.drawImage(outer.imgmenu, 0, 0, 20);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (outer.page == 0) {
                    // Two pages of text. The white triangle points to the other page, which DOWN
                    // or UP reaches.
                    g.drawString("Game2play ", getWidth() / 2, 27, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Dad\u2019s away and you use", 2, 37, 20);
                    g.drawString("the garage door to ", 2, 47, 20);
                    g.drawString("practice squash. Tyres", 2, 57, 20);
                    g.drawString("and tools deflect the ball.", 2, 67, 20);
                    g.drawString("You score more points ", 2, 77, 20);
                    g.drawString("for hitting elements like ", 2, 87, 20);
                    g.drawString("tyres, guitars, tin cans", 2, 97, 20);
                    dg.fillTriangle(60, 112, 55, 107, 65, 107, 0xffffffff);

                } else if (outer.page == 1) {
                    dg.fillTriangle(60, 32, 55, 37, 65, 37, 0xffffffff);
                    g.drawString("and bottles. A second ", 2, 44, 20);
                    g.drawString("ball appears after every", 2, 54, 20);
                    g.drawString("250 points and you score", 2, 64, 20);
                    g.drawString("double for hitting 2 balls.", 2, 74, 20);
                    g.drawString("Lose a life when you miss", 2, 84, 20);
                    g.drawString("the ball. ", 2, 94, 20);
                }
            } else if (outer.state == 4) {
                g.drawImage(outer.imgmenu, 0, 0, 20);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (outer.page == 0) {
                    g.drawString("How2play", getWidth() / 2, 27, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Up or 2 to move the", 5, 40, 20);
                    g.drawString("raquet up.", 5, 50, 20);
                    g.drawString("Down or 8 to move it", 5, 60, 20);
                    g.drawString("down.", 5, 70, 20);
                    g.drawString("Left or 4 to move it", 5, 80, 20);
                    g.drawString("Left.", 5, 90, 20);
                    dg.fillTriangle(60, 108, 55, 103, 65, 103, 0xffffffff);

                } else if (outer.page == 1) {
                    dg.fillTriangle(60, 32, 55, 37, 65, 37, 0xffffffff);
                    g.drawString("Right or 6 to move it", 5, 42, 20);
                    g.drawString("Right.", 5, 52, 20);
                }
            } else if (outer.state == 5) {
                g.drawImage(outer.imgmenu, 0, 0, 20);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // readHighScore runs on every paint of this screen and reopens the record store
                // each time. The stored total is multiplied by 10 to match in-game scores.
                g.drawString("You Scored: " + (outer.readHighScore() * 10), getWidth() / 2, 55, Graphics.HCENTER | Graphics.TOP);
            } else if (outer.state == 6) {
                g.drawImage(outer.imgmenu, 0, 0, 20);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("About", getWidth() / 2, 27, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Copyright \u00a9 ", 6, 40, 20);
                g.drawString("Examplesoft Ltd.For any ", 6, 50, 20);
                g.drawString("enquiries,send an email ", 6, 60, 20);
                g.drawString("to support@examplesoft", 6, 70, 20);
                g.drawString(".example. Visit us at", 6, 80, 20);
                g.drawString("www.examplesoft.example", 6, 90, 20);
            } else if (outer.state == 7) {
                // Cancels the timer, then tells the platform that the MIDlet has ended.
                outer.destroyApp(false);
                outer.notifyDestroyed();
            } else if (outer.state == 10) {
                // Runs on the repaint that Intro.tick requests after setting state 10. After a
                // finished game (gameend 1) all play state is reset first; otherwise play resumes
                // as it was when the menu opened. gameFrames 0 gives the game canvas its grace
                // frames before the hidden-canvas pause check applies.
                if (outer.gameend == 1) {
                    outer.PlayAgain();
                    outer.gameend = 0;
                }
                outer.gameOn = 1;
                outer.display.setCurrent(outer.gameCanvas);
                outer.gameFrames = 0;
            }
             
        }

        public void keyPressed(int keyCode) {
            switch (getGameAction(keyCode)) {
                case UP:
            // UP and DOWN move selectedRow and menuChoice together and wrap between 1 and 7. UP
            // from row 1 takes menuChoice to 0, which resets both to 7 with bulletY 95. DOWN from
            // row 7 does the reverse, back to row 1 with bulletY 35.
            if(outer.state==2) {
                    if (outer.selectedRow > 1) {
                        outer.selectedRow--;
                        outer.bulletY -= 10;
                    }
                    if (outer.selectedRow <= 1) {
                        outer.selectedRow = 1;
                    }
                    
                        outer.menuChoice--;
                            if (outer.menuChoice < 1) {
                                outer.fire = 0;
                                outer.bulletY = 95;
                                outer.selectedRow =7;
                                outer.menuChoice =7;
                            }
                   }
                    // On the two-page screens, UP and DOWN only flip between page 0 and page 1.
                    if (outer.state == 3 || outer.state == 4) {
                        if (outer.page > 0) {
                            outer.page--;
                        }
                    }
                    break;

                case DOWN:
                    if (outer.state == 2) {
                        if (outer.selectedRow <=6) {
                            outer.selectedRow++;
                            outer.bulletY += 10;
                        } 
                        
                            outer.menuChoice++;
                            if (outer.menuChoice > 7) {
                                outer.fire = 0;
                                outer.bulletY = 35;
                                outer.selectedRow = 1;
                                outer.menuChoice = 1;
                            }
                        
                    }

                    if (outer.state == 3 || outer.state == 4) {
                        if (outer.page < 1) {
                            outer.page++;
                        }
                    }
                    break;
                case FIRE:
                    // Only records the press; Intro.tick acts on it at the next timer tick.
                    if (outer.fire == 0) {
                        outer.fire = 1;
                    }
                    break;
                default:
                    if (keyCode == KEY_SOFTKEY1) { //left soft key selects like fire
                        
                        if (outer.fire == 0) {
                            outer.fire = 1;
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Shown by End. The constructor does the end-of-game bookkeeping once and paint only shows the
     * final score. FIRE or the left soft key returns to the menu with gameend set, so the next
     * start resets play.
     */
    public static class Gameover extends FullCanvas {

        private final BallOnTheWall outer;

        public Gameover(BallOnTheWall outer) {
            this.outer = outer;
            outer.gameend = 1;
            outer.gameOn = 0;
            // The stored best is replaced only when this game's totalScore is strictly higher.
            // Both values are raw totals, not the display values multiplied by 10.
            outer.topScore = outer.readHighScore();
            if (outer.topScore < outer.totalScore) {
                outer.highscoretext = outer.saveHighScore(outer.totalScore);
            }
            if (outer.soundOff == 0) {
                    outer.hitSound.stop();
                    outer.missSound.stop();
                    outer.overSound.play(1);
                }
        }

        public void paint(Graphics g) {
            g.setColor(15005178);
            g.fillRect(0, 0, outer.WD, outer.HT);
            g.setColor(0x000000);
            g.drawImage(outer.imggameover, 0, 0, 20);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // The final score is drawn centred on x 80 at y 110, over the game-over image.
            g.drawString("Score: " + (outer.totalScore * 10), 80, 110, Graphics.HCENTER | Graphics.TOP);
        }

        public void keyPressed(int keyCode) {
            switch (getGameAction(keyCode)) {
                case FIRE:
                    // The same hand-back as the left soft key below: state 2 brings back Intro
                    // ticks, and the menu then offers Play Again.
                    outer.gameend = 1;
                    outer.gameOn = 0;
                    outer.gameFrames = 0;
                    outer.state = 2;
                    outer.display.setCurrent(outer.intro);
                    break;
                default:
                    if (keyCode == KEY_SOFTKEY1) { //left soft key back to the menu
                        outer.gameend = 1;
                        outer.gameOn = 0;
                        outer.gameFrames = 0;
                        outer.state = 2;
                        outer.display.setCurrent(outer.intro);
                    }
                    break;
            }

        }
    }
}
