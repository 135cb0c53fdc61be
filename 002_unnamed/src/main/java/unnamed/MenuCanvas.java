/*
 * Draws the main menu on a full canvas and moves a highlight between seven items with the
 * direction keys. The highlight is the part of a button image clipped to the selected item's
 * rectangle from Layout.menuButtons, and each move repaints only the old and new rectangles. Fire
 * forwards List.SELECT_COMMAND to the registered listener, which reads selectedIndex. loadAssets
 * must run before the first paint, since the images and the game reference are static.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MenuCanvas extends Canvas
{
    // Next item index for each direction (up, down, left, right) from the current item; -1 keeps the selection
    private static final int[][] moveTable =
    {
        {
            -1, -1, -1, 0, 3, 2, 5
        }, {
            3, 3, 5, 4, -1, 6, -1
        }, {
            -1, 0, 1, -1, -1, 3, 4
        }, {
            1, 2, -1, 5, 6, -1, -1
        }
    };
    /**
     * Shared GameCanvas used for image loading, key mapping and the demo flag.
     */
    private static GameCanvas game;
    private static Image menuImage;
    private static Image buttonImage;
    private static Image demoImage;
    private static Image dimButtonImage;
    private CommandListener commandListener;
    /**
     * Read by MainScreen when the select command arrives; the constructor sets it to 0.
     */
    public int selectedIndex;
    /**
     * Screen rectangle of the current highlight, with the y offset of 96 already added.
     */
    private int highlightX;
    private int highlightY;
    private int highlightWidth;
    private int highlightHeight;
    private int bestScore;

    public static void loadAssets() 
        throws IOException
    {
        game = GameCanvas.getInstance();
        // Menu and button images are per locale, prefixed with the locale code; the demo image is
        // shared.
        menuImage = game.loadImage((new StringBuffer("/")).append(StringTable.localeCode()).append("menu.png").toString());
        buttonImage = game.loadImage((new StringBuffer("/")).append(StringTable.localeCode()).append("btn.png").toString());
        demoImage = game.loadImage("/demo.png");
        dimButtonImage = game.loadImage((new StringBuffer("/")).append(StringTable.localeCode()).append("dbtn.png").toString());
    }

    public MenuCanvas()
    {
        selectItem(0);
    }

    public void setBestScore(int bestScore)
    {
        this.bestScore = bestScore;
        // Repaints only the score box rather than the whole menu.
        repaint(Layout.scoreBox[0], Layout.scoreBox[1], Layout.scoreBox[2], Layout.scoreBox[3]);
    }

    public void paint(Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(game.demo)
        {
            // Each overlay is drawn only if it meets the clip, so partial repaints skip untouched
            // images; anchor 20 is TOP | LEFT.
            if(Widget.rectsIntersect(clipX, clipY, clipWidth, clipHeight, 124, 48, demoImage.getWidth(), demoImage.getHeight()))
                graphics.drawImage(demoImage, 124, 48, 20);
            if(Widget.rectsIntersect(clipX, clipY, clipWidth, clipHeight, 58, 96, dimButtonImage.getWidth(), dimButtonImage.getHeight()))
                graphics.drawImage(dimButtonImage, 58, 96, 20);
        }
        if(Widget.rectsIntersect(clipX, clipY, clipWidth, clipHeight, Layout.scoreBox[0], Layout.scoreBox[1], Layout.scoreBox[2], Layout.scoreBox[3]))
        {
            graphics.setColor(0xffffff);
            graphics.setFont(GameCanvas.fontSmall);
            // The score is right-aligned 3 pixels inside the box and centred vertically for the
            // small font.
            graphics.drawString(String.valueOf(bestScore), (Layout.scoreBox[0] + Layout.scoreBox[2]) - 3, Layout.scoreBox[1] + (Layout.scoreBox[3] - GameCanvas.fontSmall.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
        }
        if(Widget.rectsIntersect(clipX, clipY, clipWidth, clipHeight, highlightX, highlightY, highlightWidth, highlightHeight))
        {
            // Clipping to the highlight shows only that part of the button image, drawn at y 96
            // like the item rectangles, so the lit button appears exactly over the selected item.
            graphics.clipRect(highlightX, highlightY, highlightWidth, highlightHeight);
            graphics.drawImage(buttonImage, 0, 96, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Keys mapping to 0 are ignored; each direction looks up the next index in its moveTable row.
     * From item 4, UP moves to 3 and DOWN yields -1, which keeps item 4.
     */
    public void keyPressed(int keyCode)
    {
        super.keyPressed(keyCode);
        int mappedKey = game.mapKeyCode(keyCode);
        if(mappedKey != 0)
        {
            switch(getGameAction(mappedKey))
            {
            case FIRE:
                activateSelection();
                break;

            case LEFT:
                selectItem(moveTable[2][selectedIndex]);
                break;

            case RIGHT:
                selectItem(moveTable[3][selectedIndex]);
                break;

            case DOWN:
                selectItem(moveTable[1][selectedIndex]);
                break;

            case UP:
                selectItem(moveTable[0][selectedIndex]);
                break;

            case 3:
            case 4:
            case 7:
            default:
                break;
            }
        }
    }

    /**
     * Ignores -1 and, in demo mode, items 1 and 2, so those are never highlighted. The old
     * rectangle is repainted before the update and the new one after, erasing the previous
     * highlight and drawing the new one.
     */
    private void selectItem(int itemIndex)
    {
        if(game.demo && (itemIndex == 1 || itemIndex == 2))
            return;
        if(itemIndex != -1)
        {
            refreshHighlight();
            selectedIndex = itemIndex;
            highlightX = Layout.menuButtons[selectedIndex][0];
            highlightY = 96 + Layout.menuButtons[selectedIndex][1];
            highlightWidth = Layout.menuButtons[selectedIndex][2];
            highlightHeight = Layout.menuButtons[selectedIndex][3];
            refreshHighlight();
        }
    }

    private void refreshHighlight()
    {
        repaint(highlightX, highlightY, highlightWidth, highlightHeight);
    }

    /**
     * Displayable offers no getter for its listener, so a copy is kept for activateSelection.
     */
    public void setCommandListener(CommandListener listener)
    {
        super.setCommandListener(listener);
        commandListener = listener;
    }

    /**
     * Does nothing until a listener has been set.
     */
    private void activateSelection()
    {
        if(commandListener != null)
            commandListener.commandAction(List.SELECT_COMMAND, this);
    }

}
