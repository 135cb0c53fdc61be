package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GemSprite extends Entity {
   // Board representation constants
   public static final byte KIND_EMPTY = 7;
   
   public static final byte STATE_HIDDEN = 0;
   public static final byte STATE_WAITING = 1;
   public static final byte STATE_NEEDSTAND = 2;
   public static final byte STATE_IDLE = 3;
   public static final byte STATE_BLUE = 4;
   public static final byte STATE_RED = 5;
   public static final byte STATE_TOSMALL = 6;
   public static final byte STATE_EMPTY = 7;
   
   public boolean isDone() {
      return this.getState() == GemSprite.STATE_EMPTY
             || this.kind == GemSprite.KIND_EMPTY;
   }
   
   // Milliseconds before a timed state ends
   private short waitTime;
   
   // Board cell of this gem
   private byte targetX;
   private byte targetY;
   
   // Top of the board; drawing is clipped above it
   private short baseY;
   
   // Nonzero if gem wants a color cycling outline
   private byte blinking;
   // Nonzero if gem wants outline drawn at next paint
   private byte flashing;
   // Time gem last changed outline color
   private long lastFlashTime;
   // Outline color index
   private byte colorIndex;
   
   // Direction of a move (1 or -1)
   private byte randomDirection;
   // Nonzero if a move is vertical
   private byte randomDirectionDimension;
   
   // Nonzero if a moving gem stays instead of returning
   private byte autobounce;
   // Nonzero if a moving gem is on its way back
   private byte bounced;
   
   // Rows to drop when falling in
   private byte animationDelay;
   
   // Gem kind
   private byte kind;
   
   // Time gem last swapped frames
   private long lastFrameTime;
   private byte frameIndex;
   
   // Drawing position
   private short occupiedTop;
   private short occupiedLeft;
   
   // Start top of a fall
   private short verbInitial;
   // Distance of a move or fall
   private short verbLength;
   // Milliseconds a fall lasts
   private short verbDuration;
   
   // Gem image row to draw
   private byte blinkSize;
   private byte blinkPhase;
   // Time blinking started
   private long blinkEnd;
   // Time blink last swapped colors
   private long lastBlinkTime;
   
   // Static
   private static final int MAXBLINK = 2000;
   private static final int MAXTIMERINT = 2000;
   
   private static Image gemImage;
   
   private static Image gemBuffer;
   
   private static boolean initialized;
   
   private static int frameCount;
   private static int frameDelay;
   
   // Construct gem at position
   public GemSprite(GameBoard creator, byte x, byte y, short top) {
      this.baseY = ((Entity) creator).top;
      this.targetX = x;
      this.targetY = y;
   }
   
   public void setBlinking(boolean active) {
      this.blinking = active ? (byte) 1 : (byte) 0;
      this.markDirty();
   }
   
   public void setKind(byte kind, byte state) {
      this.kind = kind;
      this.setState(state);
   }
   
   public void startMove(boolean bounce, int x, int y) {
      this.autobounce = bounce ? (byte) 1 : (byte) 0;
      int vx = x;
      int vy = y;
      this.setState(STATE_BLUE);
      this.randomDirection = (byte) ((vx >= this.targetX && vy >= this.targetY) ? 1 : -1);
      this.randomDirectionDimension = (vx != this.targetX) ? (byte) 1 : (byte) 0;
   }
   
   public void startMoving(int delay, byte kind) {
      this.animationDelay = (byte) delay;
      this.setKind(kind, STATE_RED);
   }
   
   public void setBlinkState(boolean active, boolean phase) {
      if (active) {
         long now = System.currentTimeMillis();
         this.blinkPhase = phase ? (byte) 1 : (byte) 0;
         this.blinkEnd = now;
         this.lastBlinkTime = now;
         this.markDirty();
      } else {
         // Outline will process change
         if (this.blinkPhase == 0)
            this.markDirty();
         this.blinkPhase = 1;
         this.blinkEnd = 0;
      }
   }
   
   public void setState(byte state) {
      super.setState(state);
      switch (state) {
         case STATE_HIDDEN:
            this.setBlinking(false);
            break;
         case STATE_WAITING:
            this.waitTime = (short) resourceLoader.randomInt(MAXTIMERINT);
            break;
         case STATE_BLUE:
            this.occupiedLeft = this.left;
            this.occupiedTop = this.top;
            this.verbLength = this.width;
            this.bounced = 0;
            break;
         case STATE_RED:
            this.verbDuration = (short) (this.animationDelay * 100);
            this.verbLength = (short) (this.animationDelay * this.height);
            this.verbInitial = (short) (this.top - this.verbLength);
            this.occupiedTop = this.verbInitial;
            break;
         case 8:
            this.waitTime = (short) resourceLoader.randomInt(MAXTIMERINT);
            break;
         case STATE_NEEDSTAND:
         case STATE_IDLE:
         case STATE_TOSMALL:
            this.occupiedLeft = this.left;
            this.occupiedTop = this.top;
            
            long now = System.currentTimeMillis();
            this.frameIndex = 0;
            this.lastFrameTime = now;
            this.lastFlashTime = now;
            break;
      }
      this.setBlinkState(false, false);
      // Shrinking uses its own row, others the row of their kind
      if (state == STATE_TOSMALL)
         this.blinkSize = (byte) 14;
      else
         this.blinkSize = (byte) (this.kind * 2);
      this.markDirty();
   }
   
   // Changes presentation and triggers timer if appropriate
   public void onTick(long now) {
      long elapsed = now - this.stateTime;
      
      if (now - this.blinkEnd < MAXBLINK) {
         if (now - this.lastBlinkTime > 250) {
            // Alternate tick
            this.blinkPhase = (this.blinkPhase == 0) ? (byte) 1 : (byte) 0;
            this.lastBlinkTime = now;
            this.markDirty();
         }
      } else
         this.setBlinkState(false, false);
      if (this.blinking == 1 && now - this.lastFlashTime > 125) {
         // Cycle outline color
         this.colorIndex = (byte) ((this.colorIndex + 1) % 5);
         this.lastFlashTime = now;
         this.flashing = 1;
      }
      
      switch (this.getState()) {
         case STATE_WAITING:
            if (elapsed > this.waitTime)
               this.setState(STATE_NEEDSTAND);
            break;
         case STATE_RED:
            // Fall from start top towards the cell
            this.occupiedTop = (short) (this.verbInitial + elapsed * this.verbLength / this.verbDuration);
            if (this.occupiedTop >= this.top) {
               // Cap position
               this.occupiedTop = this.top;
               this.setState(STATE_NEEDSTAND);
            }
            this.markDirty();
            break;
         case STATE_BLUE:
            int distance = (int) ((elapsed * this.verbLength / 400) * this.randomDirection);
            int absDistance = Math.abs(distance);
            boolean bounceStart = false;
            
            // Ends move
            if (absDistance >= this.width) {
               // Snap to end
               distance = this.width * this.randomDirection;
               bounceStart = true;
            }
            
            // Update position
            if (this.randomDirectionDimension == 1)
               this.occupiedTop = (short) (this.top + distance - ((this.bounced == 1) ? (this.width * this.randomDirection) : (0)));
            else
               this.occupiedLeft = (short) (this.left + distance - ((this.bounced == 1) ? (this.width * this.randomDirection) : (0)));
            
            // Move back unless gem should stay
            if (bounceStart && this.autobounce == 0 && this.bounced == 0) {
               this.bounced = 1;
               this.randomDirection = (byte) (-this.randomDirection);
               
               this.stateTime = now;
            }
            
            this.markDirty();
            break;
         case STATE_TOSMALL:
            if (now - this.lastFrameTime > frameDelay) {
               this.frameIndex++;
               if (this.frameIndex >= frameCount) {
                  if (this.getState() == STATE_TOSMALL)
                     // Hide gem
                     this.frameIndex = (byte) frameCount;
                   else
                     // Restart animation
                     this.frameIndex = 0;
               }
               
               this.lastFrameTime = now;
               this.markDirty();
            }
            break;
         case STATE_IDLE:
            if (now - this.lastFrameTime > frameDelay) {
               this.frameIndex++;
               if (this.frameIndex >= frameCount)
                  this.frameIndex = 0;
               
               this.lastFrameTime = now;
               this.markDirty();
            }
            break;
         case STATE_EMPTY:
            this.markDirty();
            break;
         case 8:
            if (elapsed > this.waitTime)
               this.setState(STATE_HIDDEN);
            break;
      }
   }
   
   public void setPaused(boolean paused, long now) {
      if (!paused && this.pauseTime != 0) {
         // Add paused elapsed time to timers
         long delta = now - this.pauseTime;
         this.lastFlashTime += delta;
         this.lastFrameTime += delta;
         this.lastBlinkTime += delta;
         this.blinkEnd += delta;
      }
      
      super.setPaused(paused, now);
   }
   
   // Flag for repaint; outline is redrawn with it
   public void markDirty() {
      super.markDirty();
      this.flashing = this.blinking;
   }
   
   // Draw Gem exactly to where frames are copied
   public void paintGem(Graphics g) {
      if (this.dirty) {
         byte state = this.getState();
         
         if (state != STATE_BLUE) {
            // Fill cell with board background
            g.setColor(this.color);
            g.fillRect(this.left, this.top, this.width, this.height);
         }
            
         // Draw gem if appropriate
         if (this.kind != GemSprite.KIND_EMPTY) {
            switch (state) {
               case STATE_IDLE:
                  GemSprite.drawFrame(this, g, null, this.occupiedLeft, this.occupiedTop, this.blinkSize + ((this.blinkPhase == 0) ? (byte) 1 : (byte) 0), this.frameIndex);
                  break;
               case STATE_HIDDEN:
               case STATE_WAITING:
               case STATE_EMPTY:
                  // Only board background
                  break;
               case STATE_TOSMALL:
                  if (this.frameIndex < frameCount)
                     GemSprite.drawFrame(this, g, null, this.occupiedLeft, this.occupiedTop, this.blinkSize + ((this.blinkPhase == 0) ? (byte) 1 : (byte) 0), this.frameIndex);
                  break;
               default:
                  GemSprite.drawFrame(this, g, null, this.occupiedLeft, this.occupiedTop, this.blinkSize + ((this.blinkPhase == 0) ? (byte) 1 : (byte) 0), this.frameIndex);
                  break;
            }
         }
            
         // Flag that drawing is caught up with current state
         this.dirty = false;
      }
      
      if (this.flashing == 1) {
         g.setColor(GameScreen.scoreColors[this.colorIndex]);
         g.drawRect(this.left, this.top, this.width - 1, this.height - 1);
         
         this.flashing = 0;
      }
   }
   
   //// Local operations
   
   public static int init() throws IOException {
      if (!initialized) {
         frameCount = 8;
         frameDelay = 125;
         loadGemImage();
         initialized = true;
      }
      return getFrameWidth();
   }
   
   public static void loadGemImage() throws IOException {
      if (gemImage == null)
         gemImage = GameCanvas.getInstance().loadImage("/gem.png");
   }
   
   //// Image utilities
   
   // Obtain gem frame width
   public static int getFrameWidth() {
      return gemImage.getWidth() / 8;
   }
   
   public static void drawFrame(GemSprite ractor, Graphics g, Image buff, int x, int y, int kind, int frame) {
      GemSprite.drawWithBackground(ractor, g, buff, x, y, kind, frame);
   }
   
   // Straight blit with height clip
   private static void drawStrip(GemSprite ractor, Graphics g, int x, int y, int kind, int frame) {
      int size = GemSprite.gemImage.getWidth() / GemSprite.frameCount;
      short min = (ractor != null) ? (short) ractor.baseY : 0;
      int top = Math.max(min, y);
      int height = (y < min) ? (size + (y - min)) : size;
      
      if (height > 0)
         resourceLoader.drawImageClipped(g, GemSprite.gemImage, 
                                         x, top, size, height, 
                                         frame * size, kind * size + top - y);
   }
   
   // Overlays gem image on a background in a buffer
   private static void drawWithBackground(GemSprite ractor, Graphics g, Image bottom, int x, int y, int kind, int frame) {
      if (ractor != null && (ractor.getState() == STATE_BLUE || ractor.getState() == STATE_RED)) {
         // Moving gems are drawn directly
         GemSprite.drawStrip(ractor, g, x, y, kind, frame);
         return;
      }
      
      int size = GemSprite.gemImage.getWidth() / GemSprite.frameCount;
      
      if (GemSprite.gemBuffer == null)
         GemSprite.gemBuffer = Image.createImage(size, size);
      
      // Compose in buffer
      Graphics back = GemSprite.gemBuffer.getGraphics();
      if (bottom != null) {
         // Copy the background under the gem
         back.drawImage(bottom, -x, -y, Graphics.TOP | Graphics.LEFT);
      } else if (ractor != null) {
         // Board backing
         back.setColor(ractor.color);
         back.fillRect(0, 0, size, size);
      }
      
      // Surface gem
      back.drawImage(GemSprite.gemImage, -(frame * size), -(kind * size), Graphics.TOP | Graphics.LEFT);
      
      // Copy buffer to target
      g.drawImage(GemSprite.gemBuffer, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
