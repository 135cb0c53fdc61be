/*
 * Presents a full-screen dialog of one of four types: an alert with scrollable text, a loading
 * view with text, progress bar and logo, or a list of bullet items or check boxes. loadResources
 * must run first, because the constructor reads the gem frame width and logo image, and keyPressed
 * maps keys through the stored GameCanvas. The constructor lays out the title text and an animated
 * gem icon above the body rectangle from Layout.dialogBody, then the body widgets for its type.
 * The setters touch only that type's widgets; showNotify and hideNotify start and stop the icon's
 * animation thread.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class DialogScreen extends Canvas {
   // Dialog types
   private static final int TYPE_ALERT = 0;
   /**
    * The type value also picks the gem image row for the title icon, row 2 * type.
    */
   private static final int TYPE_LOADING = 1;
   private static final int TYPE_ITEMASK = 2;
   private static final int TYPE_CHECKASK = 3;
   
   // Dialog constants
   private static final int TITLEGAP = 4;
   
   // Indices into the layout rectangle
   private static final int BODYX = 0;
   /**
    * dialogBody holds x, y, width and height of the body; its y value also serves as the height of
    * the title band above the body.
    */
   private static final int BODYY = 1;
   private static final int BODYWIDTH = 2;
   private static final int BODYHEIGHT = 3;
   
   private static final int OPTIONHGAP = 1;
   
   private static GameCanvas resources;
   private static Image dialogImage;
   private static Image logoImage;
   private static Image bulletImage;
   private static Image checkImage;
   
   private int dialogType;
   private CommandListener commandListener;
   
   /**
    * Index of the highlighted item; moveSelection keeps it within the item count.
    */
   public int selectedIndex;
   
   private TextBox titleLabel;
   private AnimatedSprite iconSprite;
   
   private TextBox messageLabel;
   
   private TextBox bodyLabel;
   private ProgressBar progressBar;
   private AnimatedSprite logoSprite;
   
   private AnimatedSprite[] itemIcons;
   private TextBox[] itemLabels;
   
   // Load dialog resources
   public static void loadResources() throws IOException {
      resources = GameCanvas.getInstance();
      
      dialogImage = resources.loadImage("/dlg.png");
      logoImage = resources.loadImage("/dlglogo.png");
      bulletImage = resources.loadImage("/bullet.png");
      checkImage = resources.loadImage("/check.png");
      
      GemSprite.loadGemImage();
   }
   
   public static Image getDialogImage() {
      return dialogImage;
   }
   
   // Obtain content dimensions for dialog rectangles
   public static int[] getDimensions() {
      // Returns the layout array itself, so writing into it changes the positions of dialogs
      // constructed afterwards.
      return Layout.dialogBody;
   }
   
   public DialogScreen(int type, String caption) {
      dialogType = type;
      
      // Initialize titlebar components
      int iconW = GemSprite.getFrameWidth();
      int labelX = Layout.dialogBody[BODYX] + iconW + TITLEGAP;
      // Centres the large font in the title band, then raises it 2 pixels: with body y 20 and a
      // 12-pixel font the label top is (20 - 12) / 2 - 2 = 2.
      int labelY = (Layout.dialogBody[BODYY] - GameCanvas.fontLarge.getHeight()) / 2 - 2;
      this.titleLabel = new TextBox(this, GameCanvas.fontLarge, (caption != null) ? caption.toUpperCase() : null, false, 
                                   labelX, labelY,
                                   this.getWidth() - labelX, GameCanvas.fontLarge.getHeight());
      this.iconSprite = new AnimatedSprite(this, 
                                          Layout.dialogBody[BODYX] + 2, (Layout.dialogBody[BODYY] - iconW) / 2, 
                                          iconW, iconW);
      // The icon draws gem frames from the gem image over the matching part of the dialog image,
      // so its backing blends in; rows 0, 2, 4 and 6 serve alert, loading, item and check dialogs.
      this.iconSprite.setGemFrames(getDialogImage(), 2 * type);
      
      // Initialize body widgets
      switch (type) {
         case TYPE_ALERT:
            this.messageLabel = new TextBox(this, GameCanvas.fontSmall, null, true, 
                                           Layout.dialogBody[BODYX], Layout.dialogBody[BODYY],
                                           Layout.dialogBody[BODYWIDTH], Layout.dialogBody[BODYHEIGHT]);
            break;
         case TYPE_LOADING: {
            // Three lines of small text plus 4 pixels; the bar goes one pixel under that, and the
            // logo sits 7 + 3 pixels below the bar top, that is below the 7-pixel bar with a
            // 3-pixel gap.
            int labelH = 3 * GameCanvas.fontSmall.getHeight() + 4;
            int pbY = Layout.dialogBody[BODYY] + labelH + 1;
            
            int logoW = logoImage.getWidth();
            int logoH = logoImage.getHeight();
            int logoX = Layout.dialogBody[BODYX] + (Layout.dialogBody[BODYWIDTH] - logoW) / 2;
            int logoY = pbY + 7 + 3;
            
            this.bodyLabel = new TextBox(this, GameCanvas.fontSmall, null, false, 
                                        Layout.dialogBody[BODYX], Layout.dialogBody[BODYY],
                                        Layout.dialogBody[BODYWIDTH], labelH);
            this.progressBar = new ProgressBar(this, 10, 
                                              Layout.dialogBody[BODYX] + 2, pbY, 
                                              Layout.dialogBody[BODYWIDTH] - 4, 7);
            this.logoSprite = new AnimatedSprite(this, 
                                                logoX, logoY, 
                                                logoW, logoH);
            // Zero origin and zero steps draw the whole logo image at the sprite bounds as a still
            // picture.
            this.logoSprite.setFrameImage(logoImage, 0, 0, 0, 0, 0);
            
            break;
         }
         case TYPE_ITEMASK:
         case TYPE_CHECKASK:
            break;
      }
   }
   
   public boolean isChecked(int index) {
      // Frame 1 of a check-box strip is the checked picture; this works only after setItems has
      // built items for a check dialog.
      return this.itemIcons[index].currentFrame == 1;
   }
   
   public void setChecked(int index, boolean checked) {
      this.itemIcons[index].setFrame((checked) ? 1 : 0);
   }
   
   public void setCaption(String caption) {
      this.titleLabel.setText((caption != null) ? caption.toUpperCase() : null);
   }
   
   public void setMessage(String message) {
      switch (dialogType) {
         case TYPE_ALERT:
            this.messageLabel.setText(message);
            break;
         case TYPE_LOADING:
            this.bodyLabel.setText(message);
            break;
      }
   }
   
   public void setProgress(int progress) {
      switch (dialogType) {
         case TYPE_LOADING:
            this.progressBar.setValue(progress);
            break;
      }
   }
   
   public void setItems(String[] captions, boolean[] states) {
      switch (dialogType) {
         case TYPE_ITEMASK:
         case TYPE_CHECKASK:
            // Set invisible if no options are specified
            if (captions == null || captions.length == 0) {
               // Null arrays make paint draw no items and keyPressed ignore navigation.
               this.itemIcons = null;
               this.itemLabels = null;
               return;
            }
            
            // Initialize option widgets
            boolean checkOption = dialogType == TYPE_CHECKASK;
            Image optionImage = checkOption ? checkImage : bulletImage;
            
            this.itemIcons = new AnimatedSprite[captions.length];
            this.itemLabels = new TextBox[captions.length];
            
            int optionW = optionImage.getWidth();
            int optionH = optionImage.getHeight();
            // The check image holds the unchecked and checked frames side by side, so one frame is
            // half its width, and stepping by that half shows frame 1.
            if (checkOption)
               optionW /= 2; // frame width
            int contentH = GameCanvas.fontSmall.getHeight();
            
            // Rows are as tall as the larger of icon and text, both centered
            int cellH = Math.max(optionH, contentH);
            // Each row is as tall as the larger of icon and text, with the smaller one centred: a
            // 9-pixel icon beside a 12-pixel font gives 12-pixel rows, icon offset 1 and text
            // offset 0.
            int offsetY = (cellH - optionH) / 2;
            int labelY = (cellH - contentH) / 2;
            
            for (int i = 0; i < captions.length; i++) {
               // bullet widget
               this.itemIcons[i] = new AnimatedSprite(this, 
                                                     Layout.dialogBody[BODYX], Layout.dialogBody[BODYY] + cellH * i + offsetY,
                                                     optionW, optionH);
               // Check boxes get 2 frames stepped by half the image width, so setFrame and
               // toggling wrap between 0 and 1; bullets get 0 frames and no step.
               this.itemIcons[i].setFrameImage(optionImage, (checkOption ? (2) : (0)), 0, 0, (checkOption ? (optionImage.getWidth() / 2) : (0)), 0);
               // states is read only for check dialogs, so item dialogs may pass null.
               if (checkOption && states[i])
                  // check box
                  this.itemIcons[i].setFrame(1);
               
               // label widget
               this.itemLabels[i] = new TextBox(this, GameCanvas.fontSmall, captions[i], false, 
                                               Layout.dialogBody[BODYX] + optionW + OPTIONHGAP, Layout.dialogBody[BODYY] + cellH * i + labelY,
                                               Layout.dialogBody[BODYWIDTH] - optionW - OPTIONHGAP, contentH);
            }
            
            // Set first option
            this.itemIcons[0].setHighlighted();
            this.itemLabels[0].select();
            this.selectedIndex = 0;
            break;
         case TYPE_ALERT:
         case TYPE_LOADING:
            break;
      }
   }
   
   // DLG Lifecycle
   
   public void paint(Graphics g) {
      // The clip is saved because each paintClipped narrows it to its widget and then restores
      // these values.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      
      // common components
      g.drawImage(dialogImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      this.titleLabel.paintClipped(g, clipX, clipY, clipW, clipH);
      this.iconSprite.paintClipped(g, clipX, clipY, clipW, clipH);
      
      // body components
      switch (dialogType) {
         case TYPE_ALERT:
            this.messageLabel.paintClipped(g, clipX, clipY, clipW, clipH);
            break;
         // Loading dialogs continue into the item code below; their item arrays stay null because
         // setItems does nothing for this type.
         case TYPE_LOADING:
            this.bodyLabel.paintClipped(g, clipX, clipY, clipW, clipH);
            this.logoSprite.paintClipped(g, clipX, clipY, clipW, clipH);
            this.progressBar.paintClipped(g, clipX, clipY, clipW, clipH);
         case TYPE_ITEMASK:
         case TYPE_CHECKASK:
            if (this.itemIcons != null) {
               for (int i = 0; i < this.itemIcons.length; i++)
                  this.itemIcons[i].paintClipped(g, clipX, clipY, clipW, clipH);
            }
            if (this.itemLabels != null) {
               for (int i = 0; i < this.itemLabels.length; i++)
                  this.itemLabels[i].paintClipped(g, clipX, clipY, clipW, clipH);
            }
            break;
      }
   }
   
   public void keyPressed(int key) {
      super.keyPressed(key);
      
      // mapKeyCode turns the raw key into a code for getGameAction; 0 means no mapping, and the
      // key is ignored.
      int buttonCode = resources.mapKeyCode(key);
      if (buttonCode == 0)
         // Unrecognized key
         return;
      
      switch (dialogType) {
         case TYPE_ALERT:
            switch (getGameAction(buttonCode)) {
               case UP:
                  this.messageLabel.scrollUp();
                  break;
               case DOWN:
                  this.messageLabel.scrollDown();
                  break;
            }
            break;
         case TYPE_ITEMASK:
         case TYPE_CHECKASK:
            // Navigation needs items, since moveSelection divides by the item count.
            if (this.itemLabels == null || this.itemLabels.length <= 0)
               return;
            
            switch (getGameAction(buttonCode)) {
               case UP:
               case LEFT:
                  this.moveSelection(this.selectedIndex - 1);
                  break;
               case DOWN:
               case RIGHT:
                  this.moveSelection(this.selectedIndex + 1);
                  break;
               // FIRE on an item dialog sends List.SELECT_COMMAND to the listener while
               // selectedIndex stays public for reading; on a check dialog it flips the current
               // box instead.
               case FIRE:
                  switch (dialogType) {
                     case TYPE_ITEMASK:
                        this.fireSelect();
                        break;
                     case TYPE_CHECKASK:
                        this.toggleItem();
                        break;
                  }
                  break;
            }
            break;
      }
   }
   
   public void showNotify() {
      super.showNotify();
      // Icon frames advance every 60 ms while the dialog is shown; hideNotify joins the thread so
      // none keeps running after the dialog is hidden.
      if (this.iconSprite != null)
         this.iconSprite.startAnimation(60);
   }
   
   public void hideNotify() {
      super.hideNotify();
      if (this.iconSprite != null)
         this.iconSprite.stopAnimation();
   }
   
   public void setCommandListener(CommandListener commandListener) {
      super.setCommandListener(commandListener);
      // A copy is kept so fireSelect can send a command to the same listener.
      this.commandListener = commandListener;
   }
   
   //// Local operations
   
   private void fireSelect() {
      if (this.commandListener != null)
         this.commandListener.commandAction(List.SELECT_COMMAND, this);
   }
   
   private void toggleItem() {
      // Adding 1 wraps through the strip's 2 frames, so 0 becomes 1 and 1 becomes 0.
      this.itemIcons[this.selectedIndex].setFrame(this.itemIcons[this.selectedIndex].currentFrame + 1);
   }
   
   private void moveSelection(int index) {
      // Compute position
      if (index < 0) {
         // Moving up from item 0 wraps to the last item, and moving down past the last wraps
         // through the modulo below: with 3 items, -1 becomes 2 and 3 becomes 0.
         index = this.itemLabels.length - 1;
         // Wrap to last item
      } else
         index = index % this.itemLabels.length;
      
      // Select item
      if (this.selectedIndex != index) {
         // Deselect old one
         this.itemIcons[this.selectedIndex].clearHighlight();
         // Nothing changes when the index is the same, so a single-item list ignores moves;
         // otherwise the old icon and label are cleared before the new pair is lit, each refresh
         // repainting its own rectangle.
         this.itemLabels[this.selectedIndex].deselect();
         
         // Select new one
         this.selectedIndex = index;
         this.itemIcons[this.selectedIndex].setHighlighted();
         this.itemLabels[this.selectedIndex].select();
      }
   }
}
