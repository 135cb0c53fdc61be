/*
 * Keeps one level's brick field as two byte grids indexed [column][row]: cells holds brick types,
 * and overlay holds per-cell codes that go to Game.dropCapsule or are read by push waves.
 * loadLevel fills both from levels.dat or from a PuzzleGenerator. moveActor tests a ball's box
 * against the grid, bisects its last move back to the contact point and sends each touched cell to
 * interactCell, which scores, drops the capsule, spawns an effect sprite and removes, weakens or
 * converts the brick. Chain explosions, push waves and cycling slot bricks each advance one step
 * per call of processQueue, applyPush, updateSlots and tickEvent. paint bakes the bricks into the
 * background image and, while isDirty is set, redraws only cells whose type changed. loadLevel has
 * to run first, since most other methods read the grids and slot arrays it allocates.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are in 1/256 pixel units: a tile is 14x7 pixels, i.e. 3584x1792 units, and absolute
 * column 0 and row 0 start at pixel (11,22), i.e. (2816,5632). The column and row arguments of
 * cellAt, interactCell, enqueue and queueAround are absolute and include offsetX/offsetY, while
 * the arrays are indexed by grid-local column and row.
 */
class Board {
	Image background;
	Image levelImage;
	// ring buffer of queued cells: column, row, countdown
	byte[] pending;
	/**
	 * Value paint last recorded for each cell; the incremental redraw touches only cells whose
	 * current type differs from it.
	 */
	byte[][] shownCells;
	byte[][] cells;
	/**
	 * Per-cell code in the same layout as cells: passed to Game.dropCapsule when the brick goes,
	 * 21 sets hasGoal, and values 30-69 are read by applyPush.
	 */
	byte[][] overlay;
	/**
	 * Up to 20 cycling bricks (types 25-27) as grid-local column and row; slotTimers[n] is -1 when
	 * slot n is free, otherwise the ticks counted by updateSlots.
	 */
	int[][] slots;
	int[] slotTimers;
	/**
	 * Remaining hits per cell, set to 25 for type 4 by the file loader and 0 elsewhere; only the
	 * type 4 branch of interactCell reads it.
	 */
	static byte[][] hitPoints;
	/**
	 * Set whenever cells changes; paint clears it after redrawing.
	 */
	static boolean isDirty;
	static boolean hasGoal;
	/**
	 * Raised by paint when type 19 bricks exist and no type 18 bricks remain; tickEvent clears it
	 * when those bricks go off.
	 */
	static boolean alarm;
	static int eventCount;
	static int offsetX;
	static int offsetY;
	static int width;
	static int height;
	int[] cornerX = { 0, 0, 0, 0 };
	int[] cornerY = { 0, 0, 0, 0 };
	byte[] cornerHit = { 0, 0, 0, 0 };
	int[] savedX = { 0, 0, 0, 0 };
	int[] savedY = { 0, 0, 0, 0 };
	byte[] savedHit = { 0, 0, 0, 0 };
	byte[] cornerTiles = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	int tileX[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	int tileY[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Search orders into the 3x3 sample grid (index row*3+col) for the top-left, top-right,
	 * bottom-left and bottom-right corners: the corner sample, its two edge neighbours, then the
	 * centre sample 4.
	 */
	byte[] cornerA = { 0, 1, 3, 4 };
	byte[] cornerB = { 2, 1, 5, 4 };
	byte[] cornerC = { 6, 7, 3, 4 };
	byte[] cornerD = { 8, 5, 7, 4 };
	static int cellCount = 0;
	static int solidCount;
	static int totalCount;
	static int queueHead;
	static int queueTail;
	static int extraParam;
	static int cooldown;
	/**
	 * Contact bits set by overlapsRect and sampleCorners: 8 top-left, 4 top-right, 2 bottom-left,
	 * 1 bottom-right; 15 means all four corners touch.
	 */
	static byte hitMask;
	/**
	 * Push wave state: pushDir is -1 when idle, otherwise 0-2 or 4 from the brick type minus 20;
	 * pushCol/pushRow are grid-local and pushReach grows on each applyPush call.
	 */
	static byte pushDir;
	static byte pushCol;
	static byte pushRow;
	static byte pushReach;
	/**
	 * Sample offsets across the ball box for sampleCorners; entry 0 stays 256, while entries 1 and
	 * 2 are overwritten with ball.halfSize and ball.kind on each call.
	 */
	int[] offsets = { 256, 0, 0 };
	/**
	 * Shared by all boards; the constructor loads it only while it is still null.
	 */
	static SpriteSheet sheet;
	static AnimatedSprite tileSprite;

	Board() {
		if (sheet == null) {
			sheet = new SpriteSheet();
			sheet.loadSpriteFlags("/sprite_bricks", true, true, true);
			tileSprite = new AnimatedSprite(sheet);
		}
		pending = new byte[259];
	}

	/**
	 * Resets per-level state and fills cells, overlay and, for file levels, hitPoints. Game.budget
	 * starts at 100 and drops 10 for each overlay 21 while it is above 20, so it never goes below
	 * 20; three goal cells give 70. If reading the file fails, cells is left null and the error is
	 * printed.
	 */
	final void loadLevel(int level) {
		for (int n = 0; n < 4; n++) {
			Racket.MISSILE_Y[n] = Racket.MISSILE2_Y[n] = -1;
		}
		// Starts at 1 rather than 0; paint recounts it on its first call after loading.
		solidCount = 1;
		pushDir = -1;
		hasGoal = false;
		alarm = false;
		eventCount = 0;
		// A null levelImage makes the next paint rebuild levelImage and shownCells and draw the
		// new bricks into the background.
		levelImage = null;
		System.gc();
		slots = new int[20][2];
		slotTimers = new int[20];
		Game.budget = 100;
		for (int n = 0; n < 20; n++) {
			slotTimers[n] = -1;
		}
		if (PuzzleGenerator.enabled) {
			PuzzleGenerator generator = new PuzzleGenerator();
			width = 11;
			height = 13;
			// Arrays are 13 by 13 although only 11 columns are used; the generator's flat arrays
			// are read as row * 11 + col.
			cells = new byte[13][13];
			overlay = new byte[13][13];
			short filled = 0;
			// regenerate until at least 30 cells are filled
			while (filled < 30) {
				filled = 0;
				hasGoal = false;
				Game.budget = 100;
				generator.generate();
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						overlay[col][row] = (byte) generator.overlay[row
								* 11 + col];
						if (overlay[col][row] == 21) {
							hasGoal = true;
							if (Game.budget > 20)
								Game.budget -= 10;
						}
					}
				}
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						cells[col][row] = (byte) generator.grid[row
								* 11 + col];
						filled += cells[col][row] > 0 ? 1 : 0;
					}
				}
			}
		} else {
			try {
				DataInputStream in = new DataInputStream(getClass()
						.getResourceAsStream("levels.dat"));
				// Skips a 2-byte header, 4 bytes per level and this level's offset by reading them
				// into a throwaway array.
				in
						.readFully(new byte[2 + Game.levelCount * 4 + Game.levelOffsets[level]]);
				byte[] bytes = new byte[5];
				in.readFully(bytes);
				// Five unsigned header bytes: grid offset, size and extraParam. They are followed
				// by width*height cell bytes and the same count of overlay bytes, both row-major.
				offsetX = bytes[0] & 0xff;
				offsetY = bytes[1] & 0xff;
				width = bytes[2] & 0xff;
				height = bytes[3] & 0xff;
				extraParam = bytes[4] & 0xff;
				bytes = new byte[width * height];
				in.readFully(bytes);
				cells = new byte[width][height];
				hitPoints = new byte[width][height];
				// Counts non-zero entries of both layers; paint later recounts it.
				cellCount = 0;
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						cells[col][row] = bytes[col + row * width];
						if (cells[col][row] != 0) {
							cellCount++;
						}
						if (cells[col][row] == 4) {
							hitPoints[col][row] = 25;
						} else {
							hitPoints[col][row] = 0;
						}
					}
				}
				// bytes still has width*height entries, so it is reused for the overlay layer.
				in.readFully(bytes);
				overlay = new byte[width][height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						overlay[col][row] = bytes[col + row * width];
						if (overlay[col][row] != 0) {
							cellCount++;
						}
						if (overlay[col][row] == 21) {
							hasGoal = true;
							if (Game.budget > 20)
								Game.budget -= 10;
						}
					}
				}
				in.close();
			} catch (Exception exception) {
				cells = null;
				System.out.println(exception + ": error while loading level "
						+ level);
			}
		}
		System.gc();
	}

	/**
	 * Queues every non-empty cell except type 4 within radius cells of the absolute position
	 * (col,row), clipped to the grid; returns true if at least one new entry was added.
	 */
	private final boolean queueAround(int col, int row, int radius) {
		boolean queued = false;
		col -= offsetX;
		row -= offsetY;
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				if ((col + dx >= 0) && (col + dx < width)
						&& (row + dy >= 0) && (row + dy < height)
						&& (cells[col + dx][row + dy] != 0)
						&& (cells[col + dx][row + dy] != 4)) {
					queued |= enqueue(col + dx + offsetX, row + dy
							+ offsetY);
				}
			}
		}
		return queued;
	}

	/**
	 * Appends an absolute (col,row) entry with countdown 2 at queueTail and advances the tail by 3
	 * modulo 256. Returns false without adding when that cell already sits between queueHead and
	 * queueTail; terminators skip the check, so several can be queued.
	 */
	private final boolean enqueue(int col, int row) {
		// skip cells already waiting in the queue; -1 marks the end of a batch
		if ((col != -1) && (queueHead != queueTail)) {
			if (queueHead < queueTail) {
				for (int n = queueHead; n < queueTail; n += 3) {
					if ((pending[n] == col)
							&& (pending[n + 1] == row)) {
						return false;
					}
				}
			} else {
				// Wrapped case: scans from the head past index 255 up to tail+255, masking each
				// index back into 0-255.
				for (int n = queueHead; n <= 255 + queueTail; n += 3) {
					if ((pending[n & 0xff] == col)
							&& (pending[n + 1 & 0xff] == row)) {
						return false;
					}
				}
			}
		}
		pending[queueTail] = (byte) col;
		pending[queueTail + 1] = (byte) row;
		pending[queueTail + 2] = 2;
		queueTail = queueTail + 3 & 0xff;
		return true;
	}

	/**
	 * Handles one batch: walks from queueHead to the next -1 terminator, removing each listed cell
	 * for 150*multiplier with a capsule drop and a sprite from Game.sheets[5]. A type 3 cell
	 * queues its 3x3 neighbours once for each type 3 cell in that block, but enqueue drops
	 * duplicates. New entries land after the terminator and form the next batch, so a chain
	 * spreads one ring per call.
	 */
	final void processQueue() {
		int index = queueHead;
		boolean queued = false;
		while (pending[index] != -1) {
			if (pending[index + 2] == 2) {
				byte col = pending[index];
				byte row = pending[index + 1];
				if (cells[col - offsetX][row - offsetY] == 3) {
					for (int dy = -1; dy <= 1; dy++) {
						for (int dx = -1; dx <= 1; dx++) {
							if ((col + dx - offsetX >= 0)
									&& (col + dx - offsetX < width)
									&& (row + dy - offsetY >= 0)
									&& (row + dy - offsetY < height)
									&& (cells[col + dx - offsetX][row
											+ dy - offsetY] == 3)) {
								queued |= queueAround(col, row, 1);
							}
						}
					}
				}
				if ((cells[col - offsetX][row - offsetY] == 20)
						|| (cells[col - offsetX][row - offsetY] == 21)
						|| (cells[col - offsetX][row - offsetY] == 22)) {
					// Removing a type 20-22 brick by explosion starts a push wave, as a direct hit
					// does in interactCell.
					pushDir = (byte) (cells[col - offsetX][row - offsetY] - 20);
					pushCol = (byte) (col - offsetX);
					pushRow = (byte) (row - offsetY);
					pushReach = 1;
				}
				cells[col - offsetX][row - offsetY] = 0;
				isDirty = true;
				// The capsule drops at the bottom of the cell, 5 pixels in: for absolute col 3,
				// row 4 that is x 2816+10752+1280 = 14848 (pixel 58) and y 5632+5*1792 = 14592
				// (pixel 57).
				Game.dropCapsule(overlay[col - offsetX][row - offsetY],
						2816 + col * 3584 + 1280, 5632 + (row + 1) * 1792);
				AnimatedSprite sprite = new AnimatedSprite(
						Game.sheets[5]);
				sprite.setOrigin(2816 + col * 3584, 5632 + row * 1792);
				Game.addSprite(sprite);
				Game.score += 150 * Game.multiplier;
				overlay[col - offsetX][row - offsetY] = 0;
			}
			// Every walked entry loses one from its countdown; only entries reading 2 are acted
			// on.
			pending[index + 2] = (byte) (pending[index + 2] - 1);
			index = index + 3 & 0xff;
		}
		// index rests on the terminator, so the head skips past it; a fresh terminator closes the
		// next batch only if something was queued.
		queueHead = index + 3 & 0xff;
		if (queued) {
			enqueue(-1, -1);
		}
	}

	/**
	 * Maps an absolute column and row to a cell type, returning 0 (empty) outside the grid.
	 */
	final byte cellAt(int col, int row) {
		col -= offsetX;
		row -= offsetY;
		if ((col >= 0) && (col < width) && (row >= 0) && (row < height)) {
			return cells[col][row];
		}
		return 0;
	}

	/**
	 * Applies one hit to the cell at absolute (col,row) and returns what the caller adds to
	 * ball.hitCount. The result is 1 for breaking types 1, 2, 6, 9, 11, 16, 17 or 23, for a
	 * degrade or for a type 3 hit; 4 for any type 4 hit or a directional brick that holds; 0
	 * otherwise. side is a quadrantBits value, and grounded blocks types 28 and 29.
	 */
	final int interactCell(int col, int row, boolean force, int side,
			boolean grounded, boolean checkBall) {
		int result = 0;
		if (checkBall) {
			// By precedence this is force || ((ball kind >= 3072 or lockTimer > 0) &&
			// !missileHitting).
			force = (force
					|| (Game.balls[0].kind >= 3072 || Racket.lockTimer > 0)
					&& (!Racket.missileHitting));
		}
		switch (cells[col - offsetX][row - offsetY]) {
		// Type 6 adds 600*multiplier and falls through to the 300*multiplier branch below, 900 in
		// all.
		case 6:
			Game.score += 600 * Game.multiplier;
		case 1:
		case 9:
		case 16:
		case 17:
			// Type 16 places a new 16 in an empty cell via placeRandom; 16 and 17 score a flat 15.
			if (cells[col - offsetX][row - offsetY] == 16) {
				placeRandom(16);
				Game.score += 15L;
			} else if (cells[col - offsetX][row - offsetY] == 17) {
				Game.score += 15L;
			} else {
				Game.score += 300 * Game.multiplier;
			}
			Game.dropCapsule(overlay[col - offsetX][row - offsetY], 2816 + col * 3584
					+ 1280, 5632 + (row + 1) * 1792);
			cells[col - offsetX][row - offsetY] = 0;
			overlay[col - offsetX][row - offsetY] = 0;
			isDirty = true;
			AnimatedSprite sprite = new AnimatedSprite(Game.effectSheet);
			sprite.setAnimation(0);
			sprite.setOrigin(2816 + col * 3584, 5632 + row * 1792);
			Game.addSprite(sprite);
			result++;
			Game.playSound(37, 1);
			break;
		// Every hit costs one of the 25 hit points and returns 4. The brick goes when forced, or
		// when its points reach 0 and Game.unlocked is false; otherwise animation 6 of the brick
		// sheet plays in place.
		case 4:
			result += 4;
			hitPoints[col - offsetX][row - offsetY] = (byte) (hitPoints[col
					- offsetX][row - offsetY] - 1);
			if (((force) || (hitPoints[col - offsetX][row - offsetY] <= 0 && !Game.unlocked))) {
				Game.dropCapsule(overlay[col - offsetX][row - offsetY], 2816 + col
						* 3584 + 1280, 5632 + (row + 1) * 1792);
				sprite = new AnimatedSprite(Game.effectSheet);
				sprite.setAnimation(0);
				sprite.setOrigin(2816 + col * 3584, 5632 + row * 1792);
				Game.addSprite(sprite);
				cells[col - offsetX][row - offsetY] = 0;
				overlay[col - offsetX][row - offsetY] = 0;
				isDirty = true;
				Game.score += 900 * Game.multiplier;
			} else {
				sprite = new AnimatedSprite(sheet);
				sprite.setAnimation(6);
				sprite.setOrigin(2816 + col * 3584, 5632 + row * 1792);
				Game.addSprite(sprite);
			}
			Game.playSound(38, 1);
			break;
		// Type 3 is not removed here: it starts a one-entry batch that processQueue clears on its
		// next call.
		case 3:
			enqueue(col, row);
			enqueue(-1, -1);
			result++;
			break;
		case 2:
		case 11:
		case 23:
			if (force) {
				if (cells[col - offsetX][row - offsetY] == 2) {
					Game.score += 600 * Game.multiplier;
				} else {
					Game.score += 900 * Game.multiplier;
				}
				Game.dropCapsule(overlay[col - offsetX][row - offsetY],
						2816 + col * 3584 + 1280, 5632 + (row + 1) * 1792);
				overlay[col - offsetX][row - offsetY] = 0;
				cells[col - offsetX][row - offsetY] = 0;
				isDirty = true;
				sprite = new AnimatedSprite(Game.effectSheet);
				sprite.setAnimation(0);
				sprite.setOrigin(2816 + col * 3584, 5632 + row * 1792);
				Game.addSprite(sprite);
				result++;
				Game.playSound(37, 1);
			} else {
				// Unforced hits degrade: 23 becomes 11, and 2 and 11 become 6, which the next hit
				// breaks.
				if (cells[col - offsetX][row - offsetY] == 23) {
					cells[col - offsetX][row - offsetY] = 11;
				} else {
					cells[col - offsetX][row - offsetY] = 6;
				}
				isDirty = true;
				result++;
				Game.playSound(39, 1);
			}
			break;
		case 22:
		case 24:
		case 20:
		case 21:
			// Type minus 20 gives the push direction: 20-22 give 0-2, and 24 gives 4, the
			// horizontal sweep in applyPush.
			pushDir = (byte) (cells[col - offsetX][row - offsetY] - 20);
			pushCol = (byte) (col - offsetX);
			pushRow = (byte) (row - offsetY);
			pushReach = 1;
			Game.dropCapsule(overlay[col - offsetX][row - offsetY], 2816 + col * 3584
					+ 1280, 5632 + (row + 1) * 1792);
			cells[col - offsetX][row - offsetY] = 0;
			isDirty = true;
			sprite = new AnimatedSprite(Game.effectSheet);
			sprite.setAnimation(0);
			sprite.setOrigin(2816 + col * 3584, 5632 + row * 1792);
			Game.addSprite(sprite);
			cells[col - offsetX][row - offsetY] = 0;
			overlay[col - offsetX][row - offsetY] = 0;
			isDirty = true;
			Game.playSound(23, 1);
			Game.score += 300 * Game.multiplier;
			break;
		case 15:
		case 14:
		case 13:
		case 12:
			// directional bricks only break when hit from their open side
			if ((!force)
					&& (cells[col - offsetX][row - offsetY] != 12 || (side & 0x1) != 0)
					&& (cells[col - offsetX][row - offsetY] != 13 || (side & 0x1) == 0)
					&& (cells[col - offsetX][row - offsetY] != 14 || side >= 2)
					&& (cells[col - offsetX][row - offsetY] != 15 || side <= 1)) {
				// The brick holds. With force false, 12 breaks only when side bit 0 is clear
				// (earlier corner at or left of tile centre), 13 only when it is set, 14 only for
				// sides 0-1 (at or above centre) and 15 only for sides 2-3.
				result += 4;
			} else {
				Game.dropCapsule(overlay[col - offsetX][row - offsetY],
						2816 + col * 3584 + 1280, 5632 + (row + 1) * 1792);
				sprite = new AnimatedSprite(Game.effectSheet);
				sprite.setAnimation(0);
				sprite.setOrigin(2816 + col * 3584, 5632 + row * 1792);
				Game.addSprite(sprite);
				cells[col - offsetX][row - offsetY] = 0;
				overlay[col - offsetX][row - offsetY] = 0;
				isDirty = true;
				Game.score += 750 * Game.multiplier;
			}
			Game.playSound(39, 1);
			break;
		case 18:
			cells[col - offsetX][row - offsetY] = 19;
			isDirty = true;
			Game.playSound(37, 1);
			break;
		case 25:
		case 26:
		case 27:
			// A hit registers the cell in a free slot unless a running slot already tracks it;
			// with all 20 slots busy the hit is ignored.
			int slot;
			for (slot = 0; slot < 20; slot++) {
				if ((slotTimers[slot] >= 0)
						&& (slots[slot][0] == col - offsetX)
						&& (slots[slot][1] == row - offsetY)) {
					return result;
				}
			}
			for (slot = 0; slot < 20; slot++) {
				if (slotTimers[slot] >= 0) {
					continue;
				}
				slotTimers[slot] = 0;
				slots[slot][0] = col - offsetX;
				slots[slot][1] = row - offsetY;
				return result;
			}
			break;
		case 28:
			// cooldown counts down once per paint call, so the flash fires at most once every 10
			// paints.
			if ((cooldown == 0) && (!grounded)) {
				Game.flash(3, true);
				cooldown = 10;
			}
			break;
		case 29:
			if (!grounded) {
				Game.completeLevel();
			}
			break;
		}
		return result;
	}

	/**
	 * Advances the push wave by one step; does nothing while pushDir is negative.
	 */
	final void applyPush() {
		if (pushDir < 0) {
			return;
		}
		Game.playSound(23, 1);
		// Direction 4 clears two cells on each side of the origin in its row, at distance
		// pushReach and pushReach+1, then widens by 2.
		if (pushDir == 4) {
			if (pushCol - pushReach >= 0) {
				cells[pushCol - pushReach][pushRow] = 0;
			}
			if (pushCol - pushReach - 1 >= 0) {
				cells[pushCol - pushReach - 1][pushRow] = 0;
			}
			if (pushCol + pushReach < width) {
				cells[pushCol + pushReach][pushRow] = 0;
			}
			if (pushCol + pushReach + 1 < width) {
				cells[pushCol + pushReach + 1][pushRow] = 0;
			}
			isDirty = true;
			pushReach = (byte) (pushReach + 2);
		} else {
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					if ((Math.abs(pushCol - col) <= pushReach)
							&& (Math.abs(pushRow - row) <= pushReach)) {
						// Within the square of radius pushReach, overlay codes 30+10*pushDir to
						// 39+10*pushDir become bricks and the code is cleared, so a later step
						// skips the cell; e.g. pushDir 1 turns overlay 43 into type 3. Codes
						// 60+10*pushDir to 63+10*pushDir turn into type 9 with a new overlay code
						// below 30.
						if ((overlay[col][row] >= 30 + 10 * pushDir)
								&& (overlay[col][row] < 30 + 10
										* (pushDir + 1))) {
							switch (overlay[col][row] - (30 + 10 * pushDir)) {
							case 0:
								cells[col][row] = 1;
								break;
							case 1:
								cells[col][row] = 2;
								break;
							case 2:
								cells[col][row] = 23;
								break;
							case 3:
								cells[col][row] = 3;
								break;
							case 4:
								cells[col][row] = 12;
								break;
							case 5:
								cells[col][row] = 13;
								break;
							case 6:
								cells[col][row] = 14;
								break;
							case 7:
								cells[col][row] = 15;
								break;
							case 8:
								cells[col][row] = 0;
								break;
							}
							overlay[col][row] = 0;
							isDirty = true;
						} else if ((overlay[col][row] >= 60 + 10 * pushDir)
								&& (overlay[col][row] < 60 + 10
										* (pushDir + 1))) {
							switch (overlay[col][row] - (60 + 10 * pushDir)) {
							case 0:
								cells[col][row] = 9;
								overlay[col][row] = 14;
								break;
							case 1:
								cells[col][row] = 9;
								overlay[col][row] = 13;
								break;
							case 2:
								cells[col][row] = 9;
								overlay[col][row] = 8;
								break;
							case 3:
								cells[col][row] = 9;
								overlay[col][row] = 6;
								break;
							}
							isDirty = true;
						}
					}
				}
			}
			pushReach = (byte) (pushReach + 1);
		}
		// The wave ends once pushReach exceeds both sizes; on an 11x13 grid the horizontal sweep
		// reaches 15 on its 7th step and stops.
		if ((pushReach > width) && (pushReach > height)) {
			pushDir = -1;
		}
	}

	/**
	 * Returns 0-3: bit 1 when y is below centerY, bit 0 when x is right of centerX. A point up and
	 * left of the centre gives 0, and down and right gives 3.
	 */
	private static final int quadrantBits(int x, int y, int centerX, int centerY) {
		int bits = 0;
		if (y > centerY) {
			bits += 2;
		}
		if (x > centerX) {
			bits += 1;
		}
		return bits;
	}

	/**
	 * Tests the ball box, in board-local units with the frame origin subtracted, against a
	 * rectangle in the same units. The four corner probes sit at ballX+256 or ballX+ball.kind, and
	 * at ballY+256 or ballY+ball.kind. Returns false on no overlap; otherwise the ball bounces off
	 * the touched corners and true is returned.
	 */
	final boolean overlapsRect(Ball ball, int left, int top, int rectWidth,
			int rectHeight) {
		int ballX = ball.x - ball.halfSize - 2816;
		int ballY = ball.y - ball.halfSize - 5632;
		if ((ballX + ball.kind < left)
				|| (ballX + 256 >= left + rectWidth)
				|| (ballY + 256 + ball.kind < top)
				|| (ballY >= top + rectHeight)) {
			return false;
		}
		boolean inside = ((ballX + 256 >= left) && (ballX + 256 <= left + rectWidth)
				&& (ballY + 256 >= top) && (ballY + 256 <= top + rectHeight));
		hitMask = (byte) (0 + (inside ? 8 : 0));
		inside = ((ballX + ball.kind >= left)
				&& (ballX + ball.kind <= left + rectWidth)
				&& (ballY + 256 >= top) && (ballY + 256 <= top + rectHeight));
		hitMask = (byte) (hitMask + (inside ? 4 : 0));
		inside = ((ballX + 256 >= left) && (ballX + 256 <= left + rectWidth)
				&& (ballY + ball.kind >= top) && (ballY
				+ ball.kind <= top + rectHeight));
		hitMask = (byte) (hitMask + (inside ? 2 : 0));
		inside = ((ballX + ball.kind >= left)
				&& (ballX + ball.kind <= left + rectWidth)
				&& (ballY + ball.kind >= top) && (ballY
				+ ball.kind <= top + rectHeight));
		hitMask = (byte) (hitMask + (inside ? 1 : 0));
		if (hitMask == 0)
			return false;
		if (hitMask == 15) {
			// fully inside: step back along the movement direction and retry
			int length = Game
					.sqrt(ball.dx * ball.dx
							+ ball.dy * ball.dy);
			// Each backward step is one pixel (256 units) along dx,dy, and the recursion repeats
			// until a corner leaves the rectangle, then bounces there; dx 512, dy 0 gives length
			// 512 and an x step of 256.
			int stepX = (ball.dx << 8) / length;
			int stepY = (ball.dy << 8) / length;
			ball.x -= stepX;
			ball.y -= stepY;
			overlapsRect(ball, left, top, rectWidth, rectHeight);
		} else
			ball.bounceOff(hitMask, rectWidth, rectHeight);
		return true;
	}

	/**
	 * Samples the cell under nine points of the ball box, with left/top board-local. For each
	 * corner it records the first non-empty cell in its search order in cornerX/cornerY/cornerHit
	 * and sets the matching hitMask bit. A corner with nothing found keeps the centre sample's
	 * tile and a hit of 0.
	 */
	private final void sampleCorners(Ball ball, int left, int top) {
		offsets[1] = ball.halfSize;
		offsets[2] = ball.kind;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				int cell = row * 3 + col;
				tileX[cell] = (left + offsets[col]) / 3584;
				tileY[cell] = (top + offsets[row]) / 1792;
				cornerTiles[cell] = cellAt(tileX[cell], tileY[cell]);
			}
		}
		// Corner samples are replaced by the tile midway between the two adjacent edge samples: a
		// top-middle tile (5,2) and a left-middle tile (4,3) give (4,2).
		tileX[0] = tileX[1] + tileX[3] >> 1;
		tileY[0] = tileY[1] + tileY[3] >> 1;
		cornerTiles[0] = cellAt(tileX[0], tileY[0]);
		tileX[2] = tileX[1] + tileX[5] >> 1;
		tileY[2] = tileY[1] + tileY[5] >> 1;
		cornerTiles[2] = cellAt(tileX[2], tileY[2]);
		tileX[6] = tileX[3] + tileX[7] >> 1;
		tileY[6] = tileY[3] + tileY[7] >> 1;
		cornerTiles[6] = cellAt(tileX[6], tileY[6]);
		tileX[8] = tileX[5] + tileX[7] >> 1;
		tileY[8] = tileY[5] + tileY[7] >> 1;
		cornerTiles[8] = cellAt(tileX[8], tileY[8]);
		hitMask = 0;
		for (int n = 0; n < 4; n++) {
			byte b = cornerA[n];
			cornerX[0] = tileX[b];
			cornerY[0] = tileY[b];
			if ((cornerHit[0] = cornerTiles[b]) != 0) {
				hitMask = 8;
				break;
			}
		}
		for (int n = 0; n < 4; n++) {
			byte b = cornerB[n];
			cornerX[1] = tileX[b];
			cornerY[1] = tileY[b];
			if ((cornerHit[1] = cornerTiles[b]) != 0) {
				hitMask = (byte) (hitMask | 4);
				break;
			}
		}
		for (int n = 0; n < 4; n++) {
			byte b = cornerC[n];
			cornerX[2] = tileX[b];
			cornerY[2] = tileY[b];
			if ((cornerHit[2] = cornerTiles[b]) != 0) {
				hitMask = (byte) (hitMask | 2);
				break;
			}
		}
		for (int n = 0; n < 4; n++) {
			byte b = cornerD[n];
			cornerX[3] = tileX[b];
			cornerY[3] = tileY[b];
			if ((cornerHit[3] = cornerTiles[b]) != 0) {
				hitMask = (byte) (hitMask | 1);
				break;
			}
		}
	}

	/**
	 * Resolves the ball's move since lastX/lastY against the grid. Returns false when the box lies
	 * outside the grid or touches no cell. Otherwise it bisects the move back to the contact
	 * point, hits each distinct touched cell via interactCell, maybe bounces, and returns true.
	 */
	final boolean moveActor(Ball ball) {
		int[] sides = new int[4];
		int left = ball.x - ball.halfSize - 2816;
		int top = ball.y - ball.halfSize - 5632;
		int stepX = ball.x - ball.lastX;
		int stepY = ball.y - ball.lastY;
		ball.lastX = ball.x;
		ball.lastY = ball.y;
		// Cheap rejection in whole tiles: the box has to overlap columns offsetX to
		// offsetX+width-1 and the matching rows.
		if (((left + ball.kind) / 3584 >= offsetX)
				&& ((left + 256) / 3584 < offsetX + width)
				&& ((top + 256 + ball.kind) / 1792 >= offsetY)
				&& (top / 1792 < offsetY + height)) {
			sampleCorners(ball, left, top);
			if (cornerHit[0] != 0) {
				// Each side is the quadrant of that corner's position one move back (dx,dy
				// subtracted), taken relative to the centre of the touched tile, which lies half a
				// tile (1792 by 896 units) in; interactCell uses it for directional bricks.
				sides[0] = quadrantBits(left - ball.dx + 256, top
						- ball.dy + 256, cornerX[0] * 3584 + 1792,
						cornerY[0] * 1792 + 896);
			}
			if (cornerHit[1] != 0) {
				sides[1] = quadrantBits(left - ball.dx + ball.kind, top
						- ball.dy + 256, cornerX[1] * 3584 + 1792,
						cornerY[1] * 1792 + 896);
			}
			if (cornerHit[2] != 0) {
				sides[2] = quadrantBits(left - ball.dx + 256, top
						- ball.dy + ball.kind, cornerX[2] * 3584
						+ 1792, cornerY[2] * 1792 + 896);
			}
			if (cornerHit[3] != 0) {
				sides[3] = quadrantBits(left - ball.dx + ball.kind, top
						- ball.dy + ball.kind, cornerX[3] * 3584
						+ 1792, cornerY[3] * 1792 + 896);
			}
			if (hitMask == 0) {
				return false;
			}
			byte mask = hitMask;
			// halve the last move repeatedly to find the contact position
			if ((ball.kind != 3073) && (hitMask != 0)) {
				// Each pass halves the step and moves back while touching (sign -1) or forward
				// while clear (+1), keeping the last touching mask and corners. It ends when both
				// halves truncate to 0: a step of 1000 takes 10 passes (500, 250, ..., 1, 0). Kind
				// 3073 skips the search.
				while ((stepX != 0) || (stepY != 0)) {
					byte sign = (byte) (hitMask != 0 ? -1 : 1);
					stepX /= 2;
					stepY /= 2;
					ball.x += stepX * sign;
					ball.y += stepY * sign;
					left += stepX * sign;
					top += stepY * sign;
					if (hitMask != 0) {
						mask = hitMask;
						for (int n = 0; n < 4; n++) {
							savedX[n] = cornerX[n];
							savedY[n] = cornerY[n];
							savedHit[n] = cornerHit[n];
						}
					}
					sampleCorners(ball, left, top);
				}
			}
			if (hitMask != 0) {
				mask = hitMask;
				for (int n = 0; n < 4; n++) {
					savedX[n] = cornerX[n];
					savedY[n] = cornerY[n];
					savedHit[n] = cornerHit[n];
				}
			}
			// The corrected position becomes the start of the next move.
			ball.lastX = ball.x;
			ball.lastY = ball.y;
			if (savedHit[0] > 0) {
				ball.hitCount += interactCell(savedX[0], savedY[0], false,
						sides[0], ball.grounded, true);
			}
			// Corners that share a tile are hit once: corners 1 and 2 are skipped when they equal
			// corner 0, and corner 3 when it equals corner 1 or 2.
			if ((savedHit[1] > 0)
					&& ((savedX[0] != savedX[1]) || (savedY[0] != savedY[1])))
				ball.hitCount += interactCell(savedX[1], savedY[1], false,
						sides[1], ball.grounded, true);
			if ((savedHit[2] > 0)
					&& ((savedX[0] != savedX[2]) || (savedY[0] != savedY[2])))
				ball.hitCount += interactCell(savedX[2], savedY[2], false,
						sides[2], ball.grounded, true);
			if ((savedHit[3] > 0)
					&& ((savedX[1] != savedX[3]) || (savedY[1] != savedY[3]))
					&& ((savedX[2] != savedX[3]) || (savedY[2] != savedY[3])))
				ball.hitCount += interactCell(savedX[3], savedY[3], false,
						sides[3], ball.grounded, true);
			// Balls of kind 3072 or 3073 pass through until ball.hitCount reaches 4, which one hit
			// worth 4 reaches at once; all others bounce off a tile-sized box with the saved mask.
			if (((ball.kind != 3072) && (ball.kind != 3073) || (ball.hitCount >= 4))) {
				ball.bounceOff(mask, 3584, 1792);
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes type into an empty cell inside squares of radius 0, 1, ... around a random cell;
	 * within one square the first empty cell in row-major order wins, not the closest. Nothing is
	 * written when no empty cell lies within radius min(width,height)-1.
	 */
	final void placeRandom(int type) {
		int startCol = Math.abs(Game.random.nextInt() % width);
		int startRow = Math.abs(Game.random.nextInt() % height);
		// search outward from a random cell for the nearest empty one
		for (int radius = 0; radius < Math.min(height, width); radius++) {
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					if ((Math.abs(startCol - col) <= radius)
							&& (Math.abs(startRow - row) <= radius)
							&& (cells[col][row] == 0)) {
						cells[col][row] = (byte) type;
						isDirty = true;
						return;
					}
				}
			}
		}
	}

	/**
	 * Draws the board into graphics. It redraws the whole 176x204 area when full or
	 * Game.fullRedraw is set, and otherwise leaves the top 17 rows alone. background must be a
	 * mutable image, since bricks are drawn into it through getGraphics.
	 */
	final void paint(Graphics graphics, boolean full) {
		int pendingCount = 0;
		int armedCount = 0;
		SpriteSheet.graphics = graphics;
		// Ticks the type 28 cooldown once per frame drawn.
		if (cooldown > 0) {
			cooldown--;
		}
		if (full || Game.fullRedraw) {
			SpriteSheet.graphics.setClip(0, 0, 176, 204);
			Game.fullRedraw = false;
			SpriteSheet.graphics.drawImage(background, 0, 0, 0);
		} else {
			SpriteSheet.graphics.setClip(0, 17, 176, 187);
			SpriteSheet.graphics.drawImage(background, 0, 0, 0);
		}
		// Screen pixel of the grid's top-left cell: the frame at (11,22) plus 14 by 7 pixels per
		// offset tile.
		int originX = 11 + offsetX * 14;
		int originY = 22 + offsetY * 7;
		// First call after loadLevel: copy the brick-free background under the grid into
		// levelImage before the bricks are drawn into background itself, then count the bricks.
		if (levelImage == null) {
			// keep a copy of the empty background to erase removed bricks
			levelImage = Image.createImage(width * 14, height * 7);
			shownCells = new byte[width][height];
			solidCount = totalCount = cellCount = 0;
			SpriteSheet.graphics = background.getGraphics();
			Graphics imageGraphics = levelImage.getGraphics();
			imageGraphics.setClip(0, 0, width * 14, height * 7);
			imageGraphics.drawImage(background, -originX, -originY, 0);
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					int tile = cells[col][row] & 0xff;
					// The counts skip types 4, 16 and 17.
					if ((tile > 0) && (tile != 4) && (tile != 17)
							&& (tile != 16)) {
						solidCount++;
						totalCount++;
						cellCount++;
					}
					// Several types share a frame (frame = tile - 1): 20-22 and 24 use 10, 23 uses
					// 2, 25-27 use 20-22, and 28 and 29 use 9.
					if ((tile == 20) || (tile == 21) || (tile == 22)
							|| (tile == 24)) {
						tile = 10;
					} else if (tile == 23) {
						tile = 2;
					} else if ((tile == 25) || (tile == 26)
							|| (tile == 27)) {
						tile -= 5;
					} else if ((tile == 28) || (tile == 29)) {
						tile = 9;
					}
					if (tile > 0) {
						SpriteSheet.graphics.setClip(0, 0, 176, 204);
						tileSprite.setAnimation(tile - 1);
						tileSprite.draw(-col * 14 - originX, -row * 7 - originY,
								0, false, false);
					}
					shownCells[col][row] = (byte) tile;
				}
			}
			isDirty = false;
		} else {
			// Incremental redraw: recounts bricks and the type 18 and 19 cells, and redraws only
			// cells whose type differs from shownCells.
			if (isDirty) {
				solidCount = totalCount = 0;
				SpriteSheet.graphics = background.getGraphics();
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int tile = cells[col][row] & 0xff;
						int shown = shownCells[col][row] & 0xff;
						if (tile > 0) {
							totalCount++;
							if (((tile != 4) && (tile != 17) && (tile != 16))) {
								solidCount++;
							}
						}
						if (tile == 19) {
							armedCount++;
						} else if (tile == 18) {
							pendingCount++;
						}
						if (tile != shown) {
							shownCells[col][row] = (byte) tile;
							// A cleared cell is restored by drawing levelImage at the grid origin,
							// clipped to that one 14x7 cell.
							if (tile == 0) {
								SpriteSheet.graphics.setClip(originX + col * 14,
										originY + row * 7, 14, 7);
								SpriteSheet.graphics
										.drawImage(levelImage, originX, originY, 0);
							} else {
								SpriteSheet.graphics.setClip(0, 0, 176, 204);
								if ((tile == 20) || (tile == 21)
										|| (tile == 22) || (tile == 24)) {
									tile = 10;
								} else if (tile == 23) {
									tile = 2;
								} else if ((tile == 25) || (tile == 26)
										|| (tile == 27)) {
									tile -= 5;
								} else if ((tile == 28) || (tile == 29)) {
									tile = 9;
								}
								tileSprite.setAnimation(tile - 1);
								tileSprite.draw(-col * 14 - originX, -row * 7
										- originY, 0, true, false);
							}
						}
					}
				}
				isDirty = false;
			}
		}
		SpriteSheet.graphics = graphics;
		// The armed and pending counts are only gathered on a dirty redraw, so alarm can only turn
		// on in a frame where bricks changed.
		if ((armedCount > 0) && (pendingCount == 0))
			alarm = true;
	}

	/**
	 * Counts calls: the first marks each type 19 cell with animation 22, and the 18th blows them
	 * all up for a flat 300 each and resets alarm and the counter; calls 2-17 do nothing.
	 */
	final void tickEvent() {
		eventCount++;
		if (eventCount == 1) {
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					if (cells[col][row] == 19) {
						AnimatedSprite sprite = new AnimatedSprite(
								sheet);
						sprite.setAnimation(22);
						sprite.setOrigin(2816 + (col + offsetX)
								* 3584, 5632 + (row + offsetY) * 1792);
						Game.addSprite(sprite);
					}
				}
			}
		} else if (eventCount >= 18) {
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					if (cells[col][row] == 19) {
						Game.dropCapsule(overlay[col][row], 2816 + (col + offsetX) * 3584
								+ 1280, 5632 + (row + offsetY + 1) * 1792);
						overlay[col][row] = 0;
						cells[col][row] = 0;
						isDirty = true;
						AnimatedSprite sprite = new AnimatedSprite(
								Game.sheets[5]);
						sprite.setOrigin(2816 + (col + offsetX)
								* 3584, 5632 + (row + offsetY) * 1792);
						Game.addSprite(sprite);
						Game.score += 300L;
					}
				}
			}
			alarm = false;
			eventCount = 0;
		}
	}

	/**
	 * Advances each running slot: the cell changes type every 2 ticks below 20, every 4 below 40,
	 * every 6 below 60 and every 10 below 80. At tick 80 the slot is freed, and the brick is
	 * destroyed for 1500 only if it ended as type 27.
	 */
	final void updateSlots() {
		for (int n = 0; n < 20; n++) {
			if (slotTimers[n] >= 0) {
				slotTimers[n]++;
				if (slotTimers[n] < 20)
					cycleSlot(n, 2);
				else if ((slotTimers[n] >= 20) && (slotTimers[n] < 40))
					cycleSlot(n, 4);
				else if ((slotTimers[n] >= 40) && (slotTimers[n] < 60))
					cycleSlot(n, 6);
				else if ((slotTimers[n] >= 60) && (slotTimers[n] < 80))
					cycleSlot(n, 10);
				else {
					slotTimers[n] = -1;
					if (cells[slots[n][0]][slots[n][1]] == 27) {
						Game.dropCapsule(overlay[slots[n][0]][slots[n][1]],
								2816 + (slots[n][0] + offsetX) * 3584 + 1280,
								5632 + (slots[n][1] + offsetY + 1) * 1792);
						cells[slots[n][0]][slots[n][1]] = 0;
						overlay[slots[n][0]][slots[n][1]] = 0;
						isDirty = true;
						AnimatedSprite sprite = new AnimatedSprite(
								Game.sheets[5]);
						sprite.setOrigin(2816 + (slots[n][0] + offsetX)
								* 3584, 5632 + (slots[n][1] + offsetY) * 1792);
						Game.addSprite(sprite);
						Game.score += 1500L;
					}
				}
			}
		}
	}

	/**
	 * Every period ticks, sets the slot's cell to a random type 25-27 other than the current one;
	 * a current 27 and a draw of 27 become 25 + (2+1)%3 = 25.
	 */
	private final void cycleSlot(int slot, int period) {
		if (slotTimers[slot] % period == 0) {
			byte current = cells[slots[slot][0]][slots[slot][1]];
			int next = 25 + Math.abs(Game.random.nextInt() % 3);
			if (next == current)
				next = 25 + Math.abs((next - 25 + 1) % 3);
			cells[slots[slot][0]][slots[slot][1]] = (byte) next;
			isDirty = true;
		}
	}
}
