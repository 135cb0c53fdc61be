/*
 * Stand-in for the Nokia phone's UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves:
 * the two drawing calls the games make, done by DirectUtils through MIDP 2's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Draws an image turned by a manipulation: 90, 180 or 270 degrees counter-clockwise. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills a triangle in an ARGB colour. */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
