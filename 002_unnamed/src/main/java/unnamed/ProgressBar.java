/*
 * Draws a bordered bar whose fill is proportional to a value clamped to 0..max, calling refresh
 * after construction and after each value change.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ProgressBar extends Widget {
   private int max;
   private int value;
   
   public ProgressBar(Canvas canvas, int max, int left, int top, int width, int height) {
      super(canvas, left, top, width, height);
      this.max = max;
      
      this.refresh();
   }
   
   public void setValue(int value) {
      // For example, with max 100, 150 becomes 100 and -5 becomes 0.
      this.value = Math.max(0, Math.min(value, this.max));
      this.refresh();
   }
   
   public void paintContent(Graphics gRef) {
      // The fill spans (width - 3) * value / max pixels, so width 103 at value 50 of 100 gives 50.
      gRef.setColor(16351709);
      
      // Length inside border
      gRef.fillRect(this.left + 1, this.top + 1, 
                    (this.width - 3) * this.value / this.max, this.height - 3);
      
      // Draw border
      gRef.setColor(7798875);
      gRef.drawRect(this.left, this.top, this.width - 1, this.height - 1);
   }
}
