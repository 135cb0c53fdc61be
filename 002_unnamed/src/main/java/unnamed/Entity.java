package unnamed;

import java.io.IOException;

/**
 * Positioned, stateful game object with timing that survives pauses.
 */
public abstract class Entity {
   // True if the entity needs repainting
   public boolean dirty;
   // Painted before any frames are drawn
   public int color = 0xffffff;
   
   // Absolute location
   public short left;
   public short top;
   public short width;
   public short height;
   
   // Representation state
   public byte state;
   // Time the current state began
   public long stateTime;
   // Time entity paused or 0 if not
   public long pauseTime;
   
   // Utilities
   public static GameCanvas resourceLoader;
   
   public Entity() {
      // Access to common utilities
      if (resourceLoader == null)
         Entity.resourceLoader = GameCanvas.getInstance();
   }
   
   // State access
   
   public final synchronized byte getState() {
      return this.state;
   }
   
   public synchronized void setState(byte state) {
      this.state = state;
      // stateTime always restarts with a state change, so elapsed time is measured from here.
      this.stateTime = System.currentTimeMillis();
   }
   
   public final void setBounds(short left, short top, short width, short height) {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
   }
   
   public void load() throws IOException {
      
   }
   
   // Flags the entity for repainting
   public void markDirty() {
      this.dirty = true;
   }
   
   // Timing
   
   // If pausing, restarts state timing
   // If resuming, shifts state time by the pause duration
   //
   // All entities flag dirty to update display
   public void setPaused(boolean paused, long pauseTime) {
      // Flag for update
      this.markDirty();
      
      // A pauseTime of 0 means "not paused", so a real pause time of 0 cannot be stored.
      if (paused) {
         // Restart state timing
         this.stateTime = pauseTime;
         this.pauseTime = 0;
      } else if (this.pauseTime != 0) {
         // Count elapsed as paused
         long delta = pauseTime - this.pauseTime;
         this.stateTime += delta;
         
         // Clear pause time
         this.pauseTime = 0;
      }
   }
   
   // Signal entity may pause
   public void pause(long pauseTime) {
      // Store first pause time regardless of later calls
      if (this.pauseTime == 0)
         this.pauseTime = pauseTime;
   }
   
   // Screen management
   
   // Frees what the entity holds before the MIDlet ends
   public void release() {
      
   }
   
   // Starts over from the beginning
   public void restart() {
      
   }
   
   // Interaction
   
   // Called on each timer tick
   public void onTick(long now) {
      
   }
   
   public void onKeyPressed(int key) {
      
   }
   
   public void onKeyReleased(int key) {
      
   }
}
