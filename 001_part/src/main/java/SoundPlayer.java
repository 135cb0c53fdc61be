/*
 * Loads ten tone clips from resources into static fields and plays them on request. Most play
 * methods stop every clip before starting their own, so only the background and bell sounds can
 * layer over a running clip.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundPlayer {
	static Sound bellSound, punchSound, powerSound, bingoSound, shockSound,
			bgSound, hallSound, hiscoreSound, winSound, looseSound;

	int pickAlive = 0;

	int placeAlive = 0;

	public SoundPlayer(MIDlet mid) {
		// One buffer is shared by all loads because each clip is copied out of it; if any load
		// throws, the clips after it stay null.
		try {
			 byte[] data=new byte[1000];
			bellSound = GameSound(mid, "/bell.ott", data);
			punchSound = GameSound(mid, "/punch.ott", data);
			shockSound = GameSound(mid, "/shock.ott", data);
			bingoSound = GameSound(mid, "/bingo.ott", data);
			powerSound = GameSound(mid, "/power.ott", data);
			bgSound = GameSound(mid, "/bg.ott", data);
			hallSound = GameSound(mid, "/hall.ott", data);
			hiscoreSound = GameSound(mid, "/hiscore.ott", data);
			winSound = GameSound(mid, "/gameWin.ott", data);
			looseSound = GameSound(mid, "/gameLoose.ott", data);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public static Sound GameSound(MIDlet midlet, String soundFileName, byte[] data)
			throws Exception {

		Sound s;
		DataInputStream dis = null;
		int length;
		dis = new DataInputStream(midlet.getClass().getResourceAsStream(
				soundFileName));
		length = 0;
		// Reads until end of stream or until the buffer is full; at a full buffer the requested
		// length is 0, read returns 0 and the loop ends, so at most data.length bytes are kept.
		for (int n; (n = dis.read(data, length, data.length - length)) > 0; length += n);
		byte[] tune = new byte[length];
		System.arraycopy(data, 0, tune, 0, tune.length);
		s = new Sound(tune, Sound.FORMAT_TONE);
		dis.close();
		return s;
	}

	/**
	 * Calls stop on every clip, so all ten must have loaded.
	 */
	public void stopSounds() {

		bgSound.stop();
		bellSound.stop();
		punchSound.stop();
		shockSound.stop();
		bingoSound.stop();
		powerSound.stop();
		hallSound.stop();
		hiscoreSound.stop();
		looseSound.stop();
		winSound.stop();
	}

	public void playBg() {
		play(bgSound);
	}

	public void playHall() {
		stopSounds();
		play(hallSound);
	}

	public void playHiscore() {
		stopSounds();
		play(hiscoreSound);
	}

	public void playBell() {
		play(bellSound);
	}

	public void playPower() {
		stopSounds();
		play(powerSound);
	}

	public void playShock() {
		stopSounds();
		play(shockSound);
	}

	public void playPunch() {
		stopSounds();
		play(punchSound);
	}

	public void playBingo() {
		stopSounds();
		play(bingoSound);
	}

	public void gameWin() {
		stopSounds();
		play(winSound);
	}

	public void gameLoose() {
		stopSounds();
		play(looseSound);
	}

	public void play(Sound s) {
		// A clip that is already playing is left alone rather than restarted; otherwise it plays
		// once.
		if (s.getState() != Sound.SOUND_PLAYING) {
			s.play(1);
		}
	}

}
