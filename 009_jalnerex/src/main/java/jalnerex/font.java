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
		for (int i=0; i<s.length(); i++) // une case de 8 pixels par caractere, comme la police bitmap
			g.drawChar(s.charAt(i),x+i*8+4,y,Graphics.TOP|Graphics.HCENTER);
	}
}
