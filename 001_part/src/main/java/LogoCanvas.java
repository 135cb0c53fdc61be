/*
 * Loading screen that draws a centred logo and a progress bar for the game's media,
 * double-buffered through an offscreen image. A 100 ms timer task creates the game canvas once the
 * screen is ready. It then keeps repainting and marks media done when the game's loaded count
 * matches its total.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LogoCanvas extends FullCanvas {
	int width, height;

	boolean loaded = false;

	Timer timer;

	Knockout parent;

	Image offscreen;

	public static boolean logoAniDone = false;

	boolean animEnd = false;

	boolean mediaDone = false;

	Image logoImage;

	LogoCanvas(Knockout parent) {
		width = this.getWidth();
		height = this.getHeight();
		this.parent = parent;
		try {

			logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {
			System.out.println("" + e);
		}

		timer = new Timer();
		timer.schedule(new TimeTick(this), 0, 100);

		offscreen = Image.createImage(width, height);

		// The timer may already have ticked, and its task does nothing until this flag is set.
		loaded = true;
	}

	protected void paint(Graphics ga) {
		Graphics screen = ga;
		if (offscreen != null)
			ga = offscreen.getGraphics();
		if (loaded) {
			ga.setColor(0x000000);
			ga.fillRect(0, 0, width, height);
			ga.setClip(0, 0, width, height);
			ga.drawImage(logoImage,width/2-logoImage.getWidth()/2,height/2-logoImage.getHeight()/2,Graphics.TOP | Graphics.LEFT);
			ga.setColor(0xffffff);
			ga.fillRect(28, 170, 120, 10);
			ga.setColor(0xff0000);
			// Integer division: with 7 media, 120/7 is 17, so a full load fills 119 of the 120
			// pixels.
			ga.fillRect(28, 170, (120 / GameCanvas.totalMedia) * GameCanvas.loadedMedia,
					10);
			ga.setColor(0xfcff00);
			ga.drawRect(28, 170, 120, 10);
		}
		if (ga != screen)
			screen.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void destroy() {
		System.gc();
	}

	/* Timer to handle the continuous repainting of the Canvas */
	private static class TimeTick extends TimerTask {
		private final LogoCanvas owner;

		private int counter;

		private final LogoCanvas logo;

		public final void run() {
			// The animEnd guard makes the game canvas get created only on the first tick after
			// loading.
			if (!logo.animEnd && logo.loaded) {
				logo.animEnd = true;
				logo.mediaDone = false;
				logo.parent.CreateGameCanvas();
				logo.repaint();
				logoAniDone = true;
			}
			if (logo.parent.game != null) {
				if (GameCanvas.totalMedia == GameCanvas.loadedMedia)
					logo.mediaDone = true;
			}
			logo.repaint();
		}

		public TimeTick(LogoCanvas l) {
			logo = l;
			counter = 0;
			owner = l;
		}
	}

}
