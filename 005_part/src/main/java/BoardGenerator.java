/*
 * Builds a random brick layout for a grid of 13 rows by 11 columns, stored in cells at index row *
 * 11 + col, with capsuleTypes giving a spawn id plus one for each cell set to 9. generate chooses
 * one of seven layouts and stores its ellipse parameters in static fields, then fills every cell
 * through layoutCell and cellWeight. It then runs markRowEnds on some layouts, followed by
 * placeCapsuleCells, replaceOnes and placeTriples in that order, forces one special cell if none
 * was placed, and ends with assignCapsuleTypes to repair missing types. The static fields and the
 * Random instance are shared by every instance, and the helpers depend on generate having set them
 * first.
 */
import java.util.Random;

public class BoardGenerator {
    static boolean logging = false;
    /**
     * Has 169 entries, of which generate fills indices 0 to 142. layoutCell writes 0 or 1, and
     * later passes overwrite 1s with 9, colorTiles values or placeTriples values.
     */
    public int[] cells = new int[169];

    /**
     * Pairs of {spawn id, weight}. The weights sum to 89 and are matched against a roll from 0 to
     * 100 in pickSpawnType.
     */
    private int[][] spawnWeights = new int[][]{
        {0, 2}, {1, 4}, {2, 4}, {3, 8}, {4, 4}, {5, 25}, {6, 5}, {7, 10}, {8, 5}, {9, 1}, {10, 5}, 
        {12, 3}, {13, 13}
    };
    /**
     * replaceOnes picks uniformly from this list, so 2 and 23 each come up with a chance of 3 in
     * 8.
     */
    public int[] colorTiles = new int[]{2, 2, 2, 23, 23, 23, 16, 25};
    /**
     * Holds a spawn id plus one for each 9 cell; 0 means none is assigned yet.
     */
    public int[] capsuleTypes = new int[169];
    static Random random = new Random();
    
    /**
     * generate sets these for the chosen layout before any cellWeight call reads them.
     */
    static int baseThreshold;
    static int layout;
    static int ellipseA;
    static int ellipseB;
    static int ellipseC;
    static int zoneX1, zoneY1, zoneX2, zoneY2, zoneX3, zoneY3;
    /**
     * Set when placeTriples or the fallback in generate creates a special cell; generate clears it
     * at the start.
     */
    static boolean specialPlaced = false;

    /**
     * A horizontal triple fits when the three cells at col..col+2 are non-empty and below 9, and
     * the three cells in the next row are at most 9. The first cell below is skipped on the last
     * row.
     */
    private boolean fitsHorizontal(int row, int col) {
        if (col + 2 < 11 && this.cells[row * 11 + col] != 0 && this.cells[row * 11 + col + 1] != 0 && this.cells[row * 11 + col + 2] != 0
                && this.cells[row * 11 + col] < 9 && this.cells[row * 11 + col + 1] < 9 && this.cells[row * 11 + col + 2] < 9
                && (row + 1 >= 13 || this.cells[(row + 1) * 11 + col] <= 9)
                && this.cells[(row + 1) * 11 + col + 1] <= 9 && this.cells[(row + 1) * 11 + col + 2] <= 9) {
            return true;
        }
        return false;
    }

    /**
     * Needs row to be at least 2, which placeTriples guarantees. The column and the two rows above
     * must be non-empty and below 9, and the right-hand column must be at most 9 unless col is the
     * last column.
     */
    private boolean fitsVertical(int row, int col) {
        if (this.cells[row * 11 + col] != 0 && this.cells[(row - 1) * 11 + col] != 0 && this.cells[(row - 2) * 11 + col] != 0
                && this.cells[row * 11 + col] < 9 && this.cells[(row - 1) * 11 + col] < 9 && this.cells[(row - 2) * 11 + col] < 9
                && (col + 1 >= 11 || this.cells[row * 11 + col + 1] <= 9 && this.cells[(row - 1) * 11 + col + 1] <= 9 && this.cells[(row - 2) * 11 + col + 1] <= 9)) {
            return true;
        }
        return false;
    }

    private void markVertical(int row, int col, int value) {
        this.cells[row * 11 + col] = value;
        this.cells[(row - 1) * 11 + col] = value;
        this.cells[(row - 2) * 11 + col] = value;
    }

    private void markHorizontal(int row, int col, int value) {
        this.cells[row * 11 + col] = value;
        this.cells[row * 11 + col + 1] = value;
        this.cells[row * 11 + col + 2] = value;
    }

    /**
     * Converts runs of three cells, horizontal or vertical with equal odds, into either a plain
     * block (3 or 18) or a special block chosen by position. Cells already 9 or empty never
     * qualify.
     */
    private void placeTriples() {
        int blocks = 0;
        int limit = randomBetween(2, 6);
        int specials = 0;
        int attempts = 0;
        // Stops when either count reaches the random limit of 2 to 6, or after 100 tries, so fewer
        // triples are placed when few positions fit.
        while (blocks < limit && specials < limit && attempts < 100) {
            attempts++;
            int row = randomBetween(2, 12);
            int col = randomBetween(2, 10);
            if (this.cells[row * 11 + col] == 3) {
                continue;
            }
            if (randomBetween(0, 1) == 0) {
                if (!this.fitsHorizontal(row, col)) {
                    continue;
                }
                // Horizontal specials are 12 below row 6 and 13 otherwise; vertical specials are
                // 14 right of column 5 and 15 otherwise.
                int specialType = row > 6 ? 12 : 13;
                if (randomBetween(0, 1) == 0) {
                    int blockType = randomBetween(0, 1) == 0 ? 3 : 18;
                    this.markHorizontal(row, col, blockType);
                    blocks++;
                    continue;
                }
                this.markHorizontal(row, col, specialType);
                specialPlaced = true;
                specials++;
                continue;
            }
            if (!this.fitsVertical(row, col)) {
                continue;
            }
            int specialType = col > 5 ? 14 : 15;
            if (randomBetween(0, 1) == 0) {
                int blockType = randomBetween(0, 1) == 0 ? 3 : 18;
                this.markVertical(row, col, blockType);
                blocks++;
            } else {
                this.markVertical(row, col, specialType);
                specialPlaced = true;
                specials++;
            }
        }
    }

    /**
     * Returns 1 or 0 for a cell around a centre. Offsets above 5 rows or 6 columns give 0. The
     * weights rise toward the centre, and the result is 1 when their weighted squares beat
     * ellipseC times a threshold jittered by 0 to 49.
     */
    private int cellWeight(int row, int col, int centerRow, int centerCol) {
        if (Math.abs(row - centerRow) > 5) {
            return 0;
        }
        if (Math.abs(col - centerCol) > 6) {
            return 0;
        }
        int threshold = baseThreshold + randomBetween(0, 49);
        // The fold keeps weights small at both ends. A row offset of -5 gives 2, offset 0 gives
        // 12, folded to 10, and offset 5 gives 22, folded to 0.
        int rowWeight = 2 + 2 * (row - centerRow + 5);
        int colWeight = 2 + 2 * (col - centerCol + 6);
        if (rowWeight > 11) {
            rowWeight = 22 - rowWeight;
        }
        if (colWeight > 13) {
            colWeight = 26 - colWeight;
        }
        // With layout 0 at the centre, the weights are 10 and 12 (14 folded), and 100 + 144 = 244
        // beats any threshold from 80 to 183, so the cell is 1. At offsets -5 and -6 both weights
        // are 2, so 8 never does.
        if (ellipseA * rowWeight * rowWeight + ellipseB * colWeight * colWeight > ellipseC * threshold) {
            return 1;
        }
        return 0;
    }

    /**
     * Layouts 1 and 2 combine a top and a bottom centre and keep row 5 empty. Layout 4 uses left
     * and right centres, and layout 5 is the complement of layout 0.
     */
    private int layoutCell(int row, int col) {
        switch (layout) {
            case 0:
                return this.cellWeight(row, col, 5, 6);
            case 1:
                if (row == 5) {
                    return 0;
                }
                return this.cellWeight(row, col, 0, 6) | this.cellWeight(row, col, 11, 6);
            case 2:
                if (row == 5) {
                    return 0;
                }
                return this.cellWeight(row, col, 0, 9) | this.cellWeight(row, col, 11, 9);
            case 3:
                return this.cellWeight(row, col, 2, 9);
            case 4:
                return this.cellWeight(row, col, 5, 10) | this.cellWeight(row, col, 5, 0);
            case 5:
                return 1 - this.cellWeight(row, col, 5, 6);
            case 6:
                // The zone X values are passed as the centre row and the Y values as the centre
                // column.
                return this.cellWeight(row, col, zoneX1, zoneY1) | this.cellWeight(row, col, zoneX2, zoneY2) | this.cellWeight(row, col, zoneX3, zoneY3);
            default:
                return 0;
        }
    }

    /**
     * A cell counts as isolated when it is non-empty and no cell up to two steps away in the same
     * row or column is 9. Capsule cells placed this way are therefore spread apart.
     */
    private boolean isIsolated(int row, int col) {
        if (this.cells[row * 11 + col] == 0) {
            return false;
        }
        if (col + 1 < 11 && this.cells[row * 11 + col + 1] == 9 || col + 2 < 11 && this.cells[row * 11 + col + 2] == 9
                || col - 2 >= 0 && this.cells[row * 11 + col - 2] == 9 || col - 1 >= 0 && this.cells[row * 11 + col - 1] == 9
                || row + 1 < 13 && this.cells[(row + 1) * 11 + col] == 9 || row + 2 < 13 && this.cells[(row + 2) * 11 + col] == 9
                || row - 2 >= 0 && this.cells[(row - 2) * 11 + col] == 9 || row - 1 >= 0 && this.cells[(row - 1) * 11 + col] == 9) {
            return false;
        }
        return true;
    }

    /**
     * Marks 15 to 22 cells as 9 and gives each a spawn id. It scans down from a random index, then
     * up, for a non-empty, non-9, isolated cell, and stops early when neither scan finds one.
     */
    private void placeCapsuleCells() {
        int count = randomBetween(0, 7) + 15;
        int placed = 0;
        while (placed < count) {
            int index;
            int start = randomBetween(0, 168);
            for (index = start; index >= 0; index--) {
                if (this.cells[index] == 9 || this.cells[index] == 0) {
                    continue;
                }
                int row = index / 11;
                int col = index - row * 11;
                if (this.isIsolated(row, col)) {
                    break;
                }
            }
            // The downward scan found nothing, so the scan restarts at the same start and goes up.
            // Reaching the end means the grid has no valid cell left.
            if (index < 0) {
                for (index = start; index < 169; index++) {
                    if (this.cells[index] == 9 || this.cells[index] == 0) {
                        continue;
                    }
                    int row = index / 11;
                    int col = index - row * 11;
                    if (this.isIsolated(row, col)) {
                        break;
                    }
                }
                if (index >= 169) {
                    break;
                }
            }
            placed++;
            int type = this.pickSpawnType();
            this.cells[index] = 9;
            // A pickSpawnType result of -1 is stored as 0 here, and assignCapsuleTypes later
            // replaces it.
            this.capsuleTypes[index] = type + 1;
        }
    }

    /**
     * Both bounds are inclusive. randomBetween(2, 6) returns 2 plus a remainder modulo 5, giving 2
     * to 6.
     */
    static int randomBetween(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Each entry owns the rolls just above the running total. For example, a roll of 30 passes the
     * totals 2, 6, 10, 18 and 22, and falls in 23 to 47, so it returns id 5.
     */
    private int pickSpawnType() {
        int roll = randomBetween(0, 100);
        int total = 0;
        for (int i = 0; i < this.spawnWeights.length; i++) {
            if (roll > total && roll <= total + this.spawnWeights[i][1]) {
                return this.spawnWeights[i][0];
            }
            total += this.spawnWeights[i][1];
        }
        // Rolls of 0 and of 90 to 100 match no entry, so 12 of the 101 possible rolls return -1.
        return -1;
    }

    /**
     * Sets the cell and any orthogonal neighbour still equal to 1. The neighbour above is only
     * changed from row 1 onward, and the left neighbour only from column 1 onward.
     */
    private void fillAdjacent(int row, int col, int value) {
        this.cells[row * 11 + col] = value;
        if (row - 1 > 0 && this.cells[(row - 1) * 11 + col] == 1) {
            this.cells[(row - 1) * 11 + col] = value;
        }
        if (row + 1 < 13 && this.cells[(row + 1) * 11 + col] == 1) {
            this.cells[(row + 1) * 11 + col] = value;
        }
        if (col - 1 > 0 && this.cells[row * 11 + col - 1] == 1) {
            this.cells[row * 11 + col - 1] = value;
        }
        if (col + 1 < 11 && this.cells[row * 11 + col + 1] == 1) {
            this.cells[row * 11 + col + 1] = value;
        }
    }

    /**
     * Sets the cell, the cell above if it is 1, and the two cells diagonally below if they are 1.
     */
    private void fillAdjacentDiagonal(int row, int col, int value) {
        this.cells[row * 11 + col] = value;
        if (row - 1 > 0 && this.cells[(row - 1) * 11 + col] == 1) {
            this.cells[(row - 1) * 11 + col] = value;
        }
        if (row + 1 < 13) {
            if (col - 1 > 0 && this.cells[(row + 1) * 11 + col - 1] == 1) {
                this.cells[(row + 1) * 11 + col - 1] = value;
            }
            if (col + 1 < 11 && this.cells[(row + 1) * 11 + col + 1] == 1) {
                this.cells[(row + 1) * 11 + col + 1] = value;
            }
        }
    }

    /**
     * Each cell equal to 1 has a 1-in-4 chance to start a small colour patch. Cells recoloured by
     * an earlier patch are no longer 1, so the scan skips them.
     */
    private void replaceOnes() {
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 11; col++) {
                if (randomBetween(0, 3) == 0 && this.cells[row * 11 + col] == 1) {
                    int type = this.colorTiles[randomBetween(0, this.colorTiles.length - 1)];
                    if (type == 6 && randomBetween(0, 2) == 0) {
                        type = randomBetween(0, this.colorTiles.length - 1);
                    }
                    if (randomBetween(0, 1) == 0) {
                        this.fillAdjacentDiagonal(row, col, type);
                    } else {
                        this.fillAdjacent(row, col, type);
                    }
                }
            }
        }
    }

    /**
     * Sets the rightmost non-empty cell of each row to 2 and clears its capsule type, so a row end
     * never keeps a 9.
     */
    public void markRowEnds() {
        for (int row = 0; row < 13; row++) {
            for (int col = 10; col >= 0; col--) {
                if (this.cells[row * 11 + col] != 0) {
                    this.cells[row * 11 + col] = 2;
                    this.capsuleTypes[row * 11 + col] = 0;
                    break;
                }
            }
        }
    }

    /**
     * Gives every 9 cell a type whose id is in spawnWeights. Missing or unknown entries are
     * rerolled, and a reroll of -1, stored as 0, becomes 1.
     */
    public void assignCapsuleTypes() {
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 11; col++) {
                if (this.cells[row * 11 + col] == 9) {
                    int known = 0;
                    for (int i = 0; i < this.spawnWeights.length; i++) {
                        if (this.spawnWeights[i][0] + 1 == this.capsuleTypes[row * 11 + col]) {
                            known = 1;
                            break;
                        }
                    }
                    if (this.capsuleTypes[row * 11 + col] == 0) {
                        known = 0;
                    }
                    if (known == 0) {
                        this.capsuleTypes[row * 11 + col] = this.pickSpawnType() + 1;
                        if (this.capsuleTypes[row * 11 + col] == 0) {
                            this.capsuleTypes[row * 11 + col] = 1;
                        }
                    }
                }
            }
        }
    }

    public void generate() {
        // The generator is reseeded from the clock on each call, so layouts differ between runs.
        random.setSeed(System.currentTimeMillis());
        specialPlaced = false;
        layout = randomBetween(0, 6);
        switch (layout) {
            case 0:
                ellipseA = 1;
                ellipseB = 1;
                ellipseC = 1;
                baseThreshold = randomBetween(80, 134);
                break;
            case 1:
                ellipseA = 3;
                ellipseB = 2;
                ellipseC = 2;
                baseThreshold = randomBetween(85, 134);
                break;
            case 2:
                ellipseA = 3;
                ellipseB = 2;
                ellipseC = 2;
                baseThreshold = randomBetween(65, 134);
                break;
            case 3:
                ellipseA = 3;
                ellipseB = 2;
                ellipseC = 2;
                baseThreshold = randomBetween(55, 109);
                break;
            case 4:
                ellipseA = 1;
                ellipseB = 1;
                ellipseC = 1;
                baseThreshold = randomBetween(65, 114);
                break;
            case 5:
                ellipseA = 1;
                ellipseB = 1;
                ellipseC = 1;
                baseThreshold = randomBetween(95, 149);
                break;
            case 6:
                ellipseA = 1;
                ellipseB = 1;
                ellipseC = 1;
                baseThreshold = randomBetween(100, 119);
                
                // retry until the three zone centres are neither too close nor too far apart
                boolean loop = true;
                while (loop) {
                    zoneX1 = randomBetween(0, 10);
                    zoneY1 = randomBetween(0, 12);
                    zoneX2 = randomBetween(0, 10);
                    zoneY2 = randomBetween(0, 12);
                    zoneX3 = randomBetween(0, 10);
                    zoneY3 = randomBetween(0, 12);
                    
                    int span = 12;
                    // With span 12, maxDist is 432 / 5 = 86 and minDist is 288 / 5 = 57. Every
                    // pair of centres must have a squared distance strictly between them; for
                    // example, (0,0) and (6,6) give 72.
                    int maxDist = 3 * span * span / 5;
                    int minDist = 2 * span * span / 5;
                    int dist12 = (zoneX2 - zoneX1) * (zoneX2 - zoneX1) + (zoneY2 - zoneY1) * (zoneY2 - zoneY1);
                    int dist13 = (zoneX3 - zoneX1) * (zoneX3 - zoneX1) + (zoneY3 - zoneY1) * (zoneY3 - zoneY1);
                    int dist23 = (zoneX3 - zoneX2) * (zoneX3 - zoneX2) + (zoneY3 - zoneY2) * (zoneY3 - zoneY2);
                    if (dist12 <= minDist || dist13 <= minDist || dist23 <= minDist || dist12 >= maxDist || dist13 >= maxDist || dist23 >= maxDist) {
                        continue;
                    }
                    loop = false;
                }
                break;
        }
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 11; col++) {
                this.cells[row * 11 + col] = this.layoutCell(row, col);
            }
        }
        // randomBetween(0, 9) > 4 holds for 5 of its 10 values, so these layouts get row ends half
        // of the time.
        if ((layout == 2 || layout == 3 || layout == 5) 
                && randomBetween(0, 9) > 4) {
            markRowEnds();
        } 
        // Capsule cells are placed before recolouring and triples. replaceOnes only changes 1s,
        // and both fit checks need values below 9, so the 9 cells survive both passes.
        placeCapsuleCells();
        replaceOnes();
        placeTriples();
        
        // if no special block was placed, turn a plain brick (1) into one: cell 28 or, failing that,
        // a random cell, up to 254 tries; layout is reused as the attempt counter
        int index = 28;
        layout = 0;
        while (!specialPlaced && this.cells[index] != 1 && layout < 254) {
            index = randomBetween(0, 168);
            layout++;
        }
        // The forced type is 8 or 13, meaning spawn id 7 or 12. Both ids are in spawnWeights, so
        // assignCapsuleTypes keeps them.
        if (!specialPlaced && this.cells[index] == 1) {
            this.cells[index] = 9;
            this.capsuleTypes[index] = 1 + (randomBetween(0, 1) == 0 ? 7 : 12);
            specialPlaced = true;
        }
        // Runs last, so any 9 cell left with type 0 or an unknown type gets a valid one.
        this.assignCapsuleTypes();
        System.out.println("GATA GENERATOR");
    }

    public BoardGenerator() {
    }

}
