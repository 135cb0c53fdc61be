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

public class BallOnTheWall extends MIDlet {

    Display display;
    Intro intro;
    GameCanvas obj;
    Gameover gameover;
    FieldMover mover = new FieldMover(this);
    Timer timer = new Timer();
    public Image loading, imgblink, govertext, goverface, govertile, imgbg, bullet, imgintro;
    public int cnt, py, no, points, gameend, game, introcnt;
    byte[] soundBuffer = new byte[200]; //buffer the sound resources are read into
    Sound sound1 = loadSound(this, "/intro.ott", soundBuffer);
    Sound sound2 = loadSound(this, "/ballhit.ott", soundBuffer);
    Sound sound3 = loadSound(this, "/miss.ott", soundBuffer);
    Sound sound4 = loadSound(this, "/over.ott", soundBuffer);
    public int x, mnt;
    public boolean checkPause;
    public Image imggameover, imgmenu, gamebg, racqet, b1, b2, b3, b4, b5, b6, b7, tr, bot1, bot2, bot3, bot4, guitar;
    int state, count, introStep, selectx, selecty, selectno, up, down, right, left, fire, sound = 0, fsc, fscore, game2, level;
    public int WD;
    public int HT;
    public int lx, ly, bx, by, ang, hit, dr, dist, dist1, dist2, bounce, wall;
    public int fall1, fall2, fall3, fall4, fall5, fall6, ballgo, ts1, score, miss, levtime, elm, mr, trace, elmtime;
    public int lx1, ly1, bx1, by1, ang1, hit1, dra, dista, dista1, dista2, bounce1, wall1;
    public int falla1, falla2, falla3, falla4, falla5, falla6, ballgo1;
    private Random mRandom;
    static final String DBNAME = "Ball50";
    public boolean highscorecheck = true;
    public boolean highscoretext = false;

    public BallOnTheWall() {
        intro = new Intro(this);
        obj = new GameCanvas(this);
        display = Display.getDisplay(this);
    }

    //Function used to open the DB record, we create the DB here using a byte as a variable we add a record to the DB
    public boolean HighScore(int nbr) {
        byte[] record = null;
        record = new byte[1];
        try {
            RecordStore rs = RecordStore.openRecordStore(DBNAME, true);
            try {
                record = rs.getRecord(1);
            } catch (InvalidRecordIDException e) {
                record[0] = 0;
            }
            rs.closeRecordStore();
            rs = null;
            RecordStore.deleteRecordStore(DBNAME);
            rs = RecordStore.openRecordStore(DBNAME, true);
            record = new byte[1];
            record = Integer.toString(nbr).getBytes();
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return true;
    }

    //This function returns the the byte used to create the DB record to be displayed
    public int HighScoreDisplayDB() {
        byte[] record = null;
        record = new byte[1];
        try {
            RecordStore rs = RecordStore.openRecordStore(DBNAME, true);
            try {
                record = rs.getRecord(1);
                rs.closeRecordStore();
                rs = null;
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
        state = 2;
        gameend = 1;
        game = 0;
        gameover = new Gameover(this);
        display.setCurrent(gameover);
    }

    //Resets all the game variables for continues play
    public void PlayAgain() {
        highscorecheck = true;
        highscoretext = false;
        lx = 50;
        ly = 50;
        bx = 70;
        by = 60;
        bx1 = 40;
        by1 = 60;
        level = 1;
        dist = 0;
        dist1 = 0;
        dista = 0;
        dista1 = 0;
        bounce = 2;
        bounce1 = 0;
        ballgo=0;
        ballgo1=0;
        trace = 0;
        hit = 0;
        hit1 = 0;
        wall = 0;
        wall1 = 0;
        ang = 7;
        ang1 = 0;
        miss = 0;
        score = 0;
        fscore = 0;
        elmtime = 0;
        elm = 0;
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
        selectx = 0;
        selecty = 35;
        selectno = 1;
        no = 1;
    }

    //function used to load the sounds
    public static Sound loadSound(MIDlet m, String path, byte[] soundBuffer) {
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
        try {
            bullet = Image.createImage("/bullet.png");
            gamebg = Image.createImage("/gamebg.png");
            racqet = Image.createImage("/racqet.png");
            b1 = Image.createImage("/b1.png");
            b2 = Image.createImage("/b2.png");
            b3 = Image.createImage("/b3.png");
            b4 = Image.createImage("/b4.png");
            b5 = Image.createImage("/b5.png");
            b6 = Image.createImage("/b6.png");
            b7 = Image.createImage("/b7.png");
            tr = Image.createImage("/tr.png");
            bot1 = Image.createImage("/bot1.png");
            bot2 = Image.createImage("/bot2.png");
            bot3 = Image.createImage("/bot3.png");
            bot4 = Image.createImage("/bot4.png");
            guitar = Image.createImage("/guitar.png");
            imggameover = Image.createImage("/gameover.png");
        } catch (Exception e) {
        }

        state = 0;
        count = 0;
        up = 0;
        down = 0;
        fire = 0;
        sound = 0;
        selectx = 0;
        selecty = 35;
        selectno = 1;
        no = 1;
        lx = 50;
        ly = 50;
        bx = 70;
        by = 60;
        fall1 = 0;
        fall2 = 0;
        fall3 = 0;
        fall4 = 0;
        fall5 = 0;
        fall6 = 0;
        lx1 = 50;
        ly1 = 50;
        bx1 = 40;
        by1 = 60;
        mr = 50;
        trace = 0;
        level = 1;
        bounce = 2;
        ang = 7;
        sound1.setGain(100);
        sound2.setGain(100);
        sound3.setGain(100);
        sound4.setGain(100);

        timer.cancel();
        mover = new FieldMover(this);
        timer = new Timer();
        timer.schedule(mover, 0, 100);
        display.setCurrent(intro);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        timer.cancel();
    }

    //Game begins here
    static class FieldMover extends TimerTask {

        private final BallOnTheWall outer;

        FieldMover(BallOnTheWall outer) {
            this.outer = outer;
        }

        public void run() {
            if (outer.state == 10) {
                outer.obj.scroll();
            } else {
                outer.intro.scroll1();
            }
        }
    }

    public static class GameCanvas extends FullCanvas {

        private final BallOnTheWall outer;

        public GameCanvas(BallOnTheWall outer) {
            this.outer = outer;
            outer.highscorecheck = true;
            outer.highscoretext = false;
            outer.WD = this.getWidth();
            outer.HT = this.getHeight();
        }

        public synchronized void scroll() {
            if (outer.game2 >= 2 && !outer.obj.isShown()) {
                outer.checkPause = true;
            } else if (!outer.checkPause) {
                if (outer.up == 1) {
                    if (outer.ly > 0) {
                        outer.ly -= 7;
                    }
                }
                if (outer.down == 1) {
                    if (outer.ly < outer.HT - 25) {
                        outer.ly += 7;
                    }
                }
                if (outer.left == 1) {
                    if (outer.lx > 0) {
                        outer.lx -= 7;
                    }
                }
                if (outer.right == 1) {
                    if (outer.lx < outer.WD - 25) {
                        outer.lx += 7;
                    }
                }
                //the racket returns a ball that comes back after bouncing
                if (outer.bx < 150 && outer.bx > -5 && outer.bx < (outer.lx + 20) && outer.bx > (outer.lx - 15) && outer.by < (outer.ly + 20) && outer.by > (outer.ly - 10) && outer.bounce >= 3) {
                    if (outer.dist1 > 18 && outer.dist1 < 45) {
                        outer.hit = 1;
                        outer.bounce = 1;
                        outer.dist = 0;
                        outer.dist1 = 0;
                        outer.ang = 0;
                    }
                }
                if (outer.bx1 < 150 && outer.bx1 > -5 && outer.bx1 < (outer.lx + 20) && outer.bx1 > (outer.lx - 15) && outer.by1 < (outer.ly + 20) && outer.by1 > (outer.ly - 10) && outer.bounce1 >= 3) {
                    if (outer.dista1 > 18 && outer.dista1 < 45) {
                        outer.hit1 = 1;
                        outer.bounce1 = 1;
                        outer.dista = 0;
                        outer.dista1 = 0;
                        outer.ang1 = 0;
                    }
                }
                repaint();
            }
        }
           
        public synchronized void paint(Graphics g) {
            if(!outer.checkPause){
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
              g.drawImage(outer.gamebg, 0, 0, 20);
            outer.elmtime++;
            if (outer.elmtime == 100) {
                outer.elmtime = 0;
                outer.elm++;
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
            if (outer.score == 25 && outer.level == 1) {
                outer.level = 2;
                outer.bounce1 = 2;
                outer.ang1 = 8;
            }
            //FIRST BALL

            if (outer.level <= 2) {
                //actual code to understand the interaction between the elements and the balls
                if (outer.bounce == 2 && outer.bx < 25 && outer.bx > 10 && outer.by < 45 && outer.by > 30 && outer.fall1 == 1) {
                    outer.fall1 = 2;
                    outer.trace = 1;
                }
                if (outer.fall1 == 2) {
                    dg.drawImage(outer.bot3, 23, 38, 20, 90);
                } else if (outer.elm >= 1 && outer.fall1 == 1) {
                    g.drawImage(outer.bot3, 23, 32, 20);
                }

                if (outer.bounce == 2 && outer.bx < 45 && outer.bx > 30 && outer.by < 45 && outer.by > 30 && outer.fall2 == 1) {
                    outer.fall2 = 2;
                    outer.trace = 1;
                }
                if (outer.fall2 == 2) {
                    dg.drawImage(outer.bot2, 38, 36, 20, 90);
                } else if (outer.elm >= 2 && outer.fall2 == 1) {
                    g.drawImage(outer.bot2, 38, 33, 20);
                }

                if (outer.bounce == 2 && outer.bx < 126 && outer.bx > 112 && outer.by < 35 && outer.by > 15 && outer.fall3 == 1) {
                    outer.fall3 = 2;
                    outer.trace = 1;
                }
                if (outer.fall3 == 2) {
                    dg.drawImage(outer.bot1, 119, 37, 20, 90);
                } else if (outer.elm >= 3 && outer.fall3 == 1) {
                    g.drawImage(outer.bot1, 119, 27, 20);
                }

                if (outer.bounce == 2 && outer.bx < 115 && outer.bx > 97 && outer.by < 80 && outer.by > 65 && outer.fall4 == 1) {
                    outer.fall4 = 2;
                    outer.trace = 1;
                }
                if (outer.fall4 == 2) {
                    dg.drawImage(outer.bot4, 107, 75, 20, 90);
                } else if (outer.elm >= 4 && outer.fall4 == 1) {
                    g.drawImage(outer.bot4, 107, 70, 20);
                }

                if (outer.bounce == 2 && outer.bx < 16 && outer.bx > -5 && outer.by < 70 && outer.by > 25 && outer.fall5 == 1) {
                    outer.fall5 = 2;
                    outer.trace = 1;
                }
                if (outer.fall5 == 2) {
                    g.drawImage(outer.guitar, 0, 80, 20);
                } else if (outer.elm >= 5 && outer.fall5 == 1) {
                    g.drawImage(outer.guitar, 0, 30, 20);
                }

                if (outer.bounce == 2 && outer.bx < 85 && outer.bx > 65 && outer.by < 60 && outer.by > 35 && outer.fall6 == 1) {
                    outer.fall6 = 2;
                    outer.trace = 1;
                }
                if (outer.fall6 == 2) {
                    g.drawImage(outer.tr, 70, 74, 20);
                } else if (outer.elm >= 6 && outer.fall6 == 1) {
                    g.drawImage(outer.tr, 70, 40, 20);
                }
                if (outer.dist == 1) {
                    g.drawImage(outer.b7, outer.bx, outer.by, 20);
                } else if (outer.dist == 2) {
                    g.drawImage(outer.b6, outer.bx, outer.by, 20);
                } else if (outer.dist == 3) {
                    g.drawImage(outer.b5, outer.bx, outer.by, 20);
                } else if (outer.dist == 4) {
                    g.drawImage(outer.b4, outer.bx, outer.by, 20);
                } else if (outer.dist == 5) {
                    g.drawImage(outer.b3, outer.bx, outer.by, 20);
                } else if (outer.dist == 6) {
                    g.drawImage(outer.b2, outer.bx, outer.by, 20);
                } else if (outer.dist == 7) {
                    g.drawImage(outer.b1, outer.bx, outer.by, 20);
                }

                if (outer.dist1 >= 1 && outer.dist1 < 3) {
                    g.drawImage(outer.b1, outer.bx, outer.by, 20);
                } else if (outer.dist1 >= 3 && outer.dist1 < 6) {
                    g.drawImage(outer.b2, outer.bx, outer.by, 20);
                } else if (outer.dist1 >= 6 && outer.dist1 < 9) {
                    g.drawImage(outer.b3, outer.bx, outer.by, 20);
                } else if (outer.dist1 >= 9 && outer.dist1 < 12) {
                    g.drawImage(outer.b4, outer.bx, outer.by, 20);
                } else if (outer.dist1 >= 12 && outer.dist1 < 15) {
                    g.drawImage(outer.b5, outer.bx, outer.by, 20);
                } else if (outer.dist1 >= 15 && outer.dist1 < 18) {
                    g.drawImage(outer.b6, outer.bx, outer.by, 20);
                } else if (outer.dist1 >= 18) {
                    g.drawImage(outer.b7, outer.bx, outer.by, 20);
                }

                if (outer.hit == 1) {
                    if (outer.bx >= (outer.lx - 15) && outer.bx < (outer.lx + 3) && outer.by >= (outer.ly - 10) && outer.by < (outer.ly + 5)) {
                        outer.ang = 1;
                        outer.dist = 0;
                        outer.bounce = 1;
                        outer.dist1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx >= (outer.lx + 3) && outer.bx < (outer.lx + 10) && outer.by >= (outer.ly - 10) && outer.by < (outer.ly + 5)) {
                        outer.ang = 2;
                        outer.dist = 0;
                        outer.bounce = 1;
                        outer.dist1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx >= (outer.lx + 10) && outer.bx < (outer.lx + 20) && outer.by >= (outer.ly - 10) && outer.by < (outer.ly + 5)) {
                        outer.ang = 3;
                        outer.dist = 0;
                        outer.bounce = 1;
                        outer.dist1 = 0;
                        outer.trace = 1;
                    }

                    if (outer.bx >= (outer.lx - 15) && outer.bx < (outer.lx + 3) && outer.by >= (outer.ly + 5) && outer.by < (outer.ly + 15)) {
                        outer.ang = 4;
                        outer.dist = 0;
                        outer.bounce = 1;
                        outer.dist1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx >= (outer.lx + 3) && outer.bx < (outer.lx + 10) && outer.by >= (outer.ly + 5) && outer.by < (outer.ly + 15)) {
                        outer.ang = 5;
                        outer.dist = 0;
                        outer.bounce = 1;
                        outer.dist1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx >= (outer.lx + 10) && outer.bx < (outer.lx + 20) && outer.by >= (outer.ly + 5) && outer.by < (outer.ly + 15)) {
                        outer.ang = 6;
                        outer.dist = 0;
                        outer.bounce = 1;
                        outer.dist1 = 0;
                        outer.trace = 1;
                    }

                    if (outer.bx >= (outer.lx - 15) && outer.bx < (outer.lx + 3) && outer.by >= (outer.ly + 15) && outer.by < (outer.ly + 25)) {
                        outer.ang = 7;
                        outer.dist = 0;
                        outer.bounce = 1;
                        outer.dist1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx >= (outer.lx + 3) && outer.bx < (outer.lx + 10) && outer.by >= (outer.ly + 15) && outer.by < (outer.ly + 25)) {
                        outer.ang = 8;
                        outer.dist = 0;
                        outer.bounce = 1;
                        outer.dist1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx >= (outer.lx + 10) && outer.bx < (outer.lx + 20) && outer.by >= (outer.ly + 15) && outer.by < (outer.ly + 25)) {
                        outer.ang = 9;
                        outer.dist = 0;
                        outer.bounce = 1;
                        outer.dist1 = 0;
                        outer.trace = 1;
                    }
                    outer.hit = 0;
                }

                if (outer.ang == 1) {
                    if (outer.bounce < 3) {
                        outer.bx -= 2;
                        outer.by -= 3;
                    } else {
                        outer.bx -= 2;
                        outer.by--;
                    }
                    if (outer.bounce == 1) {
                        outer.dist++;
                    }
                    if (outer.dist == 4 && outer.bounce == 1) {
                        if (outer.bx > 0 && outer.bx < 20) {
                            outer.ang = 3;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                    }
                    if (outer.dist >= 8) {
                        outer.ang = 7;
                        outer.dist = 0;
                        outer.bounce = 2;
                        if (outer.bx > 20 && outer.bx < 40) {
                            outer.wall = 1;
                        } else {
                            outer.wall = 0;
                        }
                    }
                    if (outer.bounce >= 2) {
                        outer.dist1++;
                    }
                    if (outer.dist1 >= 60 || outer.hit == 1 || outer.bx < -15) {
                        outer.miss++;
                        outer.bx = 70;
                        outer.by = 60;
                        outer.bounce = 2;
                        outer.dist = 0;
                        outer.dist1 = 0;
                        outer.hit = 0;
                        outer.mRandom = new Random();
                        outer.ts1 = outer.mRandom.nextInt() % 3;
                        if (outer.ts1 < 0) {
                            outer.ts1 = (-outer.ts1);
                        }
                        if (outer.ts1 == 0) {
                            outer.ang = 7;
                        } else if (outer.ts1 == 1) {
                            outer.ang = 8;
                        } else if (outer.ts1 == 2) {
                            outer.ang = 9;
                        }
                        if (outer.sound == 0) {
                            outer.sound2.stop();
                            outer.sound3.stop();
                            outer.sound3.play(1);
                        }

                    }
                } else if (outer.ang == 2) {
                    if (outer.bounce < 3) {
                        outer.by -= 3;
                    } else {
                        outer.by -= 2;
                    }
                    if (outer.bounce == 1) {
                        outer.dist++;
                    }
                    if (outer.dist == 4 && outer.bounce == 1) {
                        if (outer.bx > 0 && outer.bx < 20) {
                            outer.ang = 3;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                        if (outer.bx > 105 && outer.bx < 140) {
                            outer.ang = 1;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                    }
                    if (outer.dist == 8) {
                        outer.dist = 0;
                        outer.bounce = 2;
                        outer.mRandom = new Random();
                        outer.ts1 = outer.mRandom.nextInt() % 3;
                        if (outer.ts1 < 0) {
                            outer.ts1 = (-outer.ts1);
                        }
                        if (outer.ts1 == 0) {
                            outer.ang = 7;
                        } else if (outer.ts1 == 1) {
                            outer.ang = 8;
                        } else if (outer.ts1 == 2) {
                            outer.ang = 9;
                        }
                    }
                    if (outer.bounce >= 2) {
                        outer.dist1++;
                    }
                    if (outer.dist1 >= 35 || outer.hit == 1 || outer.bx < 0 || outer.bx > 128) {
                        outer.ballgo=1;
                        outer.dist1 = 0;
                        outer.ang = 0;
                    }
                } else if (outer.ang == 3) {
                    if (outer.bounce < 3) {
                        outer.bx += 2;
                        outer.by -= 3;
                    } else {
                        outer.bx += 2;
                        outer.by--;
                    }
                    if (outer.bounce == 1) {
                        outer.dist++;
                    }
                    if (outer.dist == 4 && outer.bounce == 1) {
                        if (outer.bx > 105 && outer.bx < 140) {
                            outer.ang = 1;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                    }
                    if (outer.dist >= 8) {
                        outer.ang = 9;
                        outer.dist = 0;
                        outer.bounce = 2;
                    }
                    if (outer.bounce >= 2) {
                        outer.dist1++;
                    }
                    if (outer.dist1 >= 60 || outer.hit == 1 || outer.bx > 140) {
                        outer.miss++;
                        outer.bx = 70;
                        outer.by = 60;
                        outer.bounce = 2;
                        outer.dist = 0;
                        outer.dist1 = 0;
                        outer.hit = 0;
                        outer.mRandom = new Random();
                        outer.ts1 = outer.mRandom.nextInt() % 3;
                        if (outer.ts1 < 0) {
                            outer.ts1 = (-outer.ts1);
                        }
                        if (outer.ts1 == 0) {
                            outer.ang = 7;
                        } else if (outer.ts1 == 1) {
                            outer.ang = 8;
                        } else if (outer.ts1 == 2) {
                            outer.ang = 9;
                        }
                        if (outer.sound == 0) {
                            outer.sound2.stop();
                            outer.sound3.stop();
                            outer.sound3.play(1);
                        }
                    }
                } else if (outer.ang == 4) {
                    outer.bx -= 2;
                    if (outer.bounce == 1) {
                        outer.dist++;
                    }
                    if (outer.dist == 4 && outer.bounce == 1) {
                        if (outer.bx > 0 && outer.bx < 20) {
                            outer.ang = 3;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                    }
                    if (outer.dist == 8) {
                        outer.ang = 7;
                        outer.dist = 0;
                        outer.bounce = 2;
                    }
                } else if (outer.ang == 5) {
                    if (outer.bounce == 1) {
                        outer.dist++;
                    }
                    if (outer.dist == 4 && outer.bounce == 1) {
                        if (outer.bx > 0 && outer.bx < 20) {
                            outer.ang = 3;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                        if (outer.bx > 105 && outer.bx < 140) {
                            outer.ang = 1;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                    }
                    if (outer.dist == 8) {
                        outer.dist = 0;
                        outer.bounce = 2;
                        outer.mRandom = new Random();
                        outer.ts1 = outer.mRandom.nextInt() % 3;
                        if (outer.ts1 < 0) {
                            outer.ts1 = (-outer.ts1);
                        }
                        if (outer.ts1 == 0) {
                            outer.ang = 7;
                        } else if (outer.ts1 == 1) {
                            outer.ang = 8;
                        } else if (outer.ts1 == 2) {
                            outer.ang = 9;
                        }
                    }
                } else if (outer.ang == 6) {
                    outer.bx += 2;
                    if (outer.bounce == 1) {
                        outer.dist++;
                    }
                    if (outer.dist == 4 && outer.bounce == 1) {
                        if (outer.bx > 105 && outer.bx < 140) {
                            outer.ang = 1;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                    }
                    if (outer.dist == 8) {
                        outer.ang = 9;
                        outer.dist = 0;
                        outer.bounce = 2;
                    }
                } else if (outer.ang == 7) {
                    outer.bx -= 2;
                    outer.by += 5;
                    if (outer.bounce == 1) {
                        outer.dist++;
                    }
                    if (outer.dist == 4 && outer.bounce == 1) {
                        if (outer.bx > 0 && outer.bx < 20) {
                            outer.ang = 3;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                    }
                    if (outer.dist == 8) {
                        outer.ang = 7;
                        outer.dist = 0;
                        outer.bounce = 2;
                    }
                    if (outer.bounce == 2) {
                        outer.dist1++;
                    }

                    if (outer.by >= 40 && outer.bx < 15 && outer.wall == 1) {
                        outer.ang = 9;
                        outer.bounce = 2;
                        outer.dist = 0;
                    } else if (outer.by >= 40 && outer.bx < 15 && outer.wall == 1) {
                        outer.ang = 7;
                        outer.bounce = 3;
                        outer.dist = 0;
                    } else if (outer.by >= 90) {
                        outer.ang = 7;
                        outer.bounce = 3;
                        outer.dist = 0;
                    }
                    if (outer.bounce == 3) {
                        outer.dist1++;
                    }
                    if (outer.bounce == 3 && outer.by >= 90) {
                        outer.ang = 1;
                        outer.bounce = 4;
                        outer.dist = 0;
                    }
                    if (outer.dist1 >= 4 && outer.bx < 10 && outer.bounce == 2) {
                        outer.ang = 9;
                        outer.dist = 0;
                        outer.bounce = 3;
                    }
                    if (outer.dist1 >= 50 || outer.hit == 1) {
                        outer.miss++;
                        outer.dist = 0;
                        outer.dist1 = 0;
                        outer.bounce = 2;
                        outer.hit = 0;
                        outer.bx = 70;
                        outer.by = 60;
                        outer.mRandom = new Random();
                        outer.ts1 = outer.mRandom.nextInt() % 3;
                        if (outer.ts1 < 0) {
                            outer.ts1 = (-outer.ts1);
                        }
                        if (outer.ts1 == 0) {
                            outer.ang = 7;
                        } else if (outer.ts1 == 1) {
                            outer.ang = 8;
                        } else if (outer.ts1 == 2) {
                            outer.ang = 9;
                        }
                        if (outer.sound == 0) {
                            outer.sound2.stop();
                            outer.sound3.stop();
                            outer.sound3.play(1);
                        }
                    }
                } else if (outer.ang == 8) {
                    outer.by += 5;
                    if (outer.bounce == 1) {
                        outer.dist++;
                    }
                    if (outer.dist == 4 && outer.bounce == 1) {
                        if (outer.bx > 0 && outer.bx < 20) {
                            outer.ang = 3;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                        if (outer.bx > 105 && outer.bx < 140) {
                            outer.ang = 1;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                    }
                    if (outer.dist == 8) {
                        outer.dist = 0;
                        outer.bounce = 2;
                        outer.mRandom = new Random();
                        outer.ts1 = outer.mRandom.nextInt() % 3;
                        if (outer.ts1 < 0) {
                            outer.ts1 = (-outer.ts1);
                        }
                        if (outer.ts1 == 0) {
                            outer.ang = 7;
                        } else if (outer.ts1 == 1) {
                            outer.ang = 8;
                        } else if (outer.ts1 == 2) {
                            outer.ang = 9;
                        }
                    }

                    if (outer.bounce == 2) {
                        outer.dist1++;
                    }
                    if (outer.by >= 90) {
                        outer.ang = 2;
                        outer.dist = 0;
                        outer.bounce = 3;
                    }
                    if (outer.bounce == 3) {
                        outer.dist1++;
                    }
                    if (outer.by >= 90) {
                        outer.ang = 2;
                        outer.dist = 0;
                        outer.bounce = 4;
                    }
                    if (outer.dist1 >= 50 || outer.hit == 1) {
                        outer.miss++;
                        outer.dist = 0;
                        outer.dist1 = 0;
                        outer.bounce = 2;
                        outer.hit = 0;
                        outer.bx = 70;
                        outer.by = 60;
                        outer.mRandom = new Random();
                        outer.ts1 = outer.mRandom.nextInt() % 3;
                        if (outer.ts1 < 0) {
                            outer.ts1 = (-outer.ts1);
                        }
                        if (outer.ts1 == 0) {
                            outer.ang = 7;
                        } else if (outer.ts1 == 1) {
                            outer.ang = 8;
                        } else if (outer.ts1 == 2) {
                            outer.ang = 9;
                        }
                        if (outer.sound == 0) {
                            outer.sound2.stop();
                            outer.sound3.stop();
                            outer.sound3.play(1);
                        }
                    }
                } else if (outer.ang == 9) {
                    outer.bx += 2;
                    outer.by += 5;
                    if (outer.bounce == 1) {
                        outer.dist++;
                    }
                    if (outer.dist == 4 && outer.bounce == 1) {
                        if (outer.bx > 105 && outer.bx < 140) {
                            outer.ang = 1;
                            outer.bounce = 1;
                            outer.dist1 = 0;
                        }
                    }
                    if (outer.dist == 8) {
                        outer.ang = 9;
                        outer.dist = 0;
                        outer.bounce = 2;
                    }

                    if (outer.bounce == 2) {
                        outer.dist1++;
                    }
                    if (outer.by >= 90) { //119-29
                        outer.ang = 3;
                        outer.bounce = 3;
                        outer.dist = 0;
                    }
                    if (outer.bounce == 3) {
                        outer.dist1++;
                    }
                    if (outer.bounce == 3 && outer.by >= 90) {  //119-29
                        outer.ang = 3;
                        outer.bounce = 4;
                        outer.dist = 0;
                    }

                    if (outer.dist1 >= 50 || outer.hit == 1) {
                        outer.miss++;
                        outer.dist = 0;
                        outer.dist1 = 0;
                        outer.bounce = 2;
                        outer.hit = 0;
                        outer.bx = 70;
                        outer.by = 60;
                        outer.mRandom = new Random();
                        outer.ts1 = outer.mRandom.nextInt() % 3;
                        if (outer.ts1 < 0) {
                            outer.ts1 = (-outer.ts1);
                        }
                        if (outer.ts1 == 0) {
                            outer.ang = 7;
                        } else if (outer.ts1 == 1) {
                            outer.ang = 8;
                        } else if (outer.ts1 == 2) {
                            outer.ang = 9;
                        }
                        if (outer.sound == 0) {
                            outer.sound2.stop();
                            outer.sound3.stop();
                            outer.sound3.play(1);
                        }
                    }
                }
            }
            //SECOND BALL

            if (outer.level == 2) {
                if (outer.bounce1 == 2 && outer.bx1 < 25 && outer.bx1 > 10 && outer.by1 < 45 && outer.by1 > 30 && outer.fall1 == 1) {
                    outer.fall1 = 2;
                    outer.trace = 1;
                }

                if (outer.bounce1 == 2 && outer.bx1 < 45 && outer.bx1 > 30 && outer.by1 < 45 && outer.by1 > 30 && outer.fall2 == 1) {
                    outer.fall2 = 2;
                    outer.trace = 1;
                }

                if (outer.bounce1 == 2 && outer.bx1 < 126 && outer.bx1 > 112 && outer.by1 < 35 && outer.by1 > 15 && outer.fall3 == 1) {
                    outer.fall3 = 2;
                    outer.trace = 1;
                }

                if (outer.bounce1 == 2 && outer.bx1 < 115 && outer.bx1 > 97 && outer.by1 < 80 && outer.by1 > 65 && outer.fall4 == 1) {
                    outer.fall4 = 2;
                    outer.trace = 1;
                }

                if (outer.bounce1 == 2 && outer.bx1 < 16 && outer.bx1 > -5 && outer.by1 < 70 && outer.by1 > 25 && outer.fall5 == 1) {
                    outer.fall5 = 2;
                    outer.trace = 1;
                }

                if (outer.bounce1 == 2 && outer.bx1 < 85 && outer.bx1 > 65 && outer.by1 < 60 && outer.by1 > 35 && outer.fall6 == 1) {
                    outer.fall6 = 2;
                    outer.trace = 1;
                }
                if (outer.dista == 1) {
                    g.drawImage(outer.b7, outer.bx1, outer.by1, 20);
                } else if (outer.dista == 2) {
                    g.drawImage(outer.b6, outer.bx1, outer.by1, 20);
                } else if (outer.dista == 3) {
                    g.drawImage(outer.b5, outer.bx1, outer.by1, 20);
                } else if (outer.dista == 4) {
                    g.drawImage(outer.b4, outer.bx1, outer.by1, 20);
                } else if (outer.dista == 5) {
                    g.drawImage(outer.b3, outer.bx1, outer.by1, 20);
                } else if (outer.dista == 6) {
                    g.drawImage(outer.b2, outer.bx1, outer.by1, 20);
                } else if (outer.dista == 7) {
                    g.drawImage(outer.b1, outer.bx1, outer.by1, 20);
                }

                if (outer.dista1 >= 1 && outer.dista1 < 3) {
                    g.drawImage(outer.b1, outer.bx1, outer.by1, 20);
                } else if (outer.dista1 >= 3 && outer.dista1 < 6) {
                    g.drawImage(outer.b2, outer.bx1, outer.by1, 20);
                } else if (outer.dista1 >= 6 && outer.dista1 < 9) {
                    g.drawImage(outer.b3, outer.bx1, outer.by1, 20);
                } else if (outer.dista1 >= 9 && outer.dista1 < 12) {
                    g.drawImage(outer.b4, outer.bx1, outer.by1, 20);
                } else if (outer.dista1 >= 12 && outer.dista1 < 15) {
                    g.drawImage(outer.b5, outer.bx1, outer.by1, 20);
                } else if (outer.dista1 >= 15 && outer.dista1 < 18) {
                    g.drawImage(outer.b6, outer.bx1, outer.by1, 20);
                } else if (outer.dista1 >= 18) {
                    g.drawImage(outer.b7, outer.bx1, outer.by1, 20);
                }

                if (outer.hit1 == 1) {
                    if (outer.bx1 >= (outer.lx - 15) && outer.bx1 < (outer.lx + 3) && outer.by1 >= (outer.ly - 10) && outer.by1 < (outer.ly + 5)) {
                        outer.ang1 = 1;
                        outer.dista = 0;
                        outer.bounce1 = 1;
                        outer.dista1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx1 >= (outer.lx + 3) && outer.bx1 < (outer.lx + 10) && outer.by1 >= (outer.ly - 10) && outer.by1 < (outer.ly + 5)) {
                        outer.ang1 = 2;
                        outer.dista = 0;
                        outer.bounce1 = 1;
                        outer.dista1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx1 >= (outer.lx + 10) && outer.bx1 < (outer.lx + 20) && outer.by1 >= (outer.ly - 10) && outer.by1 < (outer.ly + 5)) {
                        outer.ang1 = 3;
                        outer.dista = 0;
                        outer.bounce1 = 1;
                        outer.dista1 = 0;
                        outer.trace = 1;
                    }

                    if (outer.bx1 >= (outer.lx - 15) && outer.bx1 < (outer.lx + 3) && outer.by1 >= (outer.ly + 5) && outer.by1 < (outer.ly + 15)) {
                        outer.ang1 = 4;
                        outer.dista = 0;
                        outer.bounce1 = 1;
                        outer.dista1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx1 >= (outer.lx + 3) && outer.bx1 < (outer.lx + 10) && outer.by1 >= (outer.ly + 5) && outer.by1 < (outer.ly + 15)) {
                        outer.ang1 = 5;
                        outer.dista = 0;
                        outer.bounce1 = 1;
                        outer.dista1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx1 >= (outer.lx + 10) && outer.bx1 < (outer.lx + 20) && outer.by1 >= (outer.ly + 5) && outer.by1 < (outer.ly + 15)) {
                        outer.ang1 = 6;
                        outer.dista = 0;
                        outer.bounce1 = 1;
                        outer.dista1 = 0;
                        outer.trace = 1;
                    }

                    if (outer.bx1 >= (outer.lx - 15) && outer.bx1 < (outer.lx + 3) && outer.by1 >= (outer.ly + 15) && outer.by1 < (outer.ly + 25)) {
                        outer.ang1 = 7;
                        outer.dista = 0;
                        outer.bounce1 = 1;
                        outer.dista1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx1 >= (outer.lx + 3) && outer.bx1 < (outer.lx + 10) && outer.by1 >= (outer.ly + 15) && outer.by1 < (outer.ly + 25)) {
                        outer.ang1 = 8;
                        outer.dista = 0;
                        outer.bounce1 = 1;
                        outer.dista1 = 0;
                        outer.trace = 1;
                    }
                    if (outer.bx1 >= (outer.lx + 10) && outer.bx1 < (outer.lx + 20) && outer.by1 >= (outer.ly + 15) && outer.by1 < (outer.ly + 25)) {
                        outer.ang1 = 9;
                        outer.dista = 0;
                        outer.bounce1 = 1;
                        outer.dista1 = 0;
                        outer.trace = 1;
                    }
                    outer.hit1 = 0;
                }
                if (outer.ang1 == 1) {
                    if (outer.bounce1 < 3) {
                        outer.bx1 -= 2;
                        outer.by1 -= 3;
                    } else {
                        outer.bx1 -= 2;
                        outer.by1--;
                    }
                    if (outer.bounce1 == 1) {
                        outer.dista++;
                    }
                    if (outer.dista == 4 && outer.bounce1 == 1) {
                        if (outer.bx1 > 0 && outer.bx1 < 20) {
                            outer.ang1 = 3;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                    }
                    if (outer.dista == 8) {
                        outer.ang1 = 7;
                        outer.dista = 0;
                        outer.bounce1 = 2;
                        if (outer.bx1 > 20 && outer.bx1 < 40) {
                            outer.wall1 = 1;
                        } else {
                            outer.wall1 = 0;
                        }
                    }
                    if (outer.bounce1 >= 2) {
                        outer.dista1++;
                    }
                    if (outer.dista1 >= 60 || outer.hit1 == 1 || outer.bx1 < -15) {
                        if (outer.sound == 0) {
                        outer.sound2.stop();
                        outer.sound3.stop();
                        outer.sound3.play(1);
                        }
                        outer.miss++;
                        outer.score = 0;
                        outer.level = 1;
                        outer.dista = 0;
                        outer.dista1 = 0;
                        outer.bounce1 = 0;
                        outer.ang1 = 0;
                        outer.hit1 = 0;
                    }
                } else if (outer.ang1 == 2) {
                    if (outer.bounce1 < 3) {
                        outer.by1 -= 3;
                    } else {
                        outer.by1 -= 2;
                    }
                    if (outer.bounce1 == 1) {
                        outer.dista++;
                    }
                    if (outer.dista == 4 && outer.bounce1 == 1) {
                        if (outer.bx1 > 0 && outer.bx1 < 20) {
                            outer.ang1 = 3;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                        if (outer.bx1 > 105 && outer.bx1 < 140) {
                            outer.ang1 = 1;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                    }
                    if (outer.dista == 8) {
                        outer.ang1 = 8;
                        outer.dista = 0;
                        outer.bounce1 = 2;
                    }
                    if (outer.bounce1 >= 2) {
                        outer.dista1++;
                    }
                    if (outer.dista1 >= 35 || outer.hit1 == 1) {
                        outer.ballgo1=1;
                        outer.dista1 = 0;
                        outer.ang1 = 0;
                    }
                } else if (outer.ang1 == 3) {
                    if (outer.bounce1 < 3) {
                        outer.bx1 += 2;
                        outer.by1 -= 3;
                    } else {
                        outer.bx1 += 2;
                        outer.by1--;
                    }
                    if (outer.bounce1 == 1) {
                        outer.dista++;
                    }
                    if (outer.dista == 4 && outer.bounce1 == 1) {
                        if (outer.bx1 > 105 && outer.bx1 < 140) {
                            outer.ang1 = 1;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                    }
                    if (outer.dista == 8) {
                        outer.ang1 = 9;
                        outer.dista = 0;
                        outer.bounce1 = 2;
                    }
                    if (outer.bounce1 == 4) {
                        outer.dista1++;
                    }
                    if (outer.bounce1 == 2) {
                        outer.dista1++;
                    }
                    if (outer.bounce1 == 3) {
                        outer.dista1++;
                    }
                    if (outer.dista1 >= 60 || outer.hit1 == 1 || outer.bx1 > 140) {
                        if (outer.sound == 0) {
                        outer.sound2.stop();
                        outer.sound3.stop();
                        outer.sound3.play(1);
                        }
                        outer.miss++;
                        outer.score = 0;
                        outer.level = 1;
                        outer.dista = 0;
                        outer.dista1 = 0;
                        outer.bounce1 = 0;
                        outer.ang1 = 0;
                        outer.hit1 = 0;
                    }
                } else if (outer.ang1 == 4) {
                    outer.bx1 -= 2;
                    if (outer.bounce1 == 1) {
                        outer.dista++;
                    }
                    if (outer.dista == 4 && outer.bounce1 == 1) {
                        if (outer.bx1 > 0 && outer.bx1 < 20) {
                            outer.ang1 = 3;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                    }
                    if (outer.dista == 8) {
                        outer.ang1 = 7;
                        outer.dista = 0;
                        outer.bounce1 = 2;
                    }
                } else if (outer.ang1 == 5) {
                    if (outer.bounce1 == 1) {
                        outer.dista++;
                    }
                    if (outer.dista == 4 && outer.bounce1 == 1) {
                        if (outer.bx1 > 0 && outer.bx1 < 20) {
                            outer.ang1 = 3;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                        if (outer.bx1 > 105 && outer.bx1 < 140) {
                            outer.ang1 = 1;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                    }
                    if (outer.dista == 8) {
                        outer.ang1 = 8;
                        outer.dista = 0;
                        outer.bounce1 = 2;
                    }
                } else if (outer.ang1 == 6) {
                    outer.bx1 += 2;
                    if (outer.bounce1 == 1) {
                        outer.dista++;
                    }
                    if (outer.dista == 4 && outer.bounce1 == 1) {
                        if (outer.bx1 > 105 && outer.bx1 < 140) {
                            outer.ang1 = 1;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                    }
                    if (outer.dista == 8) {
                        outer.ang1 = 9;
                        outer.dista = 0;
                        outer.bounce1 = 2;
                    }
                } else if (outer.ang1 == 7) {
                    outer.bx1 -= 2;
                    outer.by1 += 5;
                    if (outer.bounce1 == 1) {
                        outer.dista++;
                    }
                    if (outer.dista == 4 && outer.bounce1 == 1) {
                        if (outer.bx1 > 0 && outer.bx1 < 20) {
                            outer.ang1 = 3;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                    }
                    if (outer.dista == 8) {
                        outer.ang1 = 7;
                        outer.dista = 0;
                        outer.bounce1 = 2;
                    }
                    if (outer.bounce1 == 2) {
                        outer.dista1++;
                    }

                    if (outer.by1 >= 40 && outer.bx1 < 15 && outer.wall1 == 1) {
                        outer.ang1 = 9;
                        outer.bounce1 = 2;
                        outer.dista = 0;
                    } else if (outer.by1 >= 40 && outer.bx1 < 15 && outer.wall1 == 1) {
                        outer.ang1 = 7;
                        outer.bounce1 = 3;
                        outer.dista = 0;
                    } else if (outer.by1 >= 90) {
                        outer.ang1 = 7;
                        outer.bounce1 = 3;
                        outer.dista = 0;
                    }
                    if (outer.bounce1 == 3) {
                        outer.dista1++;
                    }
                    if (outer.by1 >= 90) {
                        outer.ang1 = 1;
                        outer.bounce1 = 4;
                        outer.dista = 0;
                    }
                    if (outer.bounce1 == 3 && outer.by1 >= 90) {
                        outer.ang1 = 1;
                        outer.bounce1 = 4;
                        outer.dista = 0;
                    }

                    if (outer.dista1 >= 4 && outer.bx1 < 10 && outer.bounce1 == 2) {
                        outer.ang1 = 9;
                        outer.dista = 0;
                        outer.bounce1 = 3;
                    }
                    if (outer.dista1 >= 50 || outer.hit1 == 1) {
                        if (outer.sound == 0) {
                        outer.sound2.stop();
                        outer.sound3.stop();
                        outer.sound3.play(1);
                        }
                        outer.miss++;
                        outer.score = 0;
                        outer.level = 1;
                        outer.dista = 0;
                        outer.dista1 = 0;
                        outer.bounce1 = 0;
                        outer.ang1 = 0;
                        outer.hit1 = 0;
                    }
                } else if (outer.ang1 == 8) {
                    outer.by1 += 5;
                    if (outer.bounce1 == 1) {
                        outer.dista++;
                    }
                    if (outer.dista == 4 && outer.bounce1 == 1) {
                        if (outer.bx1 > 0 && outer.bx1 < 20) {
                            outer.ang1 = 3;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                        if (outer.bx1 > 105 && outer.bx1 < 140) {
                            outer.ang1 = 1;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                    }
                    if (outer.dista == 8) {
                        outer.ang1 = 8;
                        outer.dista = 0;
                        outer.bounce1 = 2;
                    }

                    if (outer.bounce1 == 2) {
                        outer.dista1++;
                    }
                    if (outer.by1 >= 90) {
                        outer.ang1 = 2;
                        outer.dista = 0;
                        outer.bounce1 = 3;
                    }
                    if (outer.bounce1 == 3) {
                        outer.dista1++;
                    }
                    if (outer.by1 >= 90) {
                        outer.ang1 = 2;
                        outer.dista = 0;
                        outer.bounce1 = 4;
                    }
                    if (outer.dista1 >= 50 || outer.hit1 == 1) {
                        if (outer.sound == 0) {
                        outer.sound2.stop();
                        outer.sound3.stop();
                        outer.sound3.play(1);
                        }
                        outer.miss++;
                        outer.score = 0;
                        outer.level = 1;
                        outer.dista = 0;
                        outer.dista1 = 0;
                        outer.bounce1 = 0;
                        outer.ang1 = 0;
                        outer.hit1 = 0;
                    }
                } else if (outer.ang1 == 9) {
                    outer.bx1 += 2;
                    outer.by1 += 5;
                    if (outer.bounce1 == 1) {
                        outer.dista++;
                    }
                    if (outer.dista == 4 && outer.bounce1 == 1) {
                        if (outer.bx1 > 105 && outer.bx1 < 140) {
                            outer.ang1 = 1;
                            outer.bounce1 = 1;
                            outer.dista1 = 0;
                        }
                    }
                    if (outer.dista == 8) {
                        outer.ang1 = 9;
                        outer.dista = 0;
                        outer.bounce1 = 2;
                    }

                    if (outer.bounce1 == 2) {
                        outer.dista1++;
                    }
                    if (outer.by1 >= 90) { //119-29
                        outer.ang1 = 3;
                        outer.bounce1 = 3;
                        outer.dista = 0;
                    }
                    if (outer.bounce1 == 3) {
                        outer.dista1++;
                    }
                    if (outer.by1 >= 90) {  //119-29
                        outer.ang1 = 3;
                        outer.bounce1 = 4;
                        outer.dista = 0;
                    }
                    if (outer.dista1 >= 50 || outer.hit1 == 1) {
                        if (outer.sound == 0) {
                        outer.sound2.stop();
                        outer.sound3.stop();
                        outer.sound3.play(1);
                        }
                        outer.miss++;
                        outer.score = 0;
                        outer.level = 1;
                        outer.dista = 0;
                        outer.dista1 = 0;
                        outer.bounce1 = 0;
                        outer.ang1 = 0;
                        outer.hit1 = 0;
                    }
                }
            }

            //DISPLAYING THE FIRST BALL
            if (outer.bounce == 0) {
                g.drawImage(outer.b7, 70, 60, 20);
            }
            g.drawImage(outer.racqet, outer.lx, outer.ly, 20);
             //growing circle before the lost first ball is reset
            if (outer.ballgo > 0 && outer.ballgo <= 3) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.bx,outer.by-5,25,25,0,360);
                    outer.ballgo ++;
                }
                else if (outer.ballgo > 3 && outer.ballgo <= 6) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.bx,outer.by-8,40,40,0,360);
                    outer.ballgo ++;
                }
                else if (outer.ballgo > 6 && outer.ballgo <= 9) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.bx,outer.by-5,60,60,0,360);
                    outer.ballgo ++;
                if(outer.ballgo == 10) {
                        outer.miss++;
                        outer.dist = 0;
                        outer.dist1 = 0;
                        outer.bounce = 2;
                        outer.hit = 0;
                        outer.bx = 70;
                        outer.by = 60;
                        outer.mRandom = new Random();
                        outer.ts1 = outer.mRandom.nextInt() % 3;
                        if (outer.ts1 < 0) {
                            outer.ts1 = (-outer.ts1);
                        }
                        if (outer.ts1 == 0) {
                            outer.ang = 7;
                        } else if (outer.ts1 == 1) {
                            outer.ang = 8;
                        } else if (outer.ts1 == 2) {
                            outer.ang = 9;
                        }
                        if (outer.sound == 0) {
                            outer.sound2.stop();
                            outer.sound3.stop();
                            outer.sound3.play(1);
                        }
                    }
                }
            
            //growing circle before the lost second ball is reset
            if (outer.ballgo1 > 0 && outer.ballgo1 <= 3) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.bx1,outer.by1-5,25,25,0,360);
                    outer.ballgo1 ++;
                }
                else if (outer.ballgo1 > 3 && outer.ballgo1 <= 6) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.bx1,outer.by1-8,40,40,0,360);
                    outer.ballgo1 ++;
                }
                else if (outer.ballgo1 > 6 && outer.ballgo1 <= 9) {
                    g.setColor(204,255,0); //Light green
                    g.fillArc(outer.bx1,outer.by1-5,60,60,0,360);
                    outer.ballgo1 ++;
                if(outer.ballgo1 == 10) {
                        outer.ballgo1 = 0;
                        outer.level = 1;
                        outer.score = 0;
                        outer.miss++;
                        outer.dista = 0;
                        outer.dista1 = 0;
                        outer.bounce1 = 0;
                        outer.ang1 = 0;
                        outer.hit1 = 0;
                        outer.bx1 = 40;
                        outer.by1 = 60;
                        if (outer.sound == 0) {
                        outer.sound2.stop();
                        outer.sound3.stop();
                        outer.sound3.play(1);
                        }
                    }
                }

            //END GAME CODE
            if (outer.miss >= 5) {
                outer.End();
            }
            if (outer.trace == 1) {
                if (outer.mr > 0) {
                    outer.mr -= 10;
                    g.setColor(16777215);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    if (outer.level == 2) {
                        g.drawString("20", outer.lx, outer.mr, 20);
                    } else {
                        g.drawString("10", outer.lx, outer.mr, 20);
                    }
                    g.setColor(16777215);
                    g.drawArc((outer.lx) - 3, (outer.mr) - 5, 18, 18, 0, 360);
                } else {
                    outer.trace = 0;
                    outer.mr = 50;
                    if (outer.level == 2) {
                        outer.score += 2;
                        outer.fscore += 2;
                    } else {
                        outer.score++;
                        outer.fscore++;
                    }
                    if (outer.sound == 0) {
                        outer.sound2.stop();
                        outer.sound3.stop();
                        outer.sound2.play(1);
                    }
                }
            }

            outer.game2++;
           
            if (outer.game2 >= 2) {
                outer.game2 = 2;
            }
            g.setColor(0x000000);
            g.fillRect(0, 110, outer.WD, 18);
            g.setColor(0xb8da1b);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Miss: " + outer.miss, 85, 114, 20);
            g.drawString("Score: " + (outer.fscore * 10), 8, 114, 20);
            }
             if(outer.checkPause){ //Draws a rectangle to display "paused"
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0, 0, 0);
                g.fillRect(0, (outer.HT / 2) - 5, outer.WD, 10); //fill rectangle area with black
                g.setColor(255, 255, 255);
                g.drawString("PAUSED", outer.WD / 2, (outer.HT / 2) - 5, Graphics.HCENTER | Graphics.TOP);
            }
        }

        public synchronized void keyPressed(int keyCode) {
            switch (getGameAction(keyCode)) {
                case UP:
                    if (!outer.checkPause) {
                    outer.up = 1;
                    }
                    break;

                case DOWN:
                    if (!outer.checkPause) {
                    outer.down = 1;
                    }
                    break;

                case LEFT:
                    if (!outer.checkPause) {
                    outer.left = 1;
                    }
                    break;

                case RIGHT:
                    if (!outer.checkPause) {
                    outer.right = 1;
                    }
                    break;

                case FIRE:
                    if (!outer.checkPause) {
                    if (outer.bx < (outer.lx + 20) && outer.bx > (outer.lx - 15) && outer.by < (outer.ly + 20) && outer.by > (outer.ly - 10) && outer.bounce == 0) {
                        outer.hit = 1;
                        outer.bounce = 1;
                        outer.dist = 0;
                        outer.dist1 = 0;
                        outer.ang = 0;
                    }
                    if (outer.bx1 < (outer.lx + 20) && outer.bx1 > (outer.lx - 15) && outer.by1 < (outer.ly + 20) && outer.by1 > (outer.ly - 10) && outer.bounce1 == 0) {
                        outer.hit1 = 1;
                        outer.bounce1 = 1;
                        outer.dista = 0;
                        outer.dista1 = 0;
                        outer.ang1 = 0;
                    }
                    }
                    break;
                default:
                    if (keyCode == -7) { //right soft key: pause / unpause
                    outer.checkPause = !outer.checkPause; //Sets flag/switch from on to off or off to on
                    repaint();
                    }
                    if (keyCode == -6 && !outer.checkPause) { //left soft key: back to the menu
                    outer.game2 = 0;
                      outer.state=2;
                      outer.display.setCurrent(outer.intro);
                    }
                    break;
            }
        }

        public void keyReleased(int keyCode) {
            switch (getGameAction(keyCode)) {
                case UP:
                 if (!outer.checkPause) {
                    outer.up = 0;
                 }
                    break;

                case DOWN:
                 if (!outer.checkPause) {
                    outer.down = 0;
                 }
                    break;
                case LEFT:
                 if (!outer.checkPause) {
                    outer.left = 0;
                 }
                    break;

                case RIGHT:
                 if (!outer.checkPause) {
                    outer.right = 0;
                 }
                    break;
            }
        }
    }

    public static class Intro extends FullCanvas {

        private final BallOnTheWall outer;

        public Intro(BallOnTheWall outer) {
            this.outer = outer;
            try {
                outer.loading = Image.createImage("/loading.png");
                outer.imgintro = Image.createImage("/intro.png");
            } catch (Exception e) {
            }
        }

        public void scroll1() {

            if (outer.fire == 1 && outer.introStep == 5) {
                outer.state = 2;
                outer.introStep = 0;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.no == 1) {
                   outer.state = 10;
                   outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.no == 2) {
                outer.state = 3;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 3 && outer.no == 2) {
                outer.state = 2;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.no == 3) {
                outer.state = 4;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 4 && outer.no == 3) {
                outer.state = 2;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.no == 4 && outer.sound == 0) {
                outer.sound = 1;
                outer.fire = 0;
            }else if (outer.fire == 1 && outer.state == 2 && outer.no == 4 && outer.sound == 1) {
                outer.sound = 0;
                outer.fire = 0;
            }  else if (outer.fire == 1 && outer.state == 2 && outer.no == 5) {
                outer.state = 5;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 5 && outer.no == 5) {
                outer.state = 2;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.no == 6) {
                outer.state = 6;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 6 && outer.no == 6) {
                outer.state = 2;
                outer.fire = 0;
            } else if (outer.fire == 1 && outer.state == 2 && outer.no == 7) {
                outer.state = 7;
            }
            repaint();
        }

        public void paint(Graphics g) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            outer.count++;
            if (outer.state == 0) {
                g.drawImage(outer.loading, 0, 0, 20);
                g.setColor(0, 0, 0);
                g.fillRect(12, 118, outer.count * 5, 5);
                g.setColor(255, 180, 0);
                g.drawRect(12, 118, 105, 5);

                if (outer.count > 20) {
                    outer.state = 1;
                    outer.count = 0;
                    outer.introStep = 0;
                }
            } else if (outer.state == 1) {
                outer.loading = null;
                g.drawImage(outer.imgintro, 0, 0, 20);
               
                outer.introcnt++;
                outer.mnt++;
                if (outer.mnt == 1) {
                    outer.sound1.play(2);
                }

                if (outer.introcnt % 5 != 0) {
                    g.setColor(0xff0000);
                    g.fillRect(5, 115, 5, 3);
                    dg.fillTriangle(7, 123, 2, 118, 12, 118, 0xffff0000);
                }
                if (outer.introcnt > 10) {
                    outer.introcnt = 0;
                }

                outer.introStep = 5;
            } else if (outer.state == 2) {

                outer.imgintro = null;
                outer.cnt++;
                if (outer.cnt == 1) {
                    try {
                        outer.imgmenu = Image.createImage("/bgmenu.png");
                    } catch (Exception e) {
                    }
                }
                outer.sound1.stop();
                outer.sound2.stop();
                outer.sound3.stop();
                outer.x = 0;
                g.drawImage(outer.imgmenu, 0, 0, 20);
                g.drawImage(outer.bullet, outer.selectx + 20, outer.selecty, 20);
                //Start Game
                g.setColor(0x000000);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                if (outer.gameend == 1) {
                    if (outer.game == 1) { //change to continue play
                    if (outer.selectno == 1) {
                        g.setColor(0xb8da1b);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString("Continue2play", 35, 35, 20);
                    } else {
                        g.setColor(0xffffff);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString("Continue2play", 35, 35, 20);
                    }
                	}else{ //unchange to playagain
                		 if (outer.selectno == 1) {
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
                	   if (outer.game == 1) {
                           if (outer.selectno == 1) {
                               g.setColor(0xb8da1b);
                               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                               g.drawString("Continue2play", 35, 35, 20);
                           } else {
                               g.setColor(0xffffff);
                               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                               g.drawString("Continue2play", 35, 35, 20);
                           }
                       } else {
                    	   if (outer.selectno == 1) {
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
                if (outer.selectno == 2) {
                    g.setColor(0xb8da1b);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("Game2play", 35, 45, 20);
                } else {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("Game2play", 35, 45, 20);
                }

                //How to play
                if (outer.selectno == 3) {
                    g.setColor(0xb8da1b);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("How2play", 35, 55, 20);
                } else {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("How2play", 35, 55, 20);
                }
                //Sound
                if (outer.sound == 0) {
                    if (outer.selectno == 4) {
                        g.setColor(0xb8da1b);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString("Sound(on)", 35, 65, 20);
                    } else {
                        g.setColor(0xffffff);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString("Sound(on)", 35, 65, 20);
                    }
                } else {
                    if (outer.selectno == 4) {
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
                if (outer.selectno == 5) {
                    g.setColor(0xb8da1b);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("Top score", 35, 75, 20);
                } else {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("Top score", 35, 75, 20);
                }
                //About
                if (outer.selectno == 6) {
                    g.setColor(0xb8da1b);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("About", 35, 85, 20);
                } else {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString("About", 35, 85, 20);
                }
                //EXIT
                if (outer.selectno == 7) {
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
                if (outer.x == 0) {
                    g.drawString("Game2play ", getWidth() / 2, 27, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Dad\u2019s away and you use", 2, 37, 20);
                    g.drawString("the garage door to ", 2, 47, 20);
                    g.drawString("practice squash. Tyres", 2, 57, 20);
                    g.drawString("and tools deflect the ball.", 2, 67, 20);
                    g.drawString("You score more points ", 2, 77, 20);
                    g.drawString("for hitting elements like ", 2, 87, 20);
                    g.drawString("tyres, guitars, tin cans", 2, 97, 20);
                    dg.fillTriangle(60, 112, 55, 107, 65, 107, 0xffffffff);

                } else if (outer.x == 1) {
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
                if (outer.x == 0) {
                    g.drawString("How2play", getWidth() / 2, 27, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Up or 2 to move the", 5, 40, 20);
                    g.drawString("raquet up.", 5, 50, 20);
                    g.drawString("Down or 8 to move it", 5, 60, 20);
                    g.drawString("down.", 5, 70, 20);
                    g.drawString("Left or 4 to move it", 5, 80, 20);
                    g.drawString("Left.", 5, 90, 20);
                    dg.fillTriangle(60, 108, 55, 103, 65, 103, 0xffffffff);

                } else if (outer.x == 1) {
                    dg.fillTriangle(60, 32, 55, 37, 65, 37, 0xffffffff);
                    g.drawString("Right or 6 to move it", 5, 42, 20);
                    g.drawString("Right.", 5, 52, 20);
                }
            } else if (outer.state == 5) {
                g.drawImage(outer.imgmenu, 0, 0, 20);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("You Scored: " + (outer.HighScoreDisplayDB() * 10), getWidth() / 2, 55, Graphics.HCENTER | Graphics.TOP);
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
                outer.destroyApp(false);
                outer.notifyDestroyed();
            } else if (outer.state == 10) {
                if (outer.gameend == 1) {
                    outer.PlayAgain();
                    outer.gameend = 0;
                }
                outer.game = 1;
                outer.display.setCurrent(outer.obj);
                outer.game2 = 0;
            }
             
        }

        public void keyPressed(int keyCode) {
            switch (getGameAction(keyCode)) {
                case UP:
            if(outer.state==2) {
                    if (outer.selectno > 1) {
                        outer.selectno--;
                        outer.selecty -= 10;
                    }
                    if (outer.selectno <= 1) {
                        outer.selectno = 1;
                    }
                    
                        outer.no--;
                            if (outer.no < 1) {
                                outer.fire = 0;
                                outer.selecty = 95;
                                outer.selectno =7;
                                outer.no =7;
                            }
                   }
                    if (outer.state == 3 || outer.state == 4) {
                        if (outer.x > 0) {
                            outer.x--;
                        }
                    }
                    break;

                case DOWN:
                    if (outer.state == 2) {
                        if (outer.selectno <=6) {
                            outer.selectno++;
                            outer.selecty += 10;
                        } 
                        
                            outer.no++;
                            if (outer.no > 7) {
                                outer.fire = 0;
                                outer.selecty = 35;
                                outer.selectno = 1;
                                outer.no = 1;
                            }
                        
                    }

                    if (outer.state == 3 || outer.state == 4) {
                        if (outer.x < 1) {
                            outer.x++;
                        }
                    }
                    break;
                case FIRE:
                    if (outer.fire == 0) {
                        outer.fire = 1;
                    }
                    break;
                default:
                    if (keyCode == -6) { //left soft key selects like fire
                        
                        if (outer.fire == 0) {
                            outer.fire = 1;
                        }
                    }

                    break;
            }
        }
    }

    public static class Gameover extends FullCanvas {

        private final BallOnTheWall outer;

        public Gameover(BallOnTheWall outer) {
            this.outer = outer;
            outer.gameend = 1;
            outer.game = 0;
            outer.fsc = outer.HighScoreDisplayDB();
            if (outer.fsc < outer.fscore) {
                outer.highscoretext = outer.HighScore(outer.fscore);
            }
            if (outer.sound == 0) {
                    outer.sound2.stop();
                    outer.sound3.stop();
                    outer.sound4.play(1);
                }
        }

        public void paint(Graphics g) {
            g.setColor(15005178);
            g.fillRect(0, 0, outer.WD, outer.HT);
            g.setColor(0x000000);
            g.drawImage(outer.imggameover, 0, 0, 20);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Score: " + (outer.fscore * 10), 80, 110, Graphics.HCENTER | Graphics.TOP);
        }

        public void keyPressed(int keyCode) {
            switch (getGameAction(keyCode)) {
                case FIRE:
                    outer.gameend = 1;
                    outer.game = 0;
                    outer.game2 = 0;
                    outer.state = 2;
                    outer.display.setCurrent(outer.intro);
                    break;
                default:
                    if (keyCode == -6) { //left soft key back to the menu
                        outer.gameend = 1;
                        outer.game = 0;
                        outer.game2 = 0;
                        outer.state = 2;
                        outer.display.setCurrent(outer.intro);
                    }
                    break;
            }

        }
    }
}
