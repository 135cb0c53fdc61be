/*
 * Gives the race its screen layout, fixed positions and sizes for drawing, plus image loading by
 * resource name. Positions tied to the right or bottom edge follow the two view fields, while the
 * rest are constants.
 */
package com.nokia.mid.appl.raci;

import javax.microedition.lcdui.Image;

// Screen layout of the race for a 128x128 view
public class GameContext
{
    private int viewWidth = 128;
    private int viewHeight = 128;

    public int getViewWidth()
    {
        return this.viewWidth;
    }

    public int getViewHeight()
    {
        return this.viewHeight;
    }

    public int getCenterX()
    {
        return this.viewWidth / 2;
    }

    // The sky picture is horizonY + 8 high, where the farthest road row lies
    public int getHorizonY()
    {
        return 24;
    }

    public int getCarY()
    {
        // The car's line sits two pixels above the bottom edge, so 128 - 2 = 126.
        return this.viewHeight - 2;
    }

    public int getScoreX()
    {
        return 2;
    }

    public int getScoreY()
    {
        return 2;
    }

    public int getTimeX()
    {
        // The time is drawn 30 pixels in from the right edge, so 128 - 30 = 98.
        return this.viewWidth - 30;
    }

    public int getTimeY()
    {
        return 2;
    }

    public int getGaugeX()
    {
        return 2;
    }

    public int getGaugeY()
    {
        return this.viewHeight - 10;
    }

    public int getMessageY()
    {
        return this.viewHeight / 2;
    }

    public int getSegmentsPerRow()
    {
        return 10;
    }

    public int getHudOffset()
    {
        return 0;
    }

    public int getTrackOffset()
    {
        return 0;
    }

    public int getStartSignOffset()
    {
        return 0;
    }

    public int getGateRows()
    {
        return 20;
    }

    public Image loadImage(String name) throws Exception
    {
        return Image.createImage(name);
    }
}
