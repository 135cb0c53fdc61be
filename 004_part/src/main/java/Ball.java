/*
 * Simulates one ball in fixed point with 8 fractional bits. A constructor picks its starting
 * speed. update picks the animation, moves the ball and bounces it off the left, right and top
 * walls. bounceOff and bounceOffRacket turn its velocity after block or racket contact. Each
 * bounce that is taken adds to speed and then calls normalizeSpeed, which rescales (dx, dy) to
 * that speed, so the velocity's length follows speed after every bounce. Several bounces also
 * start the rally by moving Game.rallyState from 0 to 1, and update copies most animation choices
 * onto Game.instance.twinBall.
 */
import javax.microedition.lcdui.Graphics;

class Ball {

    /**
     * Centre of the ball; x >> 8 and y >> 8 give pixels, as draw shows.
     */
    int x;
    int y;
    int dx;
    int dy;
    int kind;
    /**
     * Half the side of the square collision box, set to kind / 2 at construction (2304 / 2 = 1152,
     * i.e. 4.5 px).
     */
    int halfSize;
    /**
     * Target length of (dx, dy). normalizeSpeed keeps it at 512 or more, and update caps it at
     * 2304.
     */
    int speed;
    AnimatedSprite view;
    boolean active = false;
    boolean hit;
    int hitCount;
    /**
     * Frames left in the bounce animation. Bounces set it to 6 and update counts it down.
     */
    int bounceFrames = 0;
    boolean grounded;
    int lastX;
    int lastY;

    Ball(int x, int y, int dx, int dy) {
        this.x = x;
        this.lastX = x;
        this.y = y;
        this.lastY = y;
        this.dx = dx;
        this.dy = dy;
        this.kind = 2304;
        this.halfSize = this.kind / 2;
        // Starting speed: fixedSpeed or Board.hasGoal give 1408. Otherwise a pending level start
        // gives 1024 + 5 * level (level 4 gives 1044) and clears the flag, so only the first ball
        // built after it is set gets that speed. All other balls take Game.getBallSpeed().
        if (Game.fixedSpeed || Board.hasGoal) {
            this.speed = 1408;
        } else if (Game.levelStartPending) {
            this.speed = 1024 + 5 * Game.level;
            Game.levelStartPending = false;
        } else {
            this.speed = Game.getBallSpeed();
        }
        this.grounded = false;
        // A ball built with zero velocity keeps it, because normalizeSpeed would force dy to 1024.
        if (this.dx != 0 || this.dy != 0) {
            normalizeSpeed();
        }
        this.view = new AnimatedSprite(Game.ballSprites);
    }

    /**
     * Copies position, velocity, kind, halfSize and speed. Fields not copied, such as grounded,
     * hitCount and bounceFrames, keep their defaults, and lastX/lastY start at the copied
     * position.
     */
    Ball(Ball other, int group) {
        this.x = other.x;
        this.y = other.y;
        this.lastX = this.x;
        this.lastY = this.y;
        this.dx = other.dx;
        this.dy = other.dy;
        this.kind = other.kind;
        this.halfSize = other.halfSize;
        this.speed = other.speed;
        this.view = new AnimatedSprite(Game.ballSprites);
    }

    /**
     * Returns false and changes nothing when the ball moves the wrong way: with falling true a
     * ball with dy < 0 is refused, and with falling false one with dy > 0 is refused. Otherwise dx
     * becomes 5/4 of the given dx (400 gives 500), dy flips, speed grows by 12 + level / 2 (level
     * 6 adds 15), and normalizeSpeed rescales the result.
     */
    final boolean bounceOffRacket(int dx, int racketVelocity, boolean falling) {
        if (this.dy < 0 && falling) {
            return false;
        }
        if (this.dy > 0 && !falling) {
            return false;
        }
        this.dx = 5 * dx / 4;
        this.dy = -this.dy;
        if (Game.rallyState == 0) {
            Game.rallyState = 1;
        }
        this.speed += 12 + Game.level / 2;
        normalizeSpeed();
        return true;
    }

    final void bounceOff(int hitMask, int cellWidth, int cellHeight) {
        // A kind 3073 ball ignores block contact and keeps its course and speed.
        if (this.kind == 3073) {
            return;
        }
        // The heading is taken before any flip, so every case below reacts to the incoming
        // direction.
        byte heading = getDirection();
        // work in coordinates relative to the playfield origin
        this.x -= 11 * 256;
        this.y -= 22 * 256;
        this.hitCount = 0;
        this.bounceFrames = 6;
        if (Game.rallyState == 0) {
            Game.rallyState = 1;
        }
        this.speed += 16 + Game.level / 2;
        // Single-bit masks 1, 2, 4 and 8 flip one axis for two headings, settle a third by
        // comparing edge offsets inside the cell (left offset 3000 against top offset 500 flips
        // dx, 500 against 3000 flips dy) and leave the fourth unchanged. Masks 3, 5, 10 and 12
        // flip one axis chosen by heading. Masks 6, 9 and those with three or four bits reverse
        // both. Mask 0 changes no direction but still adds speed and renormalizes.
        switch (hitMask) {
            default:
                break;
            case 1:
                switch (heading) {
                    default:
                        break;
                    case 4:
                        dx = -dx;
                        break;
                    case 1:
                        if (getLeft() % cellWidth >= getTop() % cellHeight) {
                            dx = -dx;
                        } else {
                            dy = -dy;
                        }
                        break;
                    case 2:
                        dy = -dy;
                        break;
                }
                break;

            case 2:
                switch (heading) {
                    default:
                        break;
                    case 8:
                        dx = -dx;
                        break;
                    case 2:
                        if (getRight() % cellWidth >= getTop() % cellHeight) {
                            dx = -dx;
                        } else {
                            dy = -dy;
                        }
                        break;
                    case 1:
                        dy = -dy;
                        break;
                }
                break;

            case 3:
                switch (heading) {
                    default:
                        break;
                    case 4:
                    case 8:
                        dx = -dx;
                        break;
                    case 1:
                    case 2:
                        dy = -dy;
                        break;
                }
                break;

            case 4:
                switch (heading) {
                    case 8:
                        dy = -dy;
                        break;
                    case 4:
                        if (getLeft() % cellWidth >= getBottom() % cellHeight) {
                            dx = -dx;
                        } else {
                            dy = -dy;
                        }
                        break;
                    case 1:
                        dx = -dx;
                        break;
                }
                break;

            case 5:
                switch (heading) {
                    case 2:
                    case 8:
                        dy = -dy;
                        break;
                    case 1:
                    case 4:
                        dx = -dx;
                        break;
                }
                break;

            case 6:
            case 7:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
                dx = -dx;
                dy = -dy;
                break;

            case 8:
                switch (heading) {
                    default:
                        break;
                    case 4:
                        dy = -dy;
                        break;
                    case 8:
                        if (getRight() % cellWidth >= getBottom() % cellHeight) {
                            dx = -dx;
                        } else {
                            dy = -dy;
                        }
                        break;
                    case 2:
                        dx = -dx;
                        break;
                }
                break;

            case 10:
                switch (heading) {
                    case 1:
                    case 4:
                        dy = -dy;
                        break;
                    case 2:
                    case 8:
                        dx = -dx;
                        break;
                }
                break;

            case 12:
                switch (heading) {
                    case 1:
                    case 2:
                        dx = -dx;
                        break;
                    case 4:
                    case 8:
                        dy = -dy;
                        break;
                }
                break;
        }
        // normalizeSpeed reads and writes only speed, dx and dy, so it can run before x and y are
        // shifted back to screen coordinates.
        normalizeSpeed();
        this.x += 11 * 256;
        this.y += 22 * 256;
        return;
    }

    final void normalizeSpeed() {
        if (this.speed < 512) {
            this.speed = 512;
        }
        // A zero dy would make the slope test below divide by zero, so it becomes 1024.
        if (this.dy == 0) {
            this.dy = 1024;
        }
        // Caps the slope at 4:1. A (dx << 8) / dy above 1024 means |dx| > 4|dy|, and dx is then
        // set to 4|dy| signed by Game.sign(dx). For example, dx 3000 with dy 500 gives 1536, so dx
        // becomes 2000.
        if (Math.abs((this.dx << 8) / this.dy) > 1024) {
            this.dx = Game.sign(this.dx) * (Math.abs(this.dy) * 1024 >> 8);
        }
        int d = Game.sqrt(this.dx * this.dx + this.dy * this.dy);
        // Kinds 3072 and 3073 travel at speed + 256. Integer division by the length d can leave
        // the result slightly short of the target.
        if (this.kind == 3072 || this.kind == 3073) {
            this.dx = (this.speed + 256) * this.dx / d;
            this.dy = (this.speed + 256) * this.dy / d;
        } else {
            this.dx = this.speed * this.dx / d;
            this.dy = this.speed * this.dy / d;
        }
    }

    /**
     * Animation precedence is: lock state (5 with lockAll, else 1), then kind 3072 or 3073 (2 or
     * 6), then grounded (7), then the idle loop 0 or the bounce countdown. In every case except
     * the countdown, the same animation is set on Game.instance.twinBall.
     */
    final void update() {
        if (Racket.lockTimer > 0 || Racket.lockTurrets) {
            if (Racket.lockAll) {
                this.view.setAnimation(5);
                if (Game.instance.twinBall != null) {
                    Game.instance.twinBall.view.setAnimation(5);
                }
            } else {
                this.view.setAnimation(1);
                if (Game.instance.twinBall != null) {
                    Game.instance.twinBall.view.setAnimation(1);
                }
            }
            this.bounceFrames = 0;
        } else {
            Racket.lockTurrets = false;
            if (this.kind == 3072 || this.kind == 3073) {
                if (this.kind == 3072) {
                    this.view.setAnimation(2);
                    if (Game.instance.twinBall != null) {
                        Game.instance.twinBall.view.setAnimation(2);
                    }
                } else {
                    this.view.setAnimation(6);
                    if (Game.instance.twinBall != null) {
                        Game.instance.twinBall.view.setAnimation(6);
                    }
                }
                this.bounceFrames = 0;
            } else if (this.grounded) {
                this.view.setAnimation(7);
                if (Game.instance.twinBall != null) {
                    Game.instance.twinBall.view.setAnimation(7);
                }
                this.bounceFrames = 0;
            } else if (this.bounceFrames == 0) {
                this.view.setAnimation(0);
                if (Game.instance.twinBall != null) {
                    Game.instance.twinBall.view.setAnimation(0);
                }
            } else {
                // bounceFrames counts down the frames of the bounce animation
                if (this.bounceFrames == 6) {
                    // Animation 4 starts on the first bounce frame and 3 at the midpoint, so the
                    // bounce lasts 6 frames.
                    this.view.setAnimation(4);
                } else if (this.bounceFrames == 3) {
                    this.view.setAnimation(3);
                }
                this.bounceFrames--;
            }
        }
        // Unless fixedSpeed is set, a zero component is nudged by 10 and the ball does not move
        // this frame.
        if (!Game.fixedSpeed && this.dy == 0) {
            this.dy += 10;
            System.out.println("_dy=0");
            return;
        }
        if (!Game.fixedSpeed && this.dx == 0) {
            this.dx += 10;
            System.out.println("_dx=0");
            return;
        }
        // While Racket.lockTimer runs, speed is set to 2304 whatever it was, and otherwise capped
        // there. The new value only shapes velocity at the next normalizeSpeed.
        if (this.speed > 2304 || Racket.lockTimer > 0) {
            this.speed = 2304;
        }
        this.y += Game.sign(this.y) * this.dy;
        this.x += Game.sign(this.x) * this.dx;
        // The wall checks are exclusive, so in a corner only one wall is handled this frame and
        // the other on a later one. Each places the ball touching its wall (left at 11 px, right
        // at 167 px, top at 22 px), flips the matching component and adds 12 + level / 2 to speed.
        // There is no bottom wall.
        if (this.x - this.halfSize <= 11 * 256) {
            this.bounceFrames = 6;
            this.x = 11 * 256 + this.halfSize;
            this.dx = -this.dx;
            this.speed += 12 + Game.level / 2;
            if (!this.grounded) {
                // Wall contact takes a new Game.borderColor from the current index unless the ball
                // is grounded.
                Game.borderColor = Game.borderColors[Game.borderColorIndex];
            }
            normalizeSpeed();
        } else if (this.x + this.halfSize >= 167 * 256) {
            this.bounceFrames = 6;
            this.x = 167 * 256 - this.halfSize;
            this.dx = -this.dx;
            this.speed += 12 + Game.level / 2;
            if (Game.rallyState == 0) {
                Game.rallyState = 1;
            }
            if (!this.grounded) {
                Game.borderColor = Game.borderColors[Game.borderColorIndex];
            }
            normalizeSpeed();
        } else if (this.y - this.halfSize <= 22 * 256) {
            this.bounceFrames = 6;
            this.y = 22 * 256 + this.halfSize;
            this.dy = -this.dy;
            this.speed += 12 + Game.level / 2;
            if (Game.rallyState == 0) {
                Game.rallyState = 1;
            }
            if (!this.grounded) {
                Game.borderColor = Game.borderColors[Game.borderColorIndex];
            }
            normalizeSpeed();
        }
    }

    final void draw(Graphics g) {
        // Draws at the fixed-point centre only while the pixel y is below 189.
        if (this.y >> 8 < 189) {
            this.view.setOrigin(this.x, this.y);
            this.view.draw(0, 0, 0, true, false);
        }
    }

    /**
     * Heading codes with y growing downward: 1 is right-down, 4 right-up, 2 left-down and 8
     * left-up. A zero dx counts as left and a zero dy as up.
     */
    public final byte getDirection() {
        if (this.dx > 0) {
            if (this.dy > 0) {
                return 1;
            }
            return 4;
        }
        if (this.dy > 0) {
            return 2;
        }
        return 8;
    }

    public final int getLeft() {
        return this.x - this.halfSize;
    }

    public final int getRight() {
        return this.x + this.halfSize;
    }

    public final int getTop() {
        return this.y - this.halfSize;
    }

    public final int getBottom() {
        return this.y + this.halfSize;
    }

    /**
     * Box overlap in fixed point. Touching edges (cl == cr or ct == cb) count as a hit. Every call
     * that finds overlap also plays sound 40, so two checks of one contact play it twice.
     */
    public final boolean collidesWith(Racket r) {
        int cl = Math.max(this.getLeft(), r.getLeft());
        int ct = Math.max(this.getTop(), r.getTop());
        int cr = Math.min(this.getRight(), r.getRight());
        int cb = Math.min(this.getBottom(), r.getBottom());
        if (cl > cr) {
            return false;
        }
        if (ct > cb) {
            return false;
        }
        Game.playSound(40, 1);
        return true;
    }
}
