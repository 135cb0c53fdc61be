package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One board cell's gem. onTick drives its state machine and paintGem draws it only when dirty.
 */
public final class GemSprite extends Entity {
   // Board representation constants
   public static final byte KIND_EMPTY = 7;
   
   public static final byte STATE_HIDDEN = 0;
   public static final byte STATE_WAITING = 1;
   public static final byte STATE_STANDING = 2;
   public static final byte STATE_SPINNING = 3;
   public static final byte STATE_MOVING = 4;
   public static final byte STATE_FALLING = 5;
   public static final byte STATE_SHRINKING = 6;
   public static final byte STATE_EMPTY = 7;
   
   /**
    * A cell counts as empty by either its state or its kind.
    */
   public boolean isEmpty() {
      return this.getState() == GemSprite.STATE_EMPTY
             || this.kind == GemSprite.KIND_EMPTY;
   }
   
   // Milliseconds before a timed state ends
   private short waitTime;
   
   // Board cell of this gem
   private byte row;
   private byte col;
   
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
   private byte moveDirection;
   // Nonzero if a move is vertical
   private byte moveVertical;
   
   // Nonzero if a moving gem stays instead of returning
   private byte staying;
   // Nonzero if a moving gem is on its way back
   private byte returning;
   
   // Rows to drop when falling in
   private byte fallRows;
   
   // Gem kind
   private byte kind;
   
   // Time gem last swapped frames
   private long lastFrameTime;
   private byte frameIndex;
   
   // Drawing position
   private short drawTop;
   private short drawLeft;
   
   // Start top of a fall
   private short fallStart;
   // Distance of a move or fall
   private short moveLength;
   // Milliseconds a fall lasts
   private short fallDuration;
   
   // Gem image row to draw
   private byte imageRow;
   private byte blinkPhase;
   // Time blinking started
   private long blinkStart;
   // Time blink last swapped colors
   private long lastBlinkTime;
   
   // Static
   private static final int MAXBLINK = 2000;
   private static final int MAX_WAIT = 2000;
   
   private static Image gemImage;
   
   private static Image gemBuffer;
   
   private static boolean initialized;
   
   private static int frameCount;
   private static int frameDelay;
   
   // Construct gem at position
   public GemSprite(GameBoard board, byte row, byte col, short top) {
      // Bounds are not set here. Only the board top is kept, to clip gems falling in from above.
      this.baseY = board.top;
      this.row = row;
      this.col = col;
   }
   
   public void setBlinking(boolean active) {
      this.blinking = active ? (byte) 1 : (byte) 0;
      this.markDirty();
   }
   
   public void setKind(byte kind, byte state) {
      this.kind = kind;
      this.setState(state);
   }
   
   public void startMove(boolean stays, int row, int col) {
      this.staying = stays ? (byte) 1 : (byte) 0;
      this.setState(STATE_MOVING);
      // Direction is +1 when the target is below or right of this cell, otherwise -1. Any row
      // change makes the move vertical.
      this.moveDirection = (byte) ((row >= this.row && col >= this.col) ? 1 : -1);
      this.moveVertical = (row != this.row) ? (byte) 1 : (byte) 0;
   }
   
   public void startFalling(int rows, byte kind) {
      // fallRows must be set before setKind, because entering STATE_FALLING reads it.
      this.fallRows = (byte) rows;
      this.setKind(kind, STATE_FALLING);
   }
   
   public void setBlinkState(boolean active, boolean phase) {
      if (active) {
         long now = System.currentTimeMillis();
         this.blinkPhase = phase ? (byte) 1 : (byte) 0;
         this.blinkStart = now;
         this.lastBlinkTime = now;
         this.markDirty();
      } else {
         // Outline will process change
         if (this.blinkPhase == 0)
            this.markDirty();
         this.blinkPhase = 1;
         this.blinkStart = 0;
      }
   }
   
   public void setState(byte state) {
      super.setState(state);
      switch (state) {
         case STATE_HIDDEN:
            this.setBlinking(false);
            break;
         case STATE_WAITING:
            // A random delay under 2000 ms spreads out when gems appear.
            this.waitTime = (short) resourceLoader.randomInt(MAX_WAIT);
            break;
         case STATE_MOVING:
            this.drawLeft = this.left;
            this.drawTop = this.top;
            this.moveLength = this.width;
            this.returning = 0;
            break;
         case STATE_FALLING:
            // 100 ms per row. For example, 3 rows of 20 pixels fall over 300 ms, starting 60
            // pixels above the cell.
            this.fallDuration = (short) (this.fallRows * 100);
            this.moveLength = (short) (this.fallRows * this.height);
            this.fallStart = (short) (this.top - this.moveLength);
            this.drawTop = this.fallStart;
            break;
         // State 8 has no named constant. Like waiting, it takes a random delay, but it ends by
         // hiding the gem.
         case 8:
            this.waitTime = (short) resourceLoader.randomInt(MAX_WAIT);
            break;
         case STATE_STANDING:
         case STATE_SPINNING:
         case STATE_SHRINKING:
            this.drawLeft = this.left;
            this.drawTop = this.top;
            
            long now = System.currentTimeMillis();
            this.frameIndex = 0;
            this.lastFrameTime = now;
            this.lastFlashTime = now;
            break;
      }
      // Every state change cancels any blink.
      this.setBlinkState(false, false);
      // Shrinking uses its own row, others the row of their kind
      if (state == STATE_SHRINKING)
         this.imageRow = 14;
      else
         this.imageRow = (byte) (this.kind * 2);
      this.markDirty();
   }
   
   // Changes presentation and triggers timer if appropriate
   public void onTick(long now) {
      long elapsed = now - this.stateTime;
      
      // The phase flips every 250 ms for 2000 ms after blinkStart. A blinkStart of 0 resets the
      // blink on every tick.
      if (now - this.blinkStart < MAXBLINK) {
         if (now - this.lastBlinkTime > 250) {
            // Alternate tick
            this.blinkPhase = (this.blinkPhase == 0) ? (byte) 1 : (byte) 0;
            this.lastBlinkTime = now;
            this.markDirty();
         }
      } else
         this.setBlinkState(false, false);
      // The outline steps through 5 colors, one every 125 ms, so flashColors needs at least 5
      // entries.
      if (this.blinking == 1 && now - this.lastFlashTime > 125) {
         // Cycle outline color
         this.colorIndex = (byte) ((this.colorIndex + 1) % 5);
         this.lastFlashTime = now;
         this.flashing = 1;
      }
      
      switch (this.getState()) {
         case STATE_WAITING:
            if (elapsed > this.waitTime)
               this.setState(STATE_STANDING);
            break;
         case STATE_FALLING:
            // Fall from start top towards the cell
            this.drawTop = (short) (this.fallStart + elapsed * this.moveLength / this.fallDuration);
            if (this.drawTop >= this.top) {
               // Cap position
               this.drawTop = this.top;
               this.setState(STATE_STANDING);
            }
            this.markDirty();
            break;
         case STATE_MOVING:
            // A move covers one cell width in 400 ms. For example, width 20 at 200 ms gives 10
            // pixels.
            int distance = (int) ((elapsed * this.moveLength / 400) * this.moveDirection);
            int absDistance = Math.abs(distance);
            boolean bounceStart = false;
            
            // Ends move
            if (absDistance >= this.width) {
               // Snap to end
               distance = this.width * this.moveDirection;
               bounceStart = true;
            }
            
            // Update position
            if (this.moveVertical == 1)
               this.drawTop = (short) (this.top + distance - ((this.returning == 1) ? (this.width * this.moveDirection) : (0)));
            else
               this.drawLeft = (short) (this.left + distance - ((this.returning == 1) ? (this.width * this.moveDirection) : (0)));
            
            // Move back unless gem should stay
            if (bounceStart && this.staying == 0 && this.returning == 0) {
               this.returning = 1;
               this.moveDirection = (byte) (-this.moveDirection);
               
               // Resetting stateTime makes the return leg measure its distance from zero.
               this.stateTime = now;
            }
            
            this.markDirty();
            break;
         case STATE_SHRINKING:
            if (now - this.lastFrameTime > frameDelay) {
               this.frameIndex++;
               if (this.frameIndex >= frameCount) {
                  // Holding frameIndex at frameCount makes paintGem skip drawing, so the gem
                  // disappears.
                  if (this.getState() == STATE_SHRINKING)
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
         case STATE_SPINNING:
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
      // Timers are shifted before super.setPaused clears pauseTime.
      if (!paused && this.pauseTime != 0) {
         // Add paused elapsed time to timers
         long delta = now - this.pauseTime;
         this.lastFlashTime += delta;
         this.lastFrameTime += delta;
         this.lastBlinkTime += delta;
         this.blinkStart += delta;
      }
      
      super.setPaused(paused, now);
   }
   
   // Flag for repaint; outline is redrawn with it
   public void markDirty() {
      super.markDirty();
      // Any repaint fills the cell over the outline, so a blinking gem must redraw its outline
      // too.
      this.flashing = this.blinking;
   }
   
   // Draw Gem exactly to where frames are copied
   public void paintGem(Graphics g) {
      if (this.dirty) {
         byte state = this.getState();
         
         // A moving gem is drawn without filling its own cell first.
         if (state != STATE_MOVING) {
            // Fill cell with board background
            g.setColor(this.color);
            g.fillRect(this.left, this.top, this.width, this.height);
         }
            
         // Draw gem if appropriate
         if (this.kind != GemSprite.KIND_EMPTY) {
            switch (state) {
               case STATE_SPINNING:
                  // Blink phase 0 selects the second row of the kind's pair.
                  GemSprite.drawFrame(this, g, null, this.drawLeft, this.drawTop, this.imageRow + ((this.blinkPhase == 0) ? 1 : 0), this.frameIndex);
                  break;
               case STATE_HIDDEN:
               case STATE_WAITING:
               case STATE_EMPTY:
                  // Only board background
                  break;
               case STATE_SHRINKING:
                  if (this.frameIndex < frameCount)
                     GemSprite.drawFrame(this, g, null, this.drawLeft, this.drawTop, this.imageRow + ((this.blinkPhase == 0) ? 1 : 0), this.frameIndex);
                  break;
               default:
                  GemSprite.drawFrame(this, g, null, this.drawLeft, this.drawTop, this.imageRow + ((this.blinkPhase == 0) ? 1 : 0), this.frameIndex);
                  break;
            }
         }
            
         // Flag that drawing is caught up with current state
         this.dirty = false;
      }
      
      // The outline is drawn after the gem, one pixel inside the cell bounds, and only once per
      // request.
      if (this.flashing == 1) {
         g.setColor(GameScreen.flashColors[this.colorIndex]);
         g.drawRect(this.left, this.top, this.width - 1, this.height - 1);
         
         this.flashing = 0;
      }
   }
   
   //// Local operations
   
   public static int init() throws IOException {
      // Runs only once. frameCount and frameDelay are set before anything reads them.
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
      // The gem image is always 8 frames wide.
      return gemImage.getWidth() / 8;
   }
   
   public static void drawFrame(GemSprite gem, Graphics g, Image background, int x, int y, int kind, int frame) {
      GemSprite.drawWithBackground(gem, g, background, x, y, kind, frame);
   }
   
   // Straight blit with height clip
   private static void drawStrip(GemSprite gem, Graphics g, int x, int y, int kind, int frame) {
      int size = GemSprite.gemImage.getWidth() / GemSprite.frameCount;
      // Only board gems clip at baseY. For example, baseY 40, y 30 and size 20 draw rows 10 to 19
      // of the frame at y 40.
      short min = (gem != null) ? gem.baseY : 0;
      int top = Math.max(min, y);
      int height = (y < min) ? (size + (y - min)) : size;
      
      if (height > 0)
         resourceLoader.drawImageClipped(g, GemSprite.gemImage, 
                                         x, top, size, height, 
                                         frame * size, kind * size + top - y);
   }
   
   // Overlays gem image on a background in a buffer
   private static void drawWithBackground(GemSprite gem, Graphics g, Image background, int x, int y, int kind, int frame) {
      // Moving and falling gems are blitted straight, with no backing, so they can overlap
      // neighbours and clip at the board top.
      if (gem != null && (gem.getState() == STATE_MOVING || gem.getState() == STATE_FALLING)) {
         // Moving gems are drawn directly
         GemSprite.drawStrip(gem, g, x, y, kind, frame);
         return;
      }
      
      int size = GemSprite.gemImage.getWidth() / GemSprite.frameCount;
      
      // One frame-sized buffer is shared by all gems and dialog icons and is created on first use.
      if (GemSprite.gemBuffer == null)
         GemSprite.gemBuffer = Image.createImage(size, size);
      
      // Compose in buffer
      Graphics back = GemSprite.gemBuffer.getGraphics();
      if (background != null) {
         // Copy the background under the gem
         back.drawImage(background, -x, -y, Graphics.TOP | Graphics.LEFT);
      } else if (gem != null) {
         // Board backing
         back.setColor(gem.color);
         back.fillRect(0, 0, size, size);
      }
      
      // Surface gem
      back.drawImage(GemSprite.gemImage, -(frame * size), -(kind * size), Graphics.TOP | Graphics.LEFT);
      
      // Copy buffer to target
      g.drawImage(GemSprite.gemBuffer, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
