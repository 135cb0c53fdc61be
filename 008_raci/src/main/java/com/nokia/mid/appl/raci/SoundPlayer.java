package com.nokia.mid.appl.raci;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

// Numbered sounds as single tones, and the vibrator, through the phone's MIDP API
public class SoundPlayer
{
    static Display display;

    // Tones need nothing loaded or held, so there is nothing to prepare, pace or release
    public static void init(int channels)
    {
    }

    public static void release()
    {
    }

    public static void update()
    {
    }

    public static void play(int id)
    {
        try
        {
            Manager.playTone(60 + id, 200, 100);
        }
        catch(Exception ex)
        {
        }
    }

    public static void vibrate(int strength, int duration)
    {
        SoundPlayer.display.vibrate(duration);
    }

    public static void stopAll()
    {
        SoundPlayer.vibrate(0, 0);
    }
}
