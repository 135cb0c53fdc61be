/*
 * Holds static state read by the balls and the paddle, plus small integer helpers and a tone
 * player.
 */
import javax.microedition.media.Manager;

/** The shared state the balls read; GameEngine fills it. */
class Game {
	static Game instance = new Game();
	Ball shadowBall;
	static SpriteSheet ballSprites;
	static boolean demoMode;
	static boolean useBaseSpeed;
	static int level;
	static int bounceFlag;
	static int borderColor;
	static int borderColorIndex;
	static int[] borderColors = { 0xffffff, 0xffff00, 0x00ffff };

	static int nextBallSpeed() {
		// Grows by 5 per level, so level 1 gives 965.
		return 960 + 5 * level;
	}

	static int sign(int value) {
		return value < 0 ? -1 : 1;
	}

	// integer square root; 0 for a negative (overflowed) value
	static int sqrt(int value) {
		int root = 0;
		for (int bit = 1 << 30; bit > 0; bit >>= 2) {
			// Computes the root bit by bit; for 10 the loop ends with root 3.
			if (value >= root + bit) {
				value -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}
		return root;
	}

	static void playSound(int id, int loops) {
		try {
			// Plays note 48 + id % 36 for 20 ms per loop at volume 60; any Throwable is dropped.
			Manager.playTone(48 + id % 36, 20 * loops, 60);
		} catch (Throwable e) {
		}
	}
}
