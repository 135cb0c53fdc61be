/*
 * Loads five tone sounds from JAR resources into static fields and plays them on demand,
 * remembering the last one started so stopCurrent can halt it. Every play method does nothing
 * while soundEnabled is false.
 */
package com.nokia.mid.appl.raci;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager
{
    private static boolean soundEnabled = true;
    private static Sound titleSound;
    private static Sound startLightsSound;
    private static Sound checkpointSound;
    private static Sound winnerSound;
    private static Sound loserSound;
    private static Sound currentSound = null;
    private static SoundManager instance;

    public static Sound loadSound(MIDlet midlet, String resName, byte[] buffer) throws Exception
    {
        DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(resName));
        // One read() call takes at most buffer.length bytes of the resource, and exactly the bytes
        // read are copied into a fresh array so the caller can reuse the buffer.
        int length = dis.read(buffer);
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, data.length);
        Sound sound = new Sound(data, Sound.FORMAT_TONE);
        sound.setGain(25);
        dis.close();
        return sound;
    }

    public static void loadSounds(MIDlet midlet)
    {
        instance = new SoundManager();
        try
        {
            // One 1000-byte scratch buffer serves all five loads; an exception stops loading at
            // that sound and leaves the later fields null.
            byte[] buf = new byte[1000];

            startLightsSound = loadSound(midlet, "/startlights.ott", buf);
            checkpointSound = loadSound(midlet, "/checkpoint.ott", buf);
            winnerSound = loadSound(midlet, "/winner.ott", buf);
            loserSound = loadSound(midlet, "/loser.ott", buf);
            titleSound = SoundManager.loadSound(midlet, "/title.ott", buf);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    public static void playTitle()
    {
        if(soundEnabled)
        {
            // A loop count of 1 plays the tune once.
            titleSound.play(1);
            currentSound = titleSound;
        }
    }

    public static void stopCurrent()
    {
        if(currentSound != null)
        {
            // Only the most recently started sound is tracked, so only that one is stopped.
            currentSound.stop();
            currentSound = null;
        }
    }

    public static void playStartLights()
    {
        if(soundEnabled && startLightsSound != null)
        {
            startLightsSound.play(1);
            currentSound = startLightsSound;
        }
    }

    public static void playCheckpoint()
    {
        if(!soundEnabled)
        {
            return;
        }

        checkpointSound.play(1);
        currentSound = checkpointSound;
    }

    public static void playWinner()
    {
        if(!soundEnabled)
        {
            return;
        }

        winnerSound.play(1);
        currentSound = winnerSound;
    }

    public static void playLoser()
    {
        if(!soundEnabled)
        {
            return;
        }

        loserSound.play(1);
        currentSound = loserSound;
    }
}
