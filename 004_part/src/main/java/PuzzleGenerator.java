import java.util.Random;

/**
 * PuzzleGenerator — procedurally generates a random tile layout.
 *
 * Cells are indexed as row * {@link #GRID_COLUMNS} + column over
 * {@link #GRID_ROWS} rows, stored in flat int arrays of 169 cells.
 */
public class PuzzleGenerator
{
	private static final int GRID_COLUMNS = 11; // columns in the puzzle grid
	private static final int GRID_ROWS = 13; // rows in the puzzle grid

	static boolean enabled = false;
	public int[] grid; // the generated layout
	static Random random = new Random();
	// {spawn type, weight} pairs; a roll of 0..100 picks the entry whose weight range contains it
	private int[][] spawnTable = {{0, 2}, {1, 4}, {2, 4}, {3, 8}, {4, 4}, {5, 25}, {6, 5}, {7, 10}, {8, 5}, {9, 1}, {10, 5}, {11, 2}, {12, 3}, {13, 13}, {20, 10}};


	// tile values picked at random when replacing cells holding 1
	public int[] colorTiles = {2, 2, 2, 23, 23, 23, 16, 25};


	public int[] overlay; // per-cell value stored alongside cells set to 9

	// ---- Layout parameters ----
	// Set by generate(). layout selects the layout shape and is reused as a
	// retry counter at the end of generate(). The weights and limit scale the
	// distance test in cellWeight(); threshold is its base value.
	static int weightX;
	static int weightY;
	static int curveLimit;
	static int threshold;
	static int anchorAx, anchorAy;
	static int anchorBx, anchorBy;
	static int anchorCx, anchorCy;
	static int layout;

	/**
	 * True if the three cells from (y, x) rightwards lie in the row, are
	 * non-empty and below 9, and the three cells in the next row hold no value above 9.
	 */
	private boolean fitsHorizontal3(int y, int x)
	{
		// Only values 1..8 can take a run. Recolored 16, 23 or 25 cells block it, and so does a
		// value above 9 in the row below.
		if (x + 2 >= GRID_COLUMNS
				|| this.grid[y * GRID_COLUMNS + x] == 0
				|| this.grid[y * GRID_COLUMNS + x + 1] == 0
				|| this.grid[y * GRID_COLUMNS + x + 2] == 0
				|| this.grid[y * GRID_COLUMNS + x] >= 9
				|| this.grid[y * GRID_COLUMNS + x + 1] >= 9
				|| this.grid[y * GRID_COLUMNS + x + 2] >= 9
				//
				|| (y + 1 < GRID_ROWS && this.grid[(y + 1) * GRID_COLUMNS + x] > 9)
				|| (this.grid[(y + 1) * GRID_COLUMNS + (x + 1)] > 9)
				|| (this.grid[(y + 1) * GRID_COLUMNS + (x + 2)] > 9)
				)
			return false;
		return true;
	}

	// True if the three cells from (y, x) upwards are non-empty and below 9,
	// and the cells to their right (if any) hold no value above 9.
	private boolean fitsVertical3(int y, int x)
	{
		// y must be at least 2. placeTriples only passes rows 2..12.
		if (this.grid[y * GRID_COLUMNS + x] == 0
				|| this.grid[(y - 1) * GRID_COLUMNS + x] == 0
				|| this.grid[(y - 2) * GRID_COLUMNS + x] == 0
				|| this.grid[y * GRID_COLUMNS + x] >= 9
				|| this.grid[(y - 1) * GRID_COLUMNS + x] >= 9
				|| this.grid[(y - 2) * GRID_COLUMNS + x] >= 9
				|| (x + 1 < GRID_COLUMNS
				&& (this.grid[y * GRID_COLUMNS + x + 1] > 9
				|| this.grid[(y - 1) * GRID_COLUMNS + x + 1] > 9
				|| this.grid[(y - 2) * GRID_COLUMNS + x + 1] > 9)))
			return false;
		return true;
	}

	// writes value into three cells going up from (row, col)
	private void fillVertical3(int row, int col, int value)
	{
		this.grid[(row * GRID_COLUMNS + col)] = value;
		this.grid[((row - 1) * GRID_COLUMNS + col)] = value;
		this.grid[((row - 2) * GRID_COLUMNS + col)] = value;
	}

	// writes value into three cells going right from (row, col)
	private void fillHorizontal3(int row, int col, int value)
	{
		this.grid[(row * GRID_COLUMNS + col)] = value;
		this.grid[(row * GRID_COLUMNS + 1 + col)] = value;
		this.grid[(row * GRID_COLUMNS + 2 + col)] = value;
	}

	        /** Set once a special run or special cell has been placed. */
static boolean placedSpecial = false;


	        /**
     * Places random horizontal or vertical runs of three cells: either a plain
     * run (3 or 18) or a special run (12-15), which sets {@link #placedSpecial}.
     * Stops once either count reaches the random target or after 100 tries.
     */
    private void placeTriples() {
        // Both counters share one target, and the loop ends as soon as either reaches it.
        int target = randomBetween(2, 6);
        int plainRuns = 0;
        int specialRuns = 0;
        for (int i = 0; plainRuns < target && specialRuns < target && i < 100; i++) {
            // Rows 2..12 keep fitsVertical3 from reading above row 0.
            int j = randomBetween(2, 12);
            int k = randomBetween(2, 10);
            // A cell already holding 3 lies in a plain run.
            if (grid[j * GRID_COLUMNS + k] == 3) {
                continue;
            }
            int kind;
            if (randomBetween(0, 1) == 0) {
                if (!fitsHorizontal3(j, k)) {
                    continue;
                }
                // Horizontal special kind depends on the half of the grid: 12 below row 6, 13
                // otherwise.
                if (j > 6) {
                    kind = 12;
                } else {
                    kind = 13;
                }
                if (randomBetween(0, 1) == 0) {
                    int value = randomBetween(0, 1) == 0 ? 3 : 18;
                    fillHorizontal3(j, k, value);
                    plainRuns++;
                } else {
                    fillHorizontal3(j, k, kind);
                    placedSpecial = true;
                    specialRuns++;
                }
                continue;
            }
            if (!fitsVertical3(j, k)) {
                continue;
            }
            // Vertical special kind: 14 right of column 5, 15 otherwise.
            if (k > 5) {
                kind = 14;
            } else {
                kind = 15;
            }
            if (randomBetween(0, 1) == 0) {
                int value = randomBetween(0, 1) == 0 ? 3 : 18;
                fillVertical3(j, k, value);
                plainRuns++;
                continue;
            }
            fillVertical3(j, k, kind);
            placedSpecial = true;
            specialRuns++;
        }
    }

	        /**
     * Returns 1 if the cell lies within 5 rows and 6 columns of the anchor and
     * its weighted closeness exceeds {@code curveLimit} times a randomized
     * {@code threshold}; 0 otherwise.
     */
    private int cellWeight(int cellX, int cellY, int anchorX, int anchorY) {
        if (Math.abs(cellX - anchorX) > 5) {
            return 0;
        }
        if (Math.abs(cellY - anchorY) > 6) {
            return 0;
        }
        int localThreshold = threshold + randomBetween(0, 49);
        // dx -5..5 maps to tx 2..22, then folds: dx -1 and 0 give 10, and dx 5 gives 0. In the
        // same way ty peaks at 12 for dy -1 and 0 and is 0 at dy 6.
        int tx = 2 + 2 * (cellX - anchorX + 5);
        int ty = 2 + 2 * (cellY - anchorY + 6);
        if (tx > 11) {
            tx = 22 - tx;
        }
        if (ty > 13) {
            ty = 26 - ty;
        }

        // weighted closeness compared to limit * randomized threshold
        int weighted = weightX * tx * tx + weightY * ty * ty;
        // Layout 0 example: at the anchor, 10*10 + 12*12 = 244, which exceeds the largest
        // threshold 134 + 49 = 183. So the anchor cell is always 1.
        if (weighted > curveLimit * localThreshold) {
            return 1;
        }
        return 0;
    }

	        /**
     * Returns the layout value for cell (cellX, cellY) under the current
     * {@link #layout}, combining {@link #cellWeight} over that layout's anchors.
     */
    private int layoutCell(int cellX, int cellY) {
        // Anchors at column 11 sit just outside the grid, so only the left part of their shape
        // lands in it.
        switch (layout) {
            case 0:
                return cellWeight(cellX, cellY, 5, 6);
            case 1:
                // Column 5 stays empty, splitting the two halves.
                if (cellX == 5) {
                    return 0;
                }
                return cellWeight(cellX, cellY, 0, 6)
                        | cellWeight(cellX, cellY, 11, 6);
            case 2:
                if (cellX == 5) {
                    return 0;
                }
                return cellWeight(cellX, cellY, 0, 9) | cellWeight(cellX, cellY, 11, 9);
            case 3:
                return cellWeight(cellX, cellY, 2, 9);
            case 4:
                return cellWeight(cellX, cellY, 5, 10) | cellWeight(cellX, cellY, 5, 0);
            case 5:
                // Inverts the single blob, leaving an empty middle.
                return 1 - cellWeight(cellX, cellY, 5, 6);
            case 6:
                return cellWeight(cellX, cellY, anchorAx, anchorAy)
                        | cellWeight(cellX, cellY, anchorBx, anchorBy)
                        | cellWeight(cellX, cellY, anchorCx, anchorCy);
            default:
                return 0;
        }
    }

    /** True if the cell is not empty and no cell within two steps in its row or column holds 9. */
    private boolean isIsolated(int y, int x) {
        if (this.grid[(y * GRID_COLUMNS + x)] == 0) {
            return false;
        }
        // Diagonal neighbours are not checked. This keeps 9s at least three steps apart along rows
        // and columns.
        if ((x + 1 < GRID_COLUMNS && this.grid[(y * GRID_COLUMNS + x + 1)] == 9)
                || (x + 2 < GRID_COLUMNS && this.grid[(y * GRID_COLUMNS + x + 2)] == 9)
                || (x - 2 >= 0 && this.grid[(y * GRID_COLUMNS + x - 2)] == 9)
                || (x - 1 >= 0 && this.grid[(y * GRID_COLUMNS + x - 1)] == 9)
                || (y + 1 < GRID_ROWS && this.grid[((y + 1) * GRID_COLUMNS + x)] == 9)
                || (y + 2 < GRID_ROWS && this.grid[((y + 2) * GRID_COLUMNS + x)] == 9)
                || (y - 2 >= 0 && this.grid[((y - 2) * GRID_COLUMNS + x)] == 9)
                || (y - 1 >= 0 && this.grid[((y - 1) * GRID_COLUMNS + x)] == 9)) {
            return false;
        }
        return true;
    }

    // marks 15..22 isolated cells as 9 and stores a picked spawn type + 1 for each
    private void placeCapsuleCells() {
        // 15..22 attempts.
        int tries = randomBetween(0, 7) + 15;
        int twenties = 0;

        for (int i = 0; i < tries; i++) {
            int j = randomBetween(0, 168);
            int origin = j;

            // Scans down from a random start, then up from the start. The first nonzero, non-9,
            // isolated cell is used.
            for (; j >= 0; j--) {
                if (this.grid[j] == 9 || this.grid[j] == 0) {
                    continue;
                }
                int row = j / GRID_COLUMNS;
                if (isIsolated(row, j - row * GRID_COLUMNS)) {
                    break;
                }
            }
            if (j < 0) {
                for (j = origin; j < 169; j++) {
                    if (this.grid[j] == 9 || this.grid[j] == 0) {
                        continue;
                    }
                    int row = j / GRID_COLUMNS;
                    if (isIsolated(row, j - row * GRID_COLUMNS)) {
                        break;
                    }
                }
                if (j >= 169) {
                    // If no cell qualifies anywhere, placement ends, even with attempts left.
                    return;
                }
            }
            int k;
            do {
                k = pickSpawnType(); // redraw 20 once more than three 20s were drawn
            } while (k == 20 && twenties > 3);
            if (k == 20)
                twenties++;
            this.grid[j] = 9;
            // The type is stored plus one, so 0 means no entry and type 0 is stored as 1.
            this.overlay[j] = k + 1;
        }

    }

	// random int in [min, max]
	private static final int randomBetween(int min, int max)
	{
		// Inclusive on both ends: randomBetween(2, 6) yields one of 2, 3, 4, 5 or 6.
		return min + Math.abs(random.nextInt()) % (max - min + 1);
	}


	private int pickSpawnType()
	{
		// The weights total 101, matching the 101 possible rolls, so every roll hits an entry. For
		// example, rolls 0..1 give type 0 and rolls 22..46 give type 5.
		int i = randomBetween(0, 100);

		int j = 0;
		for (int k = 0; k < spawnTable.length; k++) {
			if ((i >= j) && (i < j + spawnTable[k][1]))
				return spawnTable[k][0];
			j += spawnTable[k][1];
		}
		return -1;
	}

	// Randomly turns cells holding 1 into patches of a tile value from colorTiles
	private void replaceOnes()
	{
		for (int y = 0; y < GRID_ROWS; y++) {
			for (int x = 0; x < GRID_COLUMNS; x++) {
				// This roll is drawn for every cell, including those not holding 1.
				if (randomBetween(0, 3) == 0){ // 25% chance of 1 to be replaced by color tiles below
					if (this.grid[y * GRID_COLUMNS + x] == 1) {
						int randTile = colorTiles[randomBetween(0, colorTiles.length - 1)]; // get random
						if (randTile == 6)
							if (randomBetween(0, 2) == 0) {
								randTile = randomBetween(0, colorTiles.length - 1);
							}
						int shape = randomBetween(0, 1);
						// half chance for each patch shape
						if (shape == 0){
							// Patches overwrite 1s to the right and below before the scan reaches
							// them, so those cells are never rolled as 1 again.
							setTile2Way(y, x, randTile);
						} else {
							setTile3Way(y, x, randTile);
						}
					}
				}
			}
		}
	}

	// sets the cell and any neighbouring 1 above, below, left and right
	private void setTile3Way(int row, int col, int tile)
	{
		this.grid[row * GRID_COLUMNS + col] = tile;

		if (row - 1 >= 0) {
			if (this.grid[(row - 1) * GRID_COLUMNS + col] == 1) {
				this.grid[(row - 1) * GRID_COLUMNS + col] = tile;
			}
		}
		if (row + 1 < GRID_ROWS) {
			if (this.grid[(row + 1) * GRID_COLUMNS + col] == 1) {
				this.grid[(row + 1) * GRID_COLUMNS + col] = tile;
			}
		}
		if (col - 1 >= 0) {
			if (this.grid[row * GRID_COLUMNS + col - 1] == 1) {
				this.grid[row * GRID_COLUMNS + col - 1] = tile;
			}
		}
		if (col + 1 < GRID_COLUMNS) {
			if (this.grid[row * GRID_COLUMNS + col + 1] == 1) {
				this.grid[row * GRID_COLUMNS + col + 1] = tile;
			}
		}
	}

	// sets the cell and any neighbouring 1 above, below-left and below-right
	private void setTile2Way(int row, int col, int tile)
	{
		this.grid[row * GRID_COLUMNS + col] = tile;
		if (row - 1 >= 0) {
			if (this.grid[(row - 1) * GRID_COLUMNS + col] == 1) {
				this.grid[(row - 1) * GRID_COLUMNS + col] = tile;
			}
		}

		if (row + 1 < GRID_ROWS) {
			if (col - 1 >= 0) {
				if (this.grid[(row + 1) * GRID_COLUMNS + col - 1] == 1) {
					this.grid[(row + 1) * GRID_COLUMNS + col - 1] = tile;
				}
			}
			if (col + 1 < GRID_COLUMNS) {
				if (this.grid[(row + 1) * GRID_COLUMNS + col + 1] == 1) {
					this.grid[(row + 1) * GRID_COLUMNS + col + 1] = tile;
				}
			}
		}
	}

	/**
	 * Sets the rightmost nonzero cell of each row to 2 and clears its overlay. Rows with no
	 * nonzero cell are left unchanged.
	 */
	public final void markRowEdges()
	{
		for (int i = 0; i < GRID_ROWS; i++)
			for (int j = GRID_COLUMNS - 1; j >= 0; j--)
				if (this.grid[(i * GRID_COLUMNS + j)] != 0)
				{
					this.grid[(i * GRID_COLUMNS + j)] = 2;
					this.overlay[(i * GRID_COLUMNS + j)] = 0;
					break;
				}
	}

	// builds a new random layout into grid and overlay
	public final void generate()
	{
		// Reseeded from the clock on each call, so two calls in the same millisecond give the same
		// layout.
		random.setSeed(System.currentTimeMillis());
		placedSpecial = false;
		layout = randomBetween(0, 6);
		switch (layout) {
			case 0:
				weightX = weightY = curveLimit = 1;
				threshold = randomBetween(80, 134);
				break;
			case 1:
				weightX = 3;
				weightY = 2;
				curveLimit = 2;
				threshold = randomBetween(85, 134);
				break;

			case 2:
				weightX = 3;
				weightY = 2;
				curveLimit = 2;
				threshold = randomBetween(65, 134);
				break;

			case 3:
				weightX = 3;
				weightY = 2;
				curveLimit = 2;
				threshold = randomBetween(55, 109);
				break;

			case 4:
				weightX = 1;
				weightY = 1;
				curveLimit = 1;
				threshold = randomBetween(65, 114);
				break;
			case 5:
				weightX = 1;
				weightY = 1;
				curveLimit = 1;
				threshold = randomBetween(95, 149);
				break;

			case 6:
				weightX = 1;
				weightY = 1;
				curveLimit = 1;
				threshold = randomBetween(100, 119);
				int good = 1;
				// retry until all three anchors are neither too close nor too far apart
				while (good != 0)
				{
					anchorAx = randomBetween(0, 10);
					anchorAy = randomBetween(0, 12);
					anchorBx = randomBetween(0, 10);
					anchorBy = randomBetween(0, 12);
					anchorCx = randomBetween(0, 10);
					anchorCy = randomBetween(0, 12);
					int d = 12;
					// With d = 12, max is 3*144/5 = 86 and min is 288/5 = 57. Each squared anchor
					// distance must therefore be 58..85, about 7.6 to 9.2 cells.
					int maxDistance = 3 * d * d / 5;
					int minDistance = 2 * d * d / 5;
					// squared distances between the anchors
					int AB = (anchorBx - anchorAx) * (anchorBx - anchorAx) + (anchorBy - anchorAy) * (anchorBy - anchorAy);
					int AC = (anchorCx - anchorAx) * (anchorCx - anchorAx) + (anchorCy - anchorAy) * (anchorCy - anchorAy);
					int BC = (anchorCx - anchorBx) * (anchorCx - anchorBx) + (anchorCy - anchorBy) * (anchorCy - anchorBy);
					if (AB > minDistance && AC > minDistance && BC > minDistance && (AB < maxDistance) && (AC < maxDistance) && (BC < maxDistance) )
						good = 0;
				}
				break;
		}

		// Only the 143 grid cells are written here. Array cells 143..168 are never written after
		// construction, so they stay 0 and are never chosen for a 9.
		for (int i = 0; i < GRID_ROWS; i++) {
			for (int j = 0; j < GRID_COLUMNS; j++) {
				this.grid[(i * GRID_COLUMNS + j)] = layoutCell(j, i);
				this.overlay[(i * GRID_COLUMNS + j)] = 0;
			}
		}


		// Edge marking runs first, so marked cells hold 2 and replaceOnes, which rewrites only 1s,
		// leaves them alone.
		if (layout == 2 || layout == 3 || layout == 5) {
			if (randomBetween(0, 9) > 4) {
				markRowEdges();
			}
		}
		// Capsules are placed before recoloring. placeTriples runs last and treats recolored 16,
		// 23 and 25 cells as blockers.
		placeCapsuleCells();
		replaceOnes();
		placeTriples();
		// Starts at cell 28 (row 2, column 6). layout now counts retries up to 254 and no longer
		// names the shape chosen above.
		int k = 28;
		layout = 0;
		while ((!placedSpecial) && (this.grid[k] != 1) && (layout < 254))
		{
			k = randomBetween(0, GRID_ROWS * GRID_COLUMNS - 1);
			layout++;
		}
		// If no 1 was found, no special cell is added and placedSpecial stays false.
		if ((!placedSpecial) && (this.grid[k] == 1))
		{
			this.grid[k] = 9;
			// Stores type 12 or 7 in the same plus-one form that placeCapsuleCells uses.
			this.overlay[k] = (1 + (randomBetween(0, 1) != 0 ? 12 : 7));
			placedSpecial = true;
		}
	}

	public PuzzleGenerator()
	{
		this.grid = new int[169];
		this.overlay = new int[169];

	}
}
