/*
 * Draws a timed loading splash: in the first phase four groups of rectangles fade from white to
 * colour in turn, then the title image is drawn and a bar fills across the second phase.
 * loadProperties must run first, as it reads the timing and bar bounds and creates an off-screen
 * buffer when the canvas is not double-buffered. startAnimation starts a Timer that calls run
 * every 100 ms; run advances the state and sets redraw flags, which paintFrame reads and clears.
 * stopAnimation only clears running, so the timer and images are released on the next tick.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
  private final byte stateStart = 0;
  private final byte stateFill = 1;
  private final int progressMax = 100;
  private final int topLeftAnchor = Graphics.LEFT | Graphics.TOP;
  private int progress;
  private int barTime;
  private int logoX;
  private int logoY;
  private int barColor;
  private int[] barBounds;

  /**
   * Each row is one rectangle {x, y, width, height}, which paintLayer offsets from the logo
   * origin.
   */
  private byte[][] layerGrey = { { 1, 13, 12, 2 }, { 11, 12, 1, 1 },
      { 11, 00, 3, 14 }, { 16, 2, 3, 13 }, { 17, 1, 3, 2 }, { 18, 0, 13, 2 },
      { 29, 1, 3, 2 }, { 19, 7, 11, 2 }, { 30, 2, 3, 13 }, { 35, 1, 3, 14 },
      { 36, 0, 3, 1 }, { 38, 1, 2, 1 }, { 38, 2, 3, 3 }, { 39, 5, 3, 3 },
      { 40, 8, 3, 2 }, { 41, 10, 5, 3 }, { 42, 13, 3, 2 }, { 44, 8, 3, 2 },
      { 45, 5, 3, 3 }, { 46, 2, 3, 3 }, { 47, 1, 2, 1 }, { 48, 0, 3, 1 },
      { 49, 1, 3, 14 }, { 54, 0, 3, 15 }, { 57, 0, 9, 2 }, { 64, 1, 3, 2 },
      { 65, 2, 3, 2 }, { 57, 13, 11, 2 }, { 65, 12, 1, 1 }, { 66, 3, 3, 11 },
      { 71, 2, 3, 13 }, { 72, 1, 3, 2 }, { 73, 0, 13, 2 }, { 84, 1, 3, 2 },
      { 85, 2, 3, 13 }, { 74, 7, 11, 2 }, { 90, 0, 17, 2 }, { 97, 2, 3, 13 },
      { 70, 18, 5, 1 }, { 70, 19, 1, 2 }, { 72, 19, 1, 2 }, { 74, 19, 1, 2 },
      { 76, 19, 1, 1 }, { 77, 18, 4, 1 }, { 77, 20, 4, 1 }, { 81, 19, 1, 1 },
      { 83, 16, 1, 5 }, { 84, 18, 4, 1 }, { 84, 20, 4, 1 }, { 88, 19, 1, 1 },
      { 90, 16, 1, 1 }, { 90, 18, 1, 3 }, { 92, 16, 1, 5 }, { 93, 20, 1, 1 },
      { 96, 18, 1, 2 }, { 97, 20, 3, 1 }, { 99, 18, 1, 1 }, { 97, 17, 2, 3 } };
  private byte[][] layerViolet = { { 4, 28, 1, 2 }, { 5, 26, 1, 6 },
      { 6, 25, 7, 8 }, { 8, 24, 2, 1 }, { 13, 26, 1, 6 }, { 14, 28, 1, 2 },
      { 7, 33, 5, 1 } };
  private byte[][] layerIndigo = { { 1, 16, 1, 6 }, { 2, 15, 1, 8 },
      { 3, 14, 9, 9 }, { 4, 13, 7, 1 }, { 6, 12, 3, 1 }, { 12, 15, 1, 8 },
      { 13, 16, 1, 6 }, { 3, 23, 4, 1 }, { 4, 24, 1, 1 }, { 11, 23, 1, 1 } };
  private byte[][] layerLilac = { { 5, 7, 1, 4 }, { 6, 5, 1, 5 }, { 7, 4, 1, 6 },
      { 8, 3, 1, 7 }, { 9, 2, 1, 9 }, { 10, 1, 1, 10 }, { 11, 1, 2, 11 },
      { 13, 0, 1, 13 }, { 14, 0, 1, 14 }, { 15, 0, 1, 16 }, { 16, 1, 2, 17 },
      { 18, 2, 2, 15 }, { 20, 3, 1, 13 }, { 21, 4, 1, 11 }, { 22, 6, 1, 7 } };
  private byte state;
  private long startTime;
  private Timer animTimer;
  private boolean running;
  private Image backBuffer;
  private Graphics backGraphics;
  /**
   * Length of each animation phase in milliseconds; the bar stops growing at twice this value
   * after startTime.
   */
  private int halfDuration;
  private boolean needsBackground;
  private boolean needsBar;
  public Image titleImage;

  public void loadProperties(SplashMIDlet provider) {
    progress = 0;
    logoX = getWidth() / 2 - 58;
    logoY = getHeight() / 2;

    // A missing or non-numeric Bar-Time makes parseInt throw, and the exception reaches the
    // caller.
    barTime = Integer.parseInt(provider.getAppProperty("Bar-Time"));
    barColor = 0x7C0362;
    barBounds = new int[4];
    // "Bar-Bounds" holds four comma-separated values: x, y, width, height
    String progressProperty = provider.getAppProperty("Bar-Bounds");
    int begin = 0, end = 0;
    for (int i = 0; i < 4; i++) {
      // The first three fields end at the next comma and the last takes the rest of the string, so
      // "10,200,100,6" yields 10, 200, 100 and 6.
      end = (i == 3) ? progressProperty.length() : progressProperty.indexOf(
          ',', begin);
      barBounds[i] = Integer.parseInt(progressProperty.substring(begin, end));
      begin = end + 1;
    }

    // The whole splash lasts at least 3000 ms: Bar-Time 5000 gives 2500 per phase, while 2000 is
    // raised to 3000 and gives 1500.
    halfDuration = Math.max(barTime, 3000) / 2;
    // Without platform double buffering, frames are drawn into this image and then copied to the
    // screen in one step.
    if (!isDoubleBuffered()) {
      backBuffer = Image.createImage(getWidth(), getHeight());
      backGraphics = backBuffer.getGraphics();
    }
  }

  public void startAnimation() {
    startTime = System.currentTimeMillis();
    state = stateStart;
    needsBackground = true;
    repaint();
    serviceRepaints();
    running = true;
    animTimer = new Timer();
    animTimer.schedule(new TimerTask() {
      public Runnable target = SplashCanvas.this;

      public void run() {
        target.run();
      }
    }, 0, 100);
  }

  public void stopAnimation() {
    running = false;
  }

  public void paintFrame(Graphics g) {
    switch (state) {
    case stateStart:
      // Progress climbs to 200 by the end of the first phase; with halfDuration 1500 and 750 ms
      // elapsed it is 2 * 100 * 750 / 1500 = 100.
      progress = (int) (((2 * progressMax) * (System.currentTimeMillis() - startTime)) / halfDuration);
      paintSplash(g);
      break;
    case stateFill:
      if (needsBackground) {
        g.drawImage(titleImage, 0, 0, topLeftAnchor);
        needsBackground = false;
      }
      if (needsBar) {
        // The width grows from zero over the second phase and is capped at the full width; with
        // width 100, halfDuration 1500 and 750 ms into the phase it is 50.
        int fillSize = (int) Math.min((barBounds[2] * (System
            .currentTimeMillis() - (startTime + halfDuration))) / halfDuration,
            barBounds[2]);
        g.setColor(barColor);
        g.fillRect(barBounds[0], barBounds[1], fillSize, barBounds[3]);
        needsBar = false;
      }
      break;
    }
  }

  public void showNotify() {
    needsBackground = true;
    needsBar = true;
  }

  public void paint(Graphics g) {
    if (isDoubleBuffered())
      paintFrame(g);
    else {
      paintFrame(backGraphics);
      g.drawImage(backBuffer, 0, 0, topLeftAnchor);
    }
  }

  public void run() {
    long currTime = System.currentTimeMillis();
    switch (state) {
    case stateStart:
      // Switching state sets both flags, so the next paint draws the title image and then the bar
      // over it.
      if (currTime - startTime > halfDuration) {
        state = stateFill;
        needsBackground = true;
        needsBar = true;
      }
      break;
    case stateFill:
      // The bar is redrawn on each tick until both phases have elapsed, after which ticks repaint
      // nothing new.
      if (currTime - startTime < halfDuration * 2)
        needsBar = true;
      break;
    }
    repaint();
    // serviceRepaints makes the paint finish before the cleanup below drops the buffer that paint
    // uses.
    serviceRepaints();
    if (!running) {
      animTimer.cancel();
      animTimer = null;
      titleImage = null;
      if (backBuffer != null) {
        backBuffer = null;
        backGraphics = null;
      }
    }
    System.gc();
  }

  public void paintSplash(Graphics g) {
    final int clipX = g.getClipX(), clipY = g.getClipY();
    final int clipW = g.getClipWidth(), clipH = g.getClipHeight();
    int[] layerExposure = new int[4];
    g.setColor(255, 255, 255);
    g.fillRect(clipX, clipY, clipW, clipH);
    // Each layer starts fading in at its own progress mark and reaches full colour ten points
    // later: grey 15-25, violet 45-55, indigo 60-70, lilac 75-85, so progress 20 gives grey
    // exposure 5.
    if (progress < 15)
      layerExposure[0] = 0;
    else if (progress >= 15 && progress <= 25)
      layerExposure[0] = progress - 15;
    else
      layerExposure[0] = 10;
    if (progress < 45)
      layerExposure[1] = 0;
    else if (progress >= 45 && progress <= 55)
      layerExposure[1] = progress - 45;
    else
      layerExposure[1] = 10;
    if (progress < 60)
      layerExposure[2] = 0;
    else if (progress >= 60 && progress <= 70)
      layerExposure[2] = progress - 60;
    else
      layerExposure[2] = 10;
    if (progress < 75)
      layerExposure[3] = 0;
    else if (progress >= 75 && progress <= 85)
      layerExposure[3] = progress - 75;
    else
      layerExposure[3] = 10;
    if (clipX != logoX + 40) {
      paintLayer(g, layerGrey, layerGrey.length, 128, 128, 128,
          layerExposure[0], 0);
    }
    if (clipX != logoX) {
      paintLayer(g, layerViolet, layerViolet.length, 46, 2, 118,
          layerExposure[1], 1);
      paintLayer(g, layerIndigo, layerIndigo.length, 117, 88, 165,
          layerExposure[2], 1);
      paintLayer(g, layerLilac, layerLilac.length, 192, 176, 224,
          layerExposure[3], 1);
    }
  }

  // blends the layer colour from white (exposure 0) to full colour (exposure 10)
  private void paintLayer(Graphics g, byte[][] layer, int layerSize, int red,
      int green, int blue, int exposure, int indent) {
    // Each channel is mixed linearly toward white: red 128 at exposure 5 gives 128 + 5 * 127 / 10
    // = 191.
    g.setColor((red + ((10 - exposure) * (255 - red)) / 10), (green + ((10 - exposure) * (255 - green)) / 10),
        (blue + ((10 - exposure) * (255 - blue)) / 10));
    // Indent 1 shifts a layer 40 pixels right and 35 pixels up relative to the indent-0 grey
    // layer.
    for (int i = 0; i < layerSize; i++)
      g.fillRect(logoX + layer[i][0] + indent * 40, logoY + layer[i][1]
          - indent * 35, layer[i][2], layer[i][3]);
  }
}
