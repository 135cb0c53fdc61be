/*
 * Draws a fixed level platform as a stack of one-pixel lines in a gradient palette; the platform
 * never moves and reports no grid cells. The type byte packs two shapes: its ones digit selects a
 * horizontal bar or the top end of a vertical bar, and its tens digit selects the bottom end of a
 * vertical bar.
 */
package melteren;

import gamelib.GameObject;

import javax.microedition.lcdui.Graphics;

public class Platform extends GameObject {
	/**
	 * Seven shades, one per row from top to bottom; palette2 is used instead when the level number
	 * ends in 1 or 6.
	 */
	public static final int[] palette1={
		0xFFFF00,
		0xFFDD00,
		0xFFBB00,
		0xFF9900,
		0xFF7700,
		0xFF5500,
		0xFF3300
	};
	public static final int[] palette2={
		0x00FF00,
		0x00EE00,
		0x00CC00,
		0x00aa00,
		0x008800,
		0x006600,
		0x004400,
	};
	public static final byte HORIZONTAL=1;
	public static final byte HORIZONTAL_BIG=2;
	public static final byte VERTICAL_TN=3;
	public static final byte VERTICAL_TL=4;
	public static final byte VERTICAL_TR=5;
	public static final byte VERTICAL_TB=6;
	public static final byte VERTICAL_BN=10;
	public static final byte VERTICAL_BL=20;
	public static final byte VERTICAL_BR=30;
	public static final byte VERTICAL_BB=40;
	

	
	private byte type;
	private byte size;
	private byte level;

	public Platform(int x,int y,byte size,byte type,byte level) {
		super(x, y);
		this.type=type;
		this.size=size;
		this.level=level;
	}
	
	public void move(int dx,int dy) {}
	
	public void draw(Graphics g) {
		draw(g,x,y);
	}
	
	public void draw(Graphics g,int x,int y) {
		g.setClip(0,0,170,182);
		int c=0;
		// Seven rows run from x+5-c to x+size*5-5+c, with the first and last rows one pixel
		// shorter to round the ends. A platform at the left edge starts at x, and one reaching 170
		// runs to the clip edge. For size 10 at x=20, a middle row spans 23 to 67.
		if (type%10==HORIZONTAL) {
			 for(int i=0;i<7;i++) {
				 if (level%10==1 || level%10==6)
					 g.setColor(palette2[i]);
				 else
					 g.setColor(palette1[i]);
				 c=2;
				 if (i==6 || i==0)
					 c=1;
				 if (this.x==0)
					 g.drawLine(x,y+i,x+size*5-5+c,y+i);
				 else if (this.x+size*5>=170)
					 g.drawLine(x+5-c,y+i,170+x,y+i);
				 else
					 g.drawLine(x+5-c,y+i,x+size*5-5+c,y+i);
			 }
		} else if (type%10==HORIZONTAL_BIG) {
			 for(int i=0;i<7;i++) {
				 if (level%10==1 || level%10==6)
					 g.setColor(palette2[i]);
				 else				
					 g.setColor(palette1[i]);
				 c=3;
				 if (i==6 || i==0)
					 c=2;
				 if (this.x==0)
					 g.drawLine(x,y+i,x+size*5-5+c,y+i);
				 else if (this.x+size*5>=170)
					 g.drawLine(x+5-c,y+i,170+x,y+i);
				 else
					 g.drawLine(x+5-c,y+i,x+size*5-5+c,y+i);				 
			 }
		} else {
			// per-column insets of the top and bottom ends of a vertical platform
			int[] top={1,0,0,0,0,1};
			int[] bot={1,0,0,0,0,1};
			// For type 23, the top end takes the VERTICAL_TN shape and the bottom end the
			// VERTICAL_BL shape; negative insets push that end beyond y or beyond the bottom.
			if (type%10==VERTICAL_TN) {
				top=new int[]{1,0,0,0,0,1};
			} else if (type%10==VERTICAL_TL) {
				top=new int[]{6,5,4,3,1,0};
			} else if (type%10==VERTICAL_TR) {
				top=new int[]{0,0,2,3,4,5};
			} else if (type%10==VERTICAL_TB) {
				top=new int[]{-1,-2,-3,-3,-2,-1};
			}	
			if ((type/10)*10==VERTICAL_BN) {
				bot=new int[]{1,0,0,0,0,1};
			} else if ((type/10)*10==VERTICAL_BL) {
				bot=new int[]{6,5,4,3,1,0};
			} else if ((type/10)*10==VERTICAL_BR) {
				bot=new int[]{0,1,2,4,5,6};
			} else if ((type/10)*10==VERTICAL_BB) {
				bot=new int[]{-1,-2,-3,-3,-2,-1};
			}	
			if (type%10==VERTICAL_TL || (type/10)*10==VERTICAL_BL) {
				x++;
			}
			for(int i=0;i<6;i++) {
				if (level%10==1 || level%10==6)
					 g.setColor(palette2[i]);
				 else		
					 g.setColor(palette1[i]);
				// Draws six one-pixel columns from x+2 to x+7, each from y+top[i] to
				// y+size*7-bot[i]-1, so the height is seven pixels per size unit.
				g.drawLine(x+i+2, y+top[i], x+i+2, y+size*7-bot[i]-1);
			}
		}
	}
	
	public int[][] getGridPos(int xgrid,int ygrid) {
		return null;
	}

}
