package melteren;

import gamelib.GameObject;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**Der Gegner...
 */
public class Enemy extends GameObject {

    public static final int[] POWERPOINTS = {100, 200, 300, 500, 800, 1200, 2000};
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
    private static final Image smileyImage = ImageLoader.getImage(11);
    private static final Image appearImage = ImageLoader.getImage(4);
    /**Art des Gegners*/
    public byte type;
    /**Aktuelle Punktzahl, wenn der Gegner eliminiert wird.*/
    public int points = 100;
    /**Die Art der Power, die vom Gegner abgegeben wird.*/
    public byte powertype = 1;
    /**Richtung, in die der Gegner gerade blickt (0 links, 1 rechts, 2 stehend, 3 hoch, 4 runter).*/
    protected byte direction = 2;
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
    public static byte[] gridX = new byte[MAXROBOTFACTORIES];
    public static byte[] gridY = new byte[MAXROBOTFACTORIES];
    public static byte[] maxRobots = new byte[MAXROBOTFACTORIES];
    public static byte[] producedRobots = new byte[MAXROBOTFACTORIES];
    public static int[] productionCycle = new int[MAXROBOTFACTORIES];
    public static int[] cycleCounter = new int[MAXROBOTFACTORIES];
    public static byte[] robotTurns = new byte[MAXROBOTFACTORIES];
    public static int[] wait = new int[MAXROBOTFACTORIES];
    private static Random random = new Random();
    private static Enemy[] allEnemies = new Enemy[12];

    private Enemy() {
        super(0, 0);
    }

    static {
        for (int i = 0; i < allEnemies.length; i++) {
            allEnemies[i] = new Enemy();
            allEnemies[i].active = false;
        }
    }

    public static void freeAll() {
        for (int i = 0; i < allEnemies.length; i++) {
            allEnemies[i].active = false;
        }
    }

    public static void addRobotFactory(int number, byte gx, byte gy, byte maxro, int ct, byte rt, int startdelay) {
        if (number > 1) {
            return;
        };
        gridX[number] = gx;
        gridY[number] = gy;
        maxRobots[number] = maxro;
        if (maxRobots[number] > 4) {
            maxRobots[number] = 4;
        }
        if (number > 0) {
            maxRobots[number] = 2;
            if (maxRobots[0] > 3) {
                maxRobots[0] = 3;
            }
        }
        producedRobots[number] = 0;
        productionCycle[number] = ct + 13;
        cycleCounter[number] = ct;
        robotTurns[number] = rt;
        wait[number] = startdelay;
    }

    public static void resetRobotFactories() {
        for (int i = 0; i < MAXROBOTFACTORIES; i++) {
            cycleCounter[i] = productionCycle[i] - wait[i];
            producedRobots[i] = 0;
        }
    }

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
        if (++cycleCounter[factoryNr] >= productionCycle[factoryNr] && producedRobots[factoryNr] < maxRobots[factoryNr]) {
            for (int i = 0; i < allEnemies.length; i++) {
                if (!allEnemies[i].active) {
                    cycleCounter[factoryNr] = 0;
                    producedRobots[factoryNr]++;
                    allEnemies[i].init(Enemy.ENEMY_ROBOT, gridX[factoryNr] * 5, gridY[factoryNr] * 7, ImageLoader.getImage(1), -1);
                    allEnemies[i].factory = factoryNr;
                    allEnemies[i].cyclesToRevision = robotTurns[factoryNr];
                    allEnemies[i].cyclecount = 0;


                    allEnemies[i].speedX = 100;
                    allEnemies[i].speedY = 0;
                    allEnemies[i].transformToUfo = false;
                    if (producedRobots[factoryNr] == maxRobots[factoryNr]) {
                        allEnemies[i].transformToUfo = true;
                    } else {
                        if (Math.abs(random.nextInt() % 100) * 2 > 100) {
                            allEnemies[i].transformToUfo = true;
                        }
                    }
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
     * @param i			Die Grafik
     * @param _ID           ID, if it is a normal enemy
     */
    public void init(byte tp, int posx, int posy, Image i, int _ID) {
        x = posx;
        y = posy;
        points = 100;
        powertype = 1;
        direction = 2;
        animCount = 0;
        speedX = 200;
        speedY = 0;
        cyclecount = 0;
        cyclesToRevision = 5;
        turnCount = 0;
        type = tp;
        mode = 6; // appearing
        ID = (short) _ID;
        isDying = false;
        transformToUfo = false;

        destinationX = posx;
        destinationY = posy;
        calcX = posx * 100;
        calcY = posy * 100;

        animImage = i;
        if (tp == ENEMY_ROBOT) {
            width = 12;
            height = 14;
            anim = new int[5][];
            anim[0] = new int[]{5, 5, 6, 6, 7, 7};
            anim[1] = new int[]{2, 2, 3, 3, 4, 4};
            anim[2] = new int[]{0};

            anim[4] = new int[]{1};
            anim[3] = new int[]{1};
            direction = 1;

        } else if (type == Enemy.ENEMY_HAT) {
            width = 12;
            height = 12;
            anim = new int[5][];
            anim[0] = new int[]{4, 4, 5, 5, 6, 6, 7, 7};
            anim[1] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
            anim[2] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};

            anim[4] = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
            anim[3] = new int[]{4, 4, 5, 5, 6, 6, 7, 7};
            direction = 1;
            mode = 5;
        } else if (type == Enemy.ENEMY_BALL) {
            width = 12;
            height = 12;
            anim = new int[5][];
            anim[0] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            anim[1] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            anim[2] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};

            anim[4] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            anim[3] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            direction = 1;
            mode = 5;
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
            direction = 0;
            mode = 5;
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
            direction = 1;
            mode = 5;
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
            direction = 0;
            mode = 5;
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
            direction = 2;
            mode = 5;
        } else if (type == Enemy.POWERBALL) {
            width = 10;
            height = 10;

            speedX = 200;
            speedY = -200;

            direction = 1;
            mode = 5;
            powertype = 0;
        } else if (type == Enemy.BCOIN) {
            width = 11;
            height = 11;
            speedX = 100;
            speedY = 0;
            direction = 1;
            mode = 0;
        } else if (type == Enemy.ECOIN) {
            width = 11;
            height = 11;

            speedX = 100;
            speedY = 0;

            direction = 1;
            mode = 0;
        }
    }

    public void appear() {
        if (animCount++ < 6) {
        } else {
            if (type == ENEMY_ROBOT) {
                mode = 0;
            } else {
                mode = 5;
            }

            animCount = 0;
        }
    }

    public void changePowertype() {
        powertype = (byte) ((powertype + 1) % POWERPOINTS.length);
    }

    public void move(int vx, int vy) {
        if (active) {
            if (mode != 7) {
                calcX += vx;
                calcY += vy;
                x = calcX / 100;
                y = calcY / 100;

                byte lastdirection = direction;

                if (vx < 0) {
                    direction = 0;
                } else if (vx > 0) {
                    direction = 1;
                } else {
                    if (type != Enemy.ENEMY_HAT) {
                        direction = 2;
                    }
                }
                if (type != Enemy.ENEMY_HAT) {
                    if (vy < 0) {
                        direction = 3;
                    } else if (vy > 0) {
                        direction = 4;
                    }
                }

                if (lastdirection != direction) {
                    animCount = 0;
                }

                try {
                    // here the animation happens
                    if (type == Enemy.ENEMY_ROBOT && (vx != 0 || vy != 0)) {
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

    public void draw(Graphics g, int sx, int sy) {
        sy = sy + 2;
        if (type == Enemy.POWERBALL) {
            g.setClip(sx - 1, sy - 2, width, height);
            g.clipRect(3, 0, 170, 182);
            g.drawImage(animImage, sx - 1 - (powertype * width), sy - 2, Graphics.LEFT | Graphics.TOP);
            ox = sx - 1;
            oy = sy - 2;
            owidth = width;
            oheight = height;
        } else if (type == Enemy.BCOIN) {
            g.setClip(sx - 1, sy, width, height);
            g.clipRect(3, 0, 170, 182);
            g.drawImage(animImage, sx - 1, sy - 10, Graphics.LEFT | Graphics.TOP);
            ox = sx - 1;
            oy = sy;
            owidth = width;
            oheight = height;
        } else if (type == Enemy.ECOIN) {
            g.setClip(sx - 1, sy, width, height);
            g.clipRect(3, 0, 170, 182);
            g.drawImage(animImage, sx - 1 - width, sy - 10, Graphics.LEFT | Graphics.TOP);
            ox = sx - 1;
            oy = sy;
            owidth = width;
            oheight = height;
        } else {

            if (!Player.player.powerMode && mode != 7) {
                if (mode == 6) {
                    int cx = -(25 - height) / 2;
                    int cy = -(25 - width) / 2;
                    g.setClip(sx + cy, sy + cx, 25, 25);
                    g.clipRect(3, 0, 170, 182);
                    g.drawImage(appearImage, sx + cy - (animCount * 25), sy + cx, Graphics.LEFT | Graphics.TOP);
                    ox = sx + cy;
                    oy = sy + cx;
                    owidth = 25;
                    oheight = 25;
                } else if (active) {
                    int cx = -2;
                    int cy = 0;
                    if (type == ENEMY_HAT) {
                        cx = -3;
                    }

                    animCount = animCount % anim[direction].length;

                    g.setClip(sx - 1 + cy, sy + cx, width, height);
                    g.clipRect(3, 0, 170, 182);
                    g.drawImage(animImage, sx - 1 + cy - (anim[direction][animCount] * width), sy + cx, Graphics.LEFT | Graphics.TOP);

                    ox = sx - 1 + cy;
                    oy = sy + cx;
                    owidth = width;
                    oheight = height;

                    if (type != Enemy.ENEMY_ROBOT) {
                        animate();
                    }

                }

            } else {
                // blink while the power mode is running out
                if (Player.player.powerTime < 60 && Player.player.powerTime % 6 < 2) {
                } else {
                    animCount = (animCount + 1) % 5;

                    int cx = -(10 - height) / 2;
                    int cy = -(10 - width) / 2;
                    g.setClip(sx + cy, sy + cx, 10, 10);
                    g.clipRect(3, 0, 170, 182);
                    g.drawImage(smileyImage, sx + cy - (animCount * 10), sy + cx, Graphics.LEFT | Graphics.TOP);
                    ox = sx + cy;
                    oy = sy + cx;
                    owidth = 10;
                    oheight = 10;
                }
            }


        }
    }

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

        if (mode == 7) {
            return true;
        } else {
            return false;
        }
    }

    public void animate() {
        animCount = (animCount + 1) % anim[direction].length;
    }

    public int[][] getGridPos(int dx, int dy) {
        int centerX = (x + dx) / 5;
        int centerY = (y + dy) / 7;
        return new int[][]{{centerX, centerY}, {centerX + 1, centerY}, {centerX, centerY + 1}, {centerX + 1, centerY + 1}};
    }
}
