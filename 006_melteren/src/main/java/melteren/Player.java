/*
 * Holds the single player's sprite animation, movement, and game tallies such as score and lives.
 * The static player instance is built when the class is first used, and its constructor reads the
 * player image, so ImageLoader.init must have run by then. move chooses the facing direction and
 * advances the frame. draw picks the frame from mode and direction, or plays the death sequence
 * once isDying is set.
 */
package melteren;

import gamelib.GameObject;
import gamelib.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player extends GameObject {
	public byte direction = RIGHT;
	private Image playerImage;
	/**
	 * Indexed by mode, then by direction in the commented left/right order, then by frame; each
	 * value is a cell number in the player image strip.
	 */
	private int[][][] playerAnim;
	public int animCount = 0;
	public int score = 0;
	public short lives = 3;
	public short orderCollect = 0;
	public short bombCollect = 0;
	public short bonus = 2;
	public short allbombs = 0;
	public static Player player = new Player();
	public boolean powerMode = false;
	public int powerTime = 0;
	public int enemyCollect = 0;
	public int lastBonus = 0;
	public int lastExtra = 0;

	private Player() {
		super(0, 0);
		playerImage = ImageLoader.getImage(ImageLoader.PLAYER);
		playerAnim = new int[5][][];
		playerAnim[0] = new int[3][];
		// Walking frames appear twice each, so the visible cell changes on every second animate
		// call.
		playerAnim[0][0] = new int[] { 7, 7, 8, 8, 9, 9, 10, 10 }; //left
		playerAnim[0][1] = new int[] { 11, 11, 12, 12, 13, 13, 14, 14 };//right
		playerAnim[0][2] = new int[] { 0 };
		playerAnim[1] = new int[3][];
		playerAnim[1][0] = new int[] { 5 }; //left
		playerAnim[1][1] = new int[] { 6 };//right
		playerAnim[1][2] = new int[] { 4 };
		playerAnim[2] = new int[3][];
		playerAnim[2][0] = new int[] { 2 }; //left
		playerAnim[2][1] = new int[] { 3 };//right
		playerAnim[2][2] = new int[] { 1 };
		//animation glide
		playerAnim[4] = new int[3][];
		playerAnim[4][0] = new int[] { 2 }; //left
		playerAnim[4][1] = new int[] { 3 };//right
		playerAnim[4][2] = new int[] { 1 };
		
		// Death cells, advanced once per draw; the last entry is held after the sequence ends.
		dieAnim = new int[] {7,7,11,11,7,7,11,11,15,15,15};
		width=15;
		height=18;
		mode=STAND;
		direction=NONE;
	}
	
	public void die() {
		isDying = true;
		animCount = 0;
		MelteRenScreen.stopSound(MelteRenScreen.musicPlayer);
		if (!MelteRenScreen.doVibrate)
			MelteRenScreen.playSound(MelteRenScreen.sndDead);
	}

	public void score(int amount) {
		// With bonus 2, score(50) adds 100.
		score += amount * bonus;
	}
	public void reset() {
		score = 0;
		lives=3;
		orderCollect = 0;
		bombCollect=0;		
		allbombs=0;
		bonus=1;
		animCount=0;		
		lastBonus=0;
		lastExtra=0;		
		isDying=false;
		isDead=false;
	}
	public void draw(Graphics g) {
		draw(g, x, y);
	}

	public void draw(Graphics g, int x, int y) {
		y+=2;
		int xcor=-3;
		int ycor=-4;
		if (isDying) {
			g.setClip(x + xcor, y + ycor,
					width, height);
			g.clipRect(GameScreen.SCREEN_POSX, GameScreen.SCREEN_POSY, GameScreen.PLAYFIELD_WIDTH, GameScreen.PLAYFIELD_HEIGHT);
			// The image is shifted left by cell times width, so only that 15-pixel cell falls
			// inside the clip.
			g.drawImage(playerImage, x + xcor - dieAnim[animCount] * width,
					y + ycor, Graphics.TOP | Graphics.LEFT);
			animCount++;
			// After 11 draws isDead is set and animCount stays at the last index.
			if (animCount>=dieAnim.length || isDead) {
				isDead=true;
				animCount=dieAnim.length-1;
			}
			return;
		}		
		if (mode==FALL)
			ycor=-7;
		g.setClip(x + xcor, y + ycor,
				width, height);
		g.clipRect(GameScreen.SCREEN_POSX, GameScreen.SCREEN_POSY, GameScreen.PLAYFIELD_WIDTH, GameScreen.PLAYFIELD_HEIGHT);
		g.drawImage(playerImage, x + xcor- playerAnim[mode][direction][animCount] * width,
				y + ycor, Graphics.TOP | Graphics.LEFT);
		ox = x + xcor;
		oy = y + ycor;
		owidth = width;
		oheight = height;		
		
	}

	public void animate() {
		// Wraps within the current sequence, so one-frame sequences always stay at 0.
		animCount = (animCount + 1) % playerAnim[mode][direction].length;
	}

	public void move(int x, int y) {
		this.x += x;
		this.y += y;
		if (x < 0) {
			// Resetting on a direction change keeps an index from the 8-entry walk sequence from
			// reading past a one-entry sequence.
			if (direction != LEFT)
				animCount = 0;
			direction = LEFT;
		} else if (x > 0) {
			if (direction != RIGHT)
				animCount = 0;
			direction = RIGHT;
		} else {
			if (direction != NONE)
				animCount = 0;
			direction = NONE;
		}

		if (x != 0 || y != 0)
			animate();
	}

	public int[][] getGridPos(int x, int y) {
		int posx = (this.x + x) / GameScreen.GRID_X;
		int posy = (this.y + y) / GameScreen.GRID_Y;
		int modx = (this.x + x) % GameScreen.GRID_X;
		// When moving either way, a remainder over 2 rounds the column up; if GRID_X were 8,
		// x+dx=19 gives column 2 with remainder 3, so column 3.
		if (x < 0) {
			if (modx > 2) {
				posx++;
			}
		} else if (x > 0) {
			if (modx > 2) {
				posx++;
			}
		}
		// Integer division truncates toward zero, so negative coordinates are forced to -1 rather
		// than 0.
		if (this.x + x < 0)
			posx = -1;
		if (this.y + y < 0)
			posy = -1;
		// Returns the 2x2 block of cells in the order top-left, top-right, bottom-left,
		// bottom-right.
		return new int[][] { { posx, posy }, { posx + 1, posy },
				{ posx, posy + 1 }, { posx + 1, posy + 1 } };

	}

}
