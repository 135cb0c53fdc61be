/*
 * Holds constant groups of four ints for a dialog body, a score box and seven menu buttons, shared
 * as static fields.
 */
package unnamed;

public class Layout {
	public final static int[] dialogBody = {
			7, 27, 162, 148
	};
	
	public final static int[] scoreBox = {
			105, 72, 64, 20
	};
	
	public final static int[][] menuButtons = {			
			{ 4, 1, 52, 31 },
			{ 59, 1, 59, 31 },
			{ 120, 1, 51, 31 },
			{ 4, 33, 80, 24 },
			{ 4, 60, 80, 24 },
			{ 88, 33, 83, 24 },
			{ 88, 60, 83, 24 }
	};
}
