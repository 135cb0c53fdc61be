/*
 * Models the player's racket in fixed point with 8 fractional bits. update is the per-frame step:
 * it carries a held ball along, advances the power-up state timer, moves and clamps the racket,
 * then runs the attract pulse and missiles through updateShots. Missile slots, timers and lock
 * flags are static, shared by all rackets and read by Ball. powerUps is a bit set: bit 2 draws the
 * magnet and blocks attract while a ball is held, bit 8 enables missiles and turrets, 0x10 the
 * attract pulse, and 0x4000 flashing. render also writes y.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Represents the racket moved by the player.
 * Handles rendering, firing and interaction.
 */
class Racket {

    /**
     * Racket centre x and top y; the start values 22528 and 46080 are pixel (88, 180).
     */
    int x, y;
    int racketWidth; //width of current racket
    /**
     * Step added to x each update. accelerate sets it, and it is zeroed at walls or when no key is
     * held.
     */
    int velocity;
    /**
     * powerUps is what is active now; pendingPowerUps is what powerUps becomes when a state phase
     * ends.
     */
    public int powerUps, pendingPowerUps;
    int stateTimer;
    int flashTimer;
    /**
     * State 2 runs two timed phases, state 1 one phase and state 0 none; stateTimer counts updates
     * within a phase.
     */
    int state;
    static SpriteSheet racketImage;
    static SpriteSheet magnetImage;
    static SpriteSheet turretImage;
    static SpriteSheet reactorImage;
    AnimatedSprite reactorSprite;
    AnimatedSprite magnetSprite;
    boolean magnetToggled; //whether magnetSprite is being generated or turned off
    boolean turretToggled; //whether turretSprite is being generated or turned off
    AnimatedSprite turretSprite;
    /**
     * While held, the ball's dx stores its offset from the racket centre rather than a velocity.
     */
    Ball heldBall;
    /**
     * Read by Ball.update to pick its lock animation.
     */
    static boolean lockTurrets = false, lockAll = false;
    boolean shakeStarted = false;
    int shake = 0;
    int shakeSpeed = 1;
    int size;
    /**
     * Four slots per side. A Y of -1 marks a free slot and a positive Y a missile in flight.
     */
    static int[] MISSILE_X = new int[4];
    static int[] MISSILE_Y = new int[4];
    static int[] MISSILE2_X = new int[4];
    static int[] MISSILE2_Y = new int[4];
    static int counter = 0;
    static int lastIndex = -1;
    /**
     * Counts down from 10 after tryFire starts a pulse. Balls are redirected only on the update
     * where it equals 10.
     */
    static int attractTimer = 0;
    static int lockTimer = 0;
    static boolean missileHitting = false;
    static long lastShot = 0;
    
    static boolean alternateShot = false;
    static long timestamp = 0;
    
    /**
     * Creates a new Racket
     */
    Racket() {
        // The sprite sheets are static, loaded only by the first racket built and shared
        // afterwards; each racket gets its own animated sprites over them.
        x = 22528;
        y = 46080;
        size = 2;
        racketWidth = Game.racketWidths[size] << 8;
        if (reactorImage == null) {
            reactorImage = new SpriteSheet();
            reactorImage.loadSpriteFlags("/reactor", true, true, false);
        }
        if (racketImage == null) {
            racketImage = new SpriteSheet();
            racketImage.loadSprite("/racket_new", true);
        }
        if (magnetImage == null) {
            magnetImage = new SpriteSheet();
            magnetImage.loadSprite("/magnet", true);
        }
        if (turretImage == null) {
            turretImage = new SpriteSheet();
            turretImage.loadSprite("/turret", true);
        }
        
        reactorSprite = new AnimatedSprite(reactorImage);
        magnetSprite = new AnimatedSprite(magnetImage);
        turretSprite = new AnimatedSprite(turretImage);
        
        magnetToggled = false;
        turretToggled = false;
        flashTimer = 0;
    }

    /**
     * Increments the velocity of the racket.
     * Limits the velocity in accordance with the current racket width as a larger
     * racket should move slower.
     * @param right the direction of movement
     */
    final void accelerate(boolean right) {
        // Wider rackets get a lower cap: a 40 px racket allows 2500 - 240 = 2260. From rest the
        // first step is 512 and later ones 1024, so repeated calls give 512, 1536, then 2260 after
        // clamping.
        int maxVelocity = 2500 - Game.racketWidths[size] * 6;
        if (right) {
            if (velocity == 0) {
                velocity = 512;
            } else {
                velocity += 1024;
            }
            if (velocity > maxVelocity) {
                velocity = maxVelocity;
            }
        } else {
            if (velocity == 0) {
                velocity = -512;
            } else {
                velocity -= 1024;
            }
            if (velocity < -maxVelocity) {
                velocity = -maxVelocity;
            }
        }
    }

    /**
     * Stops the racket when it reaches a side wall.
     */
    private final void resetVelocity(boolean right) {
        velocity = 0;
    }

    /**
     * Releases the held ball from the racket
     */
    final void releaseBall() {
        // Requires a held ball. dy is made positive so the falling check in bounceOffRacket
        // passes, and that method then flips dy upward. For a ball 10 px right of centre on a 40
        // px racket with speed 1408, the input is 2560 * 2 * 1408 / 10240 = 704, which
        // bounceOffRacket raises to 880 before normalizing.
        heldBall.dy = heldBall.speed;
        heldBall.bounceOffRacket((heldBall.x - x) * 2 * heldBall.speed / racketWidth, velocity >> 2, true);
        heldBall = null;
        Game.playSound(40, 1);
    }

    /**
     * Update the racket's state and movement for this cycle.
     */
    final void update() {
        if (heldBall != null) {
            // Keeps the carried ball inside the 11 to 167 px walls by shrinking its offset; on the
            // right it stops one pixel short of the wall.
            if (x + heldBall.dx + heldBall.halfSize >= 42752) {
                heldBall.dx = 42752 - x - heldBall.halfSize - 256;
            }
            if (x + heldBall.dx - heldBall.halfSize < 2816) {
                heldBall.dx = 2816 - x + heldBall.halfSize;
            }
            heldBall.x = x + heldBall.dx;
            // Kinds 3072 and 3073 ride 4 px higher (y - halfSize - 512 instead of + 512) and
            // switch to their own animation, unless attract or the turret lock is active.
            if ((heldBall.kind == 3072 || heldBall.kind == 3073) && (attractTimer <= 0) && !lockTurrets) {
                if (heldBall.kind == 3072) {
                    heldBall.view.setAnimation(2);
                } else {
                    heldBall.view.setAnimation(6);
                }
                heldBall.y = y - heldBall.halfSize - 512;
            } else {
                heldBall.y = y - heldBall.halfSize + 512;
            }
        }
        // Recomputed every update, so a change of size takes effect here.
        racketWidth = Game.racketWidths[size] << 8;
        if (state != 0) {
            stateTimer++;
            // A phase lasts 11 updates. At its end, state 2 drops to 1 unless bit 1 is pending,
            // any other state drops to 0, and powerUps takes the pending bits. For example,
            // addPowerUps(8) from nothing gives state 2, then 1 after 11 updates, then 0 after 11
            // more.
            if (stateTimer > 10) {
                stateTimer = 0;
                if ((state == 2) && ((pendingPowerUps & 1) == 0)) {
                    state = 1;
                } else {
                    state = 0;
                }
                powerUps = pendingPowerUps;
            }
        }

        // Moving first and clamping after leaves a fast racket flush with the wall instead of past
        // it.
        x += velocity;

        if (x - (racketWidth / 2) < 2816) {
            x = (racketWidth / 2) + 2816;
            resetVelocity(false);
        }
        if (x + (racketWidth / 2) > 42752) {
            x = 42752 - (racketWidth / 2);
            resetVelocity(true);
        }
        // With no key held the racket stops at once, though this frame's step has already been
        // applied.
        if (Game.keyState == 0) {
            if (velocity != 0) {
                velocity = 0;
            }
        }
        updateShots();
    }
    
    private final void updateShots() {
        int distanceX, distanceY, speed, distance;
        // redirect every ball towards the racket, keeping its speed
        // (distances in 1/16 px, so that the sum of their squares fits an int)
        if (attractTimer == 10) {
            for (int i = 0; i < Game.ballCount; i++) {
                distanceX = (Game.racket.x - Game.balls[i].x) >> 4;
                distanceY = (Game.racket.y - Game.balls[i].y) >> 4;
                distance = Game.sqrt((distanceX * distanceX) + (distanceY * distanceY));
                // The ball keeps its current speed; only its direction changes.
                speed = Game.sqrt(((Game.balls[i].dx) * (Game.balls[i].dx)) + ((Game.balls[i].dy) * (Game.balls[i].dy)));
                // A ball exactly at the racket's position is skipped, since the distance would be
                // a zero divisor.
                if (distance == 0) {
                    continue;
                }
                distanceX = (distanceX * speed) / distance;
                distanceY = (distanceY * speed) / distance;
                Game.balls[i].dx = distanceX;
                Game.balls[i].dy = distanceY;
            }
        }
        if (attractTimer > 0) {
            attractTimer--;
        }
        //Check missiles against blocks
        
        for (int i = 0; i < 4; i++) {
            //MISSILE1
            if (MISSILE_Y[i] > 0) {
                // Each missile climbs 7 px per update. Its cell is column (x - 2816) / 3584 and
                // row (y - 5632) / 1792, i.e. 14 by 7 px cells from pixel (11, 22). A missile at
                // pixel (50, 60) lands in column 9984 / 3584 = 2, row 9728 / 1792 = 5.
                MISSILE_Y[i] -= 7 << 8;
                int column = (MISSILE_X[i] - 2816) / 3584;
                int row = (MISSILE_Y[i] - 5632) / 1792;
                byte cell = Game.board.cellAt(column, row);
                // missileHitting reads true only during the interactCell calls made for a missile.
                missileHitting = true;
                // Any positive cell stops the missile: cell 4 is passed to interactCell with false
                // as the third argument, the others with true. Cells of 0 or below let it fly on.
                if ((cell > 0) && (cell != 4)) {
                    Game.board.interactCell(column, row, true, 0, false, false);
                    MISSILE_Y[i] = -1;
                } else if ((cell > 0) && (cell == 4)) {
                    Game.board.interactCell(column, row, false, 0, false, false);
                    MISSILE_Y[i] = -1;
                }
                
                missileHitting = false;
            } else {
                // Once Y reaches 0 or below, the slot is marked free with -1.
                MISSILE_Y[i] = -1;
            }
            
            //MISSILE2
            if (MISSILE2_Y[i] > 0) {
                // Same handling for the right-hand missile of each pair.
                MISSILE2_Y[i] -= 7 << 8;
                int column = (MISSILE2_X[i] - 2816) / 3584;
                int row = (MISSILE2_Y[i] - 5632) / 1792;
                byte cell = Game.board.cellAt(column, row);
                missileHitting = true;
                if ((cell > 0) && (cell != 4)) {
                    Game.board.interactCell(column, row, true, 0, false, false);
                    MISSILE2_Y[i] = -1;
                } else if ((cell > 0) && (cell == 4)) {
                    Game.board.interactCell(column, row, false, 0, false, false);
                    MISSILE2_Y[i] = -1;
                }
                
                missileHitting = false;
            } else {
                MISSILE2_Y[i] = -1;
            }
            
        }
    }
    
    private final void drawMissiles(Graphics g) {
        // Each missile in flight below the 22 px top is drawn as a 6 px yellow line with red lines
        // one pixel to either side, and only while bit 8 is set.
        if ((powerUps & 8) != 0) {
            for (int i = 0; i < 4; i++) {
                if ((MISSILE_Y[i] > 0) && ((MISSILE_Y[i] >> 8) > 22)) {
                    g.setColor(255, 255, 0);
                    g.drawLine(MISSILE_X[i] >> 8, MISSILE_Y[i] >> 8, MISSILE_X[i] >> 8, (MISSILE_Y[i] >> 8) + 5);

                    g.setColor(255, 0, 0);
                    g.drawLine((MISSILE_X[i] >> 8) + 1, MISSILE_Y[i] >> 8, (MISSILE_X[i] >> 8) + 1, (MISSILE_Y[i] >> 8) + 5);
                    g.drawLine((MISSILE_X[i] >> 8) - 1, MISSILE_Y[i] >> 8, (MISSILE_X[i] >> 8) - 1, (MISSILE_Y[i] >> 8) + 5);
                }
                if ((MISSILE2_Y[i] > 0) && ((MISSILE2_Y[i] >> 8) > 22)) {
                    g.setColor(255, 255, 0);
                    g.drawLine(MISSILE2_X[i] >> 8, MISSILE2_Y[i] >> 8, MISSILE2_X[i] >> 8, (MISSILE2_Y[i] >> 8) + 5);

                    g.setColor(255, 0, 0);
                    g.drawLine((MISSILE2_X[i] >> 8) + 1, MISSILE2_Y[i] >> 8, (MISSILE2_X[i] >> 8) + 1, (MISSILE2_Y[i] >> 8) + 5);
                    g.drawLine((MISSILE2_X[i] >> 8) - 1, MISSILE2_Y[i] >> 8, (MISSILE2_X[i] >> 8) - 1, (MISSILE2_Y[i] >> 8) + 5);
                }
            }
        }
    }

    /**
     * Fires a missile when the turret is active, otherwise starts the
     * attract pulse when that feature is active.
     */
    final void tryFire() {
        // Fires at most one missile per call, into the first slot with both sides free and only if
        // 200 ms have passed since the last shot. Shots alternate sides: the left starts 5 px
        // inside the left end, and the right starts 8 px inside the right end and 10 * 256 lower.
        // Each shot starts the recoil shake at -3.
        if ((powerUps & 8) != 0) {
            for (int i = 0; i < 4; i++) {
                if ((MISSILE_Y[i] == -1) && (MISSILE2_Y[i] == -1) && ((System.currentTimeMillis() - lastShot) > 200)) {
                    Game.playSound(23, 1);
                    lastShot = System.currentTimeMillis();
                    int missileStartX = (x >> 8) - (Game.racketWidths[size] / 2);
                    int missile2StartX = (x >> 8) + (Game.racketWidths[size] / 2);
                    MISSILE_X[i] = (missileStartX + 5) << 8;
                    MISSILE2_X[i] = (missile2StartX - 8) << 8;
                    alternateShot = !alternateShot;
                    MISSILE_Y[i] = -1;
                    MISSILE2_Y[i] = -1;
                    if (alternateShot) {
                        MISSILE_Y[i] = y - 6;
                    } else {
                        MISSILE2_Y[i] = y - 6 + 10*256;
                    }
                    shakeStarted = true;
                    shake = -3;
                    return;
                }
            }
        }
        // Reached only when no shot was fired, so with bits 8 and 0x10 both set a refused shot can
        // start a pulse instead. The pulse is refused while bit 2 is set and a ball is held.
        if ((powerUps & 0x10) != 0 && attractTimer == 0) {
            if ((powerUps & 2) != 0 && Game.racket.heldBall != null) {
                return;
            }
            attractTimer = 10;
        }
    }
    
    /**
     * Enables the given feature bits and starts the state timer.
     */
    final void addPowerUps(int value) {
        // Ignored if any of the bits is already active, so a repeated pick-up does not restart the
        // timer. Values of 32 or more run one phase (state 1), smaller ones two (state 2).
        if ((value & powerUps) != 0) {
            return;
        }
        pendingPowerUps |= value;
        powerUps |= value;
        if (value >= 32) {
            state = 1;
        } else {
            state = 2;
        }
        stateTimer = 0;
    }

    /**
     * Draws the racket and its missiles on screen. Also handles some
     * timer-based display effects (flashing, shake, magnet).
     * @param g the graphics object to draw the racket on
     * @param top whether the racket is drawn at the top of the screen
     */
    final void render(Graphics g, boolean top) {
        // flashTimer advances only on screen 5 and repeats every 104 ticks. It blinks (hidden when
        // the count mod 6 is below 3) for ticks 0-11 and 52-63, is hidden for 12-51 and visible
        // for 64-103. For example, 110 gives 6, and 6 mod 6 is 0, so nothing is drawn. A hidden
        // frame skips the missiles too.
        if ((powerUps & 0x4000) != 0) {
            if (Game.screen == 5) {
                flashTimer++;
            }
            if (flashTimer % 104 < 12) {
                if ((flashTimer % 6) < 3) {
                    return;
                }
            } else {
                if (flashTimer % 104 < 52) {
                    return;
                }
                if (flashTimer % 104 < 64 && (flashTimer % 6) < 3) {
                    return;
                }
            }
        }

        g.setColor(0x00ffffff);
        int shakeY;
        // Recoil: from -3 the shake moves by shakeSpeed each frame until 0, so with speed 1 the
        // racket is drawn 2, then 1 px lower before settling. Because y is written below, the
        // collision box moves with it.
        if (shakeStarted) {
            shakeStarted = false;
            shake += shakeSpeed;
            shakeY = shake << 8;
        } else if (shake != 0){
            shake += shakeSpeed;
            shakeY = shake << 8;
        } else {
            shakeY = 0;
        }

        int off = 0;

        // A top racket sits at 6 px and uses sprite variant off = 1. On screens 50 and 51 the
        // bottom racket keeps its current y.
        if (top) {
            off = 1;
            y = 6*256 - shakeY;
        } else {
            if ((Game.screen != 50) && (Game.screen != 51)) {
                y = 46080 - shakeY;
            }
        }
        drawMissiles(g);

        int leftColor = 0x0012ffff, centerColor = 0x000444ff, rightColor = 0x0012ffff;
        // The outer and centre colours swap only when y is exactly at its rest position, so they
        // invert during recoil.
        if ((y == 46080) || ((y == 6*256) && top)) {
            leftColor = 0x000444ff;
            centerColor = 0x0012ffff;
            rightColor = 0x000444ff;
        }

        SpriteSheet.graphics = g;
        // An out-of-range size returns after the missiles are drawn but before any racket part.
        if ((size < 0) || (size >= 5)) {
            return;
        }
        SpriteSheet.frameIndex = 0;
        int left = (x >> 8) - (Game.racketWidths[size] / 2),
        right = (x >> 8) + (Game.racketWidths[size] / 2),
        yPos = y >> 8;
        int lineOffset = 0;
        if (top) {
            lineOffset = 6;
        }
        g.setColor(leftColor);
        g.drawLine(left + 6, yPos + lineOffset, right - 6, yPos + lineOffset);
        g.setColor(centerColor);
        g.drawLine(left + 6, yPos + 1 + lineOffset, right - 6, yPos + 1 + lineOffset);
        g.setColor(rightColor);
        g.drawLine(left + 6, yPos + 2 + lineOffset, right - 6, yPos + 2 + lineOffset);

        Game.drawingRacket = true;
        
        int shiftX = 0;
        if (top) {
            shiftX = 3;
        }

        if (size != 0) {
            // Middle tiles every 3 px fill between the end pieces. A 48 px racket gives (48 - 30)
            // / 3 = 6, so 7 tiles run from left + 15 to left + 33.
            int width = (Game.racketWidths[size] - 30) / 3;
            for (int i = 0; i < width + 1; i++) {
                racketImage.paintFrame(2,
                        shiftX + (left + 15 + (i * 3)),
                        yPos + 2,
                        off);
            }
            racketImage.paintFrame(1, shiftX + left + 13, yPos + 2, off + 0);
            racketImage.paintFrame(1, shiftX + right - 15, yPos + 2, off + 2);
        }
        int xPos = 0;
        int yOffset = 0;
        if (top) {
            xPos = 14;
            yOffset = 1;
        }
        // The right end piece uses off + 2 where the left one uses off.
        racketImage.paintFrame(0, left + xPos, yPos + yOffset, off + 0);
        racketImage.paintFrame(0, right - 13 + xPos, yPos + yOffset, off + 2);
        
        int topOffset = 0;
        if (top) {
            topOffset = -3;
        }
        // The reactor sprite shows at the trailing end: the left end when moving right, the right
        // end when moving left, and none at rest.
        if (velocity > 0) {
            reactorSprite.setAnimation(1);
            reactorSprite.setOrigin(((left + 3) << 8), ((yPos + 5 + topOffset) << 8));
            reactorSprite.draw(0, 0, 0, true, false);
        }
        if (velocity < 0) {
            reactorSprite.setAnimation(0);
            reactorSprite.setOrigin(((right - 4) << 8), ((yPos + 5 + topOffset) << 8));
            reactorSprite.draw(0, 0, 0, true, false);
        }

        if ((powerUps & 2) != 0) {
            // A toggle sets the one-shot animation 1 for one render; the next render sets
            // animation 0 again.
            if (magnetToggled) {
                magnetSprite.stopWhenDone = true;
                magnetSprite.setAnimation(1);
                magnetToggled = false;
            } else {
                magnetSprite.stopWhenDone = false;
                magnetSprite.setAnimation(0);
            }
            magnetSprite.setOrigin(((left + 0) << 8), ((yPos - 1 + topOffset) << 8));
            magnetSprite.draw(0, 0, 0, true, false);
            magnetSprite.setOrigin(((right - 12) << 8), ((yPos - 1 + topOffset) << 8));
            magnetSprite.draw(0, 0, 2, true, false);
            // While animIndex is 2, the beam appears only from subFrame 3, as two short segments
            // of width px from each end. Otherwise four coloured lines span the racket.
            if (magnetSprite.animIndex == 2) {
                if (magnetSprite.subFrame >= 3) {
                    int width = (Game.racketWidths[size] - 30) / 3;
                    if (width > 0) {
                        g.setColor(0xfffa2237);
                        g.drawLine(left + 0 + 12, yPos - 1, 12 + left + width, yPos + topOffset - 1);
                        g.setColor(0xfffa2237);
                        g.drawLine(right - 0 - 12 - width, yPos - 1, right - 0 - 12, yPos + topOffset - 1);
                        g.setColor(0xffff9664);
                        g.drawLine(left + 0 + 12, yPos, 12 + left + width, yPos + topOffset);
                        g.setColor(0xffff9664);
                        g.drawLine(right - 0 - 12 - width, yPos, right - 0 - 12, yPos + topOffset);
                        g.setColor(0xfffcdaff);
                        g.drawLine(left + 0 + 12, yPos + 1, 12 + left + width, yPos + topOffset + 1);
                        g.setColor(0xfffcdaff);
                        g.drawLine(right - 0 - 12 - width, yPos + 1, right - 0 - 12, yPos + topOffset + 1);
                        g.setColor(0xffc13239);
                        g.drawLine(left + 0 + 12, yPos + 2, 12 + left + width, yPos + topOffset + 2);
                        g.setColor(0xffc13239);
                        g.drawLine(right - 0 - 12 - width, yPos + 2, right - 0 - 12, yPos + topOffset + 2);
                    }
                }
            } else {
                g.setColor(0xfffa2237);
                g.drawLine(left + 0 + 12, yPos - 1, right - 13 + 1, yPos + topOffset - 1);
                g.setColor(0xffff9664);
                g.drawLine(left + 0 + 12, yPos, right - 13 + 1, yPos + topOffset);
                g.setColor(0xfffcdaff);
                g.drawLine(left + 0 + 12, yPos + 1, right - 13 + 1, yPos + topOffset + 1);
                g.setColor(0xffc13239);
                g.drawLine(left + 0 + 12, yPos + 2, right - 13 + 1, yPos + topOffset + 2);
            }
            
        }
        if ((powerUps & 8) != 0) {
            if (turretToggled) {
                turretSprite.stopWhenDone = true;
                turretSprite.setAnimation(1);
                turretToggled = false;
            } else {
                turretSprite.stopWhenDone = false;
                turretSprite.setAnimation(0);
            }
            turretSprite.setOrigin(((left + 3) << 8), ((yPos - 4 + topOffset) << 8));
            turretSprite.draw(0, 0, 0, true, false);
            turretSprite.setOrigin(((right - 13 + 1) << 8), ((yPos - 4 + topOffset) << 8));
            turretSprite.draw(0, 0, 2, true, false);
        }
        Game.drawingRacket = false;
    }

    /**
     * Returns the screen left boundary of the racket.
     * @return the screen left boundary
     */
    public final int getLeft() {
        return x - (racketWidth / 2);
    }

    /**
     * Returns the screen right boundary of the racket.
     * @return the screen right boundary
     */
    public final int getRight() {
        return x + (racketWidth / 2);
    }

    /**
     * Returns the screen top boundary of the racket.
     * @return the screen top boundary
     */
    public final int getTop() {
        return y;
    }

    /**
     * Returns the screen bottom boundary of the racket.
     * @return the screen bottom boundary
     */
    public final int getBottom() {
        // The collision box is 10 px tall, starting at y.
        return y + 2560;
    }
}
