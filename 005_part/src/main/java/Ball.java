/*
 * Moves one ball across a walled field using integer position, velocity and speed, and rescales
 * the velocity to the ball's speed through clampSpeed after every change of direction or speed.
 * update is called once per frame. It picks the sprite animation from Paddle and Game flags,
 * advances the position and bounces the ball off the left, right and top walls. tryBounce and
 * intersects handle paddle contact, and reflectOff handles a hit on a grid cell. Each bounce
 * raises speed, and the ball reads and writes static state held in Game and Paddle, such as
 * bounceFlag, borderColor and the paddle effect timer.
 */
import javax.microedition.lcdui.Graphics;

class Ball {
   int x;
   int y;
   int dx;
   int dy;
   /**
    * Counts update calls while soundReady is false and sets soundReady at 15. Because intersects
    * clears soundReady after playing the hit sound, that sound plays at most once per 15 updates.
    */
   int soundTimer = 0;
   boolean soundReady = false;
   /**
    * Sets halfSize in the constructor. The values 3072 and 3073 select other animations and a
    * faster scaling in clampSpeed, and 3073 also makes reflectOff do nothing.
    */
   int kind;
   int halfSize;
   int speed;
   AnimationPlayer sprite;
   boolean paused = false;
   boolean armed;
   int hitCount;
   /**
    * Set to 6 by each wall or cell bounce and counted down by update, which switches the animation
    * at 6 and 3 and returns to the default animation once it reaches 0.
    */
   int bounceFrames = 0;
   /**
    * When true, update shows animation 7, and wall bounces leave Game.borderColor unchanged.
    */
   boolean attached;
   int originX;
   int originY;

   Ball(int x, int y, int dx, int dy) {
      this.x = x;
      this.originX = x;
      this.y = y;
      this.originY = y;
      this.dx = dx;
      this.dy = dy;
      // A kind of 2304 gives a halfSize of 1152, which is the half-extent the four edge getters
      // add or subtract.
      this.kind = 2304;
      this.halfSize = this.kind / 2;
      // Demo mode and fixed speed always use 1536. Otherwise the first ball after
      // Game.useBaseSpeed is set gets 960 + 5 * level and clears the flag, so later balls take
      // Game.nextBallSpeed(); at level 4 that first speed is 980.
      if (!Game.demoMode && !Effects.fixedSpeed) {
         if (Game.useBaseSpeed) {
            this.speed = 960 + 5 * Game.level;
            Game.useBaseSpeed = false;
         } else {
            this.speed = Game.nextBallSpeed();
         }
      } else {
         this.speed = 1536;
      }

      this.attached = false;
      // A ball created at rest keeps dx and dy at zero, because clampSpeed would otherwise force
      // dy to 960 and give it a velocity.
      if (this.dx != 0 || this.dy != 0) {
         this.clampSpeed();
      }

      this.sprite = new AnimationPlayer(Game.ballSprites);
   }

   /**
    * Copies position, velocity, kind, halfSize and speed, resets the origin to the copied position
    * and creates a separate sprite player. attached, bounceFrames and soundReady keep their
    * default values of false or 0.
    */
   Ball(Ball other, int tag) {
      this.x = other.x;
      this.y = other.y;
      this.originX = this.x;
      this.originY = this.y;
      this.dx = other.dx;
      this.dy = other.dy;
      this.kind = other.kind;
      this.halfSize = other.halfSize;
      this.speed = other.speed;
      this.sprite = new AnimationPlayer(Game.ballSprites);
   }

   /**
    * Reverses vertical motion and sets the horizontal velocity from the hit offset. It refuses
    * when dy points against movingDown (upward while movingDown, or downward while not); dy of 0
    * passes either way.
    */
   boolean tryBounce(int offset, int position, boolean movingDown) {
      if (this.dy < 0 && movingDown) {
         return false;
      } else if (this.dy > 0 && !movingDown) {
         return false;
      } else {
         // The offset is scaled by 5/4 with integer division, so an offset of 100 gives dx 125 and
         // -3 gives -3; clampSpeed then limits the slope and rescales to speed.
         this.dx = offset * 5 / 4;
         this.dy = -this.dy;
         if (Game.bounceFlag == 0) {
            Game.bounceFlag = 1;
         }

         // At level 10 each paddle bounce adds 12 + 5 = 17 to speed before clampSpeed rescales the
         // velocity.
         this.speed = this.speed + 12 + Game.level / 2;
         this.clampSpeed();
         return true;
      }
   }

   /**
    * Flips dx, dy or both depending on which bits of hitMask are set and the direction the ball is
    * travelling, then raises speed and rescales. A ball of kind 3073 passes through unchanged.
    */
   void reflectOff(int hitMask, int cellWidth, int cellHeight) {
      if (this.kind != 3073) {
         // The direction is read before any component is flipped, so the switch below sees the
         // approach direction.
         byte direction = this.getDirection();
         // Shifts the position so that it is measured from the left and top wall bounds used in
         // update. The modulo by cell size then gives the ball's offset inside a cell; the shift
         // is undone after rescaling.
         this.x -= 2816;
         this.y -= 7680;
         this.hitCount = 0;
         this.bounceFrames = 6;
         if (Game.bounceFlag == 0) {
            Game.bounceFlag = 1;
         }

         this.speed = this.speed + 16 + Game.level / 2;
         // For single-bit masks 1, 2, 4 and 8, one approach direction compares the in-cell offsets
         // and flips dy when the horizontal offset is smaller, otherwise dx. Two directions flip
         // one fixed axis, and the fourth leaves the velocity alone. Masks 3, 5, 10 and 12 flip
         // one axis chosen by direction. Masks 6, 9 and all masks with three or four bits flip
         // both axes, and any other value flips nothing but still speeds up.
         switch(hitMask) {
         case 1:
            switch(direction) {
            case 1:
               // For example, with cellWidth and cellHeight of 4096, a left offset of 300 and a
               // top offset of 1000 flip dy; offsets of 2000 and 1000 flip dx.
               if (this.getLeft() % cellWidth < this.getTop() % cellHeight) {
                  this.dy = -this.dy;
               } else {
                  this.dx = -this.dx;
               }
               break;
            case 2:
               this.dy = -this.dy;
               break;
            case 4:
               this.dx = -this.dx;
               break;
            default:
               break;
            }
            break;
         case 2:
            switch(direction) {
            case 1:
               this.dy = -this.dy;
               break;
            case 2:
               if (this.getRight() % cellWidth < this.getTop() % cellHeight) {
                  this.dy = -this.dy;
               } else {
                  this.dx = -this.dx;
               }
               break;
            case 8:
               this.dx = -this.dx;
               break;
            default:
               break;
            }
            break;
         case 3:
            switch(direction) {
            case 1:
            case 2:
               this.dy = -this.dy;
               break;
            case 4:
            case 8:
               this.dx = -this.dx;
               break;
            default:
               break;
            }
            break;
         case 4:
            switch(direction) {
            case 1:
               this.dx = -this.dx;
               break;
            case 4:
               if (this.getLeft() % cellWidth < this.getBottom() % cellHeight) {
                  this.dy = -this.dy;
               } else {
                  this.dx = -this.dx;
               }
               break;
            case 8:
               this.dy = -this.dy;
               break;
            default:
               break;
            }
            break;
         case 5:
            switch(direction) {
            case 1:
            case 4:
               this.dx = -this.dx;
               break;
            case 2:
            case 8:
               this.dy = -this.dy;
               break;
            default:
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
            this.dx = -this.dx;
            this.dy = -this.dy;
            break;
         case 8:
            switch(direction) {
            case 2:
               this.dx = -this.dx;
               break;
            case 4:
               this.dy = -this.dy;
               break;
            case 8:
               if (this.getRight() % cellWidth < this.getBottom() % cellHeight) {
                  this.dy = -this.dy;
               } else {
                  this.dx = -this.dx;
               }
               break;
            default:
               break;
            }
            break;
         case 10:
            switch(direction) {
            case 1:
            case 4:
               this.dy = -this.dy;
               break;
            case 2:
            case 8:
               this.dx = -this.dx;
               break;
            default:
               break;
            }
            break;
         case 12:
            switch(direction) {
            case 1:
            case 2:
               this.dx = -this.dx;
               break;
            case 4:
            case 8:
               this.dy = -this.dy;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         this.clampSpeed();
         this.x += 2816;
         this.y += 7680;
      }
   }

   // limits the horizontal slope and rescales the velocity vector to the current speed
   void clampSpeed() {
      // A floor of 512 is applied before rescaling, so the velocity length never drops below that.
      if (this.speed < 512) {
         this.speed = 512;
      }

      // Forcing dy to 960 keeps the slope division below defined and guarantees vertical motion.
      if (this.dy == 0) {
         this.dy = 960;
      }

      // The slope |dx/dy| is capped at 4. With dx 5000 and dy 1000, (5000 << 8) / 1000 = 1280
      // exceeds 1024, so dx becomes 1000 * 1024 >> 8 = 4000 with its sign kept.
      if (Math.abs((this.dx << 8) / this.dy) > 1024) {
         this.dx = Game.sign(this.dx) * (Math.abs(this.dy) * 1024 >> 8);
      }

      // The velocity is divided by this length and multiplied by speed. If the length is 5000 for
      // dx 3000 and dy 4000, a speed of 1000 gives dx 600 and dy 800.
      int length = Game.sqrt(this.dx * this.dx + this.dy * this.dy);
      // Kinds 3072 and 3073 are scaled to speed + 256, so they move faster than other balls at the
      // same speed value.
      if (this.kind != 3072 && this.kind != 3073) {
         this.dx = this.speed * this.dx / length;
         this.dy = this.speed * this.dy / length;
      } else {
         this.dx = (this.speed + 256) * this.dx / length;
         this.dy = (this.speed + 256) * this.dy / length;
      }

   }

   /**
    * Runs once per frame. It updates the sound cooldown, chooses animations, corrects a zero
    * velocity component, caps speed, moves the ball and handles at most one wall bounce.
    */
   void update() {
      if (!this.soundReady) {
         ++this.soundTimer;
      }

      if (this.soundTimer == 15) {
         this.soundReady = true;
         this.soundTimer = 0;
      }

      // While the paddle effect is active (timer above 0 or pending), animation 5 or 1 is shown
      // and the glow is cancelled. Otherwise the animation depends on kind, attachment and
      // bounceFrames, and the shadow ball mirrors each choice except the glow steps.
      if (Paddle.effectTimer <= 0 && !Paddle.effectPending) {
         Paddle.effectPending = false;
         if (this.kind != 3072 && this.kind != 3073) {
            if (this.attached) {
               this.sprite.setAnimation(7);
               if (Game.instance.shadowBall != null) {
                  Game.instance.shadowBall.sprite.setAnimation(7);
               }

               this.bounceFrames = 0;
            } else if (this.bounceFrames == 0) {
               this.sprite.setAnimation(0);
               if (Game.instance.shadowBall != null) {
                  Game.instance.shadowBall.sprite.setAnimation(0);
               }
            } else {
               // The glow shows animation 4 on the first frame and animation 3 three frames later.
               // After six frames bounceFrames reaches 0, and the next update restores animation
               // 0.
               if (this.bounceFrames == 6) {
                  this.sprite.setAnimation(4);
               } else if (this.bounceFrames == 3) {
                  this.sprite.setAnimation(3);
               }

               --this.bounceFrames;
            }
         } else {
            if (this.kind == 3072) {
               this.sprite.setAnimation(2);
               if (Game.instance.shadowBall != null) {
                  Game.instance.shadowBall.sprite.setAnimation(2);
               }
            } else {
               this.sprite.setAnimation(6);
               if (Game.instance.shadowBall != null) {
                  Game.instance.shadowBall.sprite.setAnimation(6);
               }
            }

            this.bounceFrames = 0;
         }
      } else {
         if (Paddle.effectAlt) {
            this.sprite.setAnimation(5);
            if (Game.instance.shadowBall != null) {
               Game.instance.shadowBall.sprite.setAnimation(5);
            }
         } else {
            this.sprite.setAnimation(1);
            if (Game.instance.shadowBall != null) {
               Game.instance.shadowBall.sprite.setAnimation(1);
            }
         }

         this.bounceFrames = 0;
      }

      if (!Game.demoMode) {
         // Outside demo mode a zero component is nudged to 10, and the ball does not move on that
         // frame.
         if (this.dy == 0) {
            this.dy += 10;
            System.out.println("_dy=0");
            return;
         }

         if (this.dx == 0) {
            this.dx += 10;
            System.out.println("_dx=0");
            return;
         }
      }

      // Speed is capped at 2048 and held at 2048 while the paddle effect timer runs. dx and dy
      // only follow the new speed at the next clampSpeed.
      if (this.speed > 2048 || Paddle.effectTimer > 0) {
         this.speed = 2048;
      }

      this.y += Game.sign(this.y) * this.dy;
      this.x += Game.sign(this.x) * this.dx;
      // Only the left, right and top walls are tested, and the else-if chain handles one bounce
      // per frame. Each bounce moves the ball just inside the wall, reverses the matching
      // component, adds 12 + level/2 to speed and rescales.
      if (this.x - this.halfSize <= 2816) {
         this.bounceFrames = 6;
         System.out.println("GLOW 1 = " + this.bounceFrames);
         this.x = 2816 + this.halfSize;
         this.dx = -this.dx;
         this.speed = this.speed + 12 + Game.level / 2;
         if (!this.attached) {
            // Only an unattached ball changes the border colour, to the entry at
            // Game.borderColorIndex.
            Game.borderColor = Game.borderColors[Game.borderColorIndex];
         }

         this.clampSpeed();
      } else if (this.x + this.halfSize >= 42752) {
         this.bounceFrames = 6;
         System.out.println("GLOW 1 = " + this.bounceFrames);
         this.x = 42752 - this.halfSize;
         this.dx = -this.dx;
         this.speed = this.speed + 12 + Game.level / 2;
         if (Game.bounceFlag == 0) {
            Game.bounceFlag = 1;
         }

         if (!this.attached) {
            Game.borderColor = Game.borderColors[Game.borderColorIndex];
         }

         this.clampSpeed();
      } else if (this.y - this.halfSize <= 7680) {
         this.bounceFrames = 6;
         System.out.println("GLOW1 = " + this.bounceFrames);
         this.y = 7680 + this.halfSize;
         this.dy = -this.dy;
         this.speed = this.speed + 12 + Game.level / 2;
         if (Game.bounceFlag == 0) {
            Game.bounceFlag = 1;
         }

         if (!this.attached) {
            Game.borderColor = Game.borderColors[Game.borderColorIndex];
         }

         this.clampSpeed();
      }

   }

   void draw(Graphics graphics) {
      // The ball is drawn only while y >> 8 is below 200, so a ball at or past that row is not
      // rendered.
      if (this.y >> 8 < 200) {
         this.sprite.setPosition(this.x, this.y);
         this.sprite.draw(0, 0, 0, true, false);
      }

   }

   /**
    * Returns 1 for down-right, 2 for down-left, 4 for up-right and 8 for up-left. A zero dx counts
    * as leftward and a zero dy as upward.
    */
   public final byte getDirection() {
      if (this.dx > 0) {
         return (byte)(this.dy > 0 ? 1 : 4);
      } else {
         return (byte)(this.dy > 0 ? 2 : 8);
      }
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
    * Uses an axis-aligned overlap test in which touching edges count as a hit. As a side effect it
    * plays sound 11 when the cooldown from update allows and restarts that cooldown.
    */
   public boolean intersects(Paddle paddle) {
      int left = Math.max(this.getLeft(), paddle.getLeft());
      int top = Math.max(this.getTop(), paddle.getTop());
      int right = Math.min(this.getRight(), paddle.getRight());
      int bottom = Math.min(this.getBottom(), paddle.getBottom());
      if (left > right) {
         return false;
      } else if (top > bottom) {
         return false;
      } else {
         if (this.soundReady) {
            Game.playSound(11, 1);
            System.out.println("SUNETTT");
            this.soundReady = false;
         }

         return true;
      }
   }
}
