package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
   
   // Graphical setting
   public Canvas canvas;
   
   // Bounds
   public int left;
   public int top;
   public int width;
   public int height;
   
   //// Lifecycle
   
   // Canvas association and bounds
   public Widget(Canvas canvas, int left, int top, int width, int height) {
      this.canvas = canvas;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
   }
   
   // Implementation
   
   // Draws the widget's content
   public abstract void paintContent(Graphics gRef);
   
   // Paints the widget clipped to its bounds if it intersects the clip area
   public void paintClipped(Graphics gRef, int clipX, int clipY, int clipW, int clipH) {
      if (this.intersects(clipX, clipY, clipW, clipH)) {
         // Clip to widget bounds
         gRef.clipRect(this.left, this.top, this.width, this.height);
         // Draw widget representation
         this.paintContent(gRef);
         // Restore clip
         gRef.setClip(clipX, clipY, clipW, clipH);
      }
   }
   
   // Signal repaint to associated canvas
   public void refresh() {
      this.canvas.repaint(this.left, this.top, this.width, this.height);
   }
   
   // Collision detection
   
   public boolean intersects(int left, int top, int width, int height) {
      return Widget.rectsIntersect(left, top, width, height, 
                                           this.left, this.top, this.width, this.height);
   }
   
   public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      int sepX = Math.max(x1 + w1, x2 + w2) - Math.min(x1, x2);
      int sepY = Math.max(y1 + h1, y2 + h2) - Math.min(y1, y2);
      return sepX < w1 + w2
             && sepY < h1 + h2;
   }
}
