/*
 * Models a collectible bomb sprite. draw cuts one 8×12 frame out of a shared horizontal image
 * strip and records the painted box in ox, oy, owidth and oheight. After ignite, every draw also
 * advances the frame. collect hides the bomb and returns its score, and checkRemoveScore then
 * counts the calls for which that score stays shown.
 */
package melteren;

import gamelib.GameObject;
import gamelib.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bomb extends GameObject {

    public boolean active = true;
    public static Image image = ImageLoader.getImage(ImageLoader.BOMB);
    public Image clearImage;
    public boolean isLit = false;
    private short animCounter = 0;
    private short animMax = 9;
    private short displayCounter;
    public int id;

    public Bomb(int _x, int _y, int _id) {
        super(_x, _y);
        id = _id;
        width = 8;
        height = 12;
        owidth = width;
        oheight = height;
    }

    /**
     * Call when collected; marks the bomb as inactive.
     * @return the score to be added
     */
    public int collect() {
        // Starts the count that checkRemoveScore advances.
        displayCounter = 1;
        active = false;
        if (isLit) {
            return 200;
        } else {
            return 100;
        }
    }

    public void setClear(Image background) {
        // Copies the bomb-sized patch of the background that lies under the bomb's current
        // position.
        clearImage = Image.createImage(width, height);
        clearImage.getGraphics().drawImage(background, -x, -y, Graphics.TOP | Graphics.LEFT);
    }

    public void ignite() {
        isLit = true;
    }

    public void draw(Graphics g) {
        draw(g, x, y);
    }

    public void draw(Graphics g, int sx, int sy) {
        if (active) {
            g.setClip(sx, sy, width, height);
            g.drawImage(image, sx - (animCounter * width), sy, Graphics.LEFT | Graphics.TOP);
            ox = sx;
            oy = sy;
            owidth = width;
            oheight = height;
        }
        if (isLit) {
            animate();
        }
    }

    /**
     * @return true if the displayed time is expired.
     */
    public boolean checkRemoveScore() {
        // The count starts at 1 from collect, so successive calls see 1 to 41, and the 41st call
        // is the first to return true.
        if (displayCounter++ > 40) {
            return true;
        } else {
            return false;
        }
    }

    public void animate() {
        // Wraps 8 to 0 and then bumps 0 to 1, so a lit bomb cycles through frames 1 to 8 and frame
        // 0 shows only before ignition.
        animCounter++;
        animCounter %= animMax;
        if (animCounter == 0) {
            animCounter = 1;
        }
    }

    public void move(int dx, int dy) {
    }

    public int[][] getGridPos(int dx, int dy) {
        int centerX = (x + dx) / GameScreen.GRID_X;
        int centerY = (y + dy) / GameScreen.GRID_Y;
        return new int[][]{{centerX, centerY}, {centerX + 1, centerY}, {centerX, centerY + 1}, {centerX + 1, centerY + 1}};
    }
}
