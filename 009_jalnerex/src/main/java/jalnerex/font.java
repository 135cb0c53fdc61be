package jalnerex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ======================================================================================================
//
// 								   FONT (police systeme)
//
// ======================================================================================================
class font
{
	Font f;

	public font()
	{
		f = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
	}

	// x,y = coin haut gauche du texte
	public void print(Graphics g, int x, int y, String s)
	{
		g.setClip(0,0,176,208);
		g.setFont(f);
		g.setColor(255,255,255);
		g.drawString(s,x,y,Graphics.TOP|Graphics.LEFT);
	}
}
