/*
 * start() shows the canvas and starts a single thread whose run loop ticks about every 50 ms,
 * holds the engine's monitor during each tick, and paints an off-screen buffer. Key callbacks only
 * set keyState and firePressed, which tick reads. tick routes by gameState to the splash, play or
 * game over, then draws the frame. Play moves the paddle and balls, breaks bricks in the 11x13
 * grid, drops capsules that apply an effect when caught, and starts a newly generated level when
 * the brick count reaches 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its thread: the paddle, the balls, a generated board
 * of bricks and the falling capsules. States: 0 advert splash, 5 in play,
 * 6 game over.
 */
class GameEngine extends Canvas implements Runnable, CommandListener {
	static boolean cacheAllFrames;
	static boolean useReservedCache;
	static boolean compactText;
	static Image[] imageCache = new Image[150];
	static int gameState;
	static long score;
	static int multiplier = 1;
	static int keyState;
	static int ballCount;
	/**
	 * Live brick count; breakBrick lowers it, and play starts the next level when it reaches 0.
	 */
	static int bricks;
	static Ball[] balls = new Ball[4];
	static Paddle paddle;
	/**
	 * 11 columns by 13 rows stored row by row, at index row * 11 + col. A nonzero cell is a brick
	 * and its value picks the colour; capsuleTypes runs in parallel with it.
	 */
	static int[] cells;
	static int[] capsuleTypes;
	static int[] brickColors = { 0x4040ff, 0x40ff40, 0xff4040, 0xffff40, 0xff40ff, 0x40ffff, 0xff8000, 0xc0c0c0 };
	static SpriteSheet capsuleSheet;
	static Vector capsules = new Vector();
	static Object lock = new Object();
	static volatile boolean running;
	static volatile boolean paused;
	boolean firePressed;
	Image buffer = Image.createImage(176, 220);
	Thread thread;

	GameEngine() {
		setFullScreenMode(true);
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(this);
		Game.ballSprites = new SpriteSheet();
		Game.ballSprites.loadSprite("/ball", true);
		capsuleSheet = new SpriteSheet();
		capsuleSheet.loadSprite("/capsules", true);
	}

	void start() {
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		if (thread == null) {
			running = true;
			Advertising.loadSplash();
			thread = new Thread(this);
			thread.start();
		}
		// paused is cleared before the notify, so the woken loop sees it and carries on.
		paused = false;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	void pause() {
		paused = true;
		keyState = 0;
	}

	void destroy() {
		// The run loop waits only while paused and running, so clearing running and notifying also
		// frees a paused thread to end.
		running = false;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public void commandAction(Command c, Displayable d) {
		cMIDlet.instance.destroyApp(true);
	}

	protected void keyPressed(int code) {
		if (code == -6 || code == -7) { // the soft keys: a full-screen canvas shows no Exit command
			commandAction(null, this);
			return;
		}
		keyState = getGameAction(code);
		if (keyState == FIRE || gameState == 0) {
			firePressed = true;
		}
	}

	protected void keyReleased(int code) {
		keyState = 0;
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, 0);
	}

	/**
	 * The loop waits while paused, ticks under the engine's own monitor, repaints, then sleeps out
	 * the rest of its 50 ms.
	 */
	public void run() {
		Graphics g = buffer.getGraphics();
		while (running) {
			long time = System.currentTimeMillis();
			synchronized (lock) {
				while (paused && running) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			synchronized (this) {
				tick(g);
			}
			repaint();
			serviceRepaints();
			// Sleeps whatever is left of 50 ms, at least 5 ms: a 12 ms tick sleeps 38 ms.
			time = 50 - (System.currentTimeMillis() - time);
			try {
				Thread.sleep(time > 5 ? time : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	void newGame() {
		score = 0;
		multiplier = 1;
		Game.level = 0;
		startLevel();
		gameState = 5;
	}

	// a new generated board (at least 30 bricks) and a ball on the paddle
	void startLevel() {
		capsules.removeAllElements();
		paddle = new Paddle();
		Paddle.effectTimer = 0;
		BoardGenerator generator = new BoardGenerator();
		// Regenerates the board until at least 30 of the 143 cells hold a brick.
		do {
			generator.generate();
			bricks = 0;
			for (int i = 0; i < 143; i++) {
				bricks += generator.cells[i] != 0 ? 1 : 0;
			}
		} while (bricks < 30);
		cells = generator.cells;
		capsuleTypes = generator.capsuleTypes;
		Game.useBaseSpeed = true;
		balls[0] = new Ball(paddle.x, paddle.y, 0, 0);
		ballCount = 1;
		paddle.heldBall = balls[0];
		// update(0) places the new ball on the paddle's top, held there for the serve.
		paddle.update(0);
		Game.instance.shadowBall = null;
		Game.bounceFlag = 0;
		Game.borderColorIndex = Game.level % Game.borderColors.length;
	}

	// the effect of a caught capsule (same numbering as the other layout's; magnet, turret and attract score here)
	void apply(int type) {
		switch (type) {
		case 4:
			// Size stays within 0 to 4, the range of Paddle.widths.
			if (paddle.size < 4) {
				paddle.size++;
			}
			break;
		case 5:
			if (paddle.size > 0) {
				paddle.size--;
			}
			break;
		case 6:
		case 7:
			for (int i = 0; i < ballCount; i++) {
				balls[i].kind = type == 6 ? 3072 : 3073;
				balls[i].halfSize = balls[i].kind / 2;
			}
			break;
		case 8:
			if (ballCount < balls.length) {
				// Only runs while a slot is free: a copy of ball 0, sent the other way, becomes
				// the shadow ball.
				Ball ball = balls[ballCount++] = Game.instance.shadowBall = new Ball(balls[0], 1);
				ball.dx = -ball.dx;
				ball.clampSpeed();
			}
			break;
		case 9:
			Paddle.effectTimer = 200;
			break;
		case 10:
			multiplier++;
			break;
		default:
			// Any other type scores; with multiplier 2 this adds 2000.
			score += 1000 * multiplier;
		}
	}

	void breakBrick(int i) {
		score += 300 * multiplier;
		if (capsuleTypes[i] > 0) {
			MovingSprite capsule = new MovingSprite(capsuleSheet);
			capsule.type = capsuleTypes[i];
			// Column i % 11 and row i / 11 set the drop point: brick 13 (column 2, row 1) gives
			// both x and y as 11264.
			capsule.posX = 2816 + i % 11 * 3584 + 1280;
			capsule.posY = 7680 + (i / 11 + 1) * 1792;
			capsule.anim.setAnimation(capsuleTypes[i] - 1);
			capsules.addElement(capsule);
		}
		// Both arrays are cleared so the cell breaks, and drops its capsule, only once.
		cells[i] = capsuleTypes[i] = 0;
		bricks--;
	}

	// breaks the bricks under the ball's corners (8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right) and bounces it
	void hitBricks(Ball ball) {
		int mask = 0;
		int hits = 0;
		int[] hit = new int[4];
		for (int corner = 0; corner < 4; corner++) {
			// The grid starts at 2816, 7680 with cells 3584 wide and 1792 tall, matching where
			// tick draws them at 11 + col * 14 and 30 + row * 7 pixels.
			int col = (((corner & 1) == 0 ? ball.getLeft() : ball.getRight()) - 2816) / 3584;
			int row = ((corner < 2 ? ball.getTop() : ball.getBottom()) - 7680) / 1792;
			// 143 marks a corner that lies outside the grid.
			hit[corner] = col < 11 && row < 13 ? row * 11 + col : 143;
			if (hit[corner] < 143 && cells[hit[corner]] != 0) {
				mask |= 8 >> corner;
			}
		}
		// Breaking waits until the mask is complete. When two corners share a cell, both set their
		// bit, and the recheck here breaks that cell once.
		for (int corner = 0; corner < 4; corner++) {
			if (hit[corner] < 143 && cells[hit[corner]] != 0) {
				breakBrick(hit[corner]);
				hits++;
			}
		}
		ball.hitCount += hits;
		// Kind 3072 passes through bricks without bouncing until it has broken 4.
		if (mask != 0 && (ball.kind != 3072 || ball.hitCount >= 4)) {
			ball.reflectOff(mask, 3584, 1792);
		}
	}

	void play() {
		paddle.update(keyState == LEFT ? -1 : keyState == RIGHT ? 1 : 0);
		if (firePressed && paddle.heldBall != null) {
			paddle.release();
		}
		if (Paddle.effectTimer > 0) {
			Paddle.effectTimer--;
		}
		// Runs backwards so that the last ball, moved into a lost ball's slot, has already been
		// updated.
		for (int i = ballCount - 1; i >= 0; i--) {
			Ball ball = balls[i];
			if (ball == paddle.heldBall) {
				continue;
			}
			ball.update();
			hitBricks(ball);
			if (ball.dy > 0 && ball.intersects(paddle)) {
				// The ball's offset from the paddle centre scales to plus or minus speed at the
				// paddle's ends, so a ball at the right end gets speed.
				ball.tryBounce((ball.x - paddle.x) * 2 * ball.speed / paddle.width(), 0, true);
			}
			// A ball whose top passes pixel 200 is lost.
			if (ball.getTop() >> 8 >= 200) {
				if (ball == Game.instance.shadowBall) {
					Game.instance.shadowBall = null;
				}
				balls[i] = balls[--ballCount];
			}
		}
		// A cleared board takes priority over a lost last ball in the same tick.
		if (bricks == 0) {
			Game.level++;
			startLevel();
		} else if (ballCount == 0) {
			gameState = 6;
		}
	}

	void tick(Graphics g) {
		// Sprites draw through this static Graphics, so each tick points it at the buffer.
		SpriteSheet.graphics = g;
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xffffff);
		if (gameState == 0) {
			if (Advertising.splashImage != null) {
				g.drawImage(Advertising.splashImage, 88, 100, Graphics.HCENTER | Graphics.VCENTER);
			}
			g.drawString(Advertising.titles[Advertising.imageIndex], 88, 170, Graphics.TOP | Graphics.HCENTER);
			if (firePressed || System.currentTimeMillis() > Advertising.deadline) {
				newGame();
			}
			firePressed = false;
			return;
		}
		if (gameState == 5) {
			play();
		} else if (firePressed) {
			newGame();
		}
		firePressed = false;
		g.drawString("SCORE " + score, 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("LEVEL " + (Game.level + 1), 174, 2, Graphics.TOP | Graphics.RIGHT);
		// borderColor lights the walls for one frame, then the walls fall back to grey.
		g.setColor(Game.borderColor != 0 ? Game.borderColor : 0x808080);
		Game.borderColor = 0;
		g.fillRect(0, 25, 11, 175);
		g.fillRect(167, 25, 9, 175);
		g.fillRect(0, 25, 176, 5);
		for (int i = 0; i < 143; i++) {
			if (cells[i] != 0) {
				g.setColor(brickColors[cells[i] % brickColors.length]);
				g.fillRect(11 + i % 11 * 14, 30 + i / 11 * 7, 13, 6);
			}
		}
		for (int i = capsules.size() - 1; i >= 0; i--) {
			MovingSprite capsule = (MovingSprite) capsules.elementAt(i);
			// A capsule is caught only in play; in any state, one reaching pixel 200 is removed.
			capsule.update(gameState == 5);
			if (gameState == 5 && capsule.intersects(paddle)) {
				capsules.removeElementAt(i);
				apply(capsule.type);
			} else if (capsule.posY >> 8 >= 200) {
				capsules.removeElementAt(i);
			}
		}
		for (int i = 0; i < ballCount; i++) {
			balls[i].draw(g);
		}
		paddle.draw(g);
		if (gameState == 6) {
			g.setColor(0xffffff);
			g.drawString("GAME OVER", 88, 110, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
