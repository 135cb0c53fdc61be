/*
 * Shows wrapped text in a widget rectangle, with a highlighted backing when selected and scrolling
 * by whole lines. setText wraps the string through DialogManager.wrapText to the inner width,
 * recounts lines, resets scrolling and repaints. paintContent skips scrollLine lines, draws until
 * the height is used, and adds arrows when showArrows is set and lines are hidden. The constructor
 * sets the font before setText because wrapping measures with it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox extends Widget {
   private Font font;
   private String text;
   private boolean showArrows;
   private int lineOffset;
   private int scrollLine;
   private int lineCount;
   /**
    * Whole lines that fit in the height, so a 30-pixel box with a 12-pixel font holds 2; leftover
    * pixels stay unused.
    */
   private int visibleLines;
   private boolean highlighted;
   
   // Constants
   private static final int SCROLLMARGIN = 2;
   private static final int SCROLLSIZE = 8;
   private static final int TEXTMARGIN = 1;
   
   public TextBox(Canvas canvas, Font font, String text, boolean showArrows, 
                    int x, int y, int w, int h) {
      super(canvas, x, y, w, h);
      this.font = font;
      if (text != null)
         this.setText(text);
      this.showArrows = showArrows;
      this.visibleLines = h / font.getHeight();
   }
   
   public void setText(String text) {
      if (text != null)
         // Wrap to width
         this.text = DialogManager.wrapText(text, this.font, this.width - TEXTMARGIN * 2);
      else
         this.text = null;
      this.scrollLine = 0;
      this.countLines();
      this.refresh();
   }
   
   public void select() {
      this.highlighted = true;
      this.refresh();
   }
   
   public void deselect() {
      this.highlighted = false;
      this.refresh();
   }
   
   public void scrollUp() {
      this.scrollLine = Math.max(0, this.scrollLine - 1);
      this.refresh();
   }
   
   public void scrollDown() {
      this.scrollLine = Math.min(this.lineCount - this.height / this.font.getHeight(), this.scrollLine + 1);
      this.refresh();
   }
   
   public void paintContent(Graphics gRef) {
      // Draw backing
      if (this.highlighted) {
         gRef.setColor(16351709);
         gRef.fillRect(this.left, this.top, this.width, this.height);
         gRef.setColor(0);
      } else
         gRef.setColor(16777215);
      
      // Draw lines of unbroken text
      if (this.lineCount > 0) {
         gRef.setFont(this.font);
         
         int startLine = this.scrollLine;
         int lineY = this.top + TEXTMARGIN;
         
         int lastIndex = 0;
         int currentIndex = 0;
         
         // Each pass reads one line; the search starts after lastIndex so the newline left at
         // lastIndex by the previous pass is not found again, and the loop stops once the next
         // line would start inside the bottom margin or the last line has been read.
         while (lineY < this.top + this.height - TEXTMARGIN * 2
                && currentIndex != -1) {
            // Find end of line
            currentIndex = this.text.indexOf('\n', lastIndex + 1);
            
            // Count line
            if (startLine > 0) {
               startLine--;
               // skip draw
            } else {
               // Read line without newline
               String line = (currentIndex == -1) ? this.text.substring(lastIndex) : this.text.substring(lastIndex, currentIndex);
               // Lines after the first begin at the newline that ended the previous one; for
               // "ab\ncd" the second pass yields "\ncd", which is trimmed to "cd".
               if (line.length() > 0 && line.charAt(0) == '\n')
                  line = line.substring(1);
               
               gRef.drawString(line, this.left + TEXTMARGIN, lineY + this.lineOffset, Graphics.TOP | Graphics.LEFT);
               // Count line height
               lineY += gRef.getFont().getHeight();
            }
            
            lastIndex = currentIndex;
         }
         
         // Draw scroll icons
         if (this.showArrows)
            this.drawScrollArrows(gRef);
      }
   }
   
   private void drawScrollArrows(Graphics gRef) {
      // Draw icons for scrolling one line
      int xRight = this.left + this.width - TextBox.SCROLLMARGIN - TextBox.SCROLLSIZE / 2;
      
      // Draw arrow pointing up if there are hidden lines above
      if (this.scrollLine > 0) {
         // A black copy offset two pixels left and one pixel outward is drawn first as a shadow
         // under the colored arrow; the down arrow repeats this below.
         gRef.setColor(0);
         this.drawArrow(gRef, 
                         xRight - 2, this.top + TextBox.SCROLLMARGIN - 1, 
                         TextBox.SCROLLSIZE, TextBox.SCROLLSIZE);
         gRef.setColor(16351709);
         this.drawArrow(gRef, 
                         xRight, this.top + TextBox.SCROLLMARGIN, 
                         TextBox.SCROLLSIZE, TextBox.SCROLLSIZE);
      }
      
      // Draw arrow pointing down if there are hidden lines below
      if (this.scrollLine + this.visibleLines < this.lineCount) {
         gRef.setColor(0);
         this.drawArrow(gRef, 
                         xRight - 2, this.top + this.height - TextBox.SCROLLMARGIN + 1, 
                         TextBox.SCROLLSIZE, -TextBox.SCROLLSIZE);
         gRef.setColor(16351709);
         this.drawArrow(gRef, 
                         xRight, this.top + this.height - TextBox.SCROLLMARGIN, 
                         TextBox.SCROLLSIZE, -TextBox.SCROLLSIZE);
      }
   }
   
   private void drawArrow(Graphics gRef, int x, int y, int w, int h) {
      int absHeight = Math.abs(h);
      for (int i = 0; i < absHeight; i++) {
         // Widths grow by two every two rows, so an 8-row arrow of width 8 draws rows with
         // lineWidth 1, 1, 3, 3, 5, 5, 7, 7 centred on x; a negative h draws the same rows upward
         // from y, turning the point downward.
         int lineWidth = w * ((i / 2) * 2) / absHeight + 1;
         int lineEnd = x - lineWidth / 2;
         int currentHeight = (h > 0) ? y + i : y - i;
         gRef.drawLine(lineEnd, currentHeight, lineEnd + lineWidth, currentHeight);
      }
   }
   
   private void countLines() {
      this.lineCount = 0;
      if (this.text != null) {
         // Count lines
         int lineBreak = 0;
         while (lineBreak != -1) {
            // Counts one line plus one per newline found after index 0: "ab\ncd" counts 1, finds
            // the newline at 2 for a count of 2, then gets -1 and stops.
            this.lineCount++;
            
            // Advance past
            lineBreak = this.text.indexOf('\n', lineBreak + 1);
         }
      }
   }
}
