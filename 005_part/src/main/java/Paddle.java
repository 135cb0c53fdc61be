import javax.microedition.lcdui.Graphics;

/** The paddle the balls bounce on and the capsules fall onto. */
class Paddle {
	static int effectTimer;
	static boolean effectPending;
	static boolean effectAlt;
	static int[] widths = { 26, 32, 38, 48, 60 };
	/**
	 * Pixel 88, the middle of the 176-pixel screen, and pixel 190 down.
	 */
	int x = 22528;
	int y = 48640;
	int size = 2;
	Ball heldBall;

	int width() {
		// In 1/256 pixels: size 2 is 38 pixels, or 9728.
		return widths[size] << 8;
	}

	// moves the paddle by dir (-1, 0, 1) between the side walls, carrying the held ball
	void update(int dir) {
		x += dir * 1024;
		// The walls are at pixels 11 and 167. The paddle is pushed back so its edge rests on the
		// wall.
		if (getLeft() < 2816) {
			x = 2816 + width() / 2;
		}
		if (getRight() > 42752) {
			x = 42752 - width() / 2;
		}
		if (heldBall != null) {
			heldBall.x = x;
			// The held ball sits on top of the paddle.
			heldBall.y = y - heldBall.halfSize;
		}
	}

	// serves the held ball upwards
	void release() {
		heldBall.dy = heldBall.speed;
		heldBall.tryBounce(0, 0, true);
		heldBall = null;
	}

	void draw(Graphics g) {
		g.setColor(0x40a0ff);
		g.fillRect(getLeft() >> 8, y >> 8, widths[size], 3);
	}

	int getLeft() {
		return x - width() / 2;
	}

	int getRight() {
		return x + width() / 2;
	}

	int getTop() {
		return y;
	}

	int getBottom() {
		// The collision box is 10 pixels tall, though only 3 are drawn.
		return y + 2560;
	}
}
