import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/* The player's name, typed on an on-screen keyboard, and the best time per difficulty kept in RMS */
class GameDataManager {
	static String nameStr = "";

	// the winning time in hundredths of a second and its difficulty (1..3), for saveRecords
	static int winTime;
	static int level;

	static final String STORE = "KnockoutTimes";
	// an empty slot: a time that any won fight beats
	static final String NO_NAME = "---";
	/**
	 * 60000 hundredths of a second is ten minutes.
	 */
	static final int NO_TIME = 60000;

	static final String KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	static final int COLS = 7, ROWS = 4, MAX_NAME = 8;

	boolean okPressed = false;

	private GameCanvas canvas;
	private Image kb;
	private String name;
	private int cx, cy;

	GameDataManager(GameCanvas c) {
		canvas = c;
	}

	void SetupKeyBoard(Image img) {
		kb = img;
		cx = 0;
		cy = 0;
		// The keyboard opens on the last accepted name, so OK alone accepts it again.
		name = nameStr;
	}

	/* 26 letters, then Del and OK, on a 7x4 grid */
	void ShowKeyBoard(Graphics g) {
		g.drawImage(kb, 13, 60, 20);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		g.drawString("Enter your name", 40, 15, 20);
		g.drawString(name + "_", 40, 35, 20);
		for (int k = 0; k < COLS * ROWS; k++) {
			// Key k sits at column k % 7 and row k / 7. For example, k = 8 is drawn at x = 38, y =
			// 85.
			int x = 18 + (k % COLS) * 20;
			int y = 65 + (k / COLS) * 20;
			if (k == cy * COLS + cx) {
				g.setColor(151, 81, 0);
				g.fillRect(x, y, 20, 20);
			}
			g.setColor(255, 255, 255);
			g.drawString(k < 26 ? KEYS.substring(k, k + 1) : (k == 26 ? "Del" : "OK"), x + 10, y + 3,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	void HandleKeyInput(int keyCode) {
		// Adding COLS - 1 keeps the modulo non-negative, so left from column 0 wraps to column 6.
		// The other directions wrap the same way.
		if (keyCode == canvas.leftKey)
			cx = (cx + COLS - 1) % COLS;
		else if (keyCode == canvas.rightKey)
			cx = (cx + 1) % COLS;
		else if (keyCode == canvas.upKey)
			cy = (cy + ROWS - 1) % ROWS;
		else if (keyCode == canvas.downKey)
			cy = (cy + 1) % ROWS;
		else if (keyCode == canvas.fireKey) {
			int k = cy * COLS + cx;
			if (k < 26) {
				// Letters past the eighth are ignored.
				if (name.length() < MAX_NAME)
					name += KEYS.charAt(k);
			} else if (k == 26) {
				// Del on an empty name does nothing.
				if (name.length() > 0)
					name = name.substring(0, name.length() - 1);
			} else if (name.length() > 0) {
				// OK: the fight starts
				nameStr = name;
				okPressed = true;
				GameCanvas.gameState = 4;
			}
		}
	}

	/* Fills GameCanvas.rnames and rscores; record i+1 holds difficulty i+1 */
	void getRecords() {
		for (int i = 0; i < 3; i++) {
			GameCanvas.rnames[i] = NO_NAME;
			canvas.rscores[i] = NO_TIME;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE, true);
			// Record ids start at 1. A store with fewer than 3 records leaves the remaining slots
			// at the empty-slot values.
			for (int i = 0; i < 3 && i < rs.getNumRecords(); i++) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i + 1)));
				GameCanvas.rnames[i] = dis.readUTF();
				canvas.rscores[i] = dis.readInt();
			}
		} catch (Exception e) {
			System.out.println("" + e);
		}
		// This sits outside the try so the store is closed after a failure too.
		close(rs);
	}

	/* Stores nameStr and winTime as the best time of difficulty level */
	static void saveRecords() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE, true);
			// A fresh store gets ids 1, 2, 3 here, so that setRecord(level) has a record to
			// overwrite. level must be 1..3.
			while (rs.getNumRecords() < 3) {
				byte[] empty = record(NO_NAME, NO_TIME);
				rs.addRecord(empty, 0, empty.length);
			}
			byte[] b = record(nameStr, winTime);
			// This overwrites whatever time the slot holds.
			rs.setRecord(level, b, 0, b.length);
		} catch (Exception e) {
			System.out.println("" + e);
		}
		close(rs);
	}

	/**
	 * The layout is UTF name then a 4-byte int, the order getRecords reads them in.
	 */
	private static byte[] record(String name, int time) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeUTF(name);
		dos.writeInt(time);
		dos.close();
		return bos.toByteArray();
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
