/*
 * Stand-in for the Nokia phone's UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
 * gives a DirectGraphics that draws through MIDP 2's Graphics (drawRegion transforms, fillTriangle).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                if (manipulation == 90) {
                    transform = Sprite.TRANS_ROT270;
                } else if (manipulation == 180) {
                    transform = Sprite.TRANS_ROT180;
                } else if (manipulation == 270) {
                    transform = Sprite.TRANS_ROT90;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
            }
        };
    }
}
