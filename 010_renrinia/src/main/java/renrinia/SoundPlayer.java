package renrinia;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one MMAPI Player loaded from a jar resource as WAV or MIDI, and listens to its own events.
 * play sets the volume, stops a running player, then starts it. When the media ends, a loopCount
 * of 0 starts it again, giving an endless loop; any other value leaves it stopped and, if
 * requested, deallocated. A load must come before play, and disposePlayer releases the player for
 * good.
 */
class SoundPlayer implements PlayerListener
{
    Player player = null;  
    int loopCount = 1;
    int volume = 100;
    boolean releaseWhenDone = true;

    /**
     * Returns 0 on success, -1 on an IO error, -2 on a media error and -3 for anything else.
     */
    public int loadWav(String resource, boolean releaseWhenDone){
        try{
            this.releaseWhenDone = releaseWhenDone;
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/x-wav");
            player.addPlayerListener(this);
        }catch(IOException ioex){
            return -1;
        }catch(MediaException mex){
            return -2;
        }catch(Exception ex){
            return -3;
        }
        return 0;
    }

    public int loadMidi(String resource, boolean releaseWhenDone){
        try{
            this.releaseWhenDone = releaseWhenDone;
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            player.addPlayerListener(this);
        }catch(IOException ioex){
            return -1;
        }catch(MediaException mex){
            return -2;
        }catch(Exception ex){
            return -3;
        }
        return 0;
    }

    public void setVolume(int volume){
            try{
                    this.volume = volume;
                    // Controls cannot be fetched from an unrealized player, so it is realized
                    // first; any failure, including no player loaded, is swallowed and only the
                    // stored volume changes.
                    if(player.getState() == Player.UNREALIZED){
                            player.realize();
                    }
                    VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                    vc.setLevel(this.volume);
            }catch(Exception ex){
            }
    }

    public int play(int loopCount, int volume){
            setVolume(volume);
            try{
                    if(player == null)
                            return -1;
                    // A running player is stopped and deallocated first; loopCount is assigned
                    // afterwards because stopPlayback resets it to 1.
                    if(player.getState() == Player.STARTED)
                            stopPlayback();
                    this.loopCount = loopCount;
                    player.start();
            }catch(MediaException mex){
                    return -2;
            }catch(Exception ex){
                    return -3;
            }
            return 0;
    }

    public void stopPlayback()
    {
            try{
                    // With loopCount back at 1, an END_OF_MEDIA after this does not loop.
                    loopCount = 1;
                    if(player != null){
                            player.stop();
                            player.deallocate();
                    }
            }catch(IllegalStateException ise){
            }catch(MediaException mex){
            }catch(Exception ex){
            }
    }

    public void disposePlayer()
    {
            if(player != null){
		    try{
                    player.stop();
		    }catch(Exception ex){
		    }
                    player.close();
                    // Clearing the field makes later calls see no player: play returns -1 and
                    // getState returns -2.
                    player = null;
            }
    }

    public void closePlayer()
    {
            if(player != null)
                    player.close();
    }

    public int getState(){
            // -2 cannot clash with the Player state constants, which are positive.
            if(player == null)
                    return -2;
            return player.getState();
    }

    public void playerUpdate(Player player, String event, Object eventData) {
            if(event.equals(END_OF_MEDIA)){
                    // In loop mode the player restarts at the stored volume, and loopCount stays
                    // 0.
                    if(loopCount == 0)
                            play(0, volume);
                    else{
                            // A sound that does not loop frees its resources here when
                            // releaseWhenDone is set; errors are ignored.
                            if(releaseWhenDone){
                                    try{
                                            player.deallocate();
                                    }
                                    catch (Exception e){
                            }
  
                            }
                    }
            }
    }

}
