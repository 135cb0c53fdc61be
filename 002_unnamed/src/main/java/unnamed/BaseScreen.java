/*
 * Supplies the shared base for screens: each construction fetches the DialogManager singleton, and
 * the first construction also sets the theme colors. Subclasses must provide the displayable and
 * the command listener callback, while handleCommand and paintContent do nothing unless
 * overridden.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Entity implements CommandListener, CommandHandler {
   // Theme colors, set on first construction
   public static int lightColor = -1;
   public static int darkColor;
   public static int accentColor;
   public static int grayColor;
   public static int shadowColor;
   
   // Singleton manager
   public static DialogManager dialogManager;
   
   public BaseScreen() {
      BaseScreen.dialogManager = DialogManager.getInstance();
      // Initialize theme
      if (BaseScreen.lightColor < 0) {
         // lightColor starts at -1, which none of these color values equals, so this block runs
         // only for the first screen built; later constructions keep any colors changed since
         // then.
         BaseScreen.lightColor = 0xffffff;
         BaseScreen.darkColor = 0x000000;
         BaseScreen.accentColor = 0x000000;
         BaseScreen.grayColor = 0xaaaaaa;
         BaseScreen.shadowColor = 0x000000;
      }
   }
   
   // Screen management
   
   // The displayable that shows this screen
   public abstract Displayable createDisplayable();
   
   // Height of the entity bounds
   public short getHeight() {
      return super.height;
   }
   
   // Command management
   
   public void handleCommand(byte select) {
      
   }
   
   // Implementation
   public abstract void commandAction(Command command, Displayable container);
   
   public void paintContent(Graphics gRef) {
      
   }
}
