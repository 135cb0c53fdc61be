/*
 * Runs a tile-based platform game on a MIDP canvas, with its high-score table, about and help
 * pages and a name-entry screen. The thread started by show runs run, which first calls init and
 * then loops on gameMode. In GAME_MODE each tick moves the enemies, then the extras, then the
 * player, and it drives timed switches between the start, death, level-end and game-over screens.
 * Level data from ImageLoader fills two 26 x 34 grids: playfield holds solid cells and bomb
 * numbers, and enemymap holds one bit per moving object on the cells it covers. movePlayer reads
 * both grids to collect bombs, collide with enemies and pick up extras. The key and command
 * callbacks, paint and the game thread all share the instance fields, and high scores plus two
 * settings are kept in record 1 of a RecordStore.
 */
package melteren;

import gamelib.GameObject;
import gamelib.GameScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * A single object drives screen, input and game loop: run does the timing, keyPressed and
 * commandAction change state, and paint renders whatever gameMode and the sprite fields hold at
 * that moment.
 */
public class MelteRenScreen extends GameScreen implements CommandListener {

	/**
	 * Digit strings matched in keyPressed against the keys typed while paused; the first grants
	 * the livesCheat flag, the second jumps straight to NEXTLEVEL_MODE.
	 */
	public static final String CHEAT_LIVES = "667626";
	public static final String CHEAT_SKIP = "783556";
	/**
	 * Highlighted menu entry, compared by performCommand with the menu index constants; keyPressed
	 * keeps it in 0 .. options.length - 1.
	 */
	private byte currentMenu = 0;
	/**
	 * Both flags are stored as the first two booleans of the score record, so buildLocalScores
	 * restores them and saveScores persists any menu toggle.
	 */
	public static boolean doVibrate = true;
	public static boolean doSound = true;

	public static final boolean FULLCLEAR = true;
	boolean fullRate = false;
	public static final int DOUBLECLICK = 320;
	/**
	 * Milliseconds after the last fire press during which left or right re-arms hovering and up
	 * gives a higher jump (see movePlayer).
	 */
	public static final int HOVERCLICK = 500;

	/**
	 * Used as ticks per unit of time: power mode lasts 7 * FRAMERATE ticks and factories wait 2 *
	 * FRAMERATE ticks after it ends.
	 */
	public static int FRAMERATE=18;
	/**
	 * Score gain since the last spawn that checkExtras needs before it places an extra-life coin
	 * (EXTRALIFEAT) or a bonus coin (BONUSAT).
	 */
	public static int EXTRALIFEAT=133340;
	public static int BONUSAT=5000;

	/**
	 * Values of gameMode; run, paint, setCommands, commandAction and keyPressed each branch on it,
	 * and pausing keeps the interrupted value in oldGameMode.
	 */
	public static final int PAUSE_MODE = -1;
	public static final int GAME_MODE = 1;
	public static final int GAMEOVER_MODE = 2;
	public static final int NEXTLEVEL_MODE = 3;
	public static final int DIE_MODE = 4;
	public static final int WAIT_MODE = 10;
	public static final int START_MODE = 11;
	public static final int ABOUT_MODE = 12;
	public static final int HISCORE_MODE = 13;
	public static final int ENTER_HISCORE_MODE = 14;
	public static final int MESSAGE_MODE = 22;
	public static final int CONTROL_CHOOSE_MODE = 15;
	public static final int EXIT_MODE = 23;
	public static final int MENU_MODE = 50;
	/**
	 * Only one key is tracked at a time: keyPressed stores it in currentKey with PRESSED, and any
	 * key release sets RELEASED.
	 */
	private static final int PRESSED = 1;
	private static final int RELEASED = 0;
	/**
	 * First element of a scorePos entry, choosing the bomb or the enemy pop-up animation in paint.
	 */
	public static int SCORE_BOMB = 1;
	public static int SCORE_ENEMY = 2;
	/**
	 * Frame counts in run: START_MODE ends once actionAnimCount exceeds START_ANIM_TIME,
	 * NEXTLEVEL_MODE at exactly END_ANIM_TIME, GAMEOVER_MODE at END_ANIM_TIME + 11.
	 */
	public static int START_ANIM_TIME = 25;
	public static int END_ANIM_TIME = 50;
	/**
	 * Cursor into scoreChars laid out as 10 columns by 4 rows: column charPos % 10, row charPos /
	 * 10, so 23 is row 2, column 3.
	 */
	private byte charPos = 0;
	private byte playerNamePos = 0;
	/**
	 * Eight name slots where "_" means empty; commandAction builds the name from the slots before
	 * the first "_".
	 */
	private String[] playerName = { "_", "_", "_", "_", "_", "_", "_", "_" };
	/**
	 * Forty selectable characters filling the 10 x 4 grid exactly; the final "<" acts as delete in
	 * keyPressed.
	 */
	private String scoreChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-*.1234567890<";
	private Font fontB, fontM, fontSB;
	/**
	 * Frame counter reused by each mode for its own animation; its meaning and start value change
	 * with gameMode, e.g. -162 lets the high-score list scroll in from below.
	 */
	private int actionAnimCount = 0;
	private int logoAnimCount = 0;
	private int currentKey;
	private int currentKeyState = RELEASED;
	public boolean bRunning;
	public boolean livesCheat;
	public static boolean firstPaint = true;
	/**
	 * Zero-based level; the status bar shows currentLevel + 1 and finishLevel ends the game when
	 * it reaches 99.
	 */
	public byte currentLevel = 0;
	/**
	 * Starts as PAUSE_MODE until init switches to WAIT_MODE and then to the menu.
	 */
	public int gameMode = PAUSE_MODE;
	/**
	 * Mode to resume when NO is chosen in the pause dialog.
	 */
	public int oldGameMode;
	private byte otherEnemyType;
	private Image gameScreen, statusScreen, scoreImg, bombCollectImg,
			enemyCollectImg, otherEnemy, logo, eemo, elite, hiscores;
	private long time;
	protected static MelteRen parent = null;
	private boolean doPaint = false;
	private boolean chooseEndGame = false;
	private boolean invincible = false;
	private Bomb currentBomb = null;
	private Random random = new Random();
	/**
	 * Scroll offsets of the last in-game paint; the game-over screen draws gameScreen with them,
	 * and other code writes sentinel values into oldScrollX.
	 */
	private int oldScrollX = 999;
	private int oldScrollY = 999;
	/**
	 * Ticks since the last hover boost; movePlayer drops the player into FALL once it passes 3.
	 */
	public int hoverCounter;
	public int doHover = 0;
	/**
	 * curDir is set to Canvas.LEFT or Canvas.RIGHT by movePlayer, and lastDir receives the
	 * previous tick's value.
	 */
	public int lastDir = -1;
	public int curDir = -2;
	/**
	 * Time in milliseconds of the last fire press, refreshed by hovering sideways so held
	 * direction keys stay inside HOVERCLICK.
	 */
	private long lastFire = 0;
	/**
	 * Filled in init with 29 colours; screens cycle through them with actionAnimCount %
	 * colortab.length.
	 */
	private int[] colortab;

	/**
	 * Distinct bit values, but checkXCollision and checkYCollision return only one of them and
	 * callers compare with ==.
	 */
	public static final int COL_NONE = 0;
	public static final int COL_LEFT = 1;
	public static final int COL_RIGHT = 1 << 4;
	public static final int COL_TOP = 1 << 8;
	public static final int COL_BOTTOM = 1 << 12;
	public static final int COL_ON_PF = 1 << 16;
	public static final int COL_SKY = 1 << 20;
	public static final int COL_GROUND = 1 << 24;
	/**
	 * Indexed [row][column]: 0 empty, 1 solid platform, 50 + i bomb i spread over a 2 x 2 block;
	 * collision code tests value % 100 == 1, so bomb cells never block movement.
	 */
	private byte playfield[][] = new byte[26][34];
	/**
	 * Same shape as playfield; bit 1 << ID is set on each cell an object covers, with bits 0, 1
	 * and 2 for power ball, bonus coin and extra coin and bits 3 to 12 for the ten enemy slots.
	 */
	private short enemymap[][] = new short[26][34];
	/**
	 * Ten slots; the object in slot s always gets ID s + 3 so its enemymap bit is 1 << (s + 3).
	 */
	private Enemy[] enemies;
	private Enemy powerball;
	private Enemy bonuscoin;
	private Enemy extracoin;
	private Bomb[] bombs;
	/**
	 * One entry per factory record of the level, each holding its own index; only its length is
	 * read elsewhere.
	 */
	private byte[] robotFactories;
	/**
	 * Pop-up entries {kind, x, y, value, age}; value is 1 or -1 for bombs and the enemy kill count
	 * for enemies, and age is advanced by paint.
	 */
	private int[][] scorePos = new int[15][];
	/**
	 * About-page scroll: aboutPointer is the first text line drawn, aboutScroll the pixel offset
	 * counting down to the next line.
	 */
	private int aboutPointer;
	private int aboutScroll;
	/**
	 * Top ten kept in descending order, with names in scoreNames at the same index.
	 */
	private int[] scores = new int[10];
	private String[] scoreNames = new String[10];
	/**
	 * Store named "highscores"; only record 1 is read or written.
	 */
	private RecordStore storage;
	/**
	 * About or help lines, each starting with a font digit and a colour digit; null outside those
	 * pages.
	 */
	private String[] displayText;
	/**
	 * Full-screen frame image built once in init and drawn first by the menu, about and score
	 * screens.
	 */
	private Image border;
	/**
	 * Fixed command objects; setCommands removes all seven and adds the ones matching gameMode,
	 * and commandAction compares by identity.
	 */
	public static final Command commandExit = new Command("EXIT",
			Command.EXIT, 1);
	public static final Command commandBack = new Command("BACK",
			Command.EXIT, 1);
	public static final Command commandPause = new Command("PAUSE",
			Command.CANCEL, 1);
	public static final Command commandYes = new Command("YES", Command.OK, 1);
	public static final Command commandNo = new Command("NO", Command.CANCEL, 1);
	public static final Command commandOK = new Command("OK", Command.OK, 1);
	public static final Command commandCancel = new Command("CANCEL",
			Command.CANCEL, 1);
	/**
	 * Digits typed during pause, checked against the cheat codes; setCommands and the pause
	 * command reset it.
	 */
	public String currentString = "";
	/**
	 * Graphics of statusScreen, fetched once on first use by buildStatusScreen.
	 */
	private Graphics statusGraphics;
	/**
	 * Filled by init through loadSound; an entry is null when its player could not be created.
	 */
	public static javax.microedition.media.Player musicPlayer;
	public static javax.microedition.media.Player sndStart;
	public static javax.microedition.media.Player sndDead;
	public static javax.microedition.media.Player sndGameover;
	public static javax.microedition.media.Player sndLevelfinish;

	/**
	 * Resolves the resource relative to this class and, if that gives nothing, with a leading
	 * slash; any failure is swallowed and returns null or a player that did not finish realizing.
	 */
	private javax.microedition.media.Player loadSound(String path, String type, boolean loop) {
		javax.microedition.media.Player p = null;
		try {

			InputStream stream = this.getClass().getResourceAsStream(path);

			if (stream == null)
				stream = this.getClass().getResourceAsStream("/" + path);

			// A null stream here makes createPlayer throw, which the catch turns into a null
			// result.
			p = Manager.createPlayer(stream, type);

			p.realize();
			// A loop count of -1 repeats the clip until stopped; 1 plays it once.
			p.setLoopCount(loop ? -1 : 1);
		} catch (Exception e) {
		}

		return p;
	}

	/**
	 * Stop and deallocate sit in separate try blocks so a failing stop still frees resources; a
	 * null player just throws into the catches.
	 */
	protected static void stopSound(javax.microedition.media.Player p) {
		try {
			p.stop();
		} catch (Exception e) {
		}

		// Deallocating releases the device resources, which is why playSound prefetches again
		// before starting.
		try {
			p.deallocate();

		} catch (Exception e) {
		}
	}

	/**
	 * Stops every sound before starting p, so at most one of the five plays; when sound is off it
	 * returns after stopping, which also silences whatever was playing.
	 */
	protected static void playSound(javax.microedition.media.Player p) {
		javax.microedition.media.Player[] players = { musicPlayer, sndStart, sndDead, sndGameover, sndLevelfinish };

		for (int i = 0; i < players.length; i++)
			stopSound(players[i]);

		if (doSound == false)
			return;

		// Reacquire resources freed by the deallocate above, then rewind so a one-shot clip always
		// starts from the beginning.
		try {
			p.prefetch();
		} catch (Exception ex) {
		}

		try {
			p.setMediaTime(0);
		} catch (Exception ex) {
		}

		try {
			p.start();
		} catch (Exception ex) {
		}

	}

	/**
	 * The MIDlet is kept in a static field so Display.getDisplay can vibrate and EXIT can call
	 * destroyApp.
	 */
	public MelteRenScreen(MelteRen parent) {
		MelteRenScreen.parent = parent;
		doPaint = false;
	}

	/**
	 * Set by show and cleared by close, so show can start a new loop thread after a close.
	 */
	Thread updateThread = null;
	int smc = 0;
	int fcl = 0;

	/**
	 * Runs on the game thread before the loop; WAIT_MODE plus an immediate serviceRepaints shows
	 * "Please wait" while images, sounds, fonts, the border and the scores load.
	 */
	private void init() {
		gameMode = WAIT_MODE;
		repaint();
		serviceRepaints();
		ImageLoader.init();

		musicPlayer = loadSound("ingame.mid", "audio/midi", true);
		sndStart = loadSound("start.wav", "audio/x-wav", false);
		sndDead = loadSound("dead.wav", "audio/x-wav", false);
		sndGameover = loadSound("gameover.wav", "audio/x-wav", false);
		sndLevelfinish = loadSound("level_finished.wav", "audio/x-wav", false);

		// 29 colours running yellow, white, red, magenta, blue and back toward yellow, cycled by
		// the animated texts.
		colortab = new int[] { 0xFFFF00, 0xFFFF40, 0xFFFF80, 0xFFFFC0,
				0xFFFFE0, 0xFFFFFF, 0xFFE0E0, 0xFFC0C0, 0xFF8080, 0xFF4040,
				0xFF2020, 0xFF0000, 0xFF2020, 0xFF0040, 0xFF0080, 0xFF00C0,
				0xFF00E0, 0xFF00FF, 0xE000FF, 0xC000FF, 0x8000FF, 0x4000FF,
				0x2000FF, 0x0000FF, 0x2020E0, 0x404080, 0x808060, 0xC0C040,
				0xE0E020 };
		fontB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		fontM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_LARGE);
		fontSB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);

		// Black screen-sized image framed by seven nested rectangles, stepping inward one pixel
		// each with palette1[0] to palette1[6].
		border = Image.createImage(getWidth(), getHeight());
		Graphics g = border.getGraphics();

		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());

		for (int i = 0; i < 7; i++) {
			g.setColor(Platform.palette1[i]);
			g.drawLine(i, i, getWidth() - i, i);
			g.drawLine(i, getHeight() - i, getWidth() - i, getHeight() - i);
			g.drawLine(getWidth() - i, i, getWidth() - i, getHeight() - i);
			g.drawLine(i, i, i, getHeight() - i);
		}

		try {
			scoreImg = ImageLoader.getImage(ImageLoader.SCORES);
			bombCollectImg = ImageLoader.getImage(ImageLoader.BOMB);
			enemyCollectImg = ImageLoader.getImage(ImageLoader.ENEMYAPPEAR);

			// Passing true creates the store when absent; buildLocalScores then reads record 1 or
			// writes defaults.
			storage = RecordStore.openRecordStore("highscores", true);
			buildLocalScores();

		} catch (Exception e) {
			// Any failure skips the remaining steps; a failed openRecordStore, for example, leaves
			// storage null and scoreNames unset.
			e.printStackTrace();
		}
		System.gc();
		firstPaint = true;
		// Sets listener and commands last, after showMenu has put the screen into MENU_MODE, so
		// the menu commands are the ones installed.
		showMenu();
		setCommandListener(this);
		setCommands();

	}

	/**
	 * Clears bRunning so run's loop exits after its current pass, waits 300 ms on the caller's
	 * thread instead of joining, then drops the thread reference.
	 */
	public void close() {
		bRunning = false;
		try {
			Thread.currentThread().sleep(300);
			updateThread = null;
		} catch (Exception e) {
		}

	}

	/**
	 * Starts the game thread only when none is recorded, so repeated calls do not start a second
	 * loop.
	 */
	public void show() {
		if (updateThread == null) {
			updateThread = new Thread(this);
			updateThread.start();
		}
	}

	/**
	 * Returns the first index whose stored score is strictly lower, or -1; with {500, 300, 300, 0,
	 * ...} a score of 300 yields 3, so ties rank below older entries, and 0 against an all-zero
	 * table yields -1.
	 */
	public final int getLocalPos(int score) {
		int i = 0;

		for (i = 0; i < scores.length; i++)
			if (score > scores[i])
				break;

		if (i == scores.length)
			return -1;

		return i;
	}

	/**
	 * Shifts entries i .. 8 down one place, dropping the tenth, writes the new entry at i and
	 * saves; scores that do not qualify change nothing.
	 */
	public final void storeLocalScore(int score, String name) {
		int i = getLocalPos(score);

		if (i >= 0) {
			for (int j = scores.length - 1; j > i; j--) {
				scores[j] = scores[j - 1];
				scoreNames[j] = scoreNames[j - 1];
			}

			scores[i] = score;
			scoreNames[i] = name;
			saveScores();
		}
	}

	/**
	 * Record layout: two booleans (vibrate, sound), then ten pairs of int score and UTF name;
	 * buildLocalScores reads the same order.
	 */
	private final void saveScores() {
		ByteArrayOutputStream baos;
		DataOutputStream dout;
		byte[] data;
		int i = 0;

		try {
			baos = new ByteArrayOutputStream(256);
			dout = new DataOutputStream(baos);
			dout.writeBoolean(doVibrate);
			dout.writeBoolean(doSound);

			for (i = 0; i < scores.length; i++) {
				dout.writeInt(scores[i]);
				dout.writeUTF(scoreNames[i]);
			}

			data = baos.toByteArray();

			// setRecord throws InvalidRecordIDException when record 1 does not exist yet; other
			// write errors are ignored.
			try {
				storage.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				// In a new store the first added record gets ID 1, the ID used by both setRecord
				// and getRecord.
				storage.addRecord(data, 0, data.length);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Form-style escaping: letters, digits and , . - _ pass through, space becomes +, anything
	 * else becomes % plus the lowercase hex char code without padding, e.g. '!' gives %21 and a
	 * tab gives %9.
	 */
	private static final String encode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == ',' || c == '.'
					|| c == '-' || c == '_') {
				sb.append(c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%');
				sb.append(Integer.toHexString(c));
			}
		}
		return sb.toString();
	}

	/**
	 * Any read failure, including a missing or short record, resets all ten entries to 0 and
	 * "(elite)" and rewrites the record; settings already read before the failure keep their
	 * loaded values.
	 */
	public final void buildLocalScores() {
		DataInputStream din;
		int i = 0;

		try {
			din = new DataInputStream(new ByteArrayInputStream(storage
					.getRecord(1)));
			doVibrate = din.readBoolean();
			doSound = din.readBoolean();

			for (i = 0; i < scores.length; i++) {
				scores[i] = din.readInt();
				scoreNames[i] = din.readUTF();
			}
		} catch (Exception e) {
			for (i = 0; i < scores.length; i++) {
				scores[i] = 0;
				scoreNames[i] = "(elite)";
			}

			saveScores();
		}
	}

	/**
	 * Stops vibration and music, drops game objects so the menu images can load, and shows "Please
	 * wait" in the meantime; it always finishes in MENU_MODE.
	 */
	private void showMenu() {

		try {
			Display.getDisplay(parent).vibrate(0);
		} catch (Exception ex) {
		}
		stopSound(musicPlayer);
		gameMode = WAIT_MODE;
		doPaint = false;
		repaint();
		bombs = null;
		enemies = null;
		otherEnemy = null;

		displayText = null;
		System.gc();
		logo = ImageLoader.getImage(ImageLoader.LOGO);
		eemo = ImageLoader.getImage(ImageLoader.EEMO);
		elite = ImageLoader.getImage(ImageLoader.ELITE);
		try {
			// If this image fails to load, hiscores keeps its previous value and the high-score
			// screen draws a text title when it is null.
			hiscores = Image.createImage("/v600/hiscore.png");
		} catch (Exception ex) {
		}
		gameMode = MENU_MODE;
		doPaint = true;

	}

	/**
	 * Frees menu images, then creates the playfield and 170 x 10 status images the first time and
	 * reuses them; gameScreen must exist before buildLevel draws into it, and statusScreen before
	 * startLevel redraws the status bar.
	 */
	public void startGame() {

		System.gc();
		gameMode = WAIT_MODE;
		doPaint = false;
		chooseEndGame = false;
		firstPaint = true;
		logo = null;
		eemo = null;
		elite = null;
		displayText = null;
		hiscores = null;
		System.gc();

		if (gameScreen == null) {

			gameScreen = Image.createImage(PLAYFIELD_WIDTH, PLAYFIELD_HEIGHT);
			System.gc();

		}

		if (statusScreen == null) {
			statusScreen = Image.createImage(170, 10);
			System.gc();
		}
		// New games always start at level 0 with a reset player, then buildLevel fills the grids
		// and startLevel places objects.
		currentLevel = 0;
		Player.player.reset();
		buildLevel();
		startLevel();
		doPaint = true;
		gameMode = START_MODE;
	}

	/**
	 * Runs at game start, after each death and after finishLevel; it resets objects and the player
	 * but not the playfield, so bombs collected before a death stay gone.
	 */
	public void startLevel() {
		playSound(MelteRenScreen.sndStart);
		oldScrollX = -99;
		actionAnimCount = 0;
		chooseEndGame = false;
		powerball = null;
		bonuscoin = null;
		extracoin = null;
		currentBomb = null;
		// With 34 columns this is x = 16 * GRID_X, rounded down to a multiple of 3 so the 3-pixel
		// sideways steps in movePlayer stay aligned; y becomes 12 * GRID_Y.
		Player.player.x = (playfield[0].length / 2 - 1) * GRID_X;
		Player.player.x = Player.player.x - (Player.player.x % 3);
		Player.player.y = (playfield.length / 2 - 1) * GRID_Y;
		Player.player.mode = GameObject.STAND;
		Player.player.jumpCounter = 0;
		Player.player.animCount = 0;
		Player.player.isDead = false;
		Player.player.isDying = false;
		Player.player.powerMode = false;
		Enemy.freeAll();

		enemies = null;
		// scorePos is replaced with 25 empty slots, clearing pop-ups left from the previous life
		// or level.
		scorePos = null;

		System.gc();
		enemies = new Enemy[10];
		scorePos = new int[25][];
		buildStatusScreen();

		// enemymap is wiped so no bits remain from objects that existed before this restart.
		for (int y = 0; y < enemymap.length; y++)
			for (int x = 0; x < enemymap[y].length; x++)
				enemymap[y][x] = 0;

		int slot = 0;
		Enemy.resetRobotFactories();
		// Factory robots take the first slots, then placed birds; each gets ID slot + 3, matching
		// moveEnemies.
		for (byte i = 0; i < robotFactories.length; i++)

		{
			Enemy e = Enemy.produceRobot(i);
			if (e != null) {
				e.ID = (short) (slot + 3);
				enemies[slot++] = e;
			}
		}

		short[][] enemyData = ImageLoader.getEnemyData(currentLevel);

		for (int idx = 0; idx < enemyData.length; idx++)

		{
			// entries of type 2 are birds placed directly on the playfield
			if (enemyData[idx][0] == 2) {
				enemies[slot] = Enemy.getEnemy();
				enemies[slot].init(Enemy.ENEMY_BIRD, enemyData[idx][1] * GRID_X,
						enemyData[idx][2] * GRID_Y, ImageLoader.getImage(ImageLoader.ENEMYBIRD),
						slot + 3);
				slot++;

			}

		}

	}

	/**
	 * Turns the current level's data into playfield cells, bombs and factories, picks a background
	 * and matching enemy type, and pre-renders background, platforms and bombs into gameScreen.
	 */
	public void buildLevel() {
		Player.player.orderCollect = 0;
		Player.player.bombCollect = 0;
		Player.player.bonus = 1;
		// Old arrays are released before the collector runs so the new level's objects and images
		// fit in memory.
		bombs = null;
		enemies = null;
		robotFactories = null;

		System.gc();

		for (int y = 0; y < playfield.length; y++)
			for (int x = 0; x < playfield[y].length; x++) {
				playfield[y][x] = 0;
				enemymap[y][x] = 0;
			}

		// Platform entries are {x, y, length, type} in grid cells; bomb entries {x, y}; enemy
		// entries start with their kind.
		byte[][] platforms = ImageLoader.getPlatformData(currentLevel);
		byte[][] bombData = ImageLoader.getBombData(currentLevel);
		short[][] enemyData = ImageLoader.getEnemyData(currentLevel);
		Platform[] p = new Platform[platforms.length];
		bombs = new Bomb[bombData.length];
		enemies = new Enemy[10];

		// entries of type 1 are robot factories
		int factoryCount = 0;
		// Factories are counted first so robotFactories can be sized exactly before they are
		// registered.
		for (int i = 0; i < enemyData.length; i++)
			if (enemyData[i][0] == 1)
				factoryCount++;

		robotFactories = new byte[factoryCount];

		for (int i = 0; i < platforms.length; i++) {
			byte px = platforms[i][0];
			byte py = platforms[i][1];
			byte len = platforms[i][2];
			byte type = platforms[i][3];
			// Platforms are drawn from these objects later; the switch below only marks which
			// cells block.
			p[i] = new Platform(px * GRID_X, py * GRID_Y, len, type, currentLevel);

			for (int m = 0; m < len; m++) {
				switch (type) {
				case 1:

					// Type 1 is horizontal and solid except both end cells: at x 4 with length 5
					// only columns 5, 6 and 7 block.
					if (m != 0 && m != len - 1)
						playfield[py][px + m] = 1;

					break;
				case 2:

					// Type 2 is horizontal and solid along its whole length.
					playfield[py][px + m] = 1;

					break;
				default:
					// Any other type is vertical, two columns wide and length rows tall.
					playfield[py + m][px] = 1;
					playfield[py + m][px + 1] = 1;
					break;
				}

			}
		}

		// bomb cells hold 50 + bomb index
		for (int i = 0; i < bombData.length; i++) {
			byte bx = bombData[i][0];
			byte by = bombData[i][1];
			bombs[i] = new Bomb(bx * GRID_X, by * GRID_Y, i);
			// Bomb numbers are stored as 50 + i so movePlayer can recover the index; the cast
			// keeps them within byte range for indexes up to 77.
			playfield[by][bx] = (byte) (50 + i);
			playfield[by][bx + 1] = (byte) (50 + i);
			playfield[by + 1][bx] = (byte) (50 + i);
			playfield[by + 1][bx + 1] = (byte) (50 + i);
		}

		int factoryNr = 0;
		for (int i = 0; i < enemyData.length; i++)

		{

			if (enemyData[i][0] == 1) {
				robotFactories[factoryNr] = (byte) factoryNr;
				// Arguments are passed in the order the Enemy factory API takes, not the order of
				// the data columns.
				Enemy.addRobotFactory(factoryNr++, (byte) enemyData[i][2],
						(byte) enemyData[i][3], (byte) enemyData[i][1], enemyData[i][4],
						(byte) enemyData[i][6], enemyData[i][5]);

			}

		}

		// Retries every 43 ms until the background image loads; without it neither gameScreen nor
		// the bombs' clear images can be drawn.
		Image bg = null;

		while (bg == null) {
			try {
				// Levels cycle in fives: remainder 0 uses bg-01 with hats, 1 bg-02 with balls, 2
				// bg-03 with hats, 3 bg-04 with the second ball type, 4 bg-05 with antennas.
				switch (currentLevel % 5) {
				case 1:
					bg = Image.createImage("/v600/bg-02.png");
					otherEnemy = ImageLoader.getImage(ImageLoader.ENEMYBALL1);
					otherEnemyType = Enemy.ENEMY_BALL;
					break;

				case 2:
					bg = Image.createImage("/v600/bg-03.png");
					otherEnemy = ImageLoader.getImage(ImageLoader.ENEMYHAT);
					otherEnemyType = Enemy.ENEMY_HAT;
					break;

				case 3:
					bg = Image.createImage("/v600/bg-04.png");
					otherEnemy = ImageLoader.getImage(ImageLoader.ENEMYBALL2);
					otherEnemyType = Enemy.ENEMY_BALL2;
					break;

				case 4:
					bg = Image.createImage("/v600/bg-05.png");
					otherEnemy = ImageLoader.getImage(ImageLoader.ENEMYANTENNA);
					otherEnemyType = Enemy.ENEMY_ANTENNA;
					break;

				default:
					bg = Image.createImage("/v600/bg-01.png");
					otherEnemy = ImageLoader.getImage(ImageLoader.ENEMYHAT);
					otherEnemyType = Enemy.ENEMY_HAT;
					break;

				}

				System.gc();

			} catch (Exception e) {
				// retry until the background image can be loaded
				e.printStackTrace();
				try {
					Thread.sleep(43);
					Thread.yield();
				} catch (Exception f) {
				}
			}
			;
		}

		// gameScreen holds the static scene; moving objects are drawn over it each paint, and
		// removeBomb paints collected bombs out of it.
		Graphics g = gameScreen.getGraphics();
		g.setClip(0, 0, PLAYFIELD_WIDTH, PLAYFIELD_HEIGHT);

		g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < p.length; i++)
			if (p[i] != null)
				p[i].draw(g);

		for (int i = 0; i < bombs.length; i++)
			if (bombs[i] != null) {
				// Each bomb receives the background so removeBomb can later draw its clearImage
				// over the bomb's spot.
				bombs[i].setClear(bg);
				bombs[i].draw(g);
			}



		bg = null;
		platforms = null;
		enemyData = null;
		System.gc();

		System.out.println("BUILD SCREEN FINISHED:" + currentLevel);

	}

	/**
	 * Redraws the 170 x 10 strip from scratch; the top line uses palette2 on levels where level %
	 * 5 == 1, the same rule as the side bars in paint.
	 */
	public void buildStatusScreen() {
		if (statusGraphics == null)
			statusGraphics = statusScreen.getGraphics();
		statusGraphics.setColor(0);
		statusGraphics.setClip(0, 0, statusScreen.getWidth(), statusScreen
				.getHeight());
		statusGraphics.fillRect(0, 0, statusScreen.getWidth(), statusScreen
				.getHeight());

		// At most five life icons are drawn, 9 pixels apart, each cut from the STATUS sheet at
		// offset 111.
		if (currentLevel % 5 == 1)
			statusGraphics.setColor(Platform.palette2[0]);
		else
			statusGraphics.setColor(Platform.palette1[0]);

		statusGraphics.drawLine(0, 0, statusScreen.getWidth(), 0);

		int y = 2;
		for (int i = 0; i < Player.player.lives && i < 5; i++) {
			statusGraphics.setClip(9 * i + 1, y, 7, 8);
			statusGraphics.drawImage(ImageLoader.getImage(ImageLoader.STATUS),
					9 * i + 1 - 111, y, Graphics.TOP | Graphics.LEFT);
		}

		// The icon at x 73 is cut from the sheet at offset 80.
		int x = 73;
		statusGraphics.setClip(x, 0, 20, 10);
		statusGraphics.drawImage(ImageLoader.getImage(ImageLoader.STATUS), x - 40
				- 40, y, Graphics.TOP | Graphics.LEFT);

		int divisor = 10;
		int rest = currentLevel + 1;
		x += 23;
		// Two level digits, 4 pixels wide: digit d at x + 4m is drawn from sheet column 40 + 4d;
		// level index 6 shows "07".
		for (int m = 0; m < 2; m++) {

			statusGraphics.setClip(x + m * 4, y, 3, 5);
			statusGraphics.drawImage(ImageLoader.getImage(ImageLoader.STATUS), x
					+ m * 4 - (rest / divisor) * 4 - 40, y, Graphics.TOP | Graphics.LEFT);

			rest = rest % divisor;
			divisor = divisor / 10;

		}

	}

	/**
	 * Called from run after the level-end animation; it returns the mode to switch to and rebuilds
	 * the level unless level 99 has been reached.
	 */
	public int finishLevel() {
		gameMode = WAIT_MODE;
		doPaint = false;
		currentBomb = null;
		currentLevel++;

		if (currentLevel == 99) {
			return GAMEOVER_MODE;
		} else {
			buildLevel();
			startLevel();
			return START_MODE;
		}

	}

	/**
	 * Removes every command first so each mode shows only its own, and clears currentString.
	 */
	private final void setCommands() {
		currentString = "";
		removeCommand(commandPause);
		removeCommand(commandBack);
		removeCommand(commandYes);
		removeCommand(commandNo);
		removeCommand(commandExit);
		removeCommand(commandOK);
		removeCommand(commandCancel);

		// GAMEOVER_MODE is already matched here, so it only ever receives PAUSE from this method.
		if (gameMode == GAME_MODE || gameMode == START_MODE
				|| gameMode == GAMEOVER_MODE || gameMode == DIE_MODE
				|| gameMode == NEXTLEVEL_MODE)
			addCommand(commandPause);
		else if (gameMode == PAUSE_MODE) {
			addCommand(commandYes);
			addCommand(commandNo);
		} else if (gameMode == MENU_MODE) {
			addCommand(commandOK);

			addCommand(commandExit);
		} else if (gameMode == ABOUT_MODE || gameMode == HISCORE_MODE)
			addCommand(commandBack);
		else if (gameMode == ENTER_HISCORE_MODE || gameMode == GAMEOVER_MODE) {
			addCommand(commandOK);

			addCommand(commandCancel);

		}
	}

	/**
	 * Dispatches on gameMode first, then on the command; each path ends in setCommands so the
	 * visible commands follow the new mode.
	 */
	public void commandAction(Command c, Displayable d) {

		if (gameMode == GAME_MODE || gameMode == DIE_MODE
				|| gameMode == GAMEOVER_MODE || gameMode == NEXTLEVEL_MODE
				|| gameMode == START_MODE) {
			if (c == commandPause) {
				oldGameMode = gameMode;
				gameMode = PAUSE_MODE;
				currentString = "";
			}
		} else if (gameMode == PAUSE_MODE) {
			// YES ends the game through showMenu; NO restores the saved mode without changing any
			// game state.
			if (c == commandYes) {
				showMenu();
				gameMode = MENU_MODE;
			} else if (c == commandNo) {
				gameMode = oldGameMode;
				oldScrollX = 9999;
			}
		} else if (gameMode == MENU_MODE) {
			// EXIT stops the loop thread before destroying the MIDlet; any other command in the
			// menu activates the highlighted entry like the fire key.
			if (c == commandExit) {
				gameMode = EXIT_MODE;
				close();
				parent.destroyApp(true);
			} else
				performCommand();

		} else if (gameMode == ABOUT_MODE || gameMode == HISCORE_MODE) {
			if (c == commandBack) {
				showMenu();
				gameMode = MENU_MODE;
				actionAnimCount = 0;
			}
		} else if (gameMode == ENTER_HISCORE_MODE) {
			// Frees game objects before loading the title image, then builds the name from the
			// slots before the first "_": {"A","B","_","C",...} gives "AB".
			if (c == commandOK) {
				doPaint = false;
				bombs = null;
				enemies = null;
				otherEnemy = null;

				displayText = null;
				System.gc();

				try {
					hiscores = Image.createImage("/v600/hiscore.png");
				} catch (Exception ex) {
				}
				try {
					StringBuffer sb = new StringBuffer();

					for (int i = 0; i < playerName.length; i++) {
						if (playerName[i].equals("_"))
							break;
						sb.append(playerName[i]);
					}

					storeLocalScore(Player.player.score, sb.toString());
					// -162 starts the list 162 pixels low, so it scrolls in from below.
					actionAnimCount = -162;
					gameMode = HISCORE_MODE;
					doPaint = true;
				} catch (Exception ex) {
				}
			} else if (c == commandCancel)
				gameMode = MENU_MODE;
		}

		setCommands();
	}

	/**
	 * Pause digits and cheat codes are handled first; name entry and menu then return early, while
	 * pause falls through so left and right can still move the end-game choice.
	 */
	protected void keyPressed(int keyCode) {

		int action = getGameAction(keyCode);


		if (gameMode == PAUSE_MODE) {
			switch (keyCode) {

			case Canvas.KEY_NUM0:
				currentString = currentString + "0";
				break;
			case Canvas.KEY_NUM1:
				currentString = currentString + "1";
				break;
			case Canvas.KEY_NUM2:
				currentString = currentString + "2";
				break;
			case Canvas.KEY_NUM3:
				currentString = currentString + "3";
				break;
			case Canvas.KEY_NUM4:
				currentString = currentString + "4";
				break;
			case Canvas.KEY_NUM5:
				currentString = currentString + "5";
				break;
			case Canvas.KEY_NUM6:
				currentString = currentString + "6";
				break;
			case Canvas.KEY_NUM7:
				currentString = currentString + "7";
				break;
			case Canvas.KEY_NUM8:
				currentString = currentString + "8";
				break;
			case Canvas.KEY_NUM9:
				currentString = currentString + "9";
				break;
			}

			// Checked after every key, so a code matches as soon as the last digit arrives; a
			// non-matching prefix keeps growing until the pause ends.
			if (currentString.equals(CHEAT_LIVES)) {
				currentString = "";
				livesCheat = true;

			} else if (currentString.equals(CHEAT_SKIP)) {
				// Skipping a level only changes mode; run then counts the level-end frames and
				// calls finishLevel.
				gameMode=NEXTLEVEL_MODE;
				setCommands();
				currentString = "";

			}

		}

		// Arrow moves are clamped to the 10 x 4 grid: left and right stop at columns 0 and 9, up
		// and down at rows 0 and 3.
		if (gameMode == ENTER_HISCORE_MODE) {
			if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
				if (charPos % 10 > 0)
					charPos--;
			} else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
				if (charPos % 10 < 9)
					charPos++;
			} else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
				if (charPos / 10 > 0)
					charPos -= 10;
			} else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				if (charPos / 10 < 3)
					charPos += 10;
			} else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				// Selecting "<" clears the current slot and steps back one; any other character
				// fills the slot and steps forward, but in the last slot the position stays so
				// later characters overwrite it.
				if (playerNamePos <= playerName.length - 1) {

					// the last character acts as delete
					if (charPos == scoreChars.length() - 1) {
						playerName[playerNamePos] = "_";
						if (playerNamePos > 0)
							playerNamePos--;

					} else {
						playerName[playerNamePos] = scoreChars.substring(charPos,
								charPos + 1);
						if (playerNamePos < playerName.length - 1)
							playerNamePos++;
					}
				}
			}
			return;
		}

		else if (gameMode == MENU_MODE) {
			// Fire or 5 activates the entry; up and down stay within the options list.
			if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				performCommand();
			}

			else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
				if (currentMenu > 0) {
					currentMenu--;
				}
			} else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				if (currentMenu < options.length - 1) {
					currentMenu++;
				}
			}
			return;
		}

		// Gameplay keys only record which key is down; movePlayer acts on it each tick, and fire
		// also records lastFire for the hover window.
		if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
			currentKey = Canvas.FIRE;
			currentKeyState = PRESSED;
			lastFire = System.currentTimeMillis();
		} else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
			currentKey = Canvas.LEFT;
			currentKeyState = PRESSED;
			if (gameMode == PAUSE_MODE)
				chooseEndGame = true;
		} else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
			currentKey = Canvas.RIGHT;
			currentKeyState = PRESSED;
			if (gameMode == PAUSE_MODE)
				chooseEndGame = false;
		} else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
			currentKey = Canvas.UP;
			currentKeyState = PRESSED;
		} else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
			currentKey = Canvas.DOWN;
			currentKeyState = PRESSED;
		}
	}

	/**
	 * Any release ends the held key, even if another key is still down.
	 */
	protected void keyReleased(int key) {
		currentKeyState = RELEASED;
	}

	/**
	 * Repeats are ignored; a held key stays PRESSED until released, so movement continues every
	 * tick.
	 */
	protected void keyRepeated(int key) {
	}

	/**
	 * Called each game tick after moveEnemies; it ends power mode, restores destroyed birds, and
	 * spawns the extra-life and bonus coins.
	 */
	public void checkExtras() {
		if (Player.player.powerMode) {
			// Post-decrement: with powerTime 126 the test fails while it counts 126 .. 0 and ends
			// power mode on the 128th tick.
			if (Player.player.powerTime-- < 0) {
				Player.player.powerMode = false;
				Enemy.resetRobotFactories();

				// Each factory waits 2 * FRAMERATE ticks and its surviving robots are counted into
				// Enemy.producedRobots, so robots still alive count against its production.
				for (int i = 0; i < robotFactories.length; i++) {
					Enemy.wait[i] = 2 * FRAMERATE;

					for (int ii = 0; ii < enemies.length; ii++)
						if (enemies[ii] != null
								&& enemies[ii].factory == i)
							Enemy.producedRobots[i]++;

				}

				// Counts surviving birds, then walks the level's bird entries in order; once that
				// count is used up, each further entry respawns in the first free slot.
				int placedLeft = 0;
				for (int i = 0; i < enemies.length; i++)
					if (enemies[i] != null)
						if (enemies[i].type == Enemy.ENEMY_BIRD)
							placedLeft++;

				short[][] enemyData = ImageLoader.getEnemyData(currentLevel);

				// bring back the placed birds that were destroyed
				for (int i = 0; i < enemyData.length; i++) {
					short type = enemyData[i][0];
					short ex = enemyData[i][1];
					short ey = enemyData[i][2];

					if (type == 2) {

						// With three bird entries and one survivor, the first entry is skipped and
						// the second and third respawn at their starting cells.
						if (--placedLeft < 0) {

							for (int slot = 0; slot < enemies.length; slot++) {
								if (enemies[slot] == null) {
									enemies[slot] = Enemy.getEnemy();

									enemies[slot].init(Enemy.ENEMY_BIRD,
											ex * GRID_X, ey * GRID_Y, ImageLoader
													.getImage(ImageLoader.ENEMYBIRD),
											slot + 3);
									break;
								}
							}

						}

					}

				}

			}
		}

		// The extra-life coin takes priority; it gets ID 2, starts at the first factory's cell and
		// moves left at 100 hundredths of a pixel per tick.
		if (extracoin == null
				&& Player.player.score - Player.player.lastExtra >= EXTRALIFEAT) {
			extracoin = Enemy.getEnemy();
			if (extracoin != null) {
				extracoin.init(Enemy.ECOIN, Enemy.gridX[0] * GRID_X,
						Enemy.gridY[0] * GRID_Y, ImageLoader.getImage(ImageLoader.EXTRAS),
						2);
				// Zeroed cycle counters let the coin turn around on its first wall contact (see
				// applyEnemyMove).
				extracoin.cyclesToRevision = 0;
				extracoin.cyclecount = 0;
				extracoin.speedX = -100;
				extracoin.speedY = 0;
				Player.player.lastExtra = Player.player.score;
			}
		} else if (bonuscoin == null && extracoin == null
				&& Player.player.score - Player.player.lastBonus >= BONUSAT) {
			// The bonus coin appears only while the multiplier is below 5 and no extra coin is on
			// the field; it gets ID 1 and moves right.
			if (Player.player.bonus < 5) {

				bonuscoin = Enemy.getEnemy();
				if (bonuscoin != null) {

					bonuscoin
							.init(
									Enemy.BCOIN,
									Enemy.gridX[0] * GRID_X,
									Enemy.gridY[0] * GRID_Y,
									ImageLoader
											.getImage(ImageLoader.EXTRAS), 1);
					bonuscoin.cyclesToRevision = 0;
					bonuscoin.cyclecount = 0;
					bonuscoin.speedX = 100;
					bonuscoin.speedY = 0;
					// lastBonus only moves when a coin spawns, so at multiplier 5 the score test
					// stays true but nothing spawns.
					Player.player.lastBonus = Player.player.score;
				}

			}
		}

	}

	// player modes: 0 = walking, 1 = jumping, 2 = falling, 4 = hovering
	public void movePlayer() {
		// jumpSpeed is in tenths of a pixel per tick and moveY = jumpSpeed / 10; the requested
		// step is clipped by getRealMoves and applied once at the end.
		int moveX = 0;
		int moveY = 0;
		lastDir = curDir;
		long now = System.currentTimeMillis();

		// Sideways moves are 3 pixels; while hovering, or within HOVERCLICK ms of fire, they also
		// renew the hover.
		if (currentKeyState == PRESSED && currentKey == Canvas.LEFT) {
			moveX = -3;
			curDir = Canvas.LEFT;

			if (Player.player.mode == GameObject.HOVER
					|| now - lastFire < HOVERCLICK) {
				Player.player.mode = GameObject.HOVER;
				// Hover speed cycles by 3 modulo 11, e.g. 0, 3, 6, 9, 1, 4; refreshing lastFire
				// each tick keeps a held direction key inside the hover window.
				Player.player.jumpSpeed = (Player.player.jumpSpeed + 3) % 11;
				hoverCounter = 0;
				lastFire = now;

			}

		} else if (currentKeyState == PRESSED && currentKey == Canvas.RIGHT) {
			moveX = 3;
			curDir = Canvas.RIGHT;

			if (Player.player.mode == GameObject.HOVER
					|| now - lastFire < HOVERCLICK) {
				Player.player.mode = GameObject.HOVER;
				Player.player.jumpSpeed = (Player.player.jumpSpeed + 3) % 11;
				hoverCounter = 0;

				lastFire = now;
			}

		} else if (currentKeyState == PRESSED && currentKey == Canvas.UP) {
			// A jump from standing scores 10 points and changes the power ball's type; pressed
			// within HOVERCLICK of fire it starts 28 tenths faster.
			if (Player.player.mode == GameObject.STAND) {
				Player.player.jumpSpeed = -PLAYERJUMPHEIGHT;
				Player.player.mode = GameObject.JUMP;
				Player.player.score(10);
				if (powerball != null)
					powerball.changePowertype();

				if (now - lastFire < HOVERCLICK) {
					Player.player.jumpSpeed -= 28;
				}
			} else if (Player.player.mode == GameObject.JUMP) {
				// Pressing up again during a jump ends the rise.
				Player.player.mode = GameObject.FALL;
				Player.player.jumpSpeed = -10;
			}
			// Up and fire are consumed after one tick; left, right and down keep acting while
			// held.
			currentKeyState = RELEASED;
		} else if (currentKeyState == PRESSED && currentKey == Canvas.DOWN) {
			// Down speeds a fall by 20 tenths or ends a hover with a downward start speed of 10.
			if (Player.player.mode == GameObject.FALL)
				Player.player.jumpSpeed += 20;
			else if (Player.player.mode == GameObject.HOVER) {
				Player.player.mode = GameObject.FALL;
				Player.player.jumpSpeed = 10;
			}
		}

		else if (currentKeyState == PRESSED && currentKey == Canvas.FIRE) {
			// Fire catches a jump or fall in mid-air; pressed while hovering it cycles the speed
			// by 5 modulo 11 and renews the hover.
			if (Player.player.mode == GameObject.FALL
					|| Player.player.mode == GameObject.JUMP) {
				Player.player.mode = GameObject.HOVER;
				Player.player.jumpSpeed = 0;
				hoverCounter = 0;

			} else if (Player.player.mode == GameObject.HOVER) {

				Player.player.mode = GameObject.HOVER;
				Player.player.jumpSpeed = (Player.player.jumpSpeed + 5) % 11;
				hoverCounter = 0;

			}

			currentKeyState = RELEASED;

		}

		// Falling adds gravity and caps at 50, i.e. at most 5 pixels per tick.
		if (Player.player.mode == GameObject.FALL) {
			Player.player.jumpSpeed += GameObject.GRAVITY;

			if (Player.player.jumpSpeed > 50)
				Player.player.jumpSpeed = 50;
			moveY = Player.player.jumpSpeed / 10;

		} else if (Player.player.mode == GameObject.HOVER) {

			// The counter is reset to 0 and incremented in the same tick, so a renewed hover moves
			// for three ticks and turns into a fall on the fourth.
			hoverCounter++;

			if (hoverCounter > 3) {
				Player.player.mode = GameObject.FALL;
				Player.player.jumpSpeed = 0;
			}

			else
				moveY = Player.player.jumpSpeed / 10;
		}

		else if (Player.player.mode == GameObject.JUMP) {
			// A jump becomes a fall as soon as its upward speed reaches 0.
			Player.player.jumpSpeed += GameObject.GRAVITY;

			if (Player.player.jumpSpeed >= 0)
				Player.player.mode = GameObject.FALL;
			moveY = Player.player.jumpSpeed / 10;
		}

		// Limits the step to 7 pixels up or 6 down before collision checks.
		if (moveY < -7)
			moveY = -7;
		else if (moveY > 6)
			moveY = 6;

		// The collision code treats entries 0 and 2 as left corners, 1 and 3 as right, 0 and 1 as
		// top, 2 and 3 as bottom.
		int[][] collisionPlayer = Player.player.getGridPos(0, 0);

		// An index out of the grids throws and ends the corner loop for this tick, but the move
		// below still happens.
		try {
			for (int corner = 0; corner < collisionPlayer.length; corner++) {
				byte cell = playfield[collisionPlayer[corner][1]][collisionPlayer[corner][0]];
				int enemyBits = enemymap[collisionPlayer[corner][1]][collisionPlayer[corner][0]];
				// low three bits mark power ball, bonus coin and extra life coin
				int extraBits = enemymap[collisionPlayer[corner][1]][collisionPlayer[corner][0]]
						& 7;
				// enemyBits keeps only the enemy slots (bits 3 and up); the low three go to
				// extraBits.
				enemyBits = enemyBits & ~7;

				// Several corners can lie on one 2 x 2 bomb; removeBomb nulls its array entry, so
				// the later corners skip it.
				if (cell >= 50 && cell <= 50 + 30) {
					int bombNr = playfield[collisionPlayer[corner][1]][collisionPlayer[corner][0]]
							- 50;
					if (bombs[bombNr] != null) {
						Player.player.score(bombs[bombNr].collect());

						// orderCollect counts only the bomb that was lit when collected.
						if (bombs[bombNr] == currentBomb)
							Player.player.orderCollect++;
						Player.player.bombCollect++;

						// Bombs collected while a power ball is on the field do not count toward
						// the next one.
						if (powerball == null)
							Player.player.allbombs++;
						removeBomb(bombs[bombNr]);

						// Collecting 24 bombs ends the level; 20 to 23 lit bombs add 10000, 20000,
						// 30000 or 50000 points, other counts add nothing.
						if (Player.player.bombCollect >= 24) {
							int extrapoints = 0;

							switch (Player.player.orderCollect) {
							case 20:
								extrapoints = 10000;
								break;
							case 21:
								extrapoints = 20000;
								break;
							case 22:
								extrapoints = 30000;
								break;
							case 23:
								extrapoints = 50000;
								break;
							}

							Player.player.score += extrapoints;
							gameMode = NEXTLEVEL_MODE;
							stopSound(musicPlayer);
							playSound(sndLevelfinish);
							return;
						}

						else if (Player.player.allbombs > 9
								&& powerball == null
								&& Player.player.powerMode == false) {
							// Ten collections without a power ball spawn one at pixel (85, 91)
							// with ID 0; calcX and calcY are pixels times 100.
							powerball = Enemy.getEnemy();

							if (powerball != null) {
								Player.player.allbombs = 0;

								powerball.init(Enemy.POWERBALL,
										(playfield[0].length / 2 - 1) * GRID_X,
										(playfield.length / 2 - 1) * GRID_Y,
										ImageLoader.getImage(ImageLoader.EXTRAS), 0);
								powerball.calcX = 85 * 100;
								powerball.calcY = 91 * 100;
								powerball.x = powerball.calcX / 100;
								powerball.y = powerball.calcY / 100;
							}
						}

					}

				}

				else if (enemyBits > 0) {
					// In power mode every enemy whose bit is on this cell is destroyed; otherwise
					// touching any enemy starts DIE_MODE unless invincible is set.
					if (Player.player.powerMode) {
						for (int e = 0; e < enemies.length; e++) {
							if (enemies[e] == null)
								continue;
							
							// Cast to short is enough because IDs run from 3 to 12 and the highest
							// bit stays below the sign bit.
							short killMap = (short) (1 << enemies[e].ID);

							if ((enemyBits & killMap) > 0) {
								// The pop-up goes in the first free slot and is silently skipped
								// when all 25 are in use.
								for (int slot = 0; slot < scorePos.length; slot++) {
									if (scorePos[slot] == null) {
										// The enemy pop-up is centred in a 25 x 25 box over the
										// enemy, with its animation frame chosen from the kill
										// count.
										scorePos[slot] = new int[] {
												SCORE_ENEMY,
												enemies[e].x
														- (25 - enemies[e].width)
														/ 2,
												enemies[e].y
														- (25 - enemies[e].height)
														/ 2,
												Player.player.enemyCollect, 0 };
										break;
									}
								}

								int[][] futureGrid = enemies[e].getGridPos(0,
										0);

								// The destroyed enemy's bit is cleared from its cells so later
								// ticks and later corners no longer see it.
								short delMap = (short) (~(killMap));

								for (int i = 0; i < futureGrid.length; i++) {
									int xg = futureGrid[i][0];
									int yg = futureGrid[i][1];

									if (xg < 0
											|| xg >= enemymap[0].length - 1
											|| yg < 0
											|| yg >= enemymap.length - 1)
										continue;

									enemymap[yg][xg] &= delMap;

								}

								Player.player.score(enemies[e].getPoints());
								Player.player.enemyCollect++;
								enemies[e].active = false;
								enemies[e] = null;									
								oldScrollX = -99;

							}

						}
					} else if (invincible == false) {
						currentBomb = null;
						gameMode = DIE_MODE;
						actionAnimCount = 0;
						Player.player.die();
					}
				}

				else if (extraBits > 0) {

					// Power ball: power mode runs 7 * FRAMERATE ticks and the kill count restarts
					// at 0.
					if ((extraBits & 1) == 1) {
						Player.player.powerMode = true;
						Player.player.powerTime = 7 * FRAMERATE;
						Player.player.enemyCollect = 0;
						int[][] futureGrid = powerball.getGridPos(0, 0);

						short delMap = (short) (1 << powerball.ID);
						delMap = (short) ~delMap;

						for (int i = 0; i < futureGrid.length; i++) {
							int xg = futureGrid[i][0];
							int yg = futureGrid[i][1];

							if (xg < 0 || xg >= enemymap[0].length - 1
									|| yg < 0 || yg >= enemymap.length - 1)
								continue;

							enemymap[yg][xg] &= delMap;

						}

						powerball.active = false;

						powerball = null;
						oldScrollX = -99;

					}

					// Bonus coin raises the score multiplier; extra coin adds a life and redraws
					// the status bar.
					if ((extraBits & 2) == 2) {
						Player.player.bonus++;
						int[][] futureGrid = bonuscoin.getGridPos(0, 0);

						short delMap = (short) (1 << bonuscoin.ID);
						delMap = (short) ~delMap;

						for (int i = 0; i < futureGrid.length; i++) {
							int xg = futureGrid[i][0];
							int yg = futureGrid[i][1];

							if (xg < 0 || xg >= enemymap[0].length - 1
									|| yg < 0 || yg >= enemymap.length - 1)
								continue;

							enemymap[yg][xg] &= delMap;

						}

						bonuscoin.active = false;
						bonuscoin = null;
						oldScrollX = -99;

					}

					if ((extraBits & 4) == 4) {
						Player.player.lives++;
						int[][] futureGrid = extracoin.getGridPos(0, 0);

						short delMap = (short) (1 << extracoin.ID);
						delMap = (short) ~delMap;

						for (int i = 0; i < futureGrid.length; i++) {
							int xg = futureGrid[i][0];
							int yg = futureGrid[i][1];

							if (xg < 0 || xg >= enemymap[0].length - 1
									|| yg < 0 || yg >= enemymap.length - 1)
								continue;

							enemymap[yg][xg] &= delMap;

						}

						extracoin.active = false;
						extracoin = null;
						oldScrollX = -99;
						buildStatusScreen();
					}

				}

			}
		} catch (Exception e) {
		}

		// Runs even after a death in this tick; only the level-end path returns before moving.
		int[] realMove = getRealMoves(Player.player, moveX, moveY);
		Player.player.move(realMove[0], realMove[1]);
	}

	/**
	 * Returns the step that fits; it also changes mode and jumpSpeed on landing or hitting a
	 * ceiling, and makes a standing object fall when its footing is gone.
	 */
	public int[] getRealMoves(GameObject o, int mX, int mY) {
		// Each axis is probed at the requested step and at a step 3 pixels further, catching walls
		// and floors the plain step would just miss.
		int cX = checkXCollision(o, mX);
		int cXR = checkXCollision(o, mX - 3);
		int cY = checkYCollision(o, mY);
		int cYR = checkYCollision(o, mY + 3);
		int moveX = mX;
		int moveY = mY;

		// Near the left edge the wider probe is replaced by the plain result so it cannot hit the
		// boundary early.
		if (o.x + mX < 7)
			cXR = cX;

		// Any horizontal hit snaps x down to the start of its column: with a grid width of 6 and x
		// 20 the step becomes 18 - 20 = -2.
		if (cX == COL_LEFT) {
			moveX = (o.x / GRID_X) * GRID_X - o.x;
		}

		else if (cXR == COL_LEFT) {
			moveX = (o.x / GRID_X) * GRID_X - o.x;
		}

		else if (cX == COL_RIGHT) {
			moveX = (o.x / GRID_X) * GRID_X - o.x;
		}

		else if (cXR == COL_RIGHT) {
			moveX = (o.x / GRID_X) * GRID_X - o.x;
		}

		// Landing snaps to one row above the row hit: with a row height of 7, y 60 and step 5, 65
		// / 7 = 9, so the step is 8 * 7 - 60 = -4.
		if (o.mode == GameObject.FALL || o.mode == GameObject.HOVER) {
			if (cY == COL_BOTTOM) {
				moveY = ((o.y + mY) / GRID_Y - 1) * GRID_Y - o.y;
				o.mode = GameObject.STAND;
				o.jumpSpeed = 0;

			} else if (cYR == COL_BOTTOM) {
				moveY = ((o.y + mY + 3) / GRID_Y - 1) * GRID_Y - o.y;
				o.mode = GameObject.STAND;
				o.jumpSpeed = 0;

			} else if (cY == COL_GROUND) {
				// Below the grid the object rests with its top at row 24 (playfield.length - 2).
				moveY = (playfield.length - 2) * GRID_Y - o.y;
				o.mode = GameObject.STAND;
				o.jumpCounter = 0;

			}

		} else if (o.mode == GameObject.JUMP) {
			// A ceiling hit aligns y to its row and turns the jump into a fall; -5 gives one more
			// slight lift before gravity wins.
			if (cY == COL_TOP || cY == COL_BOTTOM) {
				moveY = (o.y / GRID_Y) * GRID_Y - o.y;

				o.mode = GameObject.FALL;
				o.jumpSpeed = -5;

			}

			else if (cY == COL_SKY) {
				// Rising past the top clamps y to 0.
				moveY = 0 - o.y;
				o.mode = GameObject.FALL;
				o.jumpSpeed = 0;
			}
		}

		// special case : object is walking
		else if (o.mode == GameObject.STAND) {
			// A standing object starts falling at 8 tenths when checkYCollision no longer reports
			// a platform under it.
			if (checkYCollision(o, 0) != COL_ON_PF) {
				o.mode = GameObject.FALL;
				o.jumpSpeed = 8;
			}
		}

		return new int[] { moveX, moveY };
	}

	/**
	 * nX and nY are in hundredths of a pixel; returns the step in hundredths and may snap calcX or
	 * calcY, flip speeds and change mode.
	 */
	public int[] getEnemyMove(Enemy o, int nX, int nY) {

		int moveX = nX;
		int moveY = nY;

		// Steps are limited to 600 hundredths, i.e. 6 pixels per tick on each axis.
		if (moveX > 600) {
			moveX = 600;
		}

		else if (moveX < -600) {
			moveX = -600;
		}

		if (moveY > 600)
			moveY = 600;
		else if (moveY < -600)
			moveY = -600;

		// Probes use whole pixels: (calcX + step) / 100 - x.
		int cX = checkXCollision(o, (o.calcX + moveX) / 100 - o.x);
		int cY = checkYCollision(o, (o.calcY + moveY) / 100 - o.y);
		int cYR = checkYCollision(o, (o.calcY + moveY) / 100 - o.y + 3);

		if (o.mode == GameObject.FALL) {
			if (cY == COL_BOTTOM) {
				// Landing snaps calcY to one row above the row hit and cancels the vertical step.
				o.calcY = ((o.calcY + nY) / 100 / GRID_Y - 1) * GRID_Y * 100;
				o.mode = GameObject.STAND;
				o.jumpSpeed = 0;
				moveY = 0;
			} else if (cYR == COL_BOTTOM) {
				o.calcY = (((o.calcY + nY) / 100 + 3) / GRID_Y - 1) * GRID_Y * 100;
				o.mode = GameObject.STAND;
				o.jumpSpeed = 0;
				moveY = 0;
			} else if (cY == COL_GROUND) {
				o.calcY = (playfield.length - 2) * GRID_Y * 100;
				o.mode = GameObject.STAND;
				o.jumpSpeed = 0;
				moveY = 0;
			}

		}

		else if (o.mode == GameObject.FLY) {
			// Flying objects stop vertically on any hit; all types but birds also reverse speedY,
			// while birds are made to choose a new direction by the check at the end.
			if (cY == COL_TOP) {
				moveY = 0;

				if (o.type != Enemy.ENEMY_BIRD)
					o.speedY *= -1;
			}

			else if (cY == COL_BOTTOM) {
				moveY = 0;

				if (o.type != Enemy.ENEMY_BIRD)
					o.speedY *= -1;
			}

			else if (cY == COL_SKY) {
				moveY = 0;

				o.calcY = 0;

				if (o.type != Enemy.ENEMY_BIRD)
					o.speedY *= -1;
			} else if (cY == COL_GROUND) {
				moveY = 0;

				if (o.type != Enemy.ENEMY_BIRD)
					o.speedY *= -1;
			}
		}

		// special case : object is walking
		else if (o.mode == GameObject.STAND) {
			if (checkYCollision(o, 0) != COL_ON_PF) {
				o.mode = GameObject.FALL;
				o.jumpSpeed = 8;

			}

		}

		// Robots and coins turn around at a wall: they stop falling, reverse speedX, count the
		// turn in cyclecount and step one pixel back into the column; other types only reverse.
		if (cX == COL_LEFT) {
			o.calcX = ((o.x / GRID_X) * GRID_X) * 100;
			moveX = 0;

			if (o.type == Enemy.ENEMY_ROBOT || o.type == Enemy.BCOIN
					|| o.type == Enemy.ECOIN) {
				o.mode = GameObject.STAND;
				o.jumpSpeed = 0;
				o.speedX = -o.speedX;
				o.cyclecount++;
				moveX = 100;

			}

			else
				o.speedX *= -1;
		} else if (cX == COL_RIGHT) {
			o.calcX = ((o.x / GRID_X) * GRID_X) * 100;

			moveX = 0;

			if (o.type == Enemy.ENEMY_ROBOT || o.type == Enemy.BCOIN
					|| o.type == Enemy.ECOIN) {
				o.mode = GameObject.STAND;
				o.jumpSpeed = 0;
				o.speedX = -o.speedX;
				o.cyclecount++;
				moveX = -100;

			} else
				o.speedX *= -1;
		}

		// Any change to the requested step, the 600 clamp included, sets cyclecount to
		// cyclesToRevision so types other than robots and UFOs choose a new direction on their
		// next tick.
		if (moveX != nX || moveY != nY)
			if (o.type != Enemy.ENEMY_ROBOT && o.type != Enemy.ENEMY_UFO) {
				o.cyclecount = o.cyclesToRevision;
			}

		return new int[] { moveX, moveY };
	}

	/**
	 * Cells outside the grid count as solid, so the edges act as walls; left corners are tested
	 * first, so a hit on both sides reports COL_LEFT.
	 */
	public int checkXCollision(GameObject o, int nX) {
		int[][] futureGrid = o.getGridPos(nX, 0);
		int[] cells = new int[futureGrid.length];

		for (int i = 0; i < cells.length; i++) {
			if (futureGrid[i][0] < 0 || futureGrid[i][1] < 0
					|| futureGrid[i][0] > playfield[0].length - 1
					|| futureGrid[i][1] > playfield.length - 1)
				cells[i] = 1;
			else
				cells[i] = playfield[futureGrid[i][1]][futureGrid[i][0]] % 100;
		}

		if (cells[0] == 1 || cells[2] == 1) {
			return COL_LEFT;
		}

		else if (cells[1] == 1 || cells[3] == 1) {
			return COL_RIGHT;
		} else
			return COL_NONE;
	}

	/**
	 * Unlike the horizontal check, cells outside the grid and the last row and column count as
	 * empty, so sky and ground are detected by position instead.
	 */
	public int checkYCollision(GameObject o, int nY) {
		int[][] futureGrid = o.getGridPos(0, nY);
		int[] cells = new int[futureGrid.length];

		for (int i = 0; i < cells.length; i++) {
			if (futureGrid[i][0] < 0 || futureGrid[i][1] < 0
					|| futureGrid[i][0] >= playfield[0].length - 1
					|| futureGrid[i][1] >= playfield.length - 1)
				cells[i] = 0;
			else
				cells[i] = playfield[futureGrid[i][1]][futureGrid[i][0]] % 100;
		}

		// The sky test uses the top-left corner's row and the ground test the bottom-left corner's
		// row.
		if (futureGrid[0][1] < 0) {
			return COL_SKY;
		}

		if (futureGrid[2][1] > (playfield.length - 1)) {
			return COL_GROUND;
		}

		if (cells[0] == 1 || cells[1] == 1) {
			return COL_TOP;
		}

		else if (cells[2] == 1 || cells[3] == 1) {
			return COL_BOTTOM;
		} else {
			try {
				// For a standing object with no overlap, looks at the two cells one row below the
				// last corner; when that row is the last row or beyond, c1 and c2 stay 1, so the
				// floor counts as a platform.
				if (o.mode == GameObject.STAND) {
					int y1 = futureGrid[futureGrid.length - 1][1] + 1;
					int x1 = futureGrid[futureGrid.length - 2][0];
					int c1 = 1;
					int c2 = 1;

					if (y1 < playfield.length - 1) {
						c1 = playfield[y1][x1] % 100;

						c2 = playfield[y1][x1 + 1] % 100;
					}

					if (c1 == 1 || c2 == 1)
						return COL_ON_PF;
				}
			} catch (Exception xy) {
			}

			return COL_NONE;
		}
	}

	/**
	 * Extras move every tick; in power mode robots are neither produced nor moved, and all enemies
	 * stay frozen.
	 */
	public void moveEnemies() {

		if (powerball != null) {
			applyEnemyMove(powerball);
		}
		if (bonuscoin != null) {
			applyEnemyMove(bonuscoin);
		}
		if (extracoin != null)
			applyEnemyMove(extracoin);

		if (Player.player.powerMode)
			return;

		Enemy e = null;
		// Each factory may hand over one robot per tick; it takes the first free slot and its ID,
		// and if none is free the robot is not stored.
		for (byte i = 0; i < robotFactories.length; i++) {
			e = Enemy.produceRobot(i);
			if (e != null) {
				for (int ii = 0; ii < enemies.length; ii++) {
					if (enemies[ii] == null) {
						e.ID = (short) (ii + 3);
						enemies[ii] = e;
						break;
					}       

				}

			}

		}

		e = null;
		for (int i = 0; i < enemies.length; i++) {
			e = enemies[i];

			if (e != null) {
				// Newly placed enemies first play their appear sequence and only move once it has
				// ended.
				if (e.mode == GameObject.APPEAR)
					e.appear();
				else
				{
					applyEnemyMove(e);
					// a falling robot that reaches the ground turns into another enemy
					if (e.type == Enemy.ENEMY_ROBOT
							&& e.y >= (playfield.length - 2) * GRID_Y) {
						// A robot that reaches the bottom row is reinitialised in its own slot as
						// the level's other enemy one row higher, or as a UFO, keeping its factory
						// and replaying the appear sequence.
						byte factory = e.factory;
						if (e.transformToUfo == false)
							enemies[i].init(otherEnemyType, e.x,
									(playfield.length - 3) * GRID_Y, otherEnemy, i + 3);
						else
							enemies[i].init(Enemy.ENEMY_UFO, e.x,
									(playfield.length - 2) * GRID_Y,
									ImageLoader.getImage(ImageLoader.ENEMYUFO), i + 3);
						enemies[i].factory = factory;
						enemies[i].mode = GameObject.APPEAR;

						e = null;
						oldScrollX = -99;

					}

				}

			}

		}

	}

	/**
	 * Picks a step for o by type, then moves it and moves its enemymap bit from the old cells to
	 * the new ones.
	 */
	public void applyEnemyMove(Enemy o) {

		int oldmode = 0;
		int[] step = { 0, 0 };

		// Walkers: the first cyclesToRevision falls are turned into a one-pixel step back and a
		// reversal, so they turn at edges; after that they fall with gravity.
		if (o.type == Enemy.ENEMY_ROBOT || o.type == Enemy.BCOIN
				|| o.type == Enemy.ECOIN) {
			oldmode = o.mode;
			step = getEnemyMove(o, o.speedX, o.speedY);

			if (o.mode == GameObject.FALL) {
				if (o.cyclecount++ < o.cyclesToRevision) {

					o.mode = GameObject.STAND;
					o.jumpSpeed = 0;
					step[0] = o.direction == GameObject.LEFT ? 100 : -100;
					step[1] = 0;

					o.speedX = -o.speedX;
				}

				else {
					// Fall speed is jumpSpeed * 10 hundredths, capped at 600.
					o.jumpSpeed += GameObject.GRAVITY;
					step[1] = o.jumpSpeed * 10;
					if (step[1] > 600)
						step[1] = 600;
					step[0] = 0;
				}

			}

			else {
				// The tick it lands it does not move, and cyclecount starts again at 1.
				if (o.mode == GameObject.STAND
						&& (oldmode == GameObject.FALL)) {
					step[1] = 0;
					step[0] = 0;

					o.cyclecount = 1;
				}
			}
		}

		else if (o.type == Enemy.ENEMY_UFO) {

			// Every cyclesToRevision ticks a UFO chooses a new course; on that tick it does not
			// move.
			if (o.cyclecount++ >= o.cyclesToRevision) {
				int dx = Player.player.x - o.x;
				int dy = Player.player.y - o.y;
				o.cyclecount = 0;

				// nextInt % 100 lies in -99 .. 99, so the test passes for 36 .. 99, 64 of 199
				// values, about a third of choices.
				if (random.nextInt() % 100 * 2 > 70) {
					// Chasing speed is 7 hundredths per pixel of distance: 20 pixels away gives
					// 140, i.e. 1.4 pixels per tick, for 42 ticks; otherwise it drifts upward for
					// 80 ticks.
					o.speedX = dx * 7;
					o.speedY = dy * 7;
					o.cyclesToRevision = 42;
				} else {
					o.speedX = 1;
					o.speedY = -20;
					o.cyclesToRevision = 80;
				}

			} else
				step = getEnemyMove(o, o.speedX, o.speedY);

		}

		else if (o.type == Enemy.ENEMY_BIRD) {
			// Birds choose a new direction every 30 - level ticks, at least 5, and fly at 90 + 2 *
			// level hundredths per tick.
			if (o.cyclecount++ >= o.cyclesToRevision) {

				int dx = Player.player.x - o.x;
				int dy = Player.player.y - o.y;

				o.cyclesToRevision = 30 - currentLevel;

				if (o.cyclesToRevision < 5)
					o.cyclesToRevision = 5;

				o.cyclecount = 0;

				int speed = 90 + currentLevel * 2;
				// p1: direction the bird came from, p2/p3: preferred directions towards the player
				int p1 = 2;
				int p2 = 2;
				int p3 = 2;

				// Directions are numbered 0 left, 1 right, 3 up, 4 down, with 2 meaning no
				// direction.
				if (o.speedX < 0)
					p1 = 1;
				else if (o.speedX > 0)
					p1 = 0;

				if (o.speedY < 0)
					p1 = 4;
				else if (o.speedY > 0)
					p1 = 3;

				// p2 is the direction along the larger distance to the player, p3 the one along
				// the smaller distance.
				if (dx * dx > dy * dy) {
					p2 = dx < 0 ? 0 : 1;
					p3 = dy < 0 ? 3 : 4;
				} else {
					p2 = dy < 0 ? 3 : 4;
					p3 = dx < 0 ? 0 : 1;
				}

				int[] weight = { 0, 0, 0, 0, 0 };
				int[][] futureGrid = o.getGridPos(0, 0);

				for (int dir = 0; dir < weight.length; dir++) {
					int tx = 0;
					int ty = 0;

					if (dir == 0)
						tx = -1;
					else if (dir == 1)
						tx = 1;
					else if (dir == 3)
						ty = -1;
					else if (dir == 4)
						ty = 1;

					// A direction scores 1 if all corners shifted one cell that way are inside the
					// grid, off its border cells and not solid, else -99; p2 adds 2 and p3 adds 1.
					weight[dir] = 1;
					for (int c = 0; c < futureGrid.length; c++) {
						if (futureGrid[c][0] + tx <= 0
								|| futureGrid[c][1] + ty <= 0
								|| futureGrid[c][0] + tx >= playfield[0].length - 1
								|| futureGrid[c][1] + ty >= playfield.length - 1
								|| (playfield[futureGrid[c][1] + ty][futureGrid[c][0]
										+ tx] % 100) == 1) {
							weight[dir] = -99;
							break;

						}

					}

					if (dir == p2 && weight[dir] > 0)
						weight[dir] += 2;

					if (dir == p3 && weight[dir] > 0)
						weight[dir]++;

				}

				// Turning back is only chosen when no forward direction is open; 2 is never chosen
				// over an open direction.
				weight[p1] = -1;
				weight[2] = -99;
				// Strict comparison keeps the lowest index on ties. Example: player far left and
				// slightly above while the bird moves up gives left 3, up 2, right 1, so it turns
				// left.
				int best = 2;

				for (int i = 0; i < weight.length; i++)
					if (weight[best] < weight[i])
						best = i;

				// If every direction is blocked, best stays 2, no case matches and the speeds stay
				// unchanged.
				switch (best) {
				case 0:
					o.speedX = -speed;
					o.speedY = 0;
					break;

				case 1:
					o.speedX = speed;
					o.speedY = 0;
					break;

				case 3:
					o.speedY = -speed;
					o.speedX = 0;
					break;

				case 4:
					o.speedY = speed;
					o.speedX = 0;
					break;

				}

			}

			else
				step = getEnemyMove(o, o.speedX, o.speedY);
		}

		else if (o.type == Enemy.ENEMY_HAT || o.type == Enemy.ENEMY_ANTENNA) {

			// Hats and antennas head diagonally toward the player plus jitter of -16 .. 16 and -19
			// .. 19 pixels, replanning every 20 - level plus -19 .. 19 ticks, at least 5.
			if (o.cyclecount++ >= o.cyclesToRevision) {
				int dx = Player.player.x + random.nextInt() % 17 - o.x;
				int dy = Player.player.y + random.nextInt() % 20 - o.y;
				o.cyclesToRevision = 20 - currentLevel
						+ (random.nextInt() % 20);

				if (o.cyclesToRevision < 5)
					o.cyclesToRevision = 5;

				o.cyclecount = 0;

				int speed = 80 + currentLevel * 2;
				int oldX = o.speedX;
				int oldY = o.speedY;

				// Each axis moves at full speed in the player's direction, so movement is always
				// diagonal.
				o.speedX = dx < 0 ? -speed : speed;
				o.speedY = dy < 0 ? -speed : speed;

				// keep the old speed as latency when the direction flips
				if ((oldX < 0 && o.speedX < 0) || (oldX > 0 && o.speedX > 0))
					o.latencyX = 0;
				else
					o.latencyX = oldX;

				if ((oldY < 0 && o.speedY < 0) || (oldY > 0 && o.speedY > 0))
					o.latencyY = 0;
				else
					o.latencyY = oldY;

				// On the replanning tick the step is applied directly, without the collision test
				// in getEnemyMove.
				step[0] = o.speedX + o.latencyX;
				step[1] = o.speedY + o.latencyY;
			}

			else {
				step = getEnemyMove(o, o.speedX + o.latencyX, o.speedY
						+ o.latencyY);
			}

			// Leftover speed decays by 2% per tick with integer truncation: 100, 98, 96, ... down
			// to 0 for either sign.
			o.latencyX = o.latencyX * 98 / 100;
			o.latencyY = o.latencyY * 98 / 100;

		}

		else if (o.type == Enemy.ENEMY_BALL || o.type == Enemy.ENEMY_BALL2 || o.type == Enemy.POWERBALL) {

			step = getEnemyMove(o, o.speedX, o.speedY);

		}

		// Clearing the object's bit before moving and setting it after keeps enemymap exact;
		// without the clear, stale bits would hit the player where the object no longer is.
		int[][] futureGrid = o.getGridPos(0, 0);
		short idMap = (short) (1 << o.ID);
		short delMap = (short) (~(idMap));

		// Cells on the last row or column are skipped here, matching the bounds tests in
		// movePlayer.
		for (int i = 0; i < futureGrid.length; i++) {
			int yg = futureGrid[i][1];
			int xg = futureGrid[i][0];

			if (xg < 0 || xg >= enemymap[0].length - 1 || yg < 0
					|| yg >= enemymap.length - 1)
				continue;
			enemymap[yg][xg] = (short) (enemymap[yg][xg] & delMap);

		}
		o.move(step[0], step[1]);
		futureGrid = o.getGridPos(0, 0);

		for (int i = 0; i < futureGrid.length; i++) {
			int yg = futureGrid[i][1];
			int xg = futureGrid[i][0];

			if (xg < 0 || xg >= enemymap[0].length - 1 || yg < 0
					|| yg >= enemymap.length - 1)
				continue;
			enemymap[yg][xg] = (short) (enemymap[yg][xg] | idMap);

		}

	}

	/**
	 * Menu and overlay modes draw into a fresh screen-sized image that is copied at the end;
	 * GAME_MODE and DIE_MODE draw straight to the screen over the previous frame.
	 */
	public void paint(Graphics g) {
		try {
			Graphics bg = g;

			// While loading (WAIT_MODE or doPaint false) only the "Please wait" text is drawn.
			if (gameMode == WAIT_MODE || doPaint == false) {

				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xFFFF40);
				g.drawString("Please wait", getWidth() / 2, 50, Graphics.HCENTER
						| Graphics.TOP);

				return;
			}

			// these screens are drawn into an offscreen image first
			Image buffer = null;

			switch (gameMode) {
			case MENU_MODE:
			case ENTER_HISCORE_MODE:
			case ABOUT_MODE:
			case NEXTLEVEL_MODE:
			case START_MODE:
			case GAMEOVER_MODE:
			case PAUSE_MODE:
				buffer = Image.createImage(getWidth(), getHeight());
				break;

			}

			if (buffer != null)
				bg = buffer.getGraphics();

			// The background is cleared only on the first paint or into a fresh buffer; in
			// unbuffered modes the playfield image covers the old frame.
			if (firstPaint || buffer != null) {
				firstPaint = false;
				bg.setClip(0, 0, getWidth(), getHeight());
				bg.setColor(0);

				bg.fillRect(0, 0, getWidth(), getHeight());

				if (gameMode == GAME_MODE || gameMode == PAUSE_MODE
						|| gameMode == START_MODE || gameMode == DIE_MODE
						|| gameMode == NEXTLEVEL_MODE
						|| gameMode == GAMEOVER_MODE) {
					// Two-pixel side bars use palette colours 0 and 1 (i * 3 / 2 gives 0 and 1).
					for (int i = 0; i < 2; i++) {
						if (currentLevel % 5 == 1)
							bg.setColor(Platform.palette2[i * 3 / 2]);
						else
							bg.setColor(Platform.palette1[i * 3 / 2]);

						bg.drawLine(getWidth() - 1 - i, 0, getWidth() - 1 - i,
								182);
						bg.drawLine(i, 0, i, 182);

					}
				}

			}

			if (gameMode == GAME_MODE || gameMode == PAUSE_MODE
					|| gameMode == START_MODE || gameMode == DIE_MODE)

			{
				int scrollX=0;
				int scrollY = 0;

				// Only vertical scrolling happens: y 125 gives (125 - 45) / 10 = 8, clamped to 0
				// .. 10.
				scrollY = (Player.player.y - 45) / 10;

				if (scrollY < 0)
					scrollY = 0;
				else if (scrollY > 10)
					scrollY = 10;

				bg.setClip(SCREEN_POSX, SCREEN_POSY, PLAYFIELD_WIDTH, PLAYFIELD_HEIGHT);
				bg.drawImage(gameScreen, -scrollX + SCREEN_POSX, -scrollY + SCREEN_POSY,
						Graphics.TOP | Graphics.LEFT);
				oldScrollX = scrollX;
				oldScrollY = scrollY;

				// Each test in this chain post-increments the age again, so an entry ages by 1 to
				// 4 per paint depending on which branch it reaches.
				for (int i = 0; i < scorePos.length; i++) {
					if (scorePos[i] != null) {
						// Ages 0 to 3 show four animation frames: bomb frames from sheet columns 6
						// to 9 of 12 pixels, enemy frames from columns 3 to 6 of 25 pixels.
						if (scorePos[i][4]++ <= 3) 
						{
							if (scorePos[i][0] == SCORE_BOMB) {
								bg.setClip(scorePos[i][1] - 2 - scrollX + SCREEN_POSX,
										scorePos[i][2] - 4 - scrollY + SCREEN_POSY, 12,
										12);
								bg.clipRect(SCREEN_POSX, SCREEN_POSY, PLAYFIELD_WIDTH, PLAYFIELD_HEIGHT);

								bg.drawImage(bombCollectImg, scorePos[i][1] - 2
										- 12 * 6 - scrollX + SCREEN_POSX - ((scorePos[i][4] - 1) * 12),
										scorePos[i][2] - 4 - scrollY + SCREEN_POSY,
										Graphics.TOP | Graphics.LEFT);
							}

							else if (scorePos[i][0] == SCORE_ENEMY) 
							{
								bg.setClip(scorePos[i][1] - 2 - scrollX + SCREEN_POSX,
										scorePos[i][2] - 4 - scrollY + SCREEN_POSY, 25,
										25);
								bg.clipRect(SCREEN_POSX, SCREEN_POSY, PLAYFIELD_WIDTH, PLAYFIELD_HEIGHT);
								bg.drawImage(enemyCollectImg, scorePos[i][1] - 2
										- scrollX + SCREEN_POSX - ((scorePos[i][4] + 2) * 25),
										scorePos[i][2] - 4 - scrollY + SCREEN_POSY,
										Graphics.TOP | Graphics.LEFT);
							}

						} else if (scorePos[i][4]++ == 5) {

							// At age 4 a bomb entry with value -1 is dropped, so only bombs whose
							// collect() returned 200 show a number.
							if (scorePos[i][0] == SCORE_BOMB) {
								if (scorePos[i][3] < 0)
									scorePos[i] = null;
							}

						}

						else if (scorePos[i][4]++ > 40)
							scorePos[i] = null;
						else if (scorePos[i][4]++ > 8) {
							// From age 9 the value is drawn on paints at ages 9, 12, ..., 36 and
							// the entry is dropped at 39; the 16 x 6 tile is picked by value * 16.
							bg.setClip(scorePos[i][1] - scrollX - 5 + SCREEN_POSX,
									scorePos[i][2] - scrollY + SCREEN_POSY, 16, 6);
							bg.clipRect(SCREEN_POSX, SCREEN_POSY, PLAYFIELD_WIDTH, PLAYFIELD_HEIGHT);
							bg.drawImage(scoreImg, scorePos[i][1] - 5
									- scrollX + SCREEN_POSX - (scorePos[i][3] * 16), scorePos[i][2]
									- scrollY + SCREEN_POSY, Graphics.TOP | Graphics.LEFT);

							// A multiplier above 1 is shown beneath the value, using tile bonus +
							// 8.
							if (Player.player.bonus > 1) {
								bg.setClip(scorePos[i][1] - scrollX - 5 + 8
										+ SCREEN_POSX, scorePos[i][2] - scrollY + 7 + SCREEN_POSY,
										16, 6);
								bg.clipRect(SCREEN_POSX, SCREEN_POSY, PLAYFIELD_WIDTH, PLAYFIELD_HEIGHT);
								bg.drawImage(scoreImg,
										scorePos[i][1] - scrollX - 5 + 8
												+ SCREEN_POSX
												- ((Player.player.bonus + 8) * 16),
										scorePos[i][2] - scrollY + 7 + SCREEN_POSY,
										Graphics.TOP | Graphics.LEFT);
							}
						}

					}

				}

				if (currentBomb != null) {
					currentBomb.draw(bg, currentBomb.x - scrollX + SCREEN_POSX, currentBomb.y
							- scrollY + SCREEN_POSY);
				}

				// During the start animation only the lit bomb and the player are shown.
				if (gameMode != START_MODE) {
					for (int i = 0; i < enemies.length; i++) {
						if (enemies[i] != null)
							enemies[i].draw(bg, enemies[i].x - scrollX + SCREEN_POSX, enemies[i].y
									- scrollY + SCREEN_POSY);
					}

					if (powerball != null)
						powerball.draw(bg, powerball.x - scrollX + SCREEN_POSX,
								powerball.y - scrollY + SCREEN_POSY);

					if (bonuscoin != null)
						bonuscoin.draw(bg, bonuscoin.x - scrollX + SCREEN_POSX,
								bonuscoin.y - scrollY + SCREEN_POSY);

					if (extracoin != null)
						extracoin.draw(bg, extracoin.x - scrollX + SCREEN_POSX,
								extracoin.y - scrollY + SCREEN_POSY);
				}
				
				
				int pX = Player.player.x - scrollX + SCREEN_POSX;
				int pY = Player.player.y - scrollY + SCREEN_POSY;

				Player.player.draw(bg, pX, pY);
				

				// The status strip is copied at (3, 172); it only changes when buildStatusScreen
				// runs.
				bg.setClip(3, 172, 170, 10);
				bg.drawImage(statusScreen, 3, 172, Graphics.TOP | Graphics.LEFT);

				// blink the life that is being lost
				if (gameMode == DIE_MODE) {
					// The icon of the life being lost is blacked out on two of every three frames,
					// capped at the fifth icon.
					int life = Player.player.lives - 1;
					if (life > 4)
						life = 4;

					bg.setClip(9 * life + 1 + 3, 174, 7, 7);

					if (actionAnimCount % 3 != 0) {
						bg.setColor(0);
						bg.fillRect(9 * life + 1 + 3, 174, 7, 7);
					}
				}

				// Score shown as seven digits from the STATUS sheet: digit d is cut from sheet
				// column 4d, so 1234 appears as 0001234.
				int y = 0 - 8;
				int divisor = 1000000;
				int rest = Player.player.score;

				for (int m = 0; m < 7; m++) {

					bg.setClip(74 + 74 + m * 4 - 3 - 1, 182 + y + 0, 3, 5);
					bg.drawImage(ImageLoader.getImage(ImageLoader.STATUS), 74
							+ 74 + m * 4 - (rest / divisor) * 4 - 3 - 1, 182 + y + 0,
							Graphics.TOP | Graphics.LEFT);

					rest = rest % divisor;
					divisor = divisor / 10;

				}

				// The START! box is centred at (88, 91) and its text colour cycles with
				// actionAnimCount.
				if (gameMode == START_MODE) {
					bg.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					bg.setColor(0);
					bg.setFont(fontB);
					int textWidth = fontB.stringWidth("START!");
					bg.fillRoundRect(88 - textWidth / 2 - 5, 91 - fontB.getHeight()
							/ 2 - 3, textWidth + 10, fontB.getHeight() + 6, 6, 6);
					bg.setColor(0xFFFFFF);
					bg.drawRoundRect(88 - textWidth / 2 - 5, 91 - fontB.getHeight()
							/ 2 - 3, textWidth + 10, fontB.getHeight() + 6, 6, 6);

					bg
							.setColor(colortab[actionAnimCount
									% colortab.length]);

					bg.drawString("START!", 88 - textWidth / 2, 91
							- fontB.getHeight() / 2+0, Graphics.TOP
							| Graphics.LEFT);

				} else if (gameMode == PAUSE_MODE) {
					// The pause panel shows NO on the left and YES on the right; answers come
					// through commandAction.
					bg.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					bg.setColor(0);
					bg.setFont(fontB);
					int textWidth = fontB.stringWidth("<PAUSED>");
					int endGameWidth = fontM.stringWidth("End game?");
					int yesWidth = fontM.stringWidth("YES");
					int yy = 30;
					int xx = 10;
					bg.setColor(0xFFFFFF);
					bg.fillRoundRect(xx, yy, 176 - 2 * xx, 182
							- 2 * yy, 6, 6);
					bg.setColor(0);
					bg.drawRoundRect(xx, yy, 176 - 2 * xx, 182
							- 2 * yy, 6, 6);
					bg.drawString("<PAUSED>", 88 - textWidth / 2, yy
							+ 3, Graphics.TOP | Graphics.LEFT);

					bg.setFont(fontM);

					bg.drawString("End game?", 88 - endGameWidth / 2, yy + 6
							+ fontB.getHeight(), Graphics.TOP | Graphics.LEFT);
					bg.drawString("NO", xx + 5, 95 - fontM.getHeight()
							, Graphics.TOP | Graphics.LEFT);
					bg.drawString("YES", 176 - xx - yesWidth - 5, 95 - fontM
							.getHeight(), Graphics.TOP | Graphics.LEFT);

				}

			}

			else if (gameMode == NEXTLEVEL_MODE) {
				// The level-end screen shows the playfield image without sprites, shifted 3 pixels
				// like the other screens.
				bg.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				bg.drawImage(gameScreen, 3, 0, Graphics.TOP | Graphics.LEFT);
				int yy = 20;
				int xx = 10;

				// For 20 to 23 lit bombs the amount shown matches the points movePlayer added.
				if (Player.player.orderCollect >= 20) {
					String[] lines = { "Bonus",
							Player.player.orderCollect + " Firebombs", "20000" };
					bg.setColor(0xFFFFFF);
					bg.fillRoundRect(xx + 3, yy, 176 - 2 * xx, 182 - 2 * yy,
							6, 6);
					bg.setColor(0);
					bg.drawRoundRect(xx + 3, yy, 176 - 2 * xx, 182 - 2 * yy,
							6, 6);

					switch (Player.player.orderCollect) {
					case 20:
						lines[2] = "10000";
						break;
					case 21:
						lines[2] = "20000";
						break;
					case 22:
						lines[2] = "30000";
						break;
					case 23:
						lines[2] = "50000";
						break;
					}

					int w0 = fontB.stringWidth(lines[0]);
					int w1 = fontM.stringWidth(lines[1]);
					int w2 = fontM.stringWidth(lines[2]);
					yy += 3;
					bg.setFont(fontB);
					bg.drawString(lines[0], 88 - w0 / 2 + 3, yy,
							Graphics.TOP | Graphics.LEFT);
					bg.setFont(fontM);
					yy += 5 + fontB.getHeight();
					bg.drawString(lines[1], 88 - w1 / 2 + 3, yy,
							Graphics.TOP | Graphics.LEFT);
					yy += 3 + fontM.getHeight() + 2;
					bg.drawString(lines[2], 88 - w2 / 2 + 3, yy,
							Graphics.TOP | Graphics.LEFT);
				} else {
					int textWidth = fontB.stringWidth("Well done");
					bg.setColor(0);
					bg.fillRoundRect(88 - textWidth / 2 - 5 + 3, 91 - fontB.getHeight() / 2 - 3,
							textWidth + 10, fontB.getHeight() + 6, 6, 6);
					bg.setColor(0xFFFFFF);
					bg.drawRoundRect(88 - textWidth / 2 - 5 + 3, 91 - fontB.getHeight() / 2 - 3,
							textWidth + 10, fontB.getHeight() + 6, 6, 6);
					bg.setFont(fontB);
					bg.setColor(colortab[actionAnimCount % colortab.length]);
					bg.drawString("Well done", 88 - textWidth / 2 + 3, 91 - fontB.getHeight() / 2,
							Graphics.TOP | Graphics.LEFT);
				}
			}

			else if (gameMode == MENU_MODE) {
				// The logo image holds three 58-pixel-high frames stacked vertically;
				// actionAnimCount cycles 0, 1, 2 to animate it.
				int fh = fontB.getHeight() + 1;
				bg.drawImage(border, 0, 0, Graphics.LEFT | Graphics.TOP);
				bg.drawImage(elite, 176 - elite.getWidth() - 6,
						getHeight() - elite.getHeight() - 10,
						Graphics.LEFT | Graphics.TOP);

				int xPos = 88 - logo.getWidth() / 2 + 3;
				int yPos = 10;

				bg.setClip(0, yPos, 176, 58);
				bg.drawImage(logo, xPos, yPos - (actionAnimCount * 58)
						, Graphics.TOP | Graphics.LEFT);

				actionAnimCount = (actionAnimCount + 1) % 3;

				bg.setClip(0, 68, 176, 108);

				bg.setFont(fontB);

				xPos = 28;
				// The list shifts up by fh - 16 pixels per selected entry; with fh 20 it moves 4
				// pixels per step.
				yPos = 72 - currentMenu * (fh - 16);

				for (int i = 0; i < options.length; i++) {
					if (i == currentMenu) {
						bg.setColor(0xF01010);
						bg.setClip(xPos - 17 + 3, yPos - 4, 15, 15);
						bg.drawImage(ImageLoader.getImage(ImageLoader.PLAYER), xPos
								- 17 + 3, yPos - 4, Graphics.LEFT | Graphics.TOP);
						bg.setClip(0, 68, 176, 108);
					}

					else
						bg.setColor(0xF0F000);

					// Vibration and sound entries show their current state.
					if (i == VIBRA)
						bg.drawString(options[i]
								+ (MelteRenScreen.doVibrate ? " is ON" : " is OFF"), xPos + 3
								, yPos, Graphics.TOP | Graphics.LEFT);

					else if (i == SOUND)
						bg.drawString(options[i]
								+ (MelteRenScreen.doSound ? " is ON" : " is OFF"), xPos + 3
								, yPos, Graphics.TOP | Graphics.LEFT);
					else
						bg.drawString(options[i], xPos + 3, yPos
								, Graphics.TOP | Graphics.LEFT);

					yPos += fh;
				}

			} else if (gameMode == ABOUT_MODE) {
				// Text scrolls up 2 pixels per paint; when aboutScroll reaches 0, the first line
				// advances and the list wraps to the start.
				bg.setClip(0, 0, getWidth(), getHeight());
				bg.setColor(0);
				bg.drawImage(border, 0, 0, Graphics.LEFT | Graphics.TOP);

				int[] colours = { 0x000000, 0x808080, 0xF0F0F0, 0xD0D0D0 };
				// Fonts and colours are picked per line by the digit prefix; a prefix that cannot
				// be read leaves index 0.
				Font[] font = {
						Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL),
						Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
						Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL),
						Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
				int textWidth;
				int y = 0;
				int distance = fontSB.getHeight() + 2;
				// Draws a few more lines than fit so partly visible lines at both ends are
				// covered.
				int rows = 177 / distance + 6;
				bg.setClip(0, 0, 176, 192);

				if (displayText == null)
					return;

				aboutScroll -= 2;

				if (aboutScroll <= 0) {
					aboutScroll = distance;
					aboutPointer = (aboutPointer + 1) % displayText.length;
				}

				actionAnimCount = (actionAnimCount + 1) % 3;
				y = aboutScroll - 5 * distance;
				int line = aboutPointer;

				// each text line starts with a font digit and a colour digit
				for (int i = 0; i < rows; i++) {
					int fontIdx = 0;
					int colIdx = 0;
					String str = displayText[line].substring(2);

					try {
						fontIdx = displayText[line].charAt(0) - 48;
						colIdx = displayText[line].charAt(1) - 48;
					}

					catch (Exception ex) {
					}

					bg.setFont(font[fontIdx]);
					bg.setColor(colours[colIdx]);
					textWidth = bg.getFont().stringWidth(str);
					bg.setClip(4, 8, getWidth() - 10, getHeight() - 15);

					// Lines "[BJ]", "[EEMO]" and "[ELITE]" draw images instead of text; [BJ] is
					// the animated logo clipped to 58 pixels or to what is left down to 192.
					if (str.equals("[BJ]")) {
						int yy = 0;
						if (y + 58 > 192)
							yy = 192 - y;
						else
							yy = 58;
						bg.clipRect(3, y+0, 176, yy);
						bg.drawImage(logo, 88 - logo.getWidth() / 2+3, y
								- actionAnimCount * 58+0, Graphics.LEFT | Graphics.TOP);
					}

					else if (str.equals("[EEMO]"))
						bg.drawImage(eemo, 88 - eemo.getWidth() / 2+3, y
								+0, Graphics.LEFT | Graphics.TOP);
					else if (str.equals("[ELITE]"))
						bg.drawImage(elite, 88 - elite.getWidth() / 2+3, y
								+0, Graphics.LEFT | Graphics.TOP);
					else
						bg.drawString(str, 88 - textWidth / 2+3, y+0,
								Graphics.TOP | Graphics.LEFT);

					y += distance;
					line = (line + 1) % displayText.length;
				}

			} else if (gameMode == HISCORE_MODE) {
				// Title image, or a text title when the image is missing, above a list scrolling
				// up a pixel per paint.
				int fh = fontSB.getHeight();

				bg.setClip(0, 0, getWidth(), getHeight());

				bg.drawImage(border, 0, 0, Graphics.LEFT | Graphics.TOP);
				int xPos = 14;
				int yPos = 10;

				bg.setClip(4, 5, getWidth() - 11, getHeight() - 12);

				if (hiscores != null) {
					bg.drawImage(hiscores, getWidth() / 2, yPos,
							Graphics.HCENTER | Graphics.TOP);

					yPos = yPos + (hiscores.getHeight() + 2);
				} else {
					bg.setColor(0xFFFF80);
					bg.setFont(fontB);
					bg.drawString("Hi-Scores", 88, yPos, Graphics.HCENTER
							| Graphics.TOP);
					bg.drawLine(0 + 3, fontB.getHeight() + 8, 179,
							fontB.getHeight() + 8);

					yPos = yPos + (fontB.getHeight() + 3);
				}

				bg.setFont(fontSB);

				bg.setClip(0, yPos, 176, 182 - yPos - 7);

				actionAnimCount++;

				// Past the bottom the count wraps to -182 + fh + 4, so the list re-enters from
				// below the screen.
				if (actionAnimCount > 10 * (fh + 1) + 5)
					actionAnimCount = -182 + (fh + 4);

				int lineY = yPos - actionAnimCount;

				for (int i = 0; i < 10; i++) {
					try {
						StringBuffer digits = new StringBuffer();
						int divisor = 1000000;
						int rest = scores[i];

						// Scores are zero-padded to seven digits; ranks print as 01. to 10.
						for (int digit = 0; digit < 7; digit++) {
							digits.append(rest / divisor);
							rest = rest % divisor;
							divisor = divisor / 10;
						}

						// Java % keeps the sign, so negative counts are negated: -162 % 29 = -17
						// gives colour 17.
						int colidx = (actionAnimCount + i) % colortab.length;

						if (colidx < 0)
							colidx = -colidx;

						bg.setColor(colortab[colidx]);
						bg.drawString((i + 1 < 10 ? "0" : "") + (i + 1)
								+ ". " + digits.toString() + " " + scoreNames[i], xPos + 0+3, lineY+0, Graphics.TOP | Graphics.LEFT);
						lineY += fh + 2;
					} catch (Exception ex) {
					}
				}

			} else if (gameMode == ENTER_HISCORE_MODE) {
				int fh = fontSB.getHeight();

				bg.setClip(0, 0, getWidth(), getHeight());
				bg.drawImage(border, 0, 0, Graphics.LEFT | Graphics.TOP);

				bg
						.setClip(4, 5, getWidth() - 10, getHeight() - 0
								- 5 - 7);

				bg.setColor(0xF0F0C0);
				bg.setFont(fontB);
				bg.drawString("Enter name", 88, 9, Graphics.HCENTER
						| Graphics.TOP);
				bg.setColor(0x808080);
				bg.drawLine(0 + 3, 9 + fontB.getHeight() + 1, 179, 9
						+ fontB.getHeight() + 1);

				bg.setColor(0xC0C0D0);
				bg.setFont(fontSB);

				int xPos = 48;
				int yPos = 30;
				bg.drawString("Score:" + Player.player.score, getWidth() / 2,
						yPos, Graphics.TOP | Graphics.HCENTER);

				yPos = yPos + 2 + fh;

				// The slot being edited previews the highlighted character in cycling colour,
				// unless the delete character is highlighted.
				for (int i = 0; i < playerName.length; i++) {
					if (i == playerNamePos && charPos != scoreChars.length() - 1) {
						bg
								.setColor(colortab[actionAnimCount
										% colortab.length]);
						bg.drawString(
								scoreChars.substring(charPos, charPos + 1), xPos + i
										* 10 + 3, yPos+0, Graphics.TOP | Graphics.LEFT);

					}

					else {
						bg.setColor(0xC0C0D0);
						bg.drawString(playerName[i], xPos + i * 10 + 3, yPos+0,
								Graphics.TOP | Graphics.LEFT);

					}
				}

				yPos = yPos + (8 + fh);
				xPos = 16;
				bg.setColor(0x80888F);

				int dx = 0;
				int dy = 0;

				// The 40 characters are drawn as 4 rows of 10 at 14-pixel spacing, matching the
				// charPos layout used by keyPressed.
				for (dy = 0; dy < scoreChars.length() / 10; dy++) {
					for (dx = 0; dx < 10; dx++) {
						int idx = (dy * 10 + dx) % scoreChars.length();
						bg.drawString(scoreChars.substring(idx, idx + 1), xPos
								+ dx * 14, yPos + dy * (fh + 3)+0, Graphics.TOP | Graphics.LEFT);
					}

				}

				dx = charPos % 10;
				dy = charPos / 10;

				// The double frame marks the cursor; incrementing the counter here advances the
				// colour cycle each paint.
				bg
						.setColor(colortab[(actionAnimCount++)
								% colortab.length]);
				bg.drawRect(xPos + dx * 14 - 2, yPos + dy * (fh + 3) - 2, 12,
						fh + 2);
				bg.drawRect(xPos + dx * 14 - 3, yPos + dy * (fh + 3) - 3, 14,
						fh + 4);

			} else if (gameMode == GAMEOVER_MODE) {
				// Game over shows the playfield at the last in-game scroll with a centred box.
				bg.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				bg.drawImage(gameScreen, -oldScrollX + SCREEN_POSX, -oldScrollY + SCREEN_POSY, Graphics.TOP
						| Graphics.LEFT);

				bg.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				bg.setColor(0);

				bg.setFont(fontB);
				int textWidth = fontB.stringWidth("Game Over");
				bg.fillRoundRect(88 - textWidth / 2 - 5 + 3, 91 - fontB.getHeight() / 2 - 3, textWidth + 10,
						fontB.getHeight() + 6, 6, 6);
				bg.setColor(0xFFFFFF);
				bg.drawRoundRect(88 - textWidth / 2 - 5 + 3, 91 - fontB.getHeight() / 2 - 3, textWidth + 10, fontB
						.getHeight()
						+ 6, 6, 6);

				bg
						.setColor(colortab[actionAnimCount
								% colortab.length]);
				bg.drawString("Game Over", 88 - textWidth / 2+3, 91 - fontB.getHeight() / 2+0, Graphics.TOP
						| Graphics.LEFT);

			}

			// The buffered image replaces the whole screen in one copy.
			if (buffer != null) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}

		catch (Exception ex) {
			// A failing paint leaves the frame partly drawn; the next repaint starts again.
			ex.printStackTrace();
			
		}

	}

	/**
	 * Clears the bomb's four cells, paints the background over it in gameScreen, queues a score
	 * pop-up and, when the lit bomb went, lights the next one.
	 */
	public void removeBomb(Bomb b) {
		Graphics g = gameScreen.getGraphics();
		b.collect();

		// Bomb pixels divide back to the cells marked in buildLevel.
		int bx = b.x / GRID_X;
		int by = b.y / GRID_Y;

		playfield[by][bx] = 0;
		playfield[by][bx + 1] = 0;
		playfield[by + 1][bx] = 0;
		playfield[by + 1][bx + 1] = 0;

		g.drawImage(b.clearImage, b.x, b.y, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < scorePos.length; i++) {
			if (scorePos[i] == null) {
				// Value 1 when collect() returns 200, otherwise -1, which paint drops before
				// showing a number.
				scorePos[i] = new int[] { SCORE_BOMB, b.x, b.y + 4,
						b.collect() == 200 ? 1 : -1, 0 };
				break;
			}
		}

		// Only removing the lit bomb, or removing one while none is lit, makes this method light
		// another.
		if (b == currentBomb) {
			currentBomb = null;
		}

		bombs[b.id] = null;
		// Indexes wrap at 24; the search tries 26 positions and gives up when none remain, leaving
		// no bomb lit.
		int next = (b.id + 1) % 24;
		// ignite the next remaining bomb
		if (currentBomb == null) {
			byte tries = 0;

			while (bombs[next] == null) {
				next = (next + 1) % 24;

				if (tries++ > 24)
					return;
			}

			// Collecting lit bomb 5 lights bomb 6 if still present, else the next one that is.
			currentBomb = bombs[next];
			currentBomb.ignite();
		}

	}

	/**
	 * Saves settings and scores, then closes the store; errors are ignored.
	 */
	public void writeScores() {
		try {

			saveScores();
			storage.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Menu choices run on the thread that delivered the key or command; starting a game builds the
	 * level synchronously there while "Please wait" is shown.
	 */
	public void performCommand() {
		if (currentMenu == START_GAME) {
			gameMode = WAIT_MODE;
			repaint();
			startGame();
		} else if (currentMenu == HISCORE) {
			// Starts the list scroll 162 pixels low, as commandAction does after a new entry.
			gameMode = HISCORE_MODE;
			actionAnimCount = -162;
		} else if (currentMenu == ABOUT) {
			aboutScroll = 0;
			aboutPointer = 0;
			actionAnimCount = 0;
			gameMode = ABOUT_MODE;
			// About and help share ABOUT_MODE and differ only in the loaded text.
			displayText = ImageLoader.loadText("/about");
		} else if (currentMenu == VIBRA)
			MelteRenScreen.doVibrate = !MelteRenScreen.doVibrate;

		else if (currentMenu == SOUND)
			MelteRenScreen.doSound = !MelteRenScreen.doSound;

		else if (currentMenu == HELP) {
			aboutScroll = 0;
			aboutPointer = 0;
			actionAnimCount = 0;
			gameMode = ABOUT_MODE;
			displayText = ImageLoader.loadText("/help");
		}

		// Commands follow the new mode; toggled settings reach the store only when saveScores
		// runs.
		setCommands();
	}

	public int zaehler = 0;
	public int sync = 2;

	/**
	 * Game thread: loads everything, then runs one step of the current mode per pass, paced to a
	 * fixed period, until close clears bRunning.
	 */
	@SuppressWarnings("static-access")
	public void run() {

		init();
		doPaint = true;
		bRunning = true;
		System.gc();
		
		long lastTick = System.currentTimeMillis();

		while (bRunning)
			try {

				// Finishes the previous frame's paint before timing the next step.
				serviceRepaints();
				int delay = 0;

				try {
					// elapsed is the work time since the last sleep ended; the sleep fills the
					// rest of a 66 ms period in play, 40 in about and 50 otherwise, e.g. 20 ms of
					// play work gives a 46 ms sleep.
					int elapsed = (int) (System.currentTimeMillis() - lastTick);

					switch (gameMode) {
					case MENU_MODE:

						delay = 50 - elapsed;
						break;
					case GAME_MODE:
						delay = 66 - elapsed;
						break;
					case ABOUT_MODE:
						delay = 40 - elapsed;
						break;
					default:
						delay = 50 - elapsed;
						break;
					}

					// A late frame only yields, so the next step follows at once.
					if (delay < 0) {
						Thread.yield();

					} else
						Thread.sleep(delay);

					lastTick = System.currentTimeMillis();

				} catch (Exception e) {
					e.printStackTrace();
				}

				// While paused nothing moves; only the pause panel is redrawn.
				if (gameMode == PAUSE_MODE) {
					repaint();
				}

				else if (gameMode == WAIT_MODE) {

					// Loading happens elsewhere, so this mode only sleeps 400 ms more per pass.
					try {
						Thread.currentThread().sleep(400);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (gameMode == START_MODE) {
					// After START_ANIM_TIME + 1 frames play begins, and music starts at volume 80
					// if sound is on; playSound also stops the start jingle.
					if (++actionAnimCount > START_ANIM_TIME) {
						gameMode = GAME_MODE;
						actionAnimCount = 0;
						oldScrollX = 999;

						if (MelteRenScreen.doSound) {
							try {
								playSound(musicPlayer);
								((VolumeControl) musicPlayer
										.getControl("VolumeControl"))
										.setLevel(80);
							} catch (Exception ex) {
							}
						}

					} else
						repaint();

				} else if (gameMode == NEXTLEVEL_MODE) {
					// At END_ANIM_TIME the next level is built while doPaint is false; the -1
					// start gives the START counter one extra frame.
					if (actionAnimCount == END_ANIM_TIME) {
						doPaint = false;
						repaint();
						actionAnimCount = -1;
						gameMode = finishLevel();
						doPaint = true;
					}

					else {
						actionAnimCount++;
						repaint();
					}
				}

				else if (gameMode == GAME_MODE) {

					// Enemies first write their enemymap bits, then extras spawn, and movePlayer
					// collides against this tick's positions.
					moveEnemies();
					checkExtras();
					movePlayer();
					repaint();

				} else if (gameMode == DIE_MODE) {

					// The death sequence vibrates from frame 2 for up to two seconds, stops it at
					// frame 30 and resolves at frame 50.
					if (actionAnimCount == 2 && doVibrate) {
						try {
							Display.getDisplay(MelteRenScreen.parent).vibrate(
									2000);
						} catch (Exception ex) {
						}
					}

					if (actionAnimCount == 30) {
						try {
							Display.getDisplay(MelteRenScreen.parent).vibrate(0);
						} catch (Exception ex) {
						}

					}

					if (actionAnimCount == 50) {
						actionAnimCount = -1;

						// With the cheat set no life is lost; with none left the game ends,
						// otherwise the level restarts.
						if (livesCheat == false)
							Player.player.lives--;

						if (Player.player.lives <= 0) {

							gameMode = GAMEOVER_MODE;
							playSound(sndGameover);
						} else {
							startLevel();
							gameMode = START_MODE;
						}

						try {
							Display.getDisplay(MelteRenScreen.parent).vibrate(0);
						} catch (Exception ex) {
						}

					}

					actionAnimCount++;

					repaint();

				} else if (gameMode == GAMEOVER_MODE) {
					// Game over lasts END_ANIM_TIME + 11 counted frames, then returns to the menu
					// or, when the score ranks, to a cleared name entry.
					if (actionAnimCount >= END_ANIM_TIME + 11) {
						actionAnimCount = -1;
						doPaint = false;
						gameMode = MENU_MODE;
						showMenu();

						if (getLocalPos(Player.player.score) >= 0) {
							actionAnimCount = 0;
							for (int i = 0; i < playerName.length; i++)
								playerName[i] = "_";
							playerNamePos = 0;
							gameMode = ENTER_HISCORE_MODE;
						}

						// Commands are reset here because the mode was changed without
						// commandAction; any exception in a pass is swallowed so the loop
						// continues.
						setCommands();
						doPaint = true;

					}

					actionAnimCount++;

					repaint();

				} else if (gameMode == EXIT_MODE) {

				} else if (gameMode == MENU_MODE || gameMode == ABOUT_MODE
						|| gameMode == CONTROL_CHOOSE_MODE
						|| gameMode == ENTER_HISCORE_MODE
						|| gameMode == HISCORE_MODE) {
					repaint();

				}

			} catch (Exception ex) {

			}
	}

}
