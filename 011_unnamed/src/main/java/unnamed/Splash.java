package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Holds the splash screen shown at the first start. */
class Splash {

    /** Shows one image for a short while; run() returns when it is over. */
    static class SplashScreen extends Canvas implements Runnable {

        private final static int SHOW_TIME = 2000;  // ms

        private Image image;

        SplashScreen(Image image) {
            this.image = image;
        }

        protected final void paint(Graphics g) {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(this.image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
        }

        public final void run() {
            try {
                Thread.sleep(SHOW_TIME);
            } catch (InterruptedException e) { }
        }
    }
}
