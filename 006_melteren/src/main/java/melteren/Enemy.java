/*
 * Keeps a pool of twelve reusable Enemy objects, built once in the static block and handed out by
 * getEnemy or by produceRobot. produceRobot also spawns robots from up to two factories, whose
 * settings live in static arrays. init resets a pooled object and gives it the size, frame rows,
 * speed and starting mode of its type. move steps the position in hundredths of a pixel and picks
 * the facing. draw paints the frame for that facing, the appear effect, or, in power mode or
 * SMILEY mode, a blinking smiley, and getPoints reads the player's power state to pick the score.
 */
package melteren;

import gamelib.GameObject;
import gamelib.GameScreen;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**Der Gegner...
 */
public class Enemy extends GameObject {

    /**
     * Indexed by powertype for a POWERBALL, or by the player's collect count in power mode; there
     * are 7 entries, so valid indexes run from 0 to 6.
     */
    public static final int[] POWERPOINTS = {100, 200, 300, 500, 800, 1200, 2000};
    /**
     * Sets the size of every per-factory array below; addRobotFactory ignores factory numbers
     * above 1.
     */
    public static final byte MAXROBOTFACTORIES = 2;
    public static final byte ENEMY_ROBOT = 10;
    public static final byte ENEMY_BIRD = 11;
    public static final byte ENEMY_HAT = 12;
    public static final byte ENEMY_BALL = 13;
    public static final byte ENEMY_ANTENNA = 14;
    public static final byte ENEMY_BALL2 = 15;
    public static final byte ENEMY_UFO = 16;
    public static final byte POWERBALL = 97;
    public static final byte BCOIN = 98;
    public static final byte ECOIN = 99;
    private static final Image smileyImage = ImageLoader.getImage(ImageLoader.SMILEY);
    private static final Image appearImage = ImageLoader.getImage(ImageLoader.ENEMYAPPEAR);
    /**Art des Gegners*/
    public byte type;
    /**Aktuelle Punktzahl, wenn der Gegner eliminiert wird.*/
    public int points = 100;
    /**Die Art der Power, die vom Gegner abgegeben wird.*/
    public byte powertype = 1;
    /**Richtung, in die der Gegner gerade blickt (0 links, 1 rechts, 2 stehend, 3 hoch, 4 runter).*/
    protected byte direction = NONE;
    /**Gibt an, ob der Gegner aktuell verfügbar ist.*/
    public boolean active = false;
    private int animCount = 0;
    private Image animImage;
    /**Animation frames, indexed by direction.*/
    protected int[][] anim;
    public int destinationX;
    public int destinationY;
    public int speedX = 200;
    public int speedY = 0;
    public int calcX;
    public int calcY;
    public int latencyX;
    public int latencyY;
    public int cyclecount = 0;
    public int cyclesToRevision = 5;
    public int turnCount = 0;
    public byte factory;
    public short ID;
    public boolean transformToUfo = false;
    /**
     * Holds the spawn settings and counters for each factory, shared by all enemies, filled by
     * addRobotFactory and restarted by resetRobotFactories.
     */
    public static byte[] gridX = new byte[MAXROBOTFACTORIES];
    public static byte[] gridY = new byte[MAXROBOTFACTORIES];
    public static byte[] maxRobots = new byte[MAXROBOTFACTORIES];
    public static byte[] producedRobots = new byte[MAXROBOTFACTORIES];
    public static int[] productionCycle = new int[MAXROBOTFACTORIES];
    public static int[] cycleCounter = new int[MAXROBOTFACTORIES];
    public static byte[] robotTurns = new byte[MAXROBOTFACTORIES];
    public static int[] wait = new int[MAXROBOTFACTORIES];
    private static Random random = new Random();
    /**
     * This is the fixed pool, so at most 12 enemies, robots included, can be active at once.
     */
    private static Enemy[] allEnemies = new Enemy[12];

    private Enemy() {
        super(0, 0);
    }

    static {
        // Static initialisers run in text order, so allEnemies already exists here; because the
        // constructor is private, every Enemy comes from this loop.
        for (int i = 0; i < allEnemies.length; i++) {
            allEnemies[i] = new Enemy();
            allEnemies[i].active = false;
        }
    }

    /**
     * Clears only the active flags; the per-factory robot counts stay until resetRobotFactories
     * runs.
     */
    public static void freeAll() {
        for (int i = 0; i < allEnemies.length; i++) {
            allEnemies[i].active = false;
        }
    }

    public static void addRobotFactory(int number, byte gx, byte gy, byte max, int cycleTime, byte turns, int startDelay) {
        if (number > 1) {
            return;
        };
        gridX[number] = gx;
        gridY[number] = gy;
        maxRobots[number] = max;
        if (maxRobots[number] > 4) {
            maxRobots[number] = 4;
        }
        // A second factory is fixed at 2 robots and lowers factory 0 to at most 3. That cap
        // reaches factory 0 only if factory 0 was configured first, since a later call for factory
        // 0 can raise it back to 4.
        if (number > 0) {
            maxRobots[number] = 2;
            if (maxRobots[0] > 3) {
                maxRobots[0] = 3;
            }
        }
        producedRobots[number] = 0;
        // Example: cycleTime 50 gives a cycle of 63 and a counter starting at 50, so
        // produceRobot's pre-increment reaches 63 on its 13th call.
        productionCycle[number] = cycleTime + 13;
        cycleCounter[number] = cycleTime;
        robotTurns[number] = turns;
        wait[number] = startDelay;
    }

    public static void resetRobotFactories() {
        for (int i = 0; i < MAXROBOTFACTORIES; i++) {
            // The counter starts at cycle minus wait, so a wait of 20 yields the first robot on
            // the 20th produceRobot call, and a wait of 0 yields one on the first call.
            cycleCounter[i] = productionCycle[i] - wait[i];
            producedRobots[i] = 0;
        }
    }

    /**
     * Marks the first free slot active and returns it without running init, so the caller must
     * call init. Returns null when all 12 slots are in use.
     */
    public static Enemy getEnemy() {
        for (int i = 0; i < allEnemies.length; i++) {
            if (!allEnemies[i].active) {
                allEnemies[i].active = true;
                return allEnemies[i];
            }
        }
        return null;
    }

    public static Enemy produceRobot(byte factoryNr) {
        // The counter advances on every call, even once maxRobots is reached, and is cleared only
        // when a robot is placed. If every pool slot is busy, it stays at or above the cycle, so
        // the next call tries again.
        if (++cycleCounter[factoryNr] >= productionCycle[factoryNr] && producedRobots[factoryNr] < maxRobots[factoryNr]) {
            for (int i = 0; i < allEnemies.length; i++) {
                if (!allEnemies[i].active) {
                    cycleCounter[factoryNr] = 0;
                    producedRobots[factoryNr]++;
                    // Places the robot at the factory's grid cell converted to pixels, with ID -1.
                    // Because init resets speed and flags, the robot settings below must come
                    // after it.
                    allEnemies[i].init(Enemy.ENEMY_ROBOT, gridX[factoryNr] * GameScreen.GRID_X, gridY[factoryNr] * GameScreen.GRID_Y, ImageLoader.getImage(ImageLoader.ENEMYROBOT), -1);
                    allEnemies[i].factory = factoryNr;
                    allEnemies[i].cyclesToRevision = robotTurns[factoryNr];
                    allEnemies[i].cyclecount = 0;


                    // Overrides the speed of 200 that init set.
                    allEnemies[i].speedX = 100;
                    allEnemies[i].speedY = 0;
                    allEnemies[i].transformToUfo = false;
                    // The factory's last robot is always marked for the UFO change. Any other
                    // robot gets it when the random value in 0..99 is 51 or more, which happens
                    // just under half the time.
                    if (producedRobots[factoryNr] == maxRobots[factoryNr]) {
                        allEnemies[i].transformToUfo = true;
                    } else {
                        if (Math.abs(random.nextInt() % 100) * 2 > 100) {
                            allEnemies[i].transformToUfo = true;
                        }
                    }
                    // Needed because init leaves active unchanged.
                    allEnemies[i].active = true;
                    return allEnemies[i];

                }
            }
        }
        return null;
    }

    /**
     * 
     * @param tp		Feindtyp
     * @param posx		X-Pos der geplanten Power
     * @param posy		Y-Pos der geplanten Power
     * @param image		Die Grafik
     * @param _ID           ID, if it is a normal enemy
     */
    public void init(byte tp, int posx, int posy, Image image, int _ID) {
        x = posx;
        y = posy;
        points = 100;
        powertype = 1;
        direction = NONE;
        animCount = 0;
        speedX = 200;
        speedY = 0;
        cyclecount = 0;
        cyclesToRevision = 5;
        turnCount = 0;
        type = tp;
        // Robots stay in APPEAR until appear() moves them on; the branches below switch the other
        // listed types straight to FLY or STAND.
        mode = APPEAR;
        ID = (short) _ID;
        isDying = false;
        transformToUfo = false;

        destinationX = posx;
        destinationY = posy;
        // Position is also kept in hundredths of a pixel so move can add sub-pixel speeds; for
        // example, posx 40 gives calcX 4000.
        calcX = posx * 100;
        calcY = posy * 100;

        animImage = image;
        if (tp == ENEMY_ROBOT) {
            width = 12;
            height = 14;
            anim = new int[5][];
            // Each row lists frame numbers in the image strip for one direction index. Repeated
            // numbers hold each frame for two steps, so these six-entry rows walk through three
            // frames.
            anim[0] = new int[]{5, 5, 6, 6, 7, 7};
            anim[1] = new int[]{2, 2, 3, 3, 4, 4};
            anim[2] = new int[]{0};

            anim[4] = new int[]{1};
            anim[3] = new int[]{1};
            direction = RIGHT;

        } else if (type == Enemy.ENEMY_HAT) {
            width = 12;
            height = 12;
            anim = new int[5][];
            anim[0] = new int[]{4, 4, 5, 5, 6, 6, 7, 7};
            anim[1] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
            anim[2] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};

            anim[4] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
            anim[3] = new int[]{4, 4, 5, 5, 6, 6, 7, 7};
            direction = RIGHT;
            mode = FLY;
        } else if (type == Enemy.ENEMY_BALL) {
            width = 12;
            height = 12;
            anim = new int[5][];
            anim[0] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            anim[1] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            anim[2] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};

            anim[4] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            anim[3] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            direction = RIGHT;
            mode = FLY;
            speedX = 100;
            speedY = -100;
        } else if (type == Enemy.ENEMY_BALL2) {
            width = 11;
            height = 11;
            anim = new int[5][];
            anim[0] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            anim[1] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            anim[2] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};

            anim[4] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            anim[3] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            direction = LEFT;
            mode = FLY;
            speedX = -110;
            speedY = 130;
        } else if (type == Enemy.ENEMY_ANTENNA) {
            width = 12;
            height = 12;
            anim = new int[5][];
            anim[0] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
            anim[1] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
            anim[2] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};

            anim[4] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
            anim[3] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
            direction = RIGHT;
            mode = FLY;
            speedX = 200;
            speedY = -200;
        } else if (type == Enemy.ENEMY_UFO) {
            width = 13;
            height = 8;
            anim = new int[5][];
            anim[0] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            anim[1] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            anim[2] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};

            anim[4] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            anim[3] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            direction = LEFT;
            mode = FLY;
            speedX = -20;
            speedY = -2;
        } else if (type == Enemy.ENEMY_BIRD) {
            width = 12;
            height = 10;
            anim = new int[5][];
            anim[0] = new int[]{6, 6, 7, 7, 8, 8};
            anim[1] = new int[]{3, 3, 4, 4, 5, 5};
            anim[2] = new int[]{0, 0, 1, 1, 2, 2};

            anim[4] = new int[]{0, 0, 1, 1, 2, 2};
            anim[3] = new int[]{0, 0, 1, 1, 2, 2};
            direction = NONE;
            mode = FLY;
        } else if (type == Enemy.POWERBALL) {
            width = 10;
            height = 10;

            speedX = 200;
            speedY = -200;

            direction = RIGHT;
            mode = FLY;
            powertype = 0;
        } else if (type == Enemy.BCOIN) {
            width = 11;
            height = 11;
            speedX = 100;
            speedY = 0;
            direction = RIGHT;
            mode = STAND;
        } else if (type == Enemy.ECOIN) {
            width = 11;
            height = 11;

            speedX = 100;
            speedY = 0;

            direction = RIGHT;
            mode = STAND;
        }
    }

    public void appear() {
        // animCount runs from 0 to 5 over the first six calls, and the seventh call ends the
        // effect, so draw can show appear frames 0 to 6. Robots then stand and all other types
        // fly.
        if (animCount++ < 6) {
        } else {
            if (type == ENEMY_ROBOT) {
                mode = STAND;
            } else {
                mode = FLY;
            }

            animCount = 0;
        }
    }

    public void changePowertype() {
        // Steps through the 7 POWERPOINTS indexes, wrapping from 6 back to 0.
        powertype = (byte) ((powertype + 1) % POWERPOINTS.length);
    }

    public void move(int vx, int vy) {
        if (active) {
            if (mode != SMILEY) {
                // vx and vy are in hundredths of a pixel: calcX 4050 plus vx 100 gives 4150, so x
                // becomes 41 while the fraction carries into the next call.
                calcX += vx;
                calcY += vy;
                x = calcX / 100;
                y = calcY / 100;

                byte lastdirection = direction;

                // Horizontal speed sets left or right. With no horizontal speed, non-HAT enemies
                // face NONE, while a HAT keeps its last facing.
                if (vx < 0) {
                    direction = LEFT;
                } else if (vx > 0) {
                    direction = RIGHT;
                } else {
                    if (type != Enemy.ENEMY_HAT) {
                        direction = NONE;
                    }
                }
                // For every type except HAT, vertical speed overrides the horizontal facing.
                if (type != Enemy.ENEMY_HAT) {
                    if (vy < 0) {
                        direction = UP;
                    } else if (vy > 0) {
                        direction = DOWN;
                    }
                }

                // Restarting the count on a turn makes the new direction's row begin at its first
                // entry.
                if (lastdirection != direction) {
                    animCount = 0;
                }

                try {
                    // here the animation happens
                    if (type == Enemy.ENEMY_ROBOT && (vx != 0 || vy != 0)) {
                        // Robots advance a frame per step only while moving; other types advance
                        // their frames in draw instead.
                        animate();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public void draw(Graphics g) {
        draw(g, x, y);
    }

    /**
     * Everything is drawn two pixels below the given y. Each branch clips to the sprite box
     * intersected with the playfield rectangle, and stores the painted box in ox, oy, owidth and
     * oheight.
     */
    public void draw(Graphics g, int sx, int sy) {
        sy = sy + 2;
        if (type == Enemy.POWERBALL) {
            g.setClip(sx - 1, sy - 2, width, height);
            g.clipRect(GameScreen.SCREEN_POSX, GameScreen.SCREEN_POSY, GameScreen.PLAYFIELD_WIDTH, GameScreen.PLAYFIELD_HEIGHT);
            // The strip holds one frame per power type, so shifting left by powertype × width
            // shows the current one.
            g.drawImage(animImage, sx - 1 - (powertype * width), sy - 2, Graphics.LEFT | Graphics.TOP);
            ox = sx - 1;
            oy = sy - 2;
            owidth = width;
            oheight = height;
        } else if (type == Enemy.BCOIN) {
            g.setClip(sx - 1, sy, width, height);
            g.clipRect(GameScreen.SCREEN_POSX, GameScreen.SCREEN_POSY, GameScreen.PLAYFIELD_WIDTH, GameScreen.PLAYFIELD_HEIGHT);
            // Drawing the image 10 pixels above the clip shows its rows from 10 pixels down, taken
            // from its first column; ECOIN shows the same rows from its second column.
            g.drawImage(animImage, sx - 1, sy - 10, Graphics.LEFT | Graphics.TOP);
            ox = sx - 1;
            oy = sy;
            owidth = width;
            oheight = height;
        } else if (type == Enemy.ECOIN) {
            g.setClip(sx - 1, sy, width, height);
            g.clipRect(GameScreen.SCREEN_POSX, GameScreen.SCREEN_POSY, GameScreen.PLAYFIELD_WIDTH, GameScreen.PLAYFIELD_HEIGHT);
            g.drawImage(animImage, sx - 1 - width, sy - 10, Graphics.LEFT | Graphics.TOP);
            ox = sx - 1;
            oy = sy;
            owidth = width;
            oheight = height;
        } else {

            // The normal sprite is used only outside both power mode and SMILEY mode; otherwise
            // the smiley branch below runs.
            if (!Player.player.powerMode && mode != SMILEY) {
                if (mode == APPEAR) {
                    // Centres the 25×25 appear frame on the sprite. With Java's truncating
                    // division, a 12×14 robot gets offX = -13/2 = -6 and offY = -11/2 = -5.
                    int offY = -(25 - height) / 2;
                    int offX = -(25 - width) / 2;
                    g.setClip(sx + offX, sy + offY, 25, 25);
                    g.clipRect(GameScreen.SCREEN_POSX, GameScreen.SCREEN_POSY, GameScreen.PLAYFIELD_WIDTH, GameScreen.PLAYFIELD_HEIGHT);
                    g.drawImage(appearImage, sx + offX - (animCount * 25), sy + offY, Graphics.LEFT | Graphics.TOP);
                    ox = sx + offX;
                    oy = sy + offY;
                    owidth = 25;
                    oheight = 25;
                } else if (active) {
                    int offY = -2;
                    int offX = 0;
                    if (type == ENEMY_HAT) {
                        offY = -3;
                    }

                    // Keeps the index inside the current row, for example when animCount comes
                    // from the appear effect (up to 6) or from the smiley cycle while the robot's
                    // standing row has a single entry.
                    animCount = animCount % anim[direction].length;

                    g.setClip(sx - 1 + offX, sy + offY, width, height);
                    g.clipRect(GameScreen.SCREEN_POSX, GameScreen.SCREEN_POSY, GameScreen.PLAYFIELD_WIDTH, GameScreen.PLAYFIELD_HEIGHT);
                    g.drawImage(animImage, sx - 1 + offX - (anim[direction][animCount] * width), sy + offY, Graphics.LEFT | Graphics.TOP);

                    ox = sx - 1 + offX;
                    oy = sy + offY;
                    owidth = width;
                    oheight = height;

                    // Non-robot types advance a frame on every draw.
                    if (type != Enemy.ENEMY_ROBOT) {
                        animate();
                    }

                }

            } else {
                // blink while the power mode is running out
                if (Player.player.powerTime < 60 && Player.player.powerTime % 6 < 2) {
                } else {
                    // In the last 60 ticks of power, drawing is skipped whenever powerTime % 6 is
                    // 0 or 1 (for example at 55, since 55 % 6 = 1), which makes the smiley blink;
                    // otherwise the smiley cycles through its 5 frames.
                    animCount = (animCount + 1) % 5;

                    // Centres the 10×10 smiley on the sprite; a 12-wide enemy gets offX = -(-2)/2
                    // = 1.
                    int offY = -(10 - height) / 2;
                    int offX = -(10 - width) / 2;
                    g.setClip(sx + offX, sy + offY, 10, 10);
                    g.clipRect(GameScreen.SCREEN_POSX, GameScreen.SCREEN_POSY, GameScreen.PLAYFIELD_WIDTH, GameScreen.PLAYFIELD_HEIGHT);
                    g.drawImage(smileyImage, sx + offX - (animCount * 10), sy + offY, Graphics.LEFT | Graphics.TOP);
                    ox = sx + offX;
                    oy = sy + offY;
                    owidth = 10;
                    oheight = 10;
                }
            }


        }
    }

    /**
     * In power mode the score grows with the player's enemyCollect and is clamped to the last
     * entry: a count of 2 gives 300, and any count from 6 up gives 2000. Outside power mode, every
     * type other than POWERBALL scores 100.
     */
    public int getPoints() {
        if (type == Enemy.POWERBALL) {
            return POWERPOINTS[powertype];
        } else if (Player.player.powerMode) {
            return POWERPOINTS[Math.min(Player.player.enemyCollect, POWERPOINTS.length - 1)];
        } else {
            return 100;
        }
    }

    public boolean isDestroyable() {

        if (mode == SMILEY) {
            return true;
        } else {
            return false;
        }
    }

    public void animate() {
        animCount = (animCount + 1) % anim[direction].length;
    }

    /**
     * Returns the grid cell that holds the point (x+dx, y+dy), followed by its right, lower and
     * lower-right neighbours.
     */
    public int[][] getGridPos(int dx, int dy) {
        int centerX = (x + dx) / GameScreen.GRID_X;
        int centerY = (y + dy) / GameScreen.GRID_Y;
        return new int[][]{{centerX, centerY}, {centerX + 1, centerY}, {centerX, centerY + 1}, {centerX + 1, centerY + 1}};
    }
}
