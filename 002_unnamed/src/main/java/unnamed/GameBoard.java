/*
 * Runs an 8x8 match-three board as a state machine with byte-coded states, driven by onTick and
 * onKeyPressed. The gems array holds the logical kinds, and the GemSprite tiles animate them.
 * matchAt (through removeMatches) and useBonus write cells to clear into matchGrid, and endTurn
 * and collapseColumns read it. A turn moves through select (5, 6), swap (7), shrink (8), collapse
 * (9) and refill (10), then back to 5, or round 8 to 10 again when refills form new runs. load
 * must run before reset, because reset works on the tiles and grids that load allocates.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends Entity {
	private static final int boardSize = 8;
	
	/**
	 * Indexed by min(run length, 6) - 1. Only runs of three or more score, so a run of 3 gives 10
	 * and a run of 6 or more gives 50.
	 */
	private static final byte[] matchScores = { 0, 0, 10, 20, 30, 50 };
	/**
	 * Indexed by min(comboCount, 9) - 1 when a turn settles: one match scores 0, two score 10, and
	 * nine or more score 200.
	 */
	private static final short[] comboScores = { 0, 10, 20, 30, 50, 70, 100, 150, 200 };
	/**
	 * Percent of total time granted when a turn settles, indexed by min(comboCount, 4) - 1. For
	 * example, three matches give 3 percent.
	 */
	private static final byte[] timeBonuses = { 0, 2, 3, 5 };
	
	private GameScreen game;
	private TimeBar timer;
	
	private int cellSize;
	
	private int cursorRow;
	
	private int cursorCol;
	/**
	 * Origin cell of the swap being tried; the cursor holds the target.
	 */
	private int swapRow;
	
	private int swapCol;
	private GemSprite[][] tiles;
	private GemSprite selectedTile;
	/**
	 * Logical gem kinds per cell. Swap and collapse code updates both this and the tiles.
	 */
	private byte[][] gems;
	/**
	 * Per-cell mark of gems to clear, holding the gem kind or KIND_EMPTY. removeMatches and
	 * findMove both clear it first.
	 */
	private byte[][] matchGrid;
	private boolean swapped;
	/**
	 * Rows removed per column by the last collapse, which refillColumns fills from the top.
	 */
	private byte[] columnHeights;
	/**
	 * Largest of columnHeights; it sizes the collapse and refill waits at 100 ms per row.
	 */
	private int maxColumnHeight;
	/**
	 * True only for the first collapse after a swap, which waits 1000 ms instead of 250.
	 */
	private boolean needsCollapse;
	/**
	 * Matches found since the last swap, cascades included; it drives the combo score and the time
	 * bonus.
	 */
	private byte comboCount;
	/**
	 * Number of endTurn calls since the swap; the first comes from the swap itself.
	 */
	private byte chainLength;
	
	private static Image bonusImage;
	/**
	 * Index 0 stays null. The level is raised before the lookup, so only indexes 1 to 3 are shown,
	 * for bonus levels 2 to 4.
	 */
	private static TimedAnimation[] bonusSprites;
	/**
	 * Cells still to clear in the current bonus, set to bonusLevel * 5.
	 */
	private byte bonusCountdown;
	/**
	 * Set to 1 by reset and raised by one per bonus up to 4; it also gives the per-cell bonus
	 * score in tens.
	 */
	private byte bonusLevel;
	
	/**
	 * Checkerboard colours, set in load and used for the tiles and by paintCell.
	 */
	public static int lightColor;
	public static int darkColor;
	
	public GameBoard(GameScreen game, TimeBar timer, int cellSize) {
		this.game = game;
		this.timer = timer;
		this.cellSize = cellSize;
	}
	
	private void setAllTiles(byte state) {
		for(int row = 0; row < boardSize; row++) {
			for(int col = 0; col < boardSize; col++) {
				tiles[row][col].setState(state);
			}
		}
	}
	
	/**
	 * Enters cursor state 5 with the selection on centre cell (3, 3). timer.stop sets TimeBar's
	 * stopped flag, which is what lets elapsed time advance in TimeBar.onTick in modes other than
	 * 0.
	 */
	private void resetCursor() {
		setState((byte) 5);
		
		int center = 3;
		
		cursorCol = center;
		cursorRow = center;
		
		selectedTile = tiles[cursorRow][cursorCol];
		selectedTile.setBlinking(true);
		
		timer.stop();
	}
	
	private byte randomGem() {
		return (byte) resourceLoader.randomInt(7);
	}
	
	/**
	 * Used when no move is left. In state 11, onTick waits 2000 ms and then refills the board or
	 * finishes the round.
	 */
	private void clearSelection() {
		setState((byte) 11);
		setAllTiles((byte) 8);
		if(selectedTile != null) {
			selectedTile.setBlinking(false);
		}
	}
	
	private void fillBoard() {
		setState((byte) 1);
		// Regenerates the whole board until it has no ready-made run of three and at least one
		// swap that makes one.
		while(true) {						
			for(int row = 0; row < boardSize; row++) {
				for(int col = 0; col < boardSize; col++) {
					byte gem = randomGem();
					tiles[row][col].setKind(gem, GemSprite.STATE_HIDDEN);
					gems[row][col] = gem;
				}
			}
			// With remove false nothing is marked or scored; any run start counts.
			if(removeMatches(false) > 0) {
				continue;
			}			
			int[] move = findMove();
			if(move[0] == 0) {
				continue;
			} else {
				break;
			}
		}
		setState((byte) 2);
	}
	
	/**
	 * Counts the run of equal kinds starting at (row, col), going right or, when vertical, down,
	 * and reports whether it reaches three. Empty cells never match. With remove set, it marks the
	 * run in matchGrid, scores it and updates longestLine.
	 */
	private boolean matchAt(int row, int col, boolean vertical, boolean remove) {
		int count = 1;
		byte gem = gems[row][col];
		
		if(gem == GemSprite.KIND_EMPTY) {
			return false;
		}
		
		boolean hasMatch = false;
		
		for(int i = (vertical ? row : col) + 1; i < boardSize; i++) {
			int newRow = vertical ? i : row;
			int newCol = vertical ? col : i;
			if(gems[newRow][newCol] != gem) {
				break;
			} else {
				// The start and next cells both carry the same mark only when this is the tail of
				// a run counted from an earlier cell. Stopping here keeps a run of 4 at columns 0
				// to 3 from scoring again as a run of 3 from column 1.
				if(matchGrid[row][col] != GemSprite.KIND_EMPTY) {
					if(matchGrid[row][col] == matchGrid[newRow][newCol]) {
						break;
					}
				}
				count++;
			}
		}
		
		if(count >= 3) {
			hasMatch = true;
			if(remove) {
				for(int i = 0; i < count; i++) {
					int newRow = row;
					int newCol = col;
					if(vertical) {
						newRow += i;
						newCol += 0;
					} else {
						newRow += 0;
						newCol += i;
					}
					matchGrid[newRow][newCol] = gem;
				}
				game.addScore(matchScores[Math.min(count, matchScores.length) - 1]);
				if(count > game.longestLine) {
					game.longestLine = count;
				}
			}
		}
		return hasMatch;
	}
	
	/**
	 * Scans every cell for horizontal and vertical runs starting there and returns how many cells
	 * start at least one. The count is per run start, not per gem; with removeGems false, a run of
	 * four counts twice because nothing is marked.
	 */
	private int removeMatches(boolean removeGems) {
		int matches = 0;
		
		clearGrid(matchGrid);
		
		for(int row = 0; row < boardSize; row++) {
			for(int col = 0; col < boardSize; col++) {
				boolean horizontal = matchAt(row, col, false, removeGems);
				boolean vertical = matchAt(row, col, true, removeGems);
				if(horizontal || vertical) {
					matches++;
				}
			}
		}
		
		// Only real removals feed the combo and the match statistic.
		if(removeGems) {
			comboCount += matches;
			game.matches += matches;
		}
		return matches;
	}
	
	/**
	 * onKeyPressed has already stepped the cursor one cell from swapRow/swapCol, so the cursor may
	 * be off the board. A valid target is swapped in gems and tested with removal, which marks and
	 * scores its runs at once. Without a match the gems swap straight back, and onTick waits 1100
	 * ms instead of 550 before cancelling. An off-board or empty target restores the cursor and
	 * cancels.
	 */
	private void trySwap() {
		setState((byte) 7);
				
		game.totalMoves++;
		
		// These are reset before removeMatches adds this swap's matches.
		comboCount = 0;
		chainLength = 0;
		needsCollapse = true;
		
		if(cursorRow >= 0 && cursorRow < boardSize) {
			if(cursorCol >= 0 && cursorCol < boardSize) {
				if(!tiles[cursorRow][cursorCol].isEmpty()) {
					swapGems(gems, swapRow, swapCol, cursorRow, cursorCol);
					swapped = removeMatches(true) > 0;
					
					GemSprite swapTile = tiles[swapRow][swapCol];
					GemSprite cursorTile = tiles[cursorRow][cursorCol];
					
					swapTile.startMove(swapped, cursorRow, cursorCol);
					cursorTile.startMove(swapped, swapRow, swapCol);
					
					if(!swapped) {
						swapGems(gems, cursorRow, cursorCol, swapRow, swapCol);						
						if(!timer.canWarn()) {
							resourceLoader.playSound(2, false);
							resourceLoader.showAlert(GameScreen.errorType);							
						}						
					}					
					return;
				}
			}
		}
		cursorRow = swapRow;
		cursorCol = swapCol;
		cancelSwap();
	}
	
	/**
	 * Sets the tile under the current cursor and the originally selected tile standing. Callers
	 * therefore call it before moving the cursor back, as onTick does; trySwap restores the cursor
	 * first because its target may be off the board.
	 */
	private void cancelSwap() {
		setState((byte) 5);
		tiles[cursorRow][cursorCol].setState(GemSprite.STATE_STANDING);
		selectedTile.setState(GemSprite.STATE_STANDING);
		selectedTile.setBlinking(true);
		game.cancelledSwaps++;
	}
	
	/**
	 * Marks one unmarked cell for removal. It scans down each column from a random start, wrapping
	 * to the next column and back to (0, 0); if every cell is already marked, it marks none. A
	 * marked cell scores bonusLevel * 10, and the countdown drops either way.
	 */
	private void useBonus() {
		setState((byte) 12);
		
		int startRow = resourceLoader.randomInt(boardSize);
		int startCol = resourceLoader.randomInt(boardSize);
		int row = startRow;
		int col = startCol;
		
		while(matchGrid[row][col] != GemSprite.KIND_EMPTY) {
			if(++row >= boardSize) {
			 	row = 0;
			 	if(++col >= boardSize) {
			 		col = 0;
			 	}
			}
			if(row == startRow && col == startCol) {
				break;
			}
		}
		if(matchGrid[row][col] == GemSprite.KIND_EMPTY) {
			matchGrid[row][col] = gems[row][col];
			tiles[row][col].setState(GemSprite.STATE_SHRINKING);
			game.addScore(bonusLevel * 10);
		}
		bonusCountdown--;
	}
	
	/**
	 * Starts shrinking every marked cell; onTick state 8 then waits before collapseColumns. Calls
	 * after a refill count as cascades in the statistics, while the call from a swap only adds to
	 * chainLength.
	 */
	private void endTurn(boolean fromSwap) {
		setState((byte) 8);
		
		for(int row = 0; row < boardSize; row++) {
			for(int col = 0; col < boardSize; col++) {
				if(matchGrid[row][col] != GemSprite.KIND_EMPTY) {
					tiles[row][col].setState(GemSprite.STATE_SHRINKING);
				}
			}
		}
		chainLength++;
		if(!fromSwap) {
			if(chainLength > game.longestCascade) {
				game.longestCascade = chainLength;
			}
			game.cascades++;
		}
		if(swapped) {
			if(!timer.canWarn()) {
				resourceLoader.playSound(0, false);
				resourceLoader.showAlert(GameScreen.confirmType);
			}
		}
	}
	
	/**
	 * Walks each column bottom-up in alternating runs. Unmarked cells below any removal stay,
	 * marked cells add to columnHeight, and unmarked cells above drop by the height counted so
	 * far. Bottom-up order means each source cell is read before anything is written over it.
	 * Example: marks at rows 6, 5 and 3 move row 4 to row 6 and rows 2 to 0 down to rows 5 to 3,
	 * then empty the top three rows.
	 */
	private void collapseColumns() {
		setState((byte) 9);

		maxColumnHeight = 0;
		
		for(int col = 0; col < boardSize; col++) {
			int row = boardSize - 1;
			byte columnHeight = 0;
			while(row >= 0) {
				while(row >= 0 && matchGrid[row][col] == GemSprite.KIND_EMPTY) {
					row--;
				}
				while(row >= 0 && matchGrid[row][col] != GemSprite.KIND_EMPTY) {
					row--;
					columnHeight++;
				}
				while(row >= 0 && matchGrid[row][col] == GemSprite.KIND_EMPTY) {
					int newRow = row + columnHeight;
					
					byte gem = gems[row][col];
					
					tiles[newRow][col].startFalling(columnHeight, gem);
					gems[newRow][col] = gem;
					
					row--;
				}
			}
			for(int i = 0; i < columnHeight; i++) {
				tiles[i][col].setKind(GemSprite.KIND_EMPTY, GemSprite.STATE_EMPTY);
				gems[i][col] = GemSprite.KIND_EMPTY;
			}
			columnHeights[col] = columnHeight;
			if(columnHeight > maxColumnHeight) {
				maxColumnHeight = columnHeight;
			}			
		}
		needsCollapse = false;
	}
	
	/**
	 * Drops new random gems into the rows that collapseColumns emptied. Unlike fillBoard, these
	 * may form runs, which onTick state 10 clears as a cascade.
	 */
	private void refillColumns() {
		setState((byte) 10);
				
		for(int col = 0; col < boardSize; col++) {
			for(int row = 0; row < columnHeights[col]; row++) {
				byte gem = randomGem();
				tiles[row][col].startFalling(columnHeights[col], gem);
				gems[row][col] = gem;
			}
		}
	}
	
	/**
	 * Tests whether swapping (row, col) with its right neighbour, or with the cell below when
	 * vertical, creates a run. It swaps in gems, checks run starts in windows around the pair,
	 * then swaps back. The windows cover every run of three through either moved cell. A pair that
	 * would leave the board returns false.
	 */
	private boolean hasMoveAt(boolean vertical, int row, int col) {
		boolean hasMove = false;
		int newRow = vertical ? row + 1 : row;
		int newCol = vertical ? col : col + 1;
		if(newRow < boardSize && newCol < boardSize) {
			int min = 0;
			int max = boardSize - 1;
			
			int shift = 2;
			
			swapGems(gems, row, col, newRow, newCol);
			
			int minRow = Math.max(row - shift, min);
			int maxRow = Math.min(row + (vertical ? 3 : shift), max);
			int maxCol = Math.min(col + (vertical ? 1 : shift), max);
			
			for(int i = minRow; i <= maxRow; i++) {
				for(int j = col; j <= maxCol; j++) {
					if(matchAt(i, j, true, false)) {
						hasMove = true;
						break;
					}
				}
			}
			if(!hasMove) {
				int minCol = Math.max(col - shift, min);
				int maxCol2 = Math.min(col + (vertical ? shift : 3), max);
				
				int maxRow2 = Math.min(row + (vertical ? shift : 1), max);
								
				for(int i = row; i <= maxRow2; i++) {
					for(int j = minCol; j <= maxCol2; j++) {
						if(matchAt(i, j, false, false)) {
							hasMove = true;
							break;
						}
					}
				}
			}
			swapGems(gems, newRow, newCol, row, col);
		}
		return hasMove;
	}
	
	/**
	 * Returns {kind, row, col} for the first move found in row-major order, trying the downward
	 * swap before the rightward one at each cell. Kind 2 means swap down, 1 swap right, and 0
	 * none, in which case row and col both end at 8.
	 */
	private int[] findMove() {
		// matchAt reads matchGrid even with remove false, so leftover marks could cut runs short.
		clearGrid(matchGrid);
		int[] move = new int[3];
		move[0] = 0;
		move[1] = 0;
		while(move[1] < boardSize) {
			move[2] = 0;
			while(move[2] < boardSize) {
				if(hasMoveAt(true, move[1], move[2])) {
					move[0] = 2;
					return move;
				}
				if(hasMoveAt(false, move[1], move[2])) {
					move[0] = 1;
					return move;
				}
				move[2]++;
			}
			move[1]++;
		}
		return move;
	}
	
	private void swapGems(byte[][] grid, int row1, int col1, int row2, int col2) {
		byte temp = grid[row1][col1];
		grid[row1][col1] = grid[row2][col2];
		grid[row2][col2] = temp;
	}
	
	private void clearGrid(byte[][] grid) {
		for(int row = 0; row < boardSize; row++) {
			for(int col = 0; col < boardSize; col++) {
				grid[row][col] = GemSprite.KIND_EMPTY;
			}
		}		
	}
	
	/**
	 * A cell is light when its row and column parity match, the same checkerboard that load gives
	 * the tiles. State 7 uses this to repaint the squares under the two moving gems.
	 */
	private void paintCell(Graphics g, int row, int col) {
		boolean colColor = col % 2 == 0;
		boolean rowColor = row % 2 == 0;
		boolean cellColor = colColor ? rowColor : !rowColor;
		
		int x = super.left + col * cellSize;
		int y = super.top + row * cellSize;
		
		g.setColor(cellColor ? lightColor : darkColor);
		g.fillRect(x, y, cellSize, cellSize);
	}

	/**
	 * Tile positions and bonus sprite centring use left, top, width and height as they stand now,
	 * so bounds must be set before load.
	 */
	public void load() throws IOException {
		lightColor = 0x765E46;
		darkColor = 0x393129;
		
		tiles = new GemSprite[boardSize][boardSize];
		
		for(byte row = 0; row < tiles.length; row++) {
			boolean rowColor = row % 2 == 0;
			for(byte col = 0; col < tiles[row].length; col++) {
				GemSprite gem = new GemSprite(this, row, col, super.top);
				
				gem.setBounds((short) (super.left + col * cellSize), 
						  (short) (super.top + row * cellSize), 
						  (short) cellSize, (short) cellSize);
				
				gem.color = rowColor ? lightColor : darkColor;
				
				gem.load();
				
				tiles[row][col] = gem;
				rowColor = !rowColor;
			}
		}
		
		gems = new byte[boardSize][boardSize];
		matchGrid = new byte[boardSize][boardSize];
		columnHeights = new byte[boardSize];
		
		// The static bonus strip is built only once. Its width splits into three columns, one per
		// shown level, and its height into six frames stepped downward 150 ms apart.
		if(bonusImage == null) {
			bonusImage = resourceLoader.loadImage("/" + StringTable.localeCode() + "bonus.png");
			bonusSprites = new TimedAnimation[4];
			bonusSprites[0] = null;
			short spriteWidth = (short) (bonusImage.getWidth() / (bonusSprites.length - 1));
			short spriteHeight = (short) (bonusImage.getHeight() / 6);
			short spriteLeft = (short) (super.left + (width - spriteWidth) / 2);
			short spriteTop = (short) (super.top + (height - spriteHeight) / 2);
			for(int i = 1; i < bonusSprites.length; i++) {
				byte frames = 6;
				short startX = (short) (spriteWidth * (i - 1));
				short startY = 0;
				short stepX = 0;
				short stepY = spriteHeight;
				long delay = 150;
				boolean loop = true;
				bonusSprites[i] = new TimedAnimation(bonusImage, 
						spriteLeft, spriteTop, spriteWidth, spriteHeight, 
						frames,	startX, startY, stepX, stepY, delay, loop);
			}
		}
	}
	
	/**
	 * fillBoard leaves state 2; onTick then moves to state 3 after 2000 ms and to cursor state 5
	 * after another 2000 ms.
	 */
	public void reset(byte newState) {
		setState((byte) 0);
		setAllTiles(GemSprite.STATE_HIDDEN);
		clearGrid(gems);
		fillBoard();
		bonusCountdown = 0;
		bonusLevel = 1;
	}
	
	public void markDirty() {
		super.markDirty();
		for(int row = 0; row < tiles.length; row++) {
			for(int col = 0; col < tiles[row].length; col++) {
				tiles[row][col].markDirty();
			}
		}
	}
	
	public void paintContent(Graphics g) {
		if(getState() == 7) {
			paintCell(g, swapRow, swapCol);
			paintCell(g, cursorRow, cursorCol);
		}
		for(int row = 0; row < tiles.length; row++) {
			for(int col = 0; col < tiles[row].length; col++) {
				tiles[row][col].paintGem(g);
			}
		}
		if(super.dirty) {
			g.setColor(0x404040);
			g.drawRect(super.left - 1, super.top - 1, width + 1, height + 1);
			super.dirty = false;
		}
	}
	
	/**
	 * Advances the board's states by the time spent in the current state, then ticks every tile,
	 * whatever the state.
	 */
	public void onTick(long currentTime) {
		long elapsed = currentTime - super.stateTime;
		switch(getState()) {
			case 7: {
				// A kept swap waits 550 ms and a rejected one 1100 ms before the tiles settle.
				int swapDelay = 400 + 150;
				if(elapsed > (swapped ? swapDelay : swapDelay * 2)) {
					if(swapped) {
						GemSprite swapTile = tiles[swapRow][swapCol];
						selectedTile = tiles[cursorRow][cursorCol];
						
						// The tiles take their kinds from gems, which trySwap has already swapped.
						swapTile.setKind(gems[swapRow][swapCol], GemSprite.STATE_STANDING);
						selectedTile.setKind(gems[cursorRow][cursorCol], GemSprite.STATE_STANDING);

						endTurn(true);
					} else {
						cancelSwap();
						cursorRow = swapRow;
						cursorCol = swapCol;
					}
				}
				break;
			}
			case 8:
				if(elapsed > (needsCollapse ? 1000 : 250)) 	collapseColumns();
				break;
			case 5:
				// After 15 seconds idle with the hint setting on, the pair for the first move
				// found blinks.
				if(elapsed > 15000 && resourceLoader.getSaveStore().isFlagSet(SaveStore.hintSlot)) {
					int[] move = findMove();
					if(move[0] != 0) {
						int row = move[1];
						int col = move[2];
						tiles[row][col].setBlinkState(true, true);
						// Kind 1 pairs with the right neighbour and kind 2 with the cell below;
						// the first cell gets a different blink flag.
						switch(move[0]) {
							case 1:
								tiles[row][col + 1].setBlinkState(true, false);
								break;
							case 2:
								tiles[row + 1][col].setBlinkState(true, false);
								break;
						}
					}
					setState((byte) 5);
				}
				break;
			case 3:
				if(elapsed > 2000) {
					resetCursor();
				}
				break;
			case 11:
				if(elapsed > 2000) {
					// In mode 0 a stuck board ends the round; other modes deal a fresh board.
					if(game.mode != 0) {
						fillBoard();
					} else {
						game.finishRound();
					}
				}
				break;
			case 2:
				if(elapsed > 2000) {
					setState((byte) 3);
					setAllTiles(GemSprite.STATE_WAITING);
				}
				break;
			case 10: {
					// The refill falls last maxColumnHeight * 100 ms. After that, any new run
					// starts a cascade, and 150 ms without one settles the turn.
					long delta = elapsed - maxColumnHeight * 100;
					if(delta > 0) {
						if(removeMatches(true) > 0) {
							endTurn(false);
						} else if(delta > 150) {
							if(comboCount > 0) {
								// Example: comboCount 3 gives timeBonuses[2] = 3 percent and
								// comboScores[2] = 20 points.
								int comboLevel = Math.min(comboCount, timeBonuses.length);
								byte comboValue = timeBonuses[comboLevel - 1];
								timer.addTime(comboValue);							
							}
							if(comboCount > 0) {
								int comboLevel = Math.min(comboCount, comboScores.length);
								int comboValue = comboScores[comboLevel - 1];
								game.addScore(comboValue);
							}
							clearGrid(matchGrid);
							int[] move = findMove();
							if(move[0] == 0) {
								game.noMoveCount++;
								game.showMessage(StringTable.noMoves);
								clearSelection();
							} else  if(game.barPercent > 98) {
								if(bonusLevel < 4) {
									bonusLevel++;
								}
								// Level 2 clears 10 cells at 20 points each; level 4, the cap,
								// clears 20 at 40.
								bonusCountdown = (byte) (bonusLevel * 5);
								TimedAnimation bonusSprite = bonusSprites[bonusLevel - 1];
								if(bonusSprite != null) {
									game.showPopup(bonusSprite);
								}
								useBonus();
								resourceLoader.playSound(5, false); // bonus
							} else {
								setState((byte) 5);
								selectedTile.setBlinking(true);
							}
						}						
					}
				}
				break;
			// While the countdown lasts, another cell is picked once more than 250 ms have passed
			// in state 12. Afterwards the timer restarts and the marked cells collapse like a
			// normal turn, except in demo mode, where the round ends.
			case 12:
				if(elapsed > 250) {
					if(bonusCountdown > 0) {
						useBonus();
					} else if(resourceLoader.demo) {
						game.finishRound();
					} else {
						comboCount = 0;
						chainLength = 0;
						timer.start(false);
						game.hideMessage();
						collapseColumns();
					}
				}
				break;
			case 9:
				// Waits for the collapse falls plus 100 ms before refilling.
				if(elapsed > maxColumnHeight * 100 + 100) {
					refillColumns();
				}
				break;
		}
		
		for(int row = 0; row < boardSize; row++) {
			for(int col = 0; col < boardSize; col++) {
				tiles[row][col].onTick(currentTime);
			}
		}
	}
	
	/**
	 * In state 5, arrows move the cursor with wrap-around (left from column 0 goes to column 7),
	 * and FIRE on a non-empty cell selects it into state 6. In state 6, FIRE deselects. An arrow
	 * records the origin and steps the cursor without wrapping, and trySwap rejects an off-board
	 * target.
	 */
	public void onKeyPressed(int keyCode) {
		int action = resourceLoader.getGameAction(keyCode);
		
		switch(getState()) {
			case 5:
				if(action == Canvas.LEFT) {
					cursorCol = cursorCol > 0 ? cursorCol - 1 : boardSize - 1;
				} else if(action == Canvas.RIGHT) {
					cursorCol = (cursorCol + 1) % boardSize;
				} else if(action == Canvas.UP) {
					cursorRow = cursorRow > 0 ? cursorRow - 1 : boardSize - 1;
				} else if(action == Canvas.DOWN) {
					cursorRow = (cursorRow + 1) % boardSize;
				}
				
				selectedTile.setBlinking(false);				
				selectedTile = tiles[cursorRow][cursorCol];
				selectedTile.setBlinking(true);
								
				if(action == Canvas.FIRE && !selectedTile.isEmpty()) {
					selectedTile.setState(GemSprite.STATE_SPINNING);
					setState((byte) 6);
				}
				break;
			case 6:
				if(action == Canvas.FIRE) {
					setState((byte) 5);
					selectedTile.setState(GemSprite.STATE_STANDING);
				} else {
					swapRow = cursorRow;
					swapCol = cursorCol;
					
					selectedTile.setBlinking(false);
					
					if(action == Canvas.LEFT) {
						cursorCol--;
						trySwap();
					} else if(action == Canvas.RIGHT) {
						cursorCol++;
						trySwap();
					} else if(action == Canvas.UP) {
						cursorRow--;
						trySwap();
					} else if(action == Canvas.DOWN) {
						cursorRow++;
						trySwap();
					}
				}
				break;
		}
	}
	
	/**
	 * Passes the pause change on to every tile.
	 */
	public void setPaused(boolean paused, long pauseTime) {
		super.setPaused(paused, pauseTime);
		for(int row = 0; row < boardSize; row++) {
			for(int col = 0; col < boardSize; col++) {
				tiles[row][col].setPaused(paused, pauseTime);
			}
		}		
	}
	
	public void pause(long pauseTime) {
		super.pause(pauseTime);
		for(int row = 0; row < boardSize; row++) {
			for(int col = 0; col < boardSize; col++) {
				tiles[row][col].pause(pauseTime);
			}
		}
	}
}
