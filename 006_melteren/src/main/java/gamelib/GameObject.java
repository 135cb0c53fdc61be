/*
 * Base type for anything in the game with a position, size, motion mode and dying state.
 * Subclasses supply moving, drawing and grid lookup, while the shared public fields let other code
 * read and change state directly. The constructor sets only the position and leaves the size at
 * zero.
 */
package gamelib;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject
{

    // modes and directions
    public static final byte STAND = 0;
    public static final byte JUMP = 1;
    public static final byte FALL = 2;
    public static final byte LAND = 3;
    public static final byte HOVER = 4;
    public static final byte FLY = 5;
    public static final byte APPEAR = 6;
    public static final byte SMILEY = 7;
    /**
     * Direction values 0 to 4 reuse the numbers of the modes STAND to HOVER, so a field's meaning
     * decides which set applies.
     */
    public static final byte LEFT = 0;
    public static final byte RIGHT = 1;
    public static final byte NONE = 2;
    public static final byte UP = 3;
    public static final byte DOWN = 4;
    public static final int GRAVITY = 5;

    // position and size
    public int x;
    public int y;
    public int width;
    public int height;
    
    /**
     * A second offset and size pair, zero unless a subclass sets it, kept apart from the main
     * bounds.
     */
    public int ox = 0, oy = 0;
    public int owidth = 0, oheight = 0;
    
    // state
    public int mode;
    public int jumpCounter;
    public int jumpSpeed = 0;
    
    public boolean isDying = false;
    public boolean isDead = false;
    public int[] dieAnim;

    // ---------------- Function methods ----------------
    public GameObject( int pX, int pY ){ x=pX; y=pY;  width=0; height=0; }
    
    /**
     * Takes deltas, not an absolute position.
     */
    abstract public void move(int dx, int dy);
    abstract public void draw(Graphics g);
    abstract public int[][] getGridPos(int px, int py);
}
