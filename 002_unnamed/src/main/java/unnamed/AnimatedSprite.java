package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget that shows one frame of a strip image or of the gem image, and can advance frames on its
 * own thread.
 */
public class AnimatedSprite extends Widget implements Runnable {
   // Image sequence
   private Image image;
   // Number of frames in a sequence
   private int frameCount;
   // Image order number
   public int currentFrame;
   // Time between frame changes
   private volatile int frameDelay;
   // Offset of the first frame
   private int originX;
   private int originY;
   // Offset per frame
   private int stepX;
   private int stepY;
   // Animated mover
   private Thread thread;
   
   // Graphics control
   private boolean highlighted;
   // Background the gem frames are drawn on
   private Image gemBackground;
   // Row in the gem image
   private int gemRow;
   
   // Construct an icon showing no frame within a widget
   public AnimatedSprite(Canvas canvas, int left, int top, int width, int height) {
      super(canvas, left, top, width, height);
   }
   
   // Sets a strip image; each frame is offset by stepX/stepY
   public void setFrameImage(Image image, int frameCount, int originX, int originY, int stepX, int stepY) {
      this.image = image;
      this.frameCount = frameCount;
      this.currentFrame = 0;
      this.frameDelay = 0;
      this.originX = originX;
      this.originY = originY;
      this.stepX = stepX;
      this.stepY = stepY;
      this.refresh();
   }
   
   public void setGemFrames(Image background, int row) {
      this.gemBackground = background;
      // View row
      this.gemRow = row;
      // Gem rows always hold 8 frames, the same count that GemSprite.getFrameWidth divides the
      // image width by.
      this.frameCount = 8;
      this.currentFrame = 0;
      
      this.frameDelay = 0;
   }
   
   // Set frame with wrap around
   public void setFrame(int frame) {
      // frameCount must be nonzero here. The frame wraps, so with 2 frames a request for frame 3
      // shows frame 1. Nothing is redrawn unless the shown frame changes.
      if (frame % this.frameCount != this.currentFrame) {
         this.currentFrame = frame % this.frameCount;
         this.refresh();
      }
   }
   
   public void setHighlighted() {
      this.highlighted = true;
      this.refresh();
   }
   
   public void clearHighlight() {
      this.highlighted = false;
      this.refresh();
   }
   
   // Cycle images on interval
   public void startAnimation(int delay) {
      // "Stop" in case already running
      this.stopAnimation();
      
      // Run animation
      this.frameDelay = delay;
      // A new thread is started every time, because a thread cannot be restarted once run()
      // returns.
      this.thread = new Thread(this);
      this.thread.start();
   }
   
   public void stopAnimation() {
      // Finish delay loop
      this.frameDelay = 0;
      
      if (this.thread != null) {
         // Wait for the animation thread to end
         try {
            // Blocks the caller for up to one frameDelay while the animation thread finishes its
            // sleep.
            this.thread.join();
         } catch (InterruptedException e) {
            Thread.yield();
         }
         this.thread = null;
      }
   }
   
   public void paintContent(Graphics gRef) {
      // Draw backing
      if (this.highlighted) {
         gRef.setColor(16351709);
         gRef.fillRect(this.left, this.top, this.width, this.height);
      }
      
      if (this.gemBackground != null) {
         // The current frame is a column of the gem image in gemRow, drawn over the matching part
         // of gemBackground.
         GemSprite.drawFrame(null, gRef, this.gemBackground, 
                             this.left, this.top, 
                             this.gemRow, this.currentFrame);
      } else {
         // Clip to bounds
         gRef.clipRect(this.left, this.top, this.width, this.height);
         // Shift image to the current frame
         gRef.drawImage(this.image, 
                         this.left - (this.originX + this.currentFrame * this.stepX), this.top - (this.originY + this.currentFrame * this.stepY), 
                         Graphics.TOP | Graphics.LEFT);
      }
   }
   
   // Advances frames until stopped
   public void run() {
      // The frame is advanced before the first sleep, and the loop ends once stopAnimation sets
      // frameDelay to 0.
      while (this.frameDelay > 0) {
         this.setFrame(this.currentFrame + 1);
         try {
            Thread.sleep(this.frameDelay);
         } catch (InterruptedException e) {
            Thread.yield();
         }
      }
   }
}
