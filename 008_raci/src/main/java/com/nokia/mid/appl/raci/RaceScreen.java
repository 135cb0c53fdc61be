/*
 * Runs one race of a pseudo-3D driving game on a MIDP canvas: update advances a fixed-step
 * simulation and paintFrame draws the road, roadside sprites, opponents and status bar from the
 * same fields. Each tick moves raceState through waiting, start lights, racing, out of time,
 * finish pause, winner picture and finished, and integrates speed, steering and curve drift. The
 * track's curves and roadside events are read from arrays, and depth tables built once in
 * buildTables turn distances into screen rows. Images come from packed resources that loadImages
 * rebuilds in memory, and a live race is written to and read back from a record store so it can
 * resume.
 */
package com.nokia.mid.appl.raci;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Relies on GameScreen for elapsedTime, midlet and the lifecycle calls; while super.elapsedTime is
 * below 4000 the simulation does not tick but frames are still drawn.
 */
public class RaceScreen extends GameScreen {

	/**
	 * Added to timeLeft at each checkpoint; timeLeft is shown divided by ten, so this adds 23 to
	 * the displayed count.
	 */
	private final int checkpointBonus = 23 * 10;
	private final int maxScore = 1000000;
	/**
	 * Span of the curve table in track units; divided by stripeCount it gives a checkpoint every
	 * 2000 units, and drawRoad divides it by segmentsPerRow*stripeCount to get the gate's repeat
	 * in rows.
	 */
	private final int TRACK_LENGTH = 20000;
	/**
	 * Lateral positions are shifted left by this before dividing by depth, so a world offset of
	 * 600 at depth 1000 projects to 600*256/1000 = 153 pixels from centerX.
	 */
	private static int FIXED_SHIFT = 8;

	private int nearDistance = 1000;
	private int farDistance = 15000;
	private int nearShadeDiv = 1200;
	private int farShadeDiv = 2000;
	private int sideShadeDiv = 2000;
	private int visibleRows = 20;
	private int segmentsPerRow = 10;
	private int stripeCount = 10;
	private int spawnDelay = 4000;
	private int roadHalfWidth = 600;
	private int lateralLimit = 250;
	/**
	 * Height scaled by 256; divided by a row depth it gives pixels below horizonY, 128 at depth
	 * 1000 and 8 at depth 14930.
	 */
	private int cameraHeight = 500 << FIXED_SHIFT;
	/**
	 * Negative scaled heights, so the start gantry and type-6 signs are drawn above the horizon,
	 * 12 pixels at depth 1000 for this one and 128 for farSignOffset.
	 */
	private int signOffset = -50 << FIXED_SHIFT;
	private int farSignOffset = -500 << FIXED_SHIFT;
	private int curveScale = 10000;
	/**
	 * Minimum gap, in currentTime units, between two simulation ticks.
	 */
	private int tickInterval = 10;
	private int lastTick;
	private int penaltyTime = 2000;
	private int finishDelay = 2000;
	private int winnerDelay = 5000;
	/**
	 * Accumulates deltaTime on every update call, ticked or not, and is zeroed at each raceState
	 * change.
	 */
	private int stateTimer;
	private int startDelay = 2000;
	/**
	 * Start-light thresholds in stateTimer units: one lamp after 600, two after 1200, the third
	 * and the start of racing after 1800.
	 */
	private int lightTime1 = 3 * 200;
	private int lightTime2 = 6 * 200;
	private int lightTime3 = 9 * 200;
	/**
	 * Set at the end of each tick and on hide; paintFrame draws only when it is set or during the
	 * first 4000 of elapsedTime.
	 */
	private boolean frameReady;
	private boolean accelLeftHeld;
	private boolean accelHeld;
	private boolean accelRightHeld;
	private boolean leftHeld;
	private boolean spareHeld;
	private boolean rightHeld;
	private boolean brakeLeftHeld;
	private boolean brakeHeld;
	private boolean brakeRightHeld;
	private int timeX;
	private int timeY;
	private int viewWidth;
	private int viewHeight;
	private int trackOffset;
	private int scoreX;
	private int scoreY;
	private int gaugeX;
	private int gaugeY;
	private int carY;
	private int hudOffset;
	private int centerX;
	private int horizonY;
	private int laneIndex;
	private int messageY;
	private boolean raceStarted;
	/**
	 * 0 waits startDelay, 1 lights the lamps, 2 racing, 3 out of time and coasting, 4 pause before
	 * the result, 5 winner picture, 6 finished as reported by isFinished.
	 */
	private int raceState;
	private int roadOffset;
	/**
	 * Lateral world position of the car; update and loadState set roadOffset to its negation, so
	 * the road is drawn shifted rather than the car.
	 */
	private int playerOffset;
	private int steerValue;
	private int curveIndex;
	private int segmentProgress;
	/**
	 * Grows by speed>>1 per tick; distance>>2 is the shared unit for rows, score and opponent
	 * positions.
	 */
	private int distance;
	private int speed;
	private int curveValue;
	private int score;
	private int scrollPhase;
	private int skidSide;
	private int lightsLit;
	private int lastSegmentRow;
	/**
	 * Counts down one per tick from 340 and is displayed divided by ten.
	 */
	private int timeLeft;
	private int frameCounter;
	private int lastShake;
	private int opponentStep;
	private int skidAnim;
	private int accelHold;
	private int coastTimer;
	private int stepTimer;
	private int bestScore;
	private Random random;
	/**
	 * Pairs of (track position, curve strength) every 500 units from 0 to 20000; update
	 * interpolates between neighbouring pairs and wraps to the first pair on reaching the last.
	 */
	private int[] curveTable = new int[] { 0, 0, 500, 30, 1000, -20, 1500, -70, 2000, -50, 2500,
			0, 3000, 70, 3500, 110, 4000, 70, 4500, -50, 5000, 0, 5500, 100, 6000, 80, 6500,
			50, 7000, 0, 7500, -60, 8000, -100, 8500, -30, 9000, 0, 9500, 0, 10000, 0, 10500,
			110, 11000, 100, 11500, 70, 12000, 0, 12500, 50, 13000, 0, 13500, -90, 14000,
			-110, 14500, -80, 15000, 50, 15500, 140, 16000, 150, 16500, 160, 17000, 70, 17500,
			0, 18000, -50, 18500, 120, 19000, 160, 19500, 100, 20000, 0 };
	/**
	 * Ring of 32 rows of (sprite type, lateral offset), indexed by (row & 31) * 2; type 0 leaves
	 * the row empty.
	 */
	private int[] spriteSlots = new int[64];
	/**
	 * Triples of (row threshold, sprite type, lateral offset) in ascending row order; drawRoad
	 * takes at most one triple per new row, and the final triple's row of 1000000 holds the index
	 * there.
	 */
	private int[] roadEvents = new int[] { 20, 1, -900, 30, 7, 900, 40, 7, -900, 50, 7, 900, 70,
			7, -900, 80, 7, 900, 100, 6, -200, 120, 2, -1200, 130, 7, 1200, 140, 7, -1200, 150,
			2, 1200, 155, 6, -500, 170, 2, -1200, 180, 7, 1200, 190, 7, -1200, 200, 2, 1200, 205,
			6, -100, 220, 2, -1500, 230, 7, 1500, 240, 7, -1500, 250, 2, 1500, 270, 6, -200, 300,
			1, -1500, 320, 1, 1500, 330, 1, -1500, 340, 1, 1500, 380, 6, -500, 400, 2, 1500, 410,
			7, -1500, 420, 7, 1500, 430, 2, -1500, 450, 6, -200, 500, 2, 1500, 510, 2, -1500, 520,
			2, 1500, 530, 2, -1500, 700, 3, -1800, 720, 6, -100, 750, 2, -1500, 755, 2, -1700, 760,
			2, -1900, 770, 2, 1500, 775, 2, 1700, 780, 2, 1900, 1000, 1, 1800, 1005, 1, 1800, 1010,
			1, 1800, 1015, 1, 1800, 1020, 1, 1800, 1025, 1, 1800, 1030, 1, 1800, 1035, 1, 1800,
			1040, 1, 1800, 1045, 1, 1800, 1050, 1, 1800, 1100, 3, 1800, 1101, 3, -1800, 1200, 3,
			1800, 1201, 3, -1800, 1420, 2, -2000, 1430, 2, 2000, 1440, 2, -2000, 1450, 2, 2000,
			1460, 2, -2000, 1470, 2, 2000, 1480, 2, -2000, 1490, 2, 2000, 1600, 1, 2200, 1605, 1,
			2200, 1610, 1, 2200, 1615, 1, 2200, 1620, 1, 2200, 1625, 1, 2200, 1650, 1, -2200, 1651,
			1, 2200, 1655, 1, -2200, 1656, 1, 2200, 1660, 1, -2200, 1661, 1, 2200, 2000, 1, -2200,
			2010, 1, 2200, 2020, 1, -2200, 2030, 1, 2200, 2040, 1, -2200, 2050, 1, 2200, 2060, 2,
			1900, 2065, 2, -1900, 2070, 2, 1900, 2075, 2, -1900, 2080, 2, 1900, 2085, 2, -1900,
			2090, 2, 1900, 2095, 2, -1900, 2100, 1, -2200, 2110, 1, 2200, 2120, 1, -2200, 2130, 1,
			2200, 2140, 1, -2200, 2150, 1, 2200, 2205, 3, -1700, 2206, 3, 1700, 2300, 1, -1700,
			2310, 1, 1700, 2320, 1, -1700, 2330, 1, 1700, 2340, 1, -1700, 2350, 1, 1700, 2400, 1,
			-1700, 2410, 1, 1700, 2420, 1, -1700, 2430, 1, 1700, 2440, 1, -1700, 2450, 1, 1700,
			2500, 1, -2200, 2510, 1, 2200, 2520, 1, -2200, 2530, 1, 2200, 2540, 1, -2200, 2550, 1,
			2200, 2560, 2, 1900, 2565, 2, -1900, 2570, 2, 1900, 2575, 2, -1900, 2580, 2, 1900,
			2585, 2, -1900, 2590, 2, 1900, 2595, 2, -1900, 2600, 1, -2200, 2610, 1, 2200, 2620, 1,
			-2200, 2630, 1, 2200, 2640, 1, -2200, 2650, 1, 2200, 2705, 3, -1700, 2706, 3, 1700,
			2800, 1, -1700, 2810, 1, 1700, 2820, 1, -1700, 2830, 1, 1700, 2840, 1, -1700, 2850, 1,
			1700, 3100, 1, -1700, 3110, 1, 1700, 3120, 1, -1700, 3130, 1, 1700, 3140, 1, -1700,
			3150, 1, 1700, 1000000, 0, 0 };
	private int roadEventIndex;
	/**
	 * Steering gain indexed by speed>>1 (0 to 35): it peaks at 46 at index 20 and 21 and falls
	 * back to 24 at 35, so steering is strongest at middle speeds.
	 */
	private int[] steerTable = new int[] { 0, 4, 8, 12, 16, 20, 24, 28, 32, 32, 34, 36, 38, 38,
			40, 40, 42, 42, 44, 44, 46, 46, 44, 44, 42, 40, 40, 40, 38, 36, 34, 32, 30, 28, 26, 24 };
	/**
	 * Four ints per depth entry (distance, curve factor, edge tile variant, sprite variant),
	 * farthest first; opponentRows holds three ints per entry, nearest first.
	 */
	private int[] roadRows;
	private int[] opponentRows;
	private int[] trackNoise;
	/**
	 * Parallel arrays for seven opponents: position in distance>>2 units, lateral speed and
	 * lateral offset; respawning keeps the Z values in descending order.
	 */
	private int[] opponentZ;
	private int[] opponentVx;
	private int[] opponentX;
	/**
	 * Start indices into trackImages: seven player sprites, five opponent sizes, seven edge tiles
	 * per stripe colour, two skid frames, the gantry and its lamp, and five depth variants for
	 * each roadside sprite type.
	 */
	private int playerBase = 0;
	private int oppBase = 7;
	private int tileBase = 12;
	private int grassBase = 19;
	private int skidBase = 26;
	private int gantryBase = 28;
	private int sprite1Base = 31;
	private int sprite2Base = 36;
	private int sprite3Base = 41;
	private int sprite6Base = 46;
	private int sprite7Base = 51;
	private int sprite8Base = 56;
	/**
	 * Indices into statusImages: ten score digits, ten time digits, the gauge background and its
	 * fill strip.
	 */
	private int scoreDigitBase = 0;
	private int timeDigitBase = 10;
	private int barBase = 20;
	private int barFillBase = 21;
	private Image[] trackImages;
	private Image[] statusImages;
	private Image horizonImage;
	private Image winnerImage;
	private Font font;
	private int bgX;
	private int scrollX;
	private int bgDir = 1;
	private final int chunkLimit = 5120;
	private final int bufferSize = 1000;
	private boolean offRoad;
	private GameContext context;
	/**
	 * Chunk type codes that writeChunk writes big-endian ahead of each chunk's data.
	 */
	private int headerChunkType = 1229472850;
	private int paletteChunkType = 1347179589;
	private int alphaChunkType = 1951551059;
	private int dataChunkType = 1229209940;
	private int endChunkType = 1229278788;
	// Header chunk payload; width and height are patched in per image
	private byte[] imageHeader = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
	/**
	 * Built lazily on the first loadImages call; crc32 reads it.
	 */
	private int[] crcTable;
	/**
	 * Output buffer for the image being rebuilt, sized exactly for its chunks; chunkPos is the
	 * next byte writeChunk fills.
	 */
	private byte[] chunkBuffer;
	private int chunkPos;

	public RaceScreen() {
	}

	public void initialize(Object context) throws Exception {
		super.initialize(context);
		GameContext gameContext = (GameContext) context;
		this.context = gameContext;
		this.timeX = gameContext.getTimeX();
		this.timeY = gameContext.getTimeY();
		this.scoreX = gameContext.getScoreX();
		this.scoreY = gameContext.getScoreY();
		this.gaugeX = gameContext.getGaugeX();
		this.gaugeY = gameContext.getGaugeY();
		this.messageY = gameContext.getMessageY();
		this.segmentsPerRow = gameContext.getSegmentsPerRow();
		this.viewWidth = gameContext.getViewWidth();
		this.viewHeight = gameContext.getViewHeight();
		this.centerX = gameContext.getCenterX();
		this.horizonY = gameContext.getHorizonY();
		this.hudOffset = gameContext.getHudOffset();
		this.trackOffset = gameContext.getTrackOffset();
		this.carY = gameContext.getCarY();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// Failures are swallowed here; update retries the load on each call while statusImages is
		// still null.
		if (this.statusImages == null) {
			try {
				this.statusImages = this.loadImages("/statusbar.sum");
				this.trackImages = this.loadImages("/track.sum");
				this.horizonImage = this.context.loadImage("/horizon.png");
			} catch (Exception ignored) {
			}
		}

		// Has to come after the context reads, since the table sizes depend on segmentsPerRow.
		this.buildTables();
		this.raceStarted = false;
		// resetRace allocates the opponent arrays that loadState fills, so a saved race is
		// restored on top of fresh defaults.
		this.resetRace();
		this.loadState();
	}

	public String formatInt(int value) {
		return new StringBuffer().append("").append(value).toString();
	}

	public int getScore() {
		return this.score;
	}

	public void setBestScore(int bestScore) {
		this.bestScore = bestScore;
	}

	private void buildTables() {
		this.random = new Random();
		// 128 values in the range 20 to 83; the second half copies the first.
		this.trackNoise = new int[128];

		for (int i = 0; i < 64; ++i) {
			this.trackNoise[i] = (this.random.nextInt() & 63) + 20;
			this.trackNoise[i + 64] = this.trackNoise[i];
		}

		// 14000 depth units spread over visibleRows*segmentsPerRow entries, 200 entries when
		// segmentsPerRow is 10.
		int stride = this.farDistance - this.nearDistance;
		int totalSegments = this.segmentsPerRow * this.visibleRows;
		int index = 0;
		this.roadRows = new int[totalSegments * 4];

		// Road rows, from the far end towards the viewer
		for (int i = 0; i < totalSegments; ++i) {
			// Entry 0 is the farthest: with 200 entries, rowDepth is 199*14000/200 = 13930 and
			// dist 14930, while the last entry has rowDepth 0 and dist 1000.
			int rowDepth = (totalSegments - 1 - i) * stride / totalSegments;
			int dist = rowDepth + this.nearDistance;
			int shade = rowDepth / this.nearShadeDiv;
			int darkness = rowDepth / this.farShadeDiv;
			if (shade < 0) {
				shade = 0;
			}

			if (shade > 6) {
				shade = 6;
			}

			if (darkness < 0) {
				darkness = 0;
			}

			if (darkness > 4) {
				darkness = 4;
			}

			this.roadRows[index++] = dist;
			// Curve factor grows with the square of depth, 13930*13930/10000 = 19404 for the far
			// entry and 0 for the nearest, so curves bend the far road most.
			this.roadRows[index++] = rowDepth * rowDepth / this.curveScale;
			// Shade is clamped to 0..6 and darkness to 0..4 before inverting, so near rows get
			// tile variant 6 and sprite variant 4 and far rows variant 0.
			this.roadRows[index++] = 6 - shade;
			this.roadRows[index++] = 4 - darkness;
		}

		index = 0;
		this.opponentRows = new int[totalSegments * 3];

		// Opponent depth table, from the viewer outwards
		for (int i = 0; i < totalSegments; ++i) {
			// Same depth spacing as the road table but nearest first, so opponentRows can be
			// indexed directly by an opponent's distance ahead.
			int rowDepth = i * stride / totalSegments;
			int dist = rowDepth + this.nearDistance;
			int shade = rowDepth / this.sideShadeDiv;
			if (shade < 0) {
				shade = 0;
			}

			if (shade > 4) {
				shade = 4;
			}

			this.opponentRows[index++] = dist;
			this.opponentRows[index++] = rowDepth * rowDepth / this.curveScale;
			this.opponentRows[index++] = 4 - shade;
		}

	}

	public void onKeyPressed(int keyCode, int gameAction) {
		// Checks accelerate (5, UP, FIRE), then brake (8, DOWN), then left (4, LEFT), then right
		// (6, RIGHT); only the first match is set, so one event never sets two flags.
		if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.UP && gameAction != Canvas.FIRE) {
			if (keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
				if (keyCode != Canvas.KEY_NUM4 && gameAction != Canvas.LEFT) {
					if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
						this.rightHeld = true;
					}
				} else {
					this.leftHeld = true;
				}
			} else {
				this.brakeHeld = true;
			}
		} else {
			this.accelHeld = true;
		}

	}

	public void onKeyReleased(int keyCode, int gameAction) {
		// Uses the same first-match order as onKeyPressed, so each release clears the flag its
		// press set.
		if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.UP && gameAction != Canvas.FIRE) {
			if (keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
				if (keyCode != Canvas.KEY_NUM4 && gameAction != Canvas.LEFT) {
					if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
						this.rightHeld = false;
					}
				} else {
					this.leftHeld = false;
				}
			} else {
				this.brakeHeld = false;
			}
		} else {
			this.accelHeld = false;
		}

	}

	public void onKeyRepeated(int keyCode, int gameAction) {
	}

	public void onStart() {
		// resetRace clears raceStarted, so the flag has to be set after it.
		this.resetRace();
		this.raceStarted = true;
		super.onStart();
	}

	public void resetRace() {
		this.lastTick = 0;
		this.stateTimer = 0;
		this.accelLeftHeld = false;
		this.accelHeld = false;
		this.accelRightHeld = false;
		this.leftHeld = false;
		this.spareHeld = false;
		this.rightHeld = false;
		this.brakeLeftHeld = false;
		this.brakeHeld = false;
		this.brakeRightHeld = false;
		this.raceStarted = false;
		this.raceState = 0;
		this.roadOffset = 0;
		this.playerOffset = 0;
		this.curveIndex = 0;
		this.segmentProgress = 0;
		this.distance = 0;
		this.speed = 0;
		this.curveValue = 0;
		this.score = 0;
		this.scrollPhase = 0;
		this.skidSide = 0;
		this.lightsLit = 0;
		this.lastSegmentRow = 0;
		// Shown as 34 by drawTime.
		this.timeLeft = 340;
		this.opponentStep = 0;
		this.skidAnim = 0;
		this.accelHold = 0;
		this.coastTimer = 0;
		this.stepTimer = 0;
		this.roadEventIndex = 0;
		this.offRoad = false;
		this.coastTimer = 0;
		// Middle of the seven player sprites, matching a steerValue of 0.
		this.laneIndex = 3;
		this.steerValue = 0;
		this.opponentZ = new int[7];
		// Initial Z values are in descending order, which the respawn insertion in updateOpponents
		// relies on.
		this.opponentZ[0] = 1350;
		this.opponentZ[1] = 1250;
		this.opponentZ[2] = 920;
		this.opponentZ[3] = 630;
		this.opponentZ[4] = 376;
		this.opponentZ[5] = 206;
		this.opponentZ[6] = 0;
		this.opponentX = new int[7];
		this.opponentX[0] = -600;
		this.opponentX[1] = 400;
		this.opponentX[2] = 500;
		this.opponentX[3] = 300;
		this.opponentX[4] = -200;
		this.opponentX[5] = 200;
		this.opponentX[6] = -650;
		this.opponentVx = new int[7];
		this.opponentVx[0] = -10;
		this.opponentVx[1] = 14;
		this.opponentVx[2] = -16;
		this.opponentVx[3] = 12;
		this.opponentVx[4] = -10;
		this.opponentVx[5] = 15;
		this.opponentVx[6] = -13;

		for (int i = 0; i < this.spriteSlots.length; ++i) {
			this.spriteSlots[i] = 0;
		}

		// Start line sign
		int startIndex = 28;
		// Row slot 28 is row 14 in the ring; at row 0 drawRoad maps its rows 0, -1, ... -19 to
		// slots via & 31, so the start sign appears at loop row 18, two rows from the viewer.
		this.spriteSlots[startIndex] = 5;
		this.spriteSlots[startIndex + 1] = this.context.getStartSignOffset();
	}

	public void onStop() {
		SoundPlayer.stopAll();
		super.onStop();
	}

	public void onHideNotify() {
		// Zeroing lastTick and the key flags means no key stays held while hidden and the next
		// update compares currentTime against zero.
		this.lastTick = 0;
		this.accelLeftHeld = false;
		this.accelHeld = false;
		this.accelRightHeld = false;
		this.leftHeld = false;
		this.spareHeld = false;
		this.rightHeld = false;
		this.brakeLeftHeld = false;
		this.brakeHeld = false;
		this.brakeRightHeld = false;
		this.frameReady = true;
		super.onHideNotify();
	}

	public void onUnload() {
		SoundPlayer.stopAll();
		this.winnerImage = null;
		super.onUnload();
	}

	public void onSave() {
		super.onSave();
		this.saveState();
	}

	public void update(int deltaTime, int currentTime) {
		if (this.statusImages == null) {
			try {
				this.statusImages = this.loadImages("/statusbar.sum");
				this.trackImages = this.loadImages("/track.sum");
				this.horizonImage = this.context.loadImage("/horizon.png");
			} catch (Exception ignored) {
			}
		}

		// stateTimer advances even on calls that do not tick.
		this.stateTimer += deltaTime;
		this.frameReady = false;
		// Ticks run at most once per tickInterval and not before 4000 of elapsedTime, which gives
		// the start screen a fixed pause.
		if (currentTime - this.lastTick >= this.tickInterval && super.elapsedTime >= 4000) {
			this.lastTick = currentTime;
			++this.frameCounter;
			SoundPlayer.update();
			if (this.raceState == 0) {
				this.lightsLit = 0;
				// After startDelay the lights sequence starts; state 1 then counts up lightsLit
				// from the lightTime thresholds.
				if (this.stateTimer > this.startDelay) {
					SoundPlayer.play(5);
					SoundManager.playStartLights();
					this.raceState = 1;
					this.stateTimer = 0;
				}
			} else if (this.raceState == 1) {
				if (this.stateTimer > this.lightTime3) {
					this.lightsLit = 3;
					this.raceState = 2;
					this.stateTimer = 0;
				} else if (this.stateTimer > this.lightTime2) {
					this.lightsLit = 2;
				} else if (this.stateTimer > this.lightTime1) {
					this.lightsLit = 1;
				}
			} else if (this.raceState != 2 && this.raceState != 3) {
				if (this.raceState == 4) {
					if (this.stateTimer > this.finishDelay) {
						// A score above 1000 rows wins and loads the winner picture on demand;
						// otherwise the race goes straight to state 6.
						if (this.score > 1000) {
							if (this.winnerImage == null) {
								try {
									this.winnerImage = this.context.loadImage("/winner.png");
								} catch (Exception ignored) {
								}
							}

							SoundPlayer.play(9);
							SoundManager.playWinner();
							this.stateTimer = 0;
							this.raceState = 5;
						} else {
							SoundManager.playLoser();
							this.stateTimer = 0;
							this.raceState = 6;
							this.raceStarted = false;
						}
					}
				} else if (this.raceState == 5 && this.stateTimer > this.winnerDelay) {
					this.raceState = 6;
					this.raceStarted = false;
				}
			} else {
				if (this.raceState == 2) {
					// Post-decrement: at 0 the test fails and the value becomes -1, so state 3
					// begins on the following tick and timeLeft is pinned to 0.
					if (this.timeLeft-- < 0) {
						SoundPlayer.play(11);
						this.raceState = 3;
						this.timeLeft = 0;
					}

					int topSpeed = 70;
					int offRoadSpeed = 44;
					if (this.speed > topSpeed) {
						--this.speed;
					}

					boolean accelerating = this.accelLeftHeld | this.accelHeld | this.accelRightHeld;
					boolean braking = this.brakeLeftHeld | this.brakeHeld | this.brakeRightHeld;
					// Below speed 20 acceleration adds 1 per tick; above it accelHold passes 1
					// only every third tick, so speed then rises by 1 per three ticks up to 70.
					if (accelerating) {
						if (this.speed < 20) {
							++this.speed;
						} else if (this.speed < topSpeed && this.accelHold++ > 1) {
							this.accelHold = 0;
							++this.speed;
						}
					} else if (braking) {
						if (this.speed > 0) {
							--this.speed;
						}
					} else if (this.coastTimer++ > 6) {
						this.coastTimer = 0;
						if (this.speed > 0) {
							--this.speed;
						}
					}

					// Off the road, speed above 44 drops by 1 per tick.
					if (this.offRoad && this.speed > offRoadSpeed) {
						--this.speed;
					}
				} else {
					// In state 3 the car slows by 1 per tick and, on reaching 0, the score is
					// recorded and the finish pause begins.
					if (this.speed > 0) {
						--this.speed;
					} else {
						this.showResult();
						this.raceState = 4;
						this.stateTimer = 0;
						this.raceStarted = false;
					}
				}

				boolean steerLeft = this.accelLeftHeld | this.leftHeld | this.brakeLeftHeld;
				boolean steerRight = this.accelRightHeld | this.rightHeld | this.brakeRightHeld;
				// steerValue ramps by 1 per tick towards -6 or 6 while a direction is held and
				// back towards 0 otherwise.
				if (steerLeft) {
					if (this.steerValue > -6) {
						--this.steerValue;
					}
				} else if (steerRight) {
					if (this.steerValue < 6) {
						++this.steerValue;
					}
				} else if (this.steerValue > 0) {
					--this.steerValue;
				} else if (this.steerValue < 0) {
					++this.steerValue;
				}

				// Integer division truncates towards zero, so -6..6 maps to sprites 0..6 with -1,
				// 0 and 1 all giving 3.
				this.laneIndex = this.steerValue / 2 + 3;
				// Example: curveValue 100 at speed 70 gives 100*35/70 = 50 units of outward push
				// per tick.
				int curveDrift = this.curveValue * (this.speed >> 1) / 70;
				// Example: speed 40 reads steerTable[20] = 46, and full steer of 6 gives 46*6/4 =
				// 69 per tick; at speed 70 it is 24*6/4 = 36.
				int steerStrength = this.steerTable[this.speed >> 1] * this.steerValue / 4;
				this.playerOffset += steerStrength - curveDrift;
				// A push above 40 in either direction that steering does not exceed marks a skid;
				// curveValue 100 at top speed pushes 50, so any steerStrength short of that skids.
				if (curveDrift < -40 && steerStrength > curveDrift) {
					this.skidSide = 1;
				} else if (curveDrift > 40 && steerStrength < curveDrift) {
					this.skidSide = 1;
				} else {
					this.skidSide = 0;
				}

				this.offRoad = false;
				// Beyond four view widths the car is off the road; with a view 128 wide that is
				// beyond 512.
				int edgeOffset = this.viewWidth * 4;
				if (this.playerOffset < -edgeOffset || this.playerOffset > edgeOffset) {
					this.offRoad = true;
					int shakeStep = this.frameCounter / 8;
					// shakeStep changes every 8 ticks and only even new values vibrate, so
					// vibration fires once per 16 ticks while off road.
					if (shakeStep % 2 == 0 && shakeStep != this.lastShake) {
						this.lastShake = shakeStep;
						SoundPlayer.vibrate(10, 10);
					}
				}

				// Hard limit at ten view widths, with a speed loss above 10 on each tick spent
				// against it.
				int maxOffset = this.viewWidth * 10;
				if (this.playerOffset < -maxOffset) {
					if (this.speed > 10) {
						--this.speed;
					}

					this.playerOffset = -maxOffset;
				} else if (this.playerOffset > maxOffset) {
					if (this.speed > 10) {
						--this.speed;
					}

					this.playerOffset = maxOffset;
				}

				this.roadOffset = -this.playerOffset;
			}

			// Runs in every ticked state, so the road and sky keep scrolling while speed is
			// nonzero.
			this.scrollX += 32;
			this.bgX += 15 * this.bgDir;
			if (this.bgX < -1000 || this.bgX > 1000) {
				this.bgDir = -this.bgDir;
				this.bgX += 15 * this.bgDir;
			}

			this.distance += this.speed >> 1;
			this.segmentProgress += this.speed >> 1;
			this.scrollPhase += this.curveValue * (this.speed >> 1) / 25;
			this.frameReady = true;
			if ((this.frameReady || super.elapsedTime < 4000) && this.raceState < 5) {
				// Score is the current row number, the same value drawRoad uses for row.
				this.score = (this.distance >> 2) / this.segmentsPerRow;
				// Interpolate the curve between the current and the next table point
				int pointX = this.curveTable[this.curveIndex];
				int pointY = this.curveTable[this.curveIndex + 1];
				int nextX = this.curveTable[this.curveIndex + 2];
				int nextY = this.curveTable[this.curveIndex + 3];
				int dx = nextX - pointX;
				int dy = nextY - pointY;
				// segmentProgress gains speed>>1 per tick, so a 500-unit stretch needs 2000
				// progress, about 57 ticks at speed 70; halfway through, curveValue is pointY +
				// dy*250/500.
				int offset = this.segmentProgress >> 2;
				this.curveValue = pointY + dy * offset / dx;
				if (offset >= dx) {
					this.curveIndex += 2;
					this.segmentProgress -= dx << 2;
					// The last pair sits at 20000 and is never a starting point; its value of 0
					// matches the first pair, so the wrap has no jump.
					if (this.curveIndex == this.curveTable.length - 2) {
						this.curveIndex = 0;
					}

					// Fires when the newly reached point is a multiple of 2000, and from state 3
					// it also resumes racing.
					if (this.curveTable[this.curveIndex] % (TRACK_LENGTH / this.stripeCount) == 0
							&& (this.raceState == 2 || this.raceState == 3)) {
						SoundPlayer.play(4);
						SoundManager.playCheckpoint();
						this.timeLeft += this.checkpointBonus;
						this.raceState = 2;
					}
				}
			}

			this.updateOpponents();
		}
	}

	private void drawRace(Graphics graphics) {
		graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
		// The horizon image is drawn twice 197 pixels apart, so its scroll wraps every 197 pixels;
		// negative remainders are moved back into 0..196.
		int skyX = this.scrollPhase / 120 % 197;
		if (skyX < 0) {
			skyX += 197;
		}

		graphics.drawImage(this.horizonImage, -skyX, 0, 20);
		graphics.drawImage(this.horizonImage, -skyX + 197, 0, 20);
		graphics.setColor(207, 155, 64);
		// Fills everything below the horizon image before the road stripes are drawn over it.
		graphics.fillRect(0, this.horizonImage.getHeight(), getWidth(), getHeight()
				- this.horizonImage.getHeight());
		this.drawRoad(graphics);
		this.drawOpponents(graphics);
		this.drawScore(graphics, this.scoreX, this.scoreY, this.score);
		this.drawTime(graphics, this.timeX, this.timeY, this.timeLeft / 10);
		// Message text drawn twice with a one-pixel offset, black then white, to give it a shadow.
		if (this.raceState == 4) {
			int textX = this.viewWidth / 2;
			graphics.setColor(0, 0, 0);
			graphics.setFont(this.font);
			graphics.drawString(Strings.get(13), textX, this.messageY, 33);
			graphics.setColor(255, 255, 255);
			graphics.drawString(Strings.get(13), textX - 1, this.messageY - 1, 33);
		}

		this.drawSpeedometer(graphics, this.speed >> 1);
	}

	private void drawTime(Graphics graphics, int x, int y, int value) {
		// Two digits of the value, each clamped to 9; 34 draws the images for 3 and 4, 14 pixels
		// apart.
		int tens = value / 10;
		int ones = value % 10;
		if (tens > 9) {
			tens = 9;
		}

		if (ones > 9) {
			ones = 9;
		}

		graphics.drawImage(this.statusImages[this.timeDigitBase + tens], x, y, 20);
		x += 14;
		graphics.drawImage(this.statusImages[this.timeDigitBase + ones], x, y, 20);
	}

	private void drawScore(Graphics graphics, int x, int y, int value) {
		// Digits are clamped rather than wrapped: 12345 gives thousands 12 clamped to 9, then 3,
		// 4, 5, so it shows 9345.
		int thousands = value / 1000;
		int consumed = thousands * 1000;
		int hundreds = (value - consumed) / 100;
		consumed += hundreds * 100;
		int tens = (value - consumed) / 10;
		int ones = value % 10;
		if (thousands > 9) {
			thousands = 9;
		}

		if (hundreds > 9) {
			hundreds = 9;
		}

		if (tens > 9) {
			tens = 9;
		}

		if (ones > 9) {
			ones = 9;
		}

		graphics.drawImage(this.statusImages[this.scoreDigitBase + thousands], x, y, 20);
		x += 9;
		graphics.drawImage(this.statusImages[this.scoreDigitBase + hundreds], x, y, 20);
		x += 9;
		graphics.drawImage(this.statusImages[this.scoreDigitBase + tens], x, y, 20);
		x += 9;
		graphics.drawImage(this.statusImages[this.scoreDigitBase + ones], x, y, 20);
	}

	private void drawSpeedometer(Graphics graphics, int speed) {
		graphics.drawImage(this.statusImages[this.barBase], this.gaugeX, this.gaugeY, 20);
		// Reads the speed field rather than the parameter; speed 40 gives level 20 and 20*7/35 = 4
		// bars.
		int level = this.speed >> 1;
		int bars = level * 7 / 35;
		if (bars > 7) {
			bars = 7;
		}

		int barWidth = this.statusImages[this.barFillBase].getWidth() / 7;
		// The clip shows bars+1 slices measured from the right end of the fill strip, so the gauge
		// grows leftwards.
		graphics.setClip(this.gaugeX + this.statusImages[this.barFillBase].getWidth() - barWidth
				* (bars + 1), this.gaugeY, barWidth * (bars + 1),
				this.statusImages[this.barFillBase].getHeight());
		graphics.drawImage(this.statusImages[this.barFillBase], this.gaugeX, this.gaugeY, 20);
	}

	private void drawRoad(Graphics graphics) {
		// distance>>2 splits into a row number and an offset within the row, which shifts the
		// sampled depth entries so rows glide towards the viewer between row changes.
		int segment = (this.distance >> 2) % this.segmentsPerRow;
		int row = (this.distance >> 2) / this.segmentsPerRow;
		int prevTop = 0;
		int prevLeft = 0;
		int prevRight = 0;
		// Stripe colour parity follows the row number, so stripes advance with the road.
		boolean evenRow = (row & 1) == 1;
		// With segmentsPerRow 10 the gate repeats every 200 rows and only values 0..19 match a
		// drawn row, so the gate enters at the far row when row is 183 and reaches the nearest row
		// at row 2.
		int checkpointRow = (row + 17) % (TRACK_LENGTH / (this.segmentsPerRow * this.stripeCount));
		// After reading four ints the index moves on to the entry segmentsPerRow further on, so
		// each drawn row samples one depth entry from each group.
		int rowSkip = this.segmentsPerRow * 4 - 3;
		int tableIndex = segment * 4;
		int currentRow = row;
		int spawnType = 0;
		// Entering a new row: place the next scheduled roadside event
		if (currentRow != this.lastSegmentRow) {
			int spawnRow = (currentRow + 1 & 31) * 2;
			if (currentRow > this.roadEvents[this.roadEventIndex]) {
				this.spriteSlots[spawnRow + 1] = this.roadEvents[this.roadEventIndex + 2];
				spawnType = this.roadEvents[this.roadEventIndex + 1];
				this.roadEventIndex += 3;
			}

			this.spriteSlots[spawnRow] = spawnType;
			this.lastSegmentRow = currentRow;
		}

		for (int i = 0; i < this.visibleRows; ++i) {
			int distZ = this.roadRows[tableIndex++];
			int centerOffset = this.roadRows[tableIndex++];
			// Curve factor times curveValue, scaled down by 256: 19404*100>>8 = 7579 world units
			// of bend at the far row.
			centerOffset = centerOffset * this.curveValue >> 8;
			centerOffset += this.roadOffset;
			int tileVariant = this.roadRows[tableIndex++];
			int spriteVariant = this.roadRows[tableIndex];
			tableIndex += rowSkip;
			int stripeY = this.cameraHeight / distZ + this.horizonY;
			// Shift binds looser than minus, so the edge offset is subtracted before scaling by
			// 256.
			int stripeLeft = (centerOffset - this.roadHalfWidth << FIXED_SHIFT) / distZ + this.centerX;
			int stripeRight = (centerOffset + this.roadHalfWidth << FIXED_SHIFT) / distZ
					+ this.centerX;
			// Each band is filled between the previous, farther row's edges and this row's top,
			// and only when this row is strictly lower on screen.
			if (i > 0 && stripeY > prevTop) {
				if (i == checkpointRow) {
					graphics.setColor(120, 120, 120);
					graphics.fillRect(prevLeft, prevTop, prevRight - prevLeft, stripeY - prevTop);
					if (i >= this.visibleRows - this.context.getGateRows()) {
						graphics.drawImage(this.trackImages[this.tileBase + tileVariant], prevLeft,
								prevTop, 17);
						graphics.drawImage(this.trackImages[this.tileBase + tileVariant],
								prevRight, prevTop, 17);
					}
				} else {
					if (evenRow) {
						graphics.setColor(255, 217, 162);
						graphics.fillRect(prevLeft, prevTop, prevRight - prevLeft, stripeY - prevTop);
						graphics.drawImage(this.trackImages[this.tileBase + tileVariant], prevLeft,
								prevTop, 17);
						graphics.drawImage(this.trackImages[this.tileBase + tileVariant],
								prevRight, prevTop, 17);
					} else {
						graphics.setColor(252, 202, 122);
						graphics.fillRect(prevLeft, prevTop, prevRight - prevLeft, stripeY - prevTop);
						graphics.drawImage(this.trackImages[this.grassBase + tileVariant],
								prevLeft, prevTop, 17);
						graphics.drawImage(this.trackImages[this.grassBase + tileVariant],
								prevRight, prevTop, 17);
					}
				}
			}

			prevTop = stripeY;
			prevLeft = stripeLeft;
			prevRight = stripeRight;
			evenRow = !evenRow;
			// The farthest drawn row uses the current row's slot and each nearer row the slot of
			// the row before.
			int drawnRow = currentRow--;
			int spriteSlot = (drawnRow & 31) * 2;
			int position;
			int offset;
			if (i == checkpointRow) {
				// Gate posts stand 900 units either side of the road centre.
				position = centerOffset - 900;
				offset = (position << FIXED_SHIFT) / distZ + this.centerX;
				graphics.drawImage(this.trackImages[this.sprite8Base + spriteVariant], offset,
						prevTop, 33);
				centerOffset = position + 1800;
				offset = (centerOffset << FIXED_SHIFT) / distZ + this.centerX;
				graphics.drawImage(this.trackImages[this.sprite8Base + spriteVariant], offset,
						prevTop, 33);
			}

			int spawnId = this.spriteSlots[spriteSlot];
			if (spawnId == 1) {
				position = centerOffset + this.spriteSlots[++spriteSlot];
				offset = (position << FIXED_SHIFT) / distZ + this.centerX;
				graphics.drawImage(this.trackImages[this.sprite1Base + spriteVariant], offset,
						prevTop, 33);
			} else if (spawnId == 2) {
				position = centerOffset + this.spriteSlots[++spriteSlot];
				offset = (position << FIXED_SHIFT) / distZ + this.centerX;
				graphics.drawImage(this.trackImages[this.sprite2Base + spriteVariant], offset,
						prevTop, 33);
			} else if (spawnId == 3) {
				position = centerOffset + this.spriteSlots[++spriteSlot];
				offset = (position << FIXED_SHIFT) / distZ + this.centerX;
				graphics.drawImage(this.trackImages[this.sprite3Base + spriteVariant], offset,
						prevTop, 33);
			} else if (spawnId == 5) {
				// Start sign with one lamp per lit light
				position = centerOffset + this.spriteSlots[++spriteSlot];
				offset = (position << FIXED_SHIFT) / distZ + this.centerX - 20;
				int signY = this.signOffset / distZ + this.horizonY;
				graphics.drawImage(this.trackImages[this.gantryBase], offset, signY, 36);
				offset += 2;
				signY -= 2;

				for (int j = 0; j < this.lightsLit; ++j) {
					graphics.drawImage(this.trackImages[this.gantryBase + 1], offset, signY, 36);
					offset += 10;
				}
			} else if (spawnId == 6) {
				// Type 6 is drawn at the fixed height from farSignOffset rather than on the road
				// row.
				position = this.farSignOffset / distZ + this.horizonY;
				offset = centerOffset + this.spriteSlots[++spriteSlot];
				offset = (offset << FIXED_SHIFT) / distZ + this.centerX;
				graphics.drawImage(this.trackImages[this.sprite6Base + spriteVariant], offset,
						position, 33);
			} else if (spawnId == 7) {
				position = centerOffset + this.spriteSlots[++spriteSlot];
				offset = (position << FIXED_SHIFT) / distZ + this.centerX;
				graphics.drawImage(this.trackImages[this.sprite7Base + spriteVariant], offset,
						prevTop, 33);
			} else if (spawnId == 8) {
				position = centerOffset + this.spriteSlots[++spriteSlot];
				offset = (position << FIXED_SHIFT) / distZ + this.centerX;
				graphics.drawImage(this.trackImages[this.sprite8Base + spriteVariant], offset,
						prevTop, 33);
			}
		}

	}

	private void updateOpponents() {
		int numCars = this.opponentZ.length;
		// Opponent positions use the same distance>>2 units as the player.
		int playerDistance = this.distance >> 2;
		int aheadLimit = this.visibleRows * this.segmentsPerRow;
		int collisionRange = this.segmentsPerRow * 2;
		if (this.raceState == 2 || this.raceState == 3) {
			// opponentStep grows by 1 every fourth tick up to 7, so opponents start slowly after
			// the lights.
			if (this.stepTimer++ > 2) {
				this.stepTimer = 0;
				if (this.opponentStep < 7) {
					++this.opponentStep;
				}
			}

			int step = this.opponentStep;
			// Curves set a fixed step of 6 above 100 and 7 above 50, whatever the ramp has
			// reached; the player at speed 70 covers 35>>2 per tick in these units, so overtaking
			// needs near-top speed.
			if (this.curveValue > 100 || this.curveValue < -100) {
				step = 6;
			} else if (this.curveValue > 50 || this.curveValue < -50) {
				step = 7;
			}

			for (int car = 0; car < numCars; ++car) {
				// Distance ahead is measured before this tick's step, and only cars in the visible
				// range move sideways or collide.
				int relativeZ = this.opponentZ[car] - playerDistance;
				this.opponentZ[car] += step;
				if (relativeZ > 0 && relativeZ < aheadLimit) {
					int opponentX = this.opponentX[car];
					int sideVelocity = this.opponentVx[car];
					opponentX += sideVelocity;
					// A car beyond the ±250 limit before and after the move has its speed pointed
					// back inwards; one that has just crossed has its speed reversed.
					if (opponentX < -this.lateralLimit
							&& opponentX - sideVelocity < -this.lateralLimit) {
						if (sideVelocity < 0) {
							sideVelocity = -sideVelocity;
						}

						this.opponentVx[car] = sideVelocity;
					} else if (opponentX > this.lateralLimit
							&& opponentX - sideVelocity > this.lateralLimit) {
						if (sideVelocity > 0) {
							sideVelocity = -sideVelocity;
						}

						this.opponentVx[car] = sideVelocity;
					} else if (opponentX < -this.lateralLimit || opponentX > this.lateralLimit) {
						this.opponentVx[car] = -sideVelocity;
					}

					this.opponentX[car] = opponentX;
					int sideGap;
					// Collisions count within two rows ahead: within 100 sideways the player only
					// loses speed, between 120 and 250 it is also pushed 50 away from the car.
					if (relativeZ < collisionRange) {
						sideGap = opponentX - this.playerOffset;
						if (sideGap > -100 && sideGap < 100) {
							if (this.speed > 64) {
								this.speed -= 8;
							} else if (this.speed > 48) {
								this.speed -= 4;
							}

							SoundPlayer.vibrate(100, 100);
						} else if (sideGap > -250 && sideGap <= -120) {
							this.playerOffset += 50;
							if (this.speed > 64) {
								this.speed -= 8;
							} else if (this.speed > 48) {
								this.speed -= 4;
							}

							SoundPlayer.vibrate(100, 100);
						} else if (sideGap >= 120 && sideGap < 250) {
							this.playerOffset -= 50;
							if (this.speed > 64) {
								this.speed -= 8;
							} else if (this.speed > 48) {
								this.speed -= 4;
							}

							SoundPlayer.vibrate(100, 100);
						}
					}
				} else if (relativeZ < -200) {
					// Respawn the overtaken car ahead, keeping the list sorted by distance
					int newZ = playerDistance + 300 + (this.random.nextInt() & 127);
					int newX = this.opponentX[car];
					int newVx = this.opponentVx[car];

					// Inserted before the first car with a smaller Z, shifting later entries one
					// place towards the end and overwriting the last, so the arrays stay in
					// descending Z order; if no car is smaller nothing is inserted.
					for (int j = 0; j < numCars; ++j) {
						if (newZ > this.opponentZ[j]) {
							for (int k = numCars - 1; k > j; --k) {
								this.opponentZ[k] = this.opponentZ[k - 1];
								this.opponentVx[k] = this.opponentVx[k - 1];
								this.opponentX[k] = this.opponentX[k - 1];
							}

							this.opponentZ[j] = newZ;
							this.opponentVx[j] = newVx;
							this.opponentX[j] = newX;
							break;
						}
					}
				}
			}

		}
	}

	private void drawOpponents(Graphics g) {
		int count = this.opponentZ.length;
		int playerZ = this.distance >> 2;
		int visibleRange = this.visibleRows * this.segmentsPerRow;

		if (this.raceState == 2 || this.raceState == 3) {
			for (int i = 0; i < count; ++i) {
				int relativeZ = this.opponentZ[i] - playerZ;
				if (relativeZ > 0 && relativeZ < visibleRange) {
					int opponentX = this.opponentX[i];
					// relativeZ is below visibleRows*segmentsPerRow here, which keeps the index
					// inside opponentRows.
					int baseIndex = relativeZ * 3;
					int depth = this.opponentRows[baseIndex++];
					int curveOffset = this.opponentRows[baseIndex++];
					curveOffset = curveOffset * this.curveValue >> 8;
					curveOffset += this.roadOffset + opponentX;
					int spriteIndex = this.opponentRows[baseIndex];
					int screenY = this.cameraHeight / depth + this.horizonY;
					int screenX = (curveOffset << FIXED_SHIFT) / depth + this.centerX;
					g.drawImage(this.trackImages[this.oppBase + spriteIndex], screenX, screenY, 3);
				}
			}
		}

		// The player car is drawn last, at a fixed screen position, over the road and opponents.
		g.drawImage(this.trackImages[this.playerBase + this.laneIndex], this.centerX, this.carY,
				33);
		if (this.skidSide == 1) {
			// skidAnim advances once per drawn frame: bit 1 picks one of two skid frames and the
			// low three bits lift the mark 0 to 7 pixels off the bottom.
			int bobPhase = this.skidAnim >> 1 & 1;
			int bobOffset = this.skidAnim++ & 7;
			if (this.laneIndex == 1) {
				g.drawImage(this.trackImages[this.skidBase + bobPhase], this.centerX - 6,
						this.viewHeight - bobOffset, 3);
			} else {
				g.drawImage(this.trackImages[this.skidBase + bobPhase], this.centerX + 6,
						this.viewHeight - bobOffset, 3);
			}
		} else if (this.skidSide == 2) {
			int bobPhase = this.skidAnim >> 1 & 1;
			int bobOffset = this.skidAnim++ & 7;
			int screenY = this.viewHeight - bobOffset;
			if (this.laneIndex == 0) {
				g.drawImage(this.trackImages[this.skidBase + bobPhase], this.centerX, screenY, 3);
				g.drawImage(this.trackImages[this.skidBase + 1 - bobPhase], this.centerX - 28,
						screenY, 3);
			} else {
				g.drawImage(this.trackImages[this.skidBase + bobPhase], this.centerX, screenY, 3);
				g.drawImage(this.trackImages[this.skidBase + 1 - bobPhase], this.centerX + 28,
						screenY, 3);
			}
		}

	}

	public void paintFrame(Graphics graphics) {
		// Drawing only happens after a completed tick or during the opening 4000, and states 5 and
		// 6 show the winner picture on black when it loaded.
		if (this.frameReady || super.elapsedTime < 4000) {
			if (this.raceState < 5) {
				this.drawRace(graphics);
			} else if (this.winnerImage != null) {
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				graphics.drawImage(this.winnerImage, 0, 0, 20);
			}
		}

	}

	public boolean isRaceStarted() {
		return this.raceStarted;
	}

	public boolean isFinished() {
		return this.raceState == 6;
	}

	private void buildCrcTable() {
		// One entry per byte value, each the result of eight shift-and-xor steps with the
		// reflected polynomial, for the byte-at-a-time crc32 below.
		this.crcTable = new int[256];

		for (int i = 0; i < 256; ++i) {
			int value = i;

			for (int bit = 0; bit < 8; ++bit) {
				if ((value & 1) == 1) {
					value = 0xedb88320 ^ value >>> 1;
				} else {
					value >>>= 1;
				}
			}

			this.crcTable[i] = value;
		}

	}

	private int crc32(byte[] bytes, int start, int length) {
		// Starts from all ones and returns the complement, the usual CRC-32 form; each byte costs
		// one table lookup.
		int crc = -1;
		int remaining = length;
		int index = start;

		while (remaining-- > 0) {
			int value = bytes[index++] & 255;
			crc = this.crcTable[(crc ^ value) & 255] ^ crc >>> 8;
		}

		return ~crc;
	}

	// Rebuilds PNG images from a packed resource sharing one palette and transparency chunk
	private Image[] loadImages(String resource) {
		DataInputStream stream = null;
		try {
			// The table is built once and kept for later calls.
			if (this.crcTable == null) {
				this.buildCrcTable();
			}

			stream = new DataInputStream(this.getClass().getResourceAsStream(
					resource));
			short paletteLength = stream.readShort();
			byte[] palette = new byte[paletteLength];
			stream.readFully(palette, 0, paletteLength);
			short alphaLength = stream.readShort();
			byte[] alpha = new byte[alphaLength];
			stream.readFully(alpha, 0, alphaLength);
			int imageCount = stream.readByte() & 255;
			Image[] images = new Image[imageCount];

			for (int i = 0; i < imageCount; ++i) {
				short width = stream.readShort();
				int height = stream.readByte() & 255;
				int dataLength = stream.readShort() & 0xffff;
				// 33 covers the fixed eight-byte prefix plus the 25-byte header chunk; each
				// further chunk needs 12 bytes around its data, so the buffer fills exactly.
				this.chunkBuffer = new byte[33 + 8 + paletteLength + 4 + 8 + alphaLength + 4 + 8
						+ dataLength + 4 + 12];
				this.chunkPos = 8;
				// Fixed eight-byte prefix written before the first chunk, which starts at position
				// 8.
				this.writeInt32(this.chunkBuffer, 0, -1991225785);
				this.writeInt32(this.chunkBuffer, 4, 218765834);
				// Patches this image's size into the shared header bytes before they are written.
				this.writeInt32(this.imageHeader, 0, width);
				this.writeInt32(this.imageHeader, 4, height);
				this.writeChunk(this.headerChunkType, this.imageHeader);
				this.writeChunk(this.paletteChunkType, palette);
				this.writeChunk(this.alphaChunkType, alpha);
				byte[] imageData = new byte[dataLength];
				stream.readFully(imageData, 0, dataLength);
				this.writeChunk(this.dataChunkType, imageData);
				this.writeChunk(this.endChunkType, null);
				// Every image gets its own buffer, so the array handed to createImage is not
				// reused.
				images[i] = Image.createImage(this.chunkBuffer, 0, this.chunkBuffer.length);
			}

			return images;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	private void writeChunk(int type, byte[] data) {
		int length = 0;
		if (data != null) {
			length = data.length;
		}

		this.writeInt32(this.chunkBuffer, this.chunkPos, length);
		this.chunkPos += 4;
		// The CRC covers the type code and data but not the length field.
		int start = this.chunkPos;
		this.writeInt32(this.chunkBuffer, this.chunkPos, type);
		this.chunkPos += 4;

		for (int i = 0; i < length; ++i) {
			this.chunkBuffer[this.chunkPos++] = data[i];
		}

		// A null data array writes an empty chunk, which is how the end chunk is written.
		int crc = this.crc32(this.chunkBuffer, start, length + 4);
		this.writeInt32(this.chunkBuffer, this.chunkPos, crc);
		this.chunkPos += 4;
	}

	private void writeInt32(byte[] buffer, int offset, int value) {
		// Big-endian: 0x01020304 is stored as bytes 01, 02, 03, 04 starting at offset.
		buffer[offset + 3] = (byte) (value & 255);
		value >>>= 8;
		buffer[offset + 2] = (byte) (value & 255);
		value >>>= 8;
		buffer[offset + 1] = (byte) (value & 255);
		buffer[offset] = (byte) (value >>> 8);
	}

	public void loadState() {
		try {
			RecordStore store = RecordStore.openRecordStore("RACI", true);
			// The race lives in record 1; an empty store leaves the reset defaults in place.
			if (store.getNumRecords() != 0) {
				byte[] data = store.getRecord(1);
				DataInputStream stream = null;

				try {
					stream = new DataInputStream(new ByteArrayInputStream(data));
					// The leading flag says whether a race was saved; the fields that follow must
					// be read in exactly the order saveState writes them.
					if (stream.readBoolean()) {
						this.raceStarted = true;
						this.stateTimer = stream.readInt();
						this.raceState = stream.readInt();
						this.playerOffset = stream.readInt();
						// roadOffset is not stored and is rebuilt from playerOffset.
						this.roadOffset = -this.playerOffset;
						this.steerValue = stream.readInt();
						this.curveIndex = stream.readInt();
						this.segmentProgress = stream.readInt();
						this.distance = stream.readInt();
						this.speed = stream.readInt();
						this.curveValue = stream.readInt();
						this.score = stream.readInt();
						this.scrollPhase = stream.readInt();
						this.skidSide = stream.readInt();
						this.lightsLit = stream.readInt();
						this.lastSegmentRow = stream.readInt();
						this.timeLeft = stream.readInt();
						this.opponentStep = stream.readInt();
						this.skidAnim = stream.readInt();
						this.accelHold = stream.readInt();
						this.coastTimer = stream.readInt();
						this.stepTimer = stream.readInt();
						this.roadEventIndex = stream.readInt();

						// Relies on resetRace having allocated seven-element opponent arrays; each
						// car is stored as Z, lateral speed, lateral offset.
						for (int i = 0; i < this.opponentZ.length; ++i) {
							this.opponentZ[i] = stream.readInt();
							this.opponentVx[i] = stream.readInt();
							this.opponentX[i] = stream.readInt();
						}

						for (int i = 0; i < this.spriteSlots.length; ++i) {
							this.spriteSlots[i] = stream.readInt();
						}

						this.bgX = stream.readInt();
						this.scrollX = stream.readInt();
						this.bgDir = stream.readInt();
						this.offRoad = stream.readBoolean();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (stream != null) {
						stream.close();
					}

					stream = null;
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void saveState() {
		try {
			RecordStore store = RecordStore.openRecordStore("RACI", true);
			byte[] data = null;
			ByteArrayOutputStream buffer = null;

			try {
				buffer = new ByteArrayOutputStream();
				DataOutputStream stream = new DataOutputStream(buffer);
				// Writes the raceStarted flag, then only if it is set 21 state ints, 21 opponent
				// ints, the 64 sprite slots, three background ints and offRoad.
				stream.writeBoolean(this.raceStarted);
				if (this.raceStarted) {
					stream.writeInt(this.stateTimer);
					stream.writeInt(this.raceState);
					stream.writeInt(this.playerOffset);
					stream.writeInt(this.steerValue);
					stream.writeInt(this.curveIndex);
					stream.writeInt(this.segmentProgress);
					stream.writeInt(this.distance);
					stream.writeInt(this.speed);
					stream.writeInt(this.curveValue);
					stream.writeInt(this.score);
					stream.writeInt(this.scrollPhase);
					stream.writeInt(this.skidSide);
					stream.writeInt(this.lightsLit);
					stream.writeInt(this.lastSegmentRow);
					stream.writeInt(this.timeLeft);
					stream.writeInt(this.opponentStep);
					stream.writeInt(this.skidAnim);
					stream.writeInt(this.accelHold);
					stream.writeInt(this.coastTimer);
					stream.writeInt(this.stepTimer);
					stream.writeInt(this.roadEventIndex);

					for (int i = 0; i < this.opponentZ.length; ++i) {
						stream.writeInt(this.opponentZ[i]);
						stream.writeInt(this.opponentVx[i]);
						stream.writeInt(this.opponentX[i]);
					}

					for (int i = 0; i < this.spriteSlots.length; ++i) {
						stream.writeInt(this.spriteSlots[i]);
					}

					stream.writeInt(this.bgX);
					stream.writeInt(this.scrollX);
					stream.writeInt(this.bgDir);
					stream.writeBoolean(this.offRoad);
				}

				data = buffer.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (buffer != null) {
					buffer.close();
				}

				buffer = null;
			}

			// The first save adds record 1 and later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showResult() {
		// Names the score entry by filling the date into string 4 and puts it at position 0 of the
		// score table; a failed save is ignored.
		String entryName = this.formatDate(Strings.get(4));
		super.midlet.scores.insertScore(0, entryName, this.getScore());

		try {
			super.midlet.scores.save();
		} catch (Exception ignored) {
		}

	}

	private String formatDate(String template) {
		// Replaces only the first DD, MM and YYYY in the template, with day and month padded to
		// two digits, so day 5 becomes 05.
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR);
		String dayText = new StringBuffer().append(day < 10 ? "0" : "").append(Integer.toString(day))
				.toString();
		String monthText = new StringBuffer().append(month < 10 ? "0" : "").append(
				Integer.toString(month)).toString();
		String yearText = Integer.toString(year);
		String result = new String(template);
		int idx;
		if ((idx = result.indexOf("DD")) != -1) {
			result = new StringBuffer().append(result.substring(0, idx)).append(dayText).append(
					result.substring(idx + 2)).toString();
		}

		if ((idx = result.indexOf("MM")) != -1) {
			result = new StringBuffer().append(result.substring(0, idx)).append(monthText).append(
					result.substring(idx + 2)).toString();
		}

		if ((idx = result.indexOf("YYYY")) != -1) {
			result = new StringBuffer().append(result.substring(0, idx)).append(yearText).append(
					result.substring(idx + 4)).toString();
		}

		return result;
	}
}
