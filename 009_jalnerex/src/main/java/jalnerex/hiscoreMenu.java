/*
 * Keeps a table of nofHiscores names and scores in record 1 of the "jalnerex_hs" record store,
 * places a new score in it, lets the player type a three-letter name, and paints the table. The
 * constructor fills the default rows, loads the stored table, and shifts lower rows down to open a
 * row for the new score. run is then called once per frame with key flags until it returns true;
 * the third confirmed letter writes the whole table back through save. paint draws from the same
 * arrays, showing the name while it is being typed.
 */
package jalnerex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// ======================================================================================================
//
// 								   HISCORES (tableau en RMS + saisie du nom)
//
// ======================================================================================================
class hiscoreMenu
{
	private static final String	STORE = "jalnerex_hs";
	/**
	 * Both the typing loop and entering() stop after this many confirmed letters, matching the
	 * three-letter name array.
	 */
	private static final int	NAMELENGTH = 3;

	int nofHiscores;
	int width;
	int height;
	String[] names;
	int[] scores;
	int newPos = -1;	// rang du nouveau score (-1 = pas de nouveau score)
	char[] name = {'A','A','A'};
	int letter = 0;		// lettre en cours de saisie
	font myfont = new font();

	public hiscoreMenu(int nofHiscores, int newScore, int width, int height)
	{
		this.nofHiscores = nofHiscores;
		this.width = width;
		this.height = height;
		names = new String[nofHiscores];
		scores = new int[nofHiscores];
		for (int i=0; i<nofHiscores; i++)
		{
			names[i] = "---";
			scores[i] = 0;
		}
		// The defaults stay in place for any row that load does not read.
		load();

		// le nouveau score entre-t-il dans le tableau ?
		if (newScore>=0)
		{
			// The scan moves past every row whose score is greater than or equal to the new one,
			// so a tie ranks below the stored score. For example, scores {500, 300, 300, 0} with
			// newScore 300 stop at newPos 3. If every row is passed, the score does not enter the
			// table and newPos becomes -1.
			for (newPos=0; newPos<nofHiscores && newScore<=scores[newPos]; newPos++) {}
			if (newPos<nofHiscores)
			{
				// Rows are copied from the bottom up so that each row is read before it is
				// overwritten, and the last row drops off. names[newPos] keeps the name that was
				// shifted down until entry finishes, while paint shows the typed letters in its
				// place.
				for (int i=nofHiscores-1; i>newPos; i--)
				{
					names[i] = names[i-1];
					scores[i] = scores[i-1];
				}
				scores[newPos] = newScore;
			}
			else
				newPos = -1;
		}
	}

	boolean entering()
	{
		// Entry lasts only while a row was opened and fewer than NAMELENGTH letters are confirmed;
		// after the third letter, letter equals 3 and stays there.
		return newPos>=0 && letter<NAMELENGTH;
	}

	// true quand le joueur quitte le tableau
	public boolean run(boolean left, boolean right, boolean fire, boolean menuLeft, boolean menuRight, boolean menuLeft2, boolean menuRight2)
	{
		// Outside name entry, only the soft keys leave the table; fire does nothing here.
		if (!entering())
			return menuLeft || menuRight;

		// saisie du nom : gauche/droite = lettre, fire/menu = lettre suivante
		if (left && --name[letter]<'A')  name[letter] = 'Z';
		// Letters wrap between 'Z' and 'A'. If left and right arrive in the same call, the
		// decrement and increment cancel out.
		if (right && ++name[letter]>'Z') name[letter] = 'A';
		// Fire or the left soft key confirms the current letter. The third confirmation stores the
		// name and saves once; entering() is then false, so the name is not saved again.
		if ((fire || menuLeft) && ++letter==NAMELENGTH)
		{
			names[newPos] = new String(name);
			save();
		}
		return false;
	}

	public void paint(Graphics g)
	{
		g.setClip(0,0,width,height);
		g.setColor(0,40,90);
		g.fillRect(0,0,width,height);
		myfont.print(g,50,8,"HISCORES");
		for (int i=0; i<nofHiscores; i++)
		{
			String s = names[i];
			if (i==newPos && entering())
				s = new String(name,0,letter+1);
			myfont.print(g,20,30+i*18,(i+1)+". "+s);
			myfont.print(g,110,30+i*18,""+scores[i]);
		}
		if (entering())
			myfont.print(g,20,164,"Enter your name");
		else
			myfont.print(g,2,191,"OK");
	}

	void load()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(STORE,true);
			// The record is read as nofHiscores pairs of UTF name and int, the layout that save
			// writes. If reading fails partway, the rows already read are kept and the rest keep
			// their defaults.
			if (rs.getNumRecords()>0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int i=0; i<nofHiscores; i++)
				{
					names[i] = in.readUTF();
					scores[i] = in.readInt();
				}
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println("ERROR: chargement des hiscores");
		}
	}

	void save()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			for (int i=0; i<nofHiscores; i++)
			{
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
			byte[] b = bos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE,true);
			try
			{
				// An empty store gets the record added, and later saves overwrite record 1 in
				// place.
				if (rs.getNumRecords()==0)
					rs.addRecord(b,0,b.length);
				else
					rs.setRecord(1,b,0,b.length);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			System.out.println("ERROR: sauvegarde des hiscores");
		}
	}
}
