/*
 * Runs the game-side logic for a tile map: MIDI music, storage of options and save slots, the
 * per-tick simulation of actors, bombs, blasts, shots, particles, creatures, map objects and exit
 * gates, an AI that builds key flags for computer-controlled actors, bitmap-font text drawing, and
 * the M3G transforms that place map tiles. Almost all state lives in inherited fields as
 * fixed-size pools of int arrays: [0] is the type (-1 marks a free slot), [2]/[3]/[4] are
 * x/height/z with 256 units per tile, [9] a state, and [10]/[11] an elapsed/limit tick pair. The
 * map cells carry per-tick scratch values that later steps read. updateBombs recounts bombs per
 * cell into [6], which isWalkable reads. updateBlasts rebuilds a heat value in [4], which damage,
 * AI and bomb placement read. loadFonts must run before any text call, and loadTexts before
 * createHudLabels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Shared simulation and rendering state comes from GameCore. PlayerListener is implemented so that
 * playMidi can register this object on each player it creates.
 */
public class GameScreen extends GameCore implements PlayerListener
{
    /**
     * Index is the track id passed to playMidi. There are 47 entries (ids 0–46), and ids 5–7 and
     * 13–15 are blank. For that reason playMidi treats any id of 47 or more as a stop request, not
     * as a file.
     */
    public final String[] midiFileNames = {"bgm_00.mid", "bgm_01.mid", "bgm_02.mid", "bgm_03.mid", "bgm_04.mid", "", "", "",
            "bgm_08.mid", "bgm_09.mid", "gin_00.mid", "gin_01.mid", "gin_02.mid", "", "", "", "se_03.mid", "se_04.mid",
            "se_05.mid", "se_06.mid", "se_07.mid", "se_08.mid", "se_09.mid", "se_10.mid", "se_11.mid", "se_12.mid",
            "se_13.mid", "se_14.mid", "se_15.mid", "se_16.mid", "se_17.mid", "se_18.mid", "se_19.mid", "se_20.mid",
            "se_21.mid", "se_22.mid", "se_23.mid", "se_24.mid", "se_25.mid", "se_26.mid", "se_27.mid", "se_28.mid",
            "se_29.mid", "se_30.mid", "se_31.mid", "se_32.mid", "se_33.mid"};
    /**
     * drawBorders uses panelHeight, footerY and panelRightX to lay out the coloured frame on a
     * 176×208 screen.
     */
    public int panelHeight = 344;
    public int footerY = 172;
    public int panelRightX = 154;
    /**
     * Both flags gate only console output: fontDebug covers glyph bounds and missing fonts, and
     * debugLog covers loading messages.
     */
    public static boolean fontDebug = true;
    public static boolean debugLog = true;
    /**
     * diacriticChars, baseLetters and baseDecodes are parallel tables filled by loadFonts. The
     * character at position j is drawn as the base letter at j, with accent code baseDecodes[j]
     * overlaid.
     */
    private static String diacriticChars;
    private static String baseLetters;
    private static byte[] baseDecodes;
    /**
     * Per-font arrays indexed by font number, all sized to the font count read in loadFonts. A
     * fontWidths entry of -1 means the font is proportional and its glyph widths are in
     * fontCharWidths.
     */
    private static Image[] fontImages;
    private static String[] fontExtraChars;
    private static byte[] fontWidths;
    private static byte[] fontHeights;
    private static byte[][] fontCharWidths;
    private static boolean[] fontUpperOnly;
    private static byte[] fontSpacing;
    /**
     * -1 means not yet known. initLanguage fills languageCount, and it picks languageIndex from
     * the device locale only while that index is still negative, for example when loadOptions has
     * not restored one.
     */
    public static byte languageCount = -1;
    public static byte languageIndex = -1;
    public static String[] languageCodes;
    public static String[] texts;
    /**
     * Left pointing at the last cell isWalkable examined, as a side effect of that call.
     */
    public int[] currentCell;

    public GameScreen()
    {
    }

    /**
     * A bound of 0 returns 0 because % 0 would throw ArithmeticException. For a positive bound,
     * the remainder lies in (-bound, bound) and abs folds it into 0..bound-1.
     */
    public static final int randomInt(int bound)
    {
        if(bound == 0)
            return 0;
        else
            return Math.abs(random.nextInt() % bound);
    }

    /**
     * The result becomes the loop flag in playTrack. Ids 0–9, 26, 30, 36, 43 and 45 loop forever,
     * and every other id plays once.
     */
    public final boolean isMusicId(int track)
    {
        return track == 0 || track == 1 || track >= 2 && track < 8 || track == 8 || track == 9 || track == 26 || track == 30 || track == 36 || track == 43 || track == 45;
    }

    /**
     * Bit 1 of optionFlags is the music switch. Scenes 0x10001, 0x10002 and 0x10040 play track 4
     * in gameMode 1 or when the level is the first of a seven-level group, otherwise track 2. For
     * example, level 14 gives 14 % 7 == 0, so track 4 plays.
     */
    public final void updateMusic()
    {
        if((optionFlags & 1) == 0)
            return;
        if(inGame)
        {
            if(currentScene == 0x10001 || currentScene == 0x10002 || currentScene == 0x10040)
                if(gameMode == 1 || levelNumber % 7 == 0)
                    playTrack(4);
                else
                    playTrack(2);
            if(currentScene == 0x50000)
                playTrack(9);
        } else
        {
            playTrack(0);
        }
    }

    /**
     * Pausing stops the current player. Resuming restarts it only while the music bit is set, and
     * a MediaException from either call is swallowed.
     */
    public final void setMusicPaused(boolean paused)
    {
        if(midiPlayer == null)
            return;
        try
        {
            if(paused)
                midiPlayer.stop();
            else
            if((optionFlags & 1) != 0)
                midiPlayer.start();
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Channel 0 is music and can be muted by option bit 0x400. Channel 1 bypasses that mute, and
     * channels 2 and above are ignored. Asking for the track already loaded reuses the prefetched
     * player: it is stopped and started again rather than rebuilt. synchronized keeps midiPlayer
     * and currentTrack consistent when calls come from different threads.
     */
    public final synchronized void playMidi(int channel, int track, boolean loop)
    {
        // Teardown runs before the channel filters, so a stop request works on any channel.
        if(track >= 47)
        {
            if(midiPlayer != null)
            {
                try
                {
                    midiPlayer.stop();
                }
                catch(MediaException mediaexception) { }
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            }
            currentTrack = -1;
            return;
        }
        if(channel >= 2)
            return;
        if(channel == 0 && (optionFlags & 0x400) != 0)
            return;
        if(midiPlayer != null)
        {
            try
            {
                midiPlayer.stop();
            }
            catch(MediaException mediaexception1) { }
            // A player is released only when the track changes. Releasing it every time would
            // force a reload and prefetch on each replay of the same track.
            if(currentTrack != track)
            {
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            }
        }
        try
        {
            if(currentTrack != track)
            {
                // Opens the MIDI file from the jar and brings the player to the prefetched state,
                // so that start() can begin without a further load. The volume level is fixed at
                // 30 on the 0–100 scale.
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(midiFileNames[track]), "audio/midi");
                midiPlayer.realize();
                midiPlayer.prefetch();
                midiPlayer.addPlayerListener(this);
                volumeControl = (VolumeControl)midiPlayer.getControl("VolumeControl");
                volumeControl.setLevel(30);
            }
            // A loop count of -1 makes the player repeat until it is stopped.
            if(loop)
                midiPlayer.setLoopCount(-1);
            else
                midiPlayer.setLoopCount(1);
            midiPlayer.start();
        }
        catch(IOException ioexception) { track = -1; }
        catch(MediaException mediaexception2) { track = -1; }
        // After a failed load, track was set to -1, so currentTrack becomes -1 and the next
        // request for the same id tries to create a player again.
        currentTrack = track;
    }

    /**
     * An argument of -1 plays track 2, but the loop flag is taken from isMusicId(-1), which is
     * false. So playTrack(-1) plays track 2 once, while playTrack(2) loops it.
     */
    public final void playTrack(int track)
    {
        if((optionFlags & 1) == 0)
            return;
        playMidi(0, track != -1 ? track : 2, isMusicId(track));
    }

    /**
     * Clears any queued track, then passes id 47, which is past the end of midiFileNames, to shut
     * the player down.
     */
    public final void stopMusic()
    {
        pendingTrack = -1;
        playMidi(1, 47, false);
    }

    /**
     * Player events are received but not acted on.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
    }

    /**
     * Both lookups index resourceNames directly, so an id outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public final InputStream openResource(int id)
        throws Exception
    {
        return getClass().getResourceAsStream(resourceNames[id]);
    }

    public final String getResourceName(int id)
        throws Exception
    {
        return resourceNames[id];
    }

    /**
     * loadTexture makes the same blank-entry comparison before it loads anything.
     */
    public final boolean hasResource(int id)
    {
        if(resourceNames[id] != "")
            return true;
        else
            return false;
    }

    /**
     * The "Option" record is written in this order: marker int, optionState, languageIndex,
     * optionFlags, highScore, one byte packing levelCleared[7..13], then every savedLevels int.
     * loadOptions must read it back in the same order. Errors are printed and not rethrown, and
     * the store is always closed in finally.
     */
    public final void saveSettings()
        throws Exception
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("Option", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(512);
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Fixed marker that loadOptions compares against to recognise a record in this layout.
            dataoutputstream.writeInt(2102137808);
            dataoutputstream.writeInt(optionState);
            dataoutputstream.writeInt(languageIndex);
            dataoutputstream.writeInt(optionFlags);
            dataoutputstream.writeInt(highScore);
            // The outer loop runs once (j = 7). levelCleared[7 + k] goes into bit k, so levels 7
            // and 9 cleared gives 0b101 = 5.
            for(int j = 7; j < 14; j += 7)
            {
                byte bits = 0;
                for(int j1 = 0; j1 < 7; j1++)
                    bits |= (levelCleared[j + j1] ? 1 : 0) << j1;

                dataoutputstream.writeByte(bits);
            }

            for(int l = 0; l < savedLevels.length; l++)
                dataoutputstream.writeInt(savedLevels[l]);

            bytearrayoutputstream.close();
            byte record[] = bytearrayoutputstream.toByteArray();
            // RMS record ids start at 1. The first save adds record 1, and later saves overwrite
            // it.
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(record, 0, record.length);
            else
                recordstore.setRecord(1, record, 0, record.length);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
        }
    }

    /**
     * Returns true only when a record with the expected marker was read. A missing store throws
     * inside the try, is printed, and leaves the result false.
     */
    public final boolean loadOptions()
        throws Exception
    {
        boolean loaded = false;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("Option", false);
            byte record[] = new byte[512];
            // The 512-byte buffer must hold the whole record, so the record written by
            // saveSettings has to stay within 512 bytes.
            recordstore.getRecord(1, record, 0);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            int magic = datainputstream.readInt();
            // optionState is read before the marker is checked, so a record with the wrong marker
            // can still supply it. The else branch then keeps that value only if it is -2 and
            // otherwise resets it to 0.
            optionState = datainputstream.readInt();
            if(magic == 2102137808)
            {
                languageIndex = (byte)datainputstream.readInt();
                optionFlags = datainputstream.readInt();
                // Keeps the saved low 8 bits and forces the upper bits to a fixed pattern. That
                // pattern has bits 0x100, 0x200 and 0x400 clear. For example, a saved value of
                // 0x501 becomes 0xffdef801, which keeps the music bit but drops the 0x400 mute.
                optionFlags = optionFlags & 0xff | 0xffdef800;
                highScore = datainputstream.readInt();
                // Inverse of the packing in saveSettings: bit k of the byte restores
                // levelCleared[7 + k].
                for(int k = 7; k < 14; k += 7)
                {
                    byte bits = datainputstream.readByte();
                    for(int j1 = 0; j1 < 7; j1++)
                        levelCleared[k + j1] = (bits & 1 << j1) != 0;

                }

                for(int l = 0; l < savedLevels.length; l++)
                    savedLevels[l] = datainputstream.readInt();

                loaded = true;
            } else
            {
                if(optionState != -2)
                    optionState = 0;
                loaded = false;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
        }
        return loaded;
    }

    /**
     * Snapshots the run into savedState in this order: level, lives, score, playerState[17..22],
     * one byte packing levelsOpen[7..13], then bossKills. loadGame reads the same order, and
     * writeSaveSlot stores the bytes.
     */
    public final void serializeState()
        throws Exception
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        out.writeInt(levelNumber);
        out.writeInt(lives);
        out.writeInt(score);
        // Fields 17–22 hold what initStats resets: bomb limit, blast range, step speed, ability
        // bits, bomb type and extra hits.
        out.writeInt(playerState[17]);
        out.writeInt(playerState[18]);
        out.writeInt(playerState[19]);
        out.writeInt(playerState[20]);
        out.writeInt(playerState[21]);
        out.writeInt(playerState[22]);
        for(int j = 7; j < 14; j += 7)
        {
            byte bits = 0;
            for(int i1 = 0; i1 < 7; i1++)
                bits |= (levelsOpen[j + i1] ? 1 : 0) << i1;

            out.writeByte(bits);
        }

        for(int l = 0; l < bossKills.length; l++)
            out.writeInt(bossKills[l]);

        out.close();
        savedState = byteStream.toByteArray();
    }

    /**
     * Each slot record is an int flag (1 = game present), followed by savedState when one is
     * present. savedState must be built by serializeState first. Errors print a message and leave
     * hasSavedGame unchanged.
     */
    public final void writeSaveSlot(boolean hasGame, int slot)
        throws Exception
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("Game", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(512);
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(hasGame ? 1 : 0);
            if(hasGame)
                dataoutputstream.write(savedState);
            bytearrayoutputstream.close();
            byte record[] = bytearrayoutputstream.toByteArray();
            // A new store is filled with one blank 512-byte record per entry of savedLevels, so
            // that any later setRecord(1 + slot) finds its record id.
            if(recordstore.getNumRecords() == 0)
            {
                byte blank[] = new byte[512];
                for(int j1 = 0; j1 < savedLevels.length; j1++)
                    recordstore.addRecord(blank, 0, blank.length);

            }
            // Slots are 0-based, and record ids start at 1.
            recordstore.setRecord(1 + slot, record, 0, record.length);
            hasSavedGame = hasGame;
        }
        catch(Exception exception)
        {
            System.out.println("RMS Exception");
        }
        finally
        {
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
        }
    }

    /**
     * A blank slot record reads a flag of 0. In that case only hasSavedGame changes, and every
     * other field keeps its current value.
     */
    public final void loadGame(int slot)
        throws Exception
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("Game", false);
            byte record[] = new byte[512];
            recordstore.getRecord(1 + slot, record, 0);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // Any value other than 1 counts as no saved game.
            hasSavedGame = datainputstream.readInt() == 1;
            if(hasSavedGame)
            {
                levelNumber = datainputstream.readInt();
                lives = datainputstream.readInt();
                score = datainputstream.readInt();
                playerState[17] = datainputstream.readInt();
                playerState[18] = datainputstream.readInt();
                playerState[19] = datainputstream.readInt();
                playerState[20] = datainputstream.readInt();
                playerState[21] = datainputstream.readInt();
                playerState[22] = datainputstream.readInt();
                for(int k = 7; k < 14; k += 7)
                {
                    byte bits = datainputstream.readByte();
                    for(int j1 = 0; j1 < 7; j1++)
                        levelsOpen[k + j1] = (bits & 1 << j1) != 0;

                }

                for(int l = 0; l < bossKills.length; l++)
                    bossKills[l] = datainputstream.readInt();

            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
        }
    }

    /**
     * Only nextScene is recorded here. currentScene keeps its old value until the scene change is
     * carried out elsewhere. stateTimer restarts at 0 for every scene.
     */
    public final void setScene(int scene, boolean withTransition)
    {
        nextScene = scene;
        stateTimer = 0;
        // Entering 0x30000 never starts a transition and does not mark the screen dirty.
        if (scene == 0x30000)
        {
            return;
        }
        if (withTransition)
        {
            // A transition lasts 20 ticks, or 10 when leaving scene 0.
            transitionTimer = currentScene != 0 ? 20 : 10;
        }
        screenDirty = true;
    }

    /**
     * The upper 16 bits select a scene group, and only a group change gets a transition. For
     * example, 0x40000 → 0x40001 has none, while 0x40001 → 0x10000 has one.
     */
    public final void changeScene(int scene)
    {
        int from = currentScene & ~0xffff;
        int to = scene & ~0xffff;
        setScene(scene, from != to);
    }

    /**
     * Runs the level-select board. Levels come in groups of seven, and levelNumber % 7 is the
     * position within the group. neighbours[position][direction] gives the position reached in
     * that direction, or -1 for none.
     */
    public final void updateBoard()
    {
        switch (currentScene)
        {
        case 0x40000:
            // The target is the group base plus the neighbour's position. For example, from level
            // 9 (position 2) a neighbour of 4 gives 9 - 2 + 4 = 11.
            for(int m = 0; m < 4; m++)
            {
                int mRow = levelNumber % 7;
                if((keysPressed & dirKeys[m]) != 0 && neighbours[mRow][m] != -1)
                {
                    targetLevel = levelNumber - mRow + neighbours[mRow][m];
                    // Position 7 is one past the group, and it is accepted whether or not it is
                    // open. Any other target must already be in levelsOpen.
                    if(neighbours[mRow][m] == 7 || levelsOpen[targetLevel])
                    {
                        changeScene(0x40001);
                    }
                }
            }

            // Keys in mask 0x300020 leave the board for scene 0x10000, which is in another group,
            // so a transition plays.
            if((keysPressed & 0x300020) != 0)
            {
                changeScene(0x10000);
                return;
            }
            break;

        case 0x40001:
            stateTime++;
            // After 20 ticks the move to the target completes, unless the target is position 7 of
            // the group. In that case the board stays in 0x40001.
            if(stateTime == 20 && targetLevel != levelNumber - levelNumber % 7 + 7)
            {
                levelNumber = targetLevel;
                changeScene(0x40000);
                return;
            }
            break;

        // Opens the current level at once and the target after 20 ticks. On the tick after the
        // target opens, the first test sends the board on to 0x40001.
        case 0x40002:
            levelsOpen[levelNumber] = true;
            if(levelsOpen[targetLevel])
            {
                changeScene(0x40001);
                return;
            }
            stateTime++;
            if(stateTime == 20)
            {
                levelsOpen[targetLevel] = true;
            }
            break;

        default:
            break;
        }
    }

    /**
     * The confirm keys go back to scene 0x30000, which setScene enters without a transition, and
     * the menu cursor is reset.
     */
    public final void updateSummary()
    {
        stateTime++;
        if((keysPressed & 0x300020) != 0)
        {
            changeScene(0x30000);
            menuIndex = 0;
        }
    }

    /**
     * Starting loadout: limit of 1 bomb, range 3, speed 24, no abilities, bomb type 0, no extra
     * hits. freeSlot does not clear these fields, which is why updateActor calls this method after
     * freeing an actor.
     */
    public final void initStats(int[] actor)
    {
        actor[17] = 1;
        actor[18] = 3;
        actor[19] = 24;
        actor[22] = 0;
        actor[20] = 0;
        actor[21] = 0;
    }

    /**
     * Score, lives, round counters and boss kills reset on every call. newGame also picks the
     * start level: level 8 with only that level open in gameMode 0, otherwise arena level 49 +
     * arenaIndex.
     */
    public final void resetGame(boolean newGame)
    {
        roundTimer = 0;
        initStats(playerState);
        score = 0;
        roundCounter = 0;
        lives = 5;
        for (int i = 0; i < bossKills.length; i++)
        {
            bossKills[i] = 0;
        }
        if (newGame)
        {
            if (gameMode == 0)
            {
                levelNumber = 8;
                for (int i = 0; i < levelsOpen.length; i++)
                {
                    levelsOpen[i] = false;
                }
                levelsOpen[levelNumber] = true;
                return;
            }
            // Every actor's field 25 is cleared for a new arena run.
            levelNumber = 49 + arenaIndex;
            roundNumber = 1;
            for (int i = 0; i < actors.length; i++)
            {
                actors[i][25] = 0;
            }
        }
    }

    // Bilinear interpolation of the four corner heights of the tile under (fx, fz).
    public final int sampleHeight(int fx, int fz)
    {
        // Coordinates have 8 fractional bits per tile, and any point off the map reads as height
        // 0. Each tile has four corner heights at idx..idx+3, in the order (x0,z0), (x1,z0),
        // (x0,z1), (x1,z1).
        int tx = fx >> 8;
        int tz = fz >> 8;

        if (tx < 0 || tx >= mapWidth || tz < 0 || tz >= mapHeight)
        {
            return 0;
        }

        int idx = (tx + tz * mapWidth) * 4;
        int dx0 = fx & 0xFF;
        int dx1 = 256 - dx0;
        int dz0 = fz & 0xFF;
        int dz1 = 256 - dz0;

        // The weights add up to 65536, and dividing by 512 gives 128 times the interpolated corner
        // value. For example, at a tile whose corners are all 3, the result is 4·3·128·128/512 =
        // 384.
        return ((cornerHeights[idx]     * dx1 * dz1) +
                (cornerHeights[idx + 1] * dx0 * dz1) +
                (cornerHeights[idx + 2] * dx1 * dz0) +
                (cornerHeights[idx + 3] * dx0 * dz0)) / 512;
    }

    /**
     * Owner is compared with the actor's type id (actor[0]), which placeBomb stores in bomb[13].
     */
    public final int countBombsOf(int owner)
    {
        int count = 0;
        for (int i = 0; i < bombs.length; i++)
        {
            if (bombs[i][0] != -1 && bombs[i][13] == owner)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first bomb on the tile that is resting within 128 height units of the ground.
     * Bombs held or carried have flag bit 1 cleared and are skipped.
     */
    public final int[] findBombAt(int tx, int tz)
    {
        for (int i = 0; i < bombs.length; i++)
        {
            int[] bomb = bombs[i];
            // Only bombs with flag bit 1 set take part here.
            if (bomb[0] == -1 || (bomb[1] & 1) == 0)
            {
                continue;
            }
            if (bomb[2] >> 8 != tx || bomb[4] >> 8 != tz)
            {
                continue;
            }
            int floorY = sampleHeight(bomb[2], bomb[4]);
            // The height tolerance keeps bombs that are flying or bouncing above the tile from
            // counting as lying on it.
            if (Math.abs(bomb[3] - floorY) <= 128)
            {
                return bomb;
            }
        }

        return null;
    }

    public final boolean isInsideMap(int tx, int tz)
    {
        return tx >= 0 && tx < mapWidth && tz >= 0 && tz < mapHeight;
    }

    /**
     * Cell types 1, 4 and 5 always block, and type 2 blocks unless allowMonsterClip is set. A cell
     * holding any bomb (count [6], refreshed by updateBombs) blocks unless allowFriendlyClip is
     * set.
     */
    public final boolean isWalkable(int tx, int tz, boolean allowMonsterClip, boolean allowFriendlyClip)
    {
        if (!isInsideMap(tx, tz))
        {
            return false;
        }

        // Records the examined cell in currentCell as a side effect.
        currentCell = cells[tx + tz * mapWidth];
        int type = currentCell[0];
        if (type == 1 || type == 4 || type == 5)
        {
            return false;
        }
        if (!allowMonsterClip && type == 2)
        {
            return false;
        }
        if (!allowFriendlyClip && currentCell[6] != 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Compares corner heights along the shared edge, and counts a wall only when both edge corners
     * differ. A step where one corner matches passes as a slope. Endpoints off the map count as a
     * wall.
     */
    public final boolean hasWallBetween(int sx, int sz, int tx, int tz)
    {
        if (!isInsideMap(sx, sz) || !isInsideMap(tx, tz))
        {
            return true;
        }

        int srcIdx = (sx + sz * mapWidth) * 4;
        int dstIdx = (tx + tz * mapWidth) * 4;

        // Moving west: the target's east corners (1, 3) are compared with the source's west
        // corners (0, 2). For example, if the source corners are all 2 and the target's are all 5,
        // there is a wall.
        if (tx < sx &&
                cornerHeights[dstIdx + 1] != cornerHeights[srcIdx + 0] &&
                cornerHeights[dstIdx + 3] != cornerHeights[srcIdx + 2])
        {
            return true;
        }
        if (sx < tx &&
                cornerHeights[srcIdx + 1] != cornerHeights[dstIdx + 0] &&
                cornerHeights[srcIdx + 3] != cornerHeights[dstIdx + 2])
        {
            return true;
        }
        if (tz < sz &&
                cornerHeights[dstIdx + 2] != cornerHeights[srcIdx + 0] &&
                cornerHeights[dstIdx + 3] != cornerHeights[srcIdx + 1])
        {
            return true;
        }
        if (sz < tz &&
                cornerHeights[srcIdx + 2] != cornerHeights[dstIdx + 0] &&
                cornerHeights[srcIdx + 3] != cornerHeights[dstIdx + 1])
        {
            return true;
        }

        return false;
    }

    public final void unloadWorld(int slot)
    {
        models[slot] = null;
    }

    /**
     * A slot that is already loaded is left alone. Loader returns every object in the file. If
     * several are Worlds, the last one wins, and a load failure leaves the slot null.
     */
    public final void loadWorld(int slot, int resource)
    {
        if (models[slot] != null)
        {
            return;
        }
        models[slot] = null;

        try
        {
            Object3D[] loaded = Loader.load(resourceNames[resource]);
            for (int n = 0; n < loaded.length; n++)
            {
                if (loaded[n] instanceof World)
                {
                    models[slot] = (World) loaded[n];
                }
            }
        }
        catch (Exception exception)
        {
            models[slot] = null;
            return;
        }
    }

    /**
     * World ids map to resource ids 300 and up, so id 8 loads resource 308.
     */
    public final void loadWorldById(int id)
        throws Exception
    {
        loadWorld(id, 300 + id);
    }

    public final void unloadTexture(int slot)
    {
        textures[slot] = null;
    }

    /**
     * A failed image load prints a message and leaves image null before Image2D is constructed.
     */
    public final Image2D createTexture(String name)
    {
        Image image = null;
        try
        {
            image = Image.createImage(name);
        }
        catch (Exception exception)
        {
            System.out.println("Cannot make image from ");
        }
        Image2D image2d = new Image2D(Image2D.RGBA, image);
        return image2d;
    }

    /**
     * The id is both the texture slot and the index into resourceNames. Slots that are already
     * loaded, or whose name is the blank entry, are skipped.
     */
    public final void loadTexture(int id)
        throws Exception
    {
        if (textures[id] != null)
        {
            return;
        }
        if (resourceNames[id] == "")
        {
            return;
        }
        try
        {
            textures[id] = createTexture(getResourceName(0 + id));
            sprites[id] = new Sprite(textures[id]);
        }
        catch (Exception exception)
        {
            System.out.println("ex loadTexture " + resourceNames[id]);
        }
    }

    /**
     * Always replaces the slot, using the byte-patched frame produced by loadAnimatedImage.
     */
    public final void loadTextureWithFrame(int slot, String path, int frame)
        throws Exception
    {
        Image image = loadAnimatedImage(path, frame);
        textures[slot] = new Image2D(Image2D.RGBA, image);
        sprites[slot] = new Sprite(textures[slot]);
    }

    public final int getOffset(int i, int j)
    {
        return 0;
    }

    /**
     * yaw and pitch are in degrees for the M3G rotations. spinAngle stores yaw in 4096-per-turn
     * units, so 90° becomes 1024.
     */
    public final void setCamera(int x, int y, int z, int yaw, int pitch, int distance)
    {
        spinAngle = yaw * 4096 / 360;
        cameraTransform.setIdentity();
        cameraTransform.postRotate(yaw, 0.0F, 0.0F, -1F);
        cameraTransform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
        // Moves from map units to centred world units. The height offset shrinks as z grows, and
        // the depth offset is about half of z + y.
        int offsetX = -halfMapWidth;
        int offsetY = -1024 + (mapHeightUnits - z) / 2;
        int offsetZ = -((z + y) * 2 / 4);
        cameraPos[0] = (x + offsetX) * worldScale;
        cameraPos[1] = (y + offsetY) * worldScale;
        cameraPos[2] = (z + offsetZ + distance) * worldScale;
        // cameraMode 1 and level 7 each add a fixed extra offset, in already scaled world units.
        if (cameraMode == 1)
        {
            cameraPos[1] += 3.2F;
            cameraPos[2] += 15F;
        }
        if (levelNumber == 7)
        {
            cameraPos[1] += 3.2F;
            cameraPos[2] += 2.0F;
        }
        // postTranslate comes after the rotations, so the offset is applied in the rotated frame.
        cameraTransform.postTranslate(cameraPos[0], cameraPos[1], cameraPos[2]);
    }

    /**
     * Each call moves 1/16 of the way toward the target. Integer division can stall short of it:
     * from 145 toward 160, (2175 + 160) / 16 = 145, so the value stays 15 away.
     */
    public final void smoothCamera(int x, int y, int z)
    {
        cameraX = (cameraX * 15 + x) / 16;
        cameraY = (cameraY * 15 + y) / 16;
        cameraZ = (cameraZ * 15 + z) / 16;
    }

    /**
     * frameTables rows hold eight ints per frame, and the first of them is the texture id. A null
     * table means the group is empty.
     */
    public final void loadSpriteGroup(int group)
        throws Exception
    {
        int[] frames;
        if ((frames = frameTables[group]) == null)
            return;
        // Frames that share a texture cost nothing extra, because loadTexture returns early for
        // slots that are already loaded.
        for (int j = 0; j < frames.length; j += 8)
            loadTexture(frames[j + 0]);
    }

    /**
     * When drawList is full, the sprite is dropped. Otherwise the entry is appended at
     * renderCount, so resetting renderCount with setRenderCount empties the queue.
     */
    public final void queueSprite(int x, int y, int z, int offsetX, int offsetZ, int offsetY, int table, int frame,
            int flags, int scaleX, int scaleY, int angle)
    {
        if (renderCount == drawList.length)
            return;
        int[] entry;
        (entry = drawList[renderCount])[0] = (x + offsetX) - halfMapWidth;
        // Converts to render axes: x centred, -z centred as the second axis, and height minus 16
        // as the third. This matches the 90° tilt in initMapTransform. Note that entry[1] takes
        // offsetZ and entry[2] takes offsetY, the reverse of the parameter order.
        entry[1] = (-z + offsetZ) + halfMapHeight;
        entry[2] = (y + offsetY) - 16;
        entry[3] = scaleX;
        entry[4] = scaleY;
        // Keeps scaled float copies of the entry position for the 3D pass.
        renderPositions[renderCount][0] = entry[0] * worldScale;
        renderPositions[renderCount][1] = entry[1] * worldScale;
        renderPositions[renderCount][2] = entry[2] * worldScale;
        entry[5] = table;
        entry[6] = frame;
        entry[7] = flags;
        renderCount++;
    }

    /**
     * A frame record holds, from its first int: a hudImages index, the source x, y, width and
     * height, and a flag int at +7 whose bit 0 picks anchor 0. The other path uses anchor 20
     * (TOP|LEFT). Transform 0 draws the region without rotation or mirroring.
     */
    public final void drawSprite(Graphics g, int x, int y, int scaleX, int scaleY, int table, int frame)
    {
        int[] frames = frameTables[table];
        int offset = frame * 8;
        int flipped = (frames[offset + 7] & 1) != 0 ? 1 : 0;
        if (scaleX == 4096 && scaleY == 4096)
        {
            if (flipped != 0)
                g.drawRegion(hudImages[frames[offset + 0]], frames[offset + 1], frames[offset + 2], frames[offset + 3], frames[offset + 4], 0, x, y, 0);
            else
                g.drawRegion(hudImages[frames[offset]], frames[offset + 1], frames[offset + 2], frames[offset + 3], frames[offset + 4], 0, x, y, 20);
        } else
        {
            g.drawRegion(hudImages[frames[offset + 0]], frames[offset + 1], frames[offset + 2], frames[offset + 3], frames[offset + 4], 0, x, y, 20);
        }
    }

    /**
     * Like drawSprite, but every frame is drawn with anchor 0 whatever its flag bit.
     */
    public final void drawSpriteFrame(Graphics g, int x, int y, int table, int frame)
    {
        int[] frames = frameTables[table];
        int offset = frame * 8;
        if ((frames[offset + 7] & 1) != 0)
            g.drawRegion(hudImages[frames[offset + 0]], frames[offset + 1], frames[offset + 2], frames[offset + 3], frames[offset + 4], 0, x, y, 0);
        else
            g.drawRegion(hudImages[frames[offset]], frames[offset + 1], frames[offset + 2], frames[offset + 3], frames[offset + 4], 0, x, y, 0);
    }

    /**
     * Draws digits from least significant to most at a 9-pixel pitch, counting leftward from the
     * last of the digits columns. For example, value 42 with 4 digits draws "0042". The loop
     * continues while value is nonzero, so a longer number extends left of x.
     */
    public final void drawNumber(Graphics g, int x, int y, int font, int value, int digits)
    {
        for (int digit = 0; digit < digits || value != 0; digit++, value /= 10)
            drawText(g, 0, Integer.toString(value % 10), x + (digits - digit - 1) * 9, y, 0);

    }

    /**
     * Ignores free, dying (state 2) or non-hittable creatures (flag bit 1 clear), and any creature
     * whose timer [12] is still running. A surviving creature gets 30 ticks of immunity. The kill
     * counter in blast[14] multiplies the score: a blast killing three 100-point creatures scores
     * 100, 200 and 300.
     */
    public final void applyHit(int[] creature, int[] blast)
    {
        if (creature[0] == -1 || creature[9] == 2 || (creature[1] & 1) == 0 || creature[12] != 0)
            return;
        creature[14]--;
        if (creature[14] == 0)
        {
            startDeath(creature);
            if (blast != null)
            {
                // A second kill by the same blast raises event bit 2, which gate condition 5 waits
                // for.
                blast[14]++;
                if (blast[14] >= 2)
                    eventFlags |= 2;
                int points = creatureScores[creature[0]];
                int multiplier = blast[14];
                if ((creature[1] & 0x20) != 0)
                    multiplier = 1;
                addScore(points * multiplier);
                spawnScorePopup(creature[2], creature[3], creature[4], points, multiplier);
            }
            // Creatures with flag 0x20 score once, without the multiplier. Killing one also sends
            // every creature into its death state and clears all shots.
            if ((creature[1] & 0x20) != 0)
                clearAllEntities();
        }
        else
            creature[12] = 30;
    }

    /**
     * A held bomb is released as an active bomb by setting flag bits 1 and 2. Death lasts 30
     * ticks, or 120 for creatures flagged 0x20. Creatures already dying are left alone, so the
     * timer is not restarted.
     */
    public final void startDeath(int[] a)
    {
        if (a[0] == -1 || a[9] == 2)
            return;
        int[] held;
        if (a[16] != -1 && (held = bombs[a[16]])[0] != -1)
        {
            held[1] |= 3;
        }
        a[9] = 2;
        a[10] = 0;
        a[11] = (a[1] & 0x20) == 0 ? 30 : 120;
    }

    /**
     * Creatures are not freed at once: each runs its own death sequence, while every shot slot is
     * freed on the spot.
     */
    public final void clearAllEntities()
    {
        for (int i = 0; i < creatures.length; i++)
        {
            startDeath(creatures[i]);
        }
        for (int j = 0; j < bullets.length; j++)
        {
            freeSlot(bullets[j]);
        }
    }

    /**
     * The score value is stored in slot [0], and any value other than -1 marks the slot as in use.
     * The popup lasts 60 ticks, and null is returned when the pool is full.
     */
    public final int[] spawnScorePopup(int x, int y, int z, int value, int multiplier)
    {
        for (int i = 0; i < scorePopups.length; i++)
        {
            int[] popup = scorePopups[i];
            if (popup[0] != -1)
            {
                continue;
            }
            popup[2] = x;
            popup[3] = y;
            popup[4] = z;
            popup[0] = value;
            popup[14] = multiplier;
            popup[11] = 60;
            return popup;
        }
        return null;
    }

    /**
     * Counts [10] up from 0, which freeSlot guarantees, and frees the popup when it reaches its
     * lifetime [11].
     */
    public final void updateScorePopups()
    {
        for (int i = 0; i < scorePopups.length; i++)
        {
            int[] popup = scorePopups[i];
            if (popup[0] != -1)
            {
                popup[10]++;
                if (popup[10] == popup[11])
                {
                    freeSlot(popup);
                }
            }
        }
    }

    /**
     * Only the first 17 fields are zeroed. Actor fields 17 and above (stats, timers, the cached AI
     * choice) survive. Every pooled array must have at least 17 ints.
     */
    public final void freeSlot(int[] slot)
    {
        for (int i = 0; i < 17; i++)
        {
            slot[i] = 0;
        }
        slot[0] = -1;
        // A freed slot keeps flags 3 (bits 1 and 2). Allocators that do not clear them hand out
        // entries that are already active.
        slot[1] = 3;
    }

    /**
     * Returns true when the hit counted, which lets updateBullet use up the shot. Dying, jumping
     * (state 10), recently hit actors, and the player while option bit 0x100 is set are ignored.
     * An extra hit [22] is spent first and grants 90 ticks of immunity.
     */
    public final boolean hitActor(int[] actor)
    {
        if (actor[9] != 2 && actor[9] != 10 && ((optionFlags & 0x100) == 0 || actor != playerState) && actor[12] == 0)
        {
            if (actor[22] > 0)
            {
                actor[22]--;
                actor[12] = 90;
            }
            else
            {
                actor[9] = 2;
                actor[10] = 0;
                actor[11] = 90;
                // A dying actor releases both the bomb it holds [16] and the one it carries [23].
                if (actor[16] != -1)
                {
                    freeSlot(bombs[actor[16]]);
                }
                if (actor[23] != -1)
                {
                    freeSlot(bombs[actor[23]]);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The score is capped at 999,999. One life (up to 9) is awarded whenever the ten-thousands
     * digit changes, so 9,800 + 500 = 10,300 earns one. A single gain that crosses two boundaries
     * still earns only one.
     */
    public final void addScore(int points)
    {
        int old = score;
        score = Math.min(score + points, 999999);
        if (score / 10000 != old / 10000)
        {
            lives = Math.min(lives + 1, 9);
        }
        dirtyFlags |= 2;
    }

    /**
     * Persists only a real improvement, and raises event bit 0x20 when it does.
     */
    public final void updateHighScore()
        throws Exception
    {
        if (score <= highScore)
        {
            return;
        }
        eventFlags |= 0x20;
        highScore = score;
        saveSettings();
    }

    /**
     * Pickup types 0–2 and 4–5 raise a stat up to its cap. Types 3 (speed down to the base 24) and
     * 20 (range to 10) set stats directly. Types 6 and 7 give points. Types 8–13 each set one
     * ability bit in [20], and 16–19 choose the bomb type. Every call sets dirty bit 2.
     */
    public final void applyPickup(int[] a, int type)
    {
        switch (type)
        {
        case 0:
            a[17] = Math.min(a[17] + 1, 9);
            break;
        case 1:
            a[18] = Math.min(a[18] + 1, 10);
            break;
        case 2:
            a[19] = Math.min(a[19] + 2, 40);
            break;
        // Speed never drops below 24, the value initStats starts with.
        case 3:
            a[19] = Math.max(a[19] - 2, 24);
            break;
        case 4:
            a[22] = Math.min(a[22] + 1, 9);
            break;
        case 5:
            lives = Math.min(lives + 1, 9);
            break;
        case 6:
            addScore(500);
            spawnScorePopup(a[2], a[3], a[4], 500, 1);
            break;
        case 7:
            addScore(2000);
            spawnScorePopup(a[2], a[3], a[4], 2000, 1);
            break;
        case 8:
            a[20] |= 1;
            break;
        case 9:
            a[20] |= 2;
            break;
        case 10:
            a[20] |= 4;
            break;
        case 11:
            a[20] |= 8;
            break;
        case 12:
            a[20] |= 0x10;
            break;
        case 13:
            a[20] |= 0x20;
            break;
        // freezeTimer makes updateCreature return before any creature moves.
        case 14:
            freezeTimer = 480;
            break;
        // Field 12 is the immunity countdown checked by hitActor.
        case 15:
            a[12] = 450;
            break;
        case 16:
            a[21] = 1;
            break;
        case 17:
            a[21] = 2;
            break;
        case 18:
            a[21] = 3;
            break;
        case 19:
            a[21] = 4;
            break;
        case 20:
            a[18] = 10;
            break;
        // Random effect. Each timed one lasts 480 ticks in fields 27–34, which updateActor counts
        // down. The effects are: 27 fast speed, 28 slow speed, 29 automatic bomb drops, 30 no bomb
        // drops, 31 forced forward walking, 32 reversed controls, 33 short fuse, 34 long fuse.
        // Case 4 sets the range to 2.
        case 21:
            switch (randomInt(10))
            {
            case 0:
                a[27] = 480;
                break;
            case 1:
                a[28] = 480;
                break;
            case 2:
                a[29] = 480;
                break;
            case 3:
                a[30] = 480;
                break;
            case 4:
                a[18] = 2;
                break;
            case 5:
                a[31] = 480;
                break;
            case 6:
                a[32] = 480;
                break;
            case 7:
                a[33] = 480;
                break;
            case 8:
                a[34] = 480;
                break;
            // Sets actor flag 0x400 and switches to scene 0x10031.
            case 9:
                a[1] |= 0x400;
                changeScene(0x10031);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        dirtyFlags |= 2;
    }

    public final void setShakeTime(int duration)
    {
        shakeTime = duration;
    }

    /**
     * Takes the first free shot slot and returns null when the pool is full. A freshly freed slot
     * has flags 3, so the new shot starts with 0x13. Bit 0x10 lets it hit bombs and actors.
     */
    public final int[] allocBullet(int x, int y, int z, int vx, int vy, int vz, int angle, int type, int duration)
    {
        for (int i = 0; i < bullets.length; i++)
        {
            int[] shot = bullets[i];
            if (shot[0] != -1)
            {
                continue;
            }
            shot[0] = type;
            shot[11] = duration;
            shot[8] = angle;
            shot[2] = x;
            shot[3] = y;
            shot[4] = z;
            shot[5] = vx;
            shot[6] = vy;
            shot[7] = vz;
            shot[1] |= 0x10;
            // Types 10–13 start with some of those bits cleared. For example, type 12 cannot hit
            // anything until updateBullet sets 0x10 again.
            switch (shot[0])
            {
            case 10:
                shot[1] &= ~1;
                break;
            case 11:
                shot[1] &= ~3;
                break;
            case 12:
                shot[1] &= ~0x10;
                break;
            case 13:
                shot[1] &= ~2;
                break;
            default:
                break;
            }
            return shot;
        }
        return null;
    }

    /**
     * Each tick moves the shot by its velocity, then applies per-type rules keyed on elapsed ticks
     * [10] against lifetime [11]. A surviving shot with bit 0x10 then tests for hits.
     */
    public final void updateBullet(int[] shot)
    {
        if (shot[0] == -1)
        {
            return;
        }
        shot[2] += shot[5];
        shot[3] += shot[6];
        shot[4] += shot[7];
        shot[10]++;
        switch (shot[0])
        {
        // Types 0 and 4 end at their lifetime, on touching the ground, or on entering a cell that
        // is not walkable. Cells holding bombs still count as walkable for this test.
        case 0:
        case 4:
            if (shot[10] != shot[11] && shot[3] > sampleHeight(shot[2], shot[4]) && isWalkable(shot[2] >> 8, shot[4] >> 8, false, true))
            {
                break;
            }
            freeSlot(shot);
            break;
        case 1:
            // isInsideMap is checked before cells is indexed, which keeps the index valid. A
            // type-1 shot also ends on any cell with blast heat.
            if (shot[10] != shot[11] && shot[3] > sampleHeight(shot[2], shot[4]) && isInsideMap(shot[2] >> 8, shot[4] >> 8)
                    && cells[(shot[2] >> 8) + (shot[4] >> 8) * mapWidth][4] == 0)
            {
                break;
            }
            freeSlot(shot);
            break;
        // Type 2 turns into a range-3 blast at its lifetime.
        case 2:
            if (shot[10] == shot[11])
            {
                allocBlast(shot[2], shot[3], shot[4], 0, 3);
                freeSlot(shot);
            }
            break;
        // Type 3 falls by 4 per tick and hurts creatures within one tile sideways and 256 units of
        // height. applyHit gets no blast, so these kills earn no score.
        case 3:
            shot[6] -= 4;
            for (int i = 0; i < creatures.length; i++)
            {
                int[] creature = creatures[i];
                if (creature[0] != -1 && Math.abs(creature[2] - shot[2]) <= 128
                        && Math.abs(creature[3] + 128 - shot[3]) <= 256 && Math.abs(creature[4] - shot[4]) <= 128)
                {
                    applyHit(creature, null);
                }
            }
            if (shot[10] == shot[11])
            {
                spawnParticle(shot[2], shot[3] + 128, shot[4], 0, 0, 0, 8);
                freeSlot(shot);
            }
            break;
        // At half its lifetime, type 5 stops moving sideways and only falls.
        case 5:
            if (shot[10] == shot[11] / 2)
            {
                shot[5] = 0;
                shot[7] = 0;
            }
            shot[6] -= 4;
            if (shot[10] == shot[11])
            {
                spawnParticle(shot[2], shot[3], shot[4], 0, 0, 0, 8);
                freeSlot(shot);
                setShakeTime(2);
            }
            break;
        // Types 10 and 11 leave a trail particle on even ticks after the second. They can hit
        // nothing during the first half of their flight. They stop at their lifetime and linger 30
        // ticks before being freed.
        case 10:
        case 11:
            if ((shot[10] & 1) == 0 && shot[10] > 2)
            {
                spawnParticle(shot[2] + randomInt(64) - 32, shot[3] + randomInt(64), shot[4] + randomInt(64) - 32,
                        randomInt(16) - 8, randomInt(16), randomInt(16) - 8, 5);
            }
            if (shot[10] < shot[11] / 2)
            {
                shot[1] &= ~0x10;
            }
            else
            {
                shot[1] |= 0x10;
            }
            // Type 11 stops moving sideways at mid-flight and sets flag bit 2.
            if (shot[0] == 11 && shot[10] == shot[11] / 2)
            {
                shot[5] = 0;
                shot[7] = 0;
                shot[1] |= 2;
            }
            if (shot[10] == shot[11])
            {
                shot[5] = 0;
                shot[6] = 0;
                shot[7] = 0;
            }
            if (shot[10] < shot[11])
            {
                shot[6] -= 4;
            }
            if (shot[10] == shot[11] + 30)
            {
                freeSlot(shot);
            }
            break;
        // Type 12 falls until its lifetime, throws four ticks of ring particles, and spawns a
        // type-0 creature at its tile 30 ticks later. It then rises 8 units per tick and is freed
        // at lifetime + 90.
        case 12:
            if (shot[10] == shot[11])
            {
                shot[5] = 0;
                shot[6] = 0;
                shot[7] = 0;
            }
            if (shot[10] >= shot[11] && shot[10] < shot[11] + 4)
            {
                int angle = randomInt(4096);
                int ox = sinFixed(angle) * 256 >> 12;
                int oz = cosFixed(angle) * 256 >> 12;
                spawnParticle(shot[2] + ox, shot[3], shot[4] + oz, ox / 256 + randomInt(8) - 4, randomInt(16), oz / 256 + randomInt(8) - 4, 9);
            }
            if (shot[10] < shot[11])
            {
                shot[6] -= 4;
            }
            if (shot[10] == shot[11] + 30)
            {
                allocCreature(shot[2] >> 8, shot[4] >> 8, 0);
            }
            if (shot[10] > shot[11] + 30)
            {
                shot[6] += 8;
            }
            if (shot[10] == shot[11] + 90)
            {
                freeSlot(shot);
            }
            break;
        default:
            if (shot[10] == shot[11])
            {
                freeSlot(shot);
            }
            break;
        }
        // The switch may have freed the shot, which sets its type to -1. Such a shot must not run
        // the hit tests.
        if (shot[0] == -1)
        {
            return;
        }
        // Bombs are tested before actors. A shot that touches a bomb detonates it and is used up
        // before any actor can be hit.
        if ((shot[1] & 0x10) != 0)
        {
            for (int i = 0; i < bombs.length; i++)
            {
                int[] bomb = bombs[i];
                if (bomb[0] != -1 && Math.abs(bomb[2] - shot[2]) <= 128 && Math.abs(bomb[3] + 128 - shot[3]) < 256
                        && Math.abs(bomb[4] - shot[4]) <= 128)
                {
                    explodeBomb(bomb);
                    freeSlot(shot);
                    return;
                }
            }
            // hitActor returning false (for example, an immune actor) lets the shot continue.
            for (int i = 0; i < actors.length; i++)
            {
                int[] other = actors[i];
                if (other[0] != -1 && Math.abs(other[2] - shot[2]) <= 128 && Math.abs(other[3] + 128 - shot[3]) < 256
                        && Math.abs(other[4] - shot[4]) <= 128 && hitActor(other))
                {
                    freeSlot(shot);
                    return;
                }
            }
        }
    }

    /**
     * First free particle slot, returned (or null when full). The lifetime defaults to 10 ticks,
     * and some types override it.
     */
    public final int[] spawnParticle(int x, int y, int z, int vx, int vy, int vz, int type)
    {
        for (int i = 0; i < particles.length; i++)
        {
            int[] particle = particles[i];
            if (particle[0] != -1)
            {
                continue;
            }
            particle[2] = x;
            particle[3] = y;
            particle[4] = z;
            particle[5] = vx;
            particle[6] = vy;
            particle[7] = vz;
            particle[0] = type;
            // Types 0, 9, 12 and 13 last 30 ticks, 7 lasts 22, 11 lasts 4, and 14 lasts 7.
            particle[11] = 10;
            switch (type)
            {
            case 0:
                particle[11] = 30;
                break;
            case 7:
                particle[11] = 22;
                break;
            case 9:
                particle[11] = 30;
                break;
            case 11:
                particle[11] = 4;
                break;
            case 12:
                particle[11] = 30;
                break;
            case 13:
                particle[11] = 30;
                break;
            case 14:
                particle[11] = 7;
                break;
            default:
                break;
            }
            return particle;
        }
        return null;
    }

    /**
     * A particle that reaches its lifetime is freed before it would move that tick.
     */
    public final void updateParticles()
    {
        for (int i = 0; i < particles.length; i++)
        {
            int[] particle = particles[i];
            if (particle[0] == -1)
            {
                continue;
            }
            particle[10]++;
            if (particle[10] == particle[11])
            {
                freeSlot(particle);
            }
            else
            {
                particle[2] += particle[5];
                particle[3] += particle[6];
                particle[4] += particle[7];
                switch (particle[0])
                {
                // Type 1 keeps 3/4 of its velocity each tick, so vx goes 16, 12, 9, 6 and so on.
                case 1:
                    particle[5] = particle[5] * 3 >> 2;
                    particle[6] = particle[6] * 3 >> 2;
                    particle[7] = particle[7] * 3 >> 2;
                    break;
                case 2:
                    particle[6] -= 2;
                    break;
                case 5:
                    particle[5] = particle[5] * 15 >> 4;
                    particle[6] = (particle[6] * 15 >> 4) + 4;
                    particle[7] = particle[7] * 15 >> 4;
                    break;
                case 6:
                    particle[5] = particle[5] * 15 >> 4;
                    particle[6] = (particle[6] * 15 >> 4) + 8;
                    particle[7] = particle[7] * 15 >> 4;
                    break;
                // Type 15 undoes the movement applied above, so it never moves.
                case 15:
                    particle[2] -= particle[5];
                    particle[3] -= particle[6];
                    particle[4] -= particle[7];
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The position is the centre of a width × depth block of tiles: tx = 3 and width 2 give 768 +
     * 256 = 1024. Height [3] is added to, not set, so the freed slot's 0 and any type offset are
     * kept. Returns null when the pool is full.
     */
    public final int[] spawnObject(int tx, int tz, int width, int depth, int angle, int type, int zone)
    {
        for (int i = 0; i < mapObjects.length; i++)
        {
            int[] obj = mapObjects[i];
            if (obj[0] != -1)
            {
                continue;
            }
            obj[0] = type;
            obj[8] = angle;
            // -sinFixed(angle) >> 12 and -cosFixed(angle) >> 12 give -1, 0 or 1 at quarter-turn
            // angles, that is, a one-tile step in the facing direction.
            obj[2] = tx * 256 + width * 128;
            obj[4] = tz * 256 + depth * 128;
            obj[13] = zone;
            obj[1] &= ~2;
            switch (obj[0])
            {
            // Type 0 clears the cell one tile ahead of its facing back to type 0. The index wraps
            // around the map edges.
            case 0:
                cells[(tx + (-sinFixed(obj[8]) >> 12) + mapWidth) % mapWidth
                        + (tz + (-cosFixed(obj[8]) >> 12) + mapHeight) % mapHeight * mapWidth][0] = 0;
                break;
            // Types 4 and 5 move their origin back along the facing by (size − 1) half tiles. Type
            // 4 is also raised 1024 units.
            case 4:
            case 5:
                obj[2] -= (-sinFixed(obj[8]) >> 12) * (width - 1) * 128;
                obj[4] -= (-cosFixed(obj[8]) >> 12) * (depth - 1) * 128;
                if (obj[0] == 4)
                {
                    obj[3] += 1024;
                }
                obj[1] |= 2;
                break;
            case 7:
                obj[8] = 1024;
                break;
            case 10:
                obj[1] |= 2;
                break;
            default:
                break;
            }
            obj[3] += sampleHeight(obj[2], obj[4]);
            // Every type except 7 clears any type-2 cells inside its footprint.
            if (obj[0] != 7)
            {
                for (int z = tz; z < tz + depth; z++)
                {
                    for (int x = tx; x < tx + width; x++)
                    {
                        if (isInsideMap(x, z) && cells[x + z * mapWidth][0] == 2)
                        {
                            cells[x + z * mapWidth][0] = 0;
                        }
                    }
                }
            }
            return obj;
        }
        return null;
    }

    /**
     * Type 0 objects launch nearby actors. Any actor within 32 units of the centre, in state 0, 1
     * or 12, goes into a 32-tick jump of one tile in the object's facing.
     */
    public final void updateObject(int[] obj)
    {
        if (obj[0] == -1)
        {
            return;
        }
        if (obj[12] > 0)
        {
            obj[12]--;
        }
        obj[10]++;
        if (obj[0] == 0)
        {
            for (int i = 0; i < actors.length; i++)
            {
                int[] other = actors[i];
                if (other[0] != -1 && Math.abs(other[2] - obj[2]) <= 32 && Math.abs(other[4] - obj[4]) <= 32
                        && (other[9] == 0 || other[9] == 1 || other[9] == 12))
                {
                    other[9] = 10;
                    other[10] = 0;
                    other[11] = 32;
                    other[8] = obj[8];
                    int dx = -sinFixed(other[8]) >> 12;
                    int dz = -cosFixed(other[8]) >> 12;
                    // One tile (256 units) over 32 ticks is 8 units per tick.
                    other[5] = (dx << 8) / other[11];
                    other[7] = (dz << 8) / other[11];
                    int nx = ((other[2] >> 8) + mapWidth + dx) % mapWidth;
                    int nz = ((other[4] >> 8) + mapHeight + dz) % mapHeight;
                    // The initial upward speed is 8·32 plus the height difference spread over the
                    // jump. updateActor subtracts 16 per tick and snaps to the ground on landing.
                    other[6] = 8 * other[11] + (cells[nx + nz * mapWidth][1] - other[3]) / other[11];
                    obj[9] = 31;
                    obj[10] = 0;
                    obj[11] = 15;
                }
            }
            if (obj[9] == 31 && obj[10] == obj[11])
            {
                obj[9] = 0;
                obj[10] = 0;
            }
        }
    }

    /**
     * Gates use their index as their type, which selects their rule in gateConditions.
     */
    public final int[] placeGate(int tx, int tz, int index)
    {
        int[] gate;
        (gate = gates[index])[0] = index;
        gate[2] = tx * 256 + 128;
        gate[4] = tz * 256 + 128;
        gate[3] = sampleHeight(gate[2], gate[4]);
        return gate;
    }

    /**
     * A gate opens after its condition has held for 30 ticks in a row. Any tick where it fails
     * resets the count. Once open, the player standing within 64 units of its centre leaves for
     * scene 0x10020.
     */
    public final void updateGate(int[] gate)
    {
        if (gate[0] == -1)
        {
            return;
        }
        boolean ready = true;
        // Conditions: 1 = no creatures left. 2 = no type-2 cells left. 3 = no pickups left and
        // none destroyed. 4 = a pickup destroyed (event bit 1). 5 = a multi-kill (bit 2). 6 =
        // nothing collected (bit 4) and no creatures. 7 = some creature alive and no type-2 cells.
        // 8 = no creatures with enough type-2 cells left.
        switch (gateConditions[gate[0]])
        {
        case 1:
            for (int i = 0; i < creatures.length; i++)
            {
                ready = ready && creatures[i][0] == -1;
            }
            break;
        case 2:
            for (int i = 0; i < cells.length; i++)
            {
                ready = ready && cells[i][0] != 2;
            }
            break;
        case 3:
            for (int i = 0; i < cells.length; i++)
            {
                ready = ready && cells[i][3] == -1;
            }
            if ((eventFlags & 1) != 0)
            {
                ready = false;
            }
            break;
        case 4:
            ready = (eventFlags & 1) != 0;
            break;
        case 5:
            ready = (eventFlags & 2) != 0;
            break;
        case 6:
            ready = (eventFlags & 4) == 0;
            for (int i = 0; i < creatures.length; i++)
            {
                ready = ready && creatures[i][0] == -1;
            }
            break;
        case 7:
            ready = false;
            for (int i = 0; i < creatures.length; i++)
            {
                ready = ready || creatures[i][0] != -1;
            }
            for (int i = 0; i < cells.length; i++)
            {
                ready = ready && cells[i][0] != 2;
            }
            break;
        case 8:
            for (int i = 0; i < creatures.length; i++)
            {
                ready = ready && creatures[i][0] == -1;
            }
            if (ready)
            {
                int crates = 0;
                for (int i = 0; i < cells.length; i++)
                {
                    if (cells[i][0] == 2)
                    {
                        crates++;
                    }
                }
                // Integer half of crateCount: with 9, at least 4 type-2 cells must remain.
                if (crates < crateCount * 5 / 10)
                {
                    ready = false;
                }
            }
            break;
        default:
            break;
        }
        if (ready)
        {
            gate[10]++;
        }
        else
        {
            gate[10] = 0;
        }
        // The player must be alive and standing or walking, not jumping.
        if (gate[10] >= 30 && playerState[0] != -1 && (playerState[9] == 0 || playerState[9] == 1) && Math.abs(playerState[2] - gate[2]) < 64
                && Math.abs(playerState[4] - gate[4]) < 64)
        {
            int row;
            // Positions 0–3 in the group move forward by 2 (or 1 from position 1) plus the gate
            // index, and later positions return to the group base. For example, level 9 with gate
            // 1 gives 12, and level 12 gives 7.
            if ((row = levelNumber % 7) < 4)
            {
                targetLevel = levelNumber + (row == 1 ? 1 : 2) + gate[0];
            }
            else
            {
                targetLevel = levelNumber - row;
            }
            clearAllEntities();
            changeScene(0x10020);
        }
    }

    /**
     * Stores the type and range [15]. Age [10] starts at 0 because freeSlot cleared it.
     */
    public final int[] allocBlast(int x, int y, int z, int type, int range)
    {
        for (int i = 0; i < blasts.length; i++)
        {
            int[] blast = blasts[i];
            if (blast[0] != -1)
            {
                continue;
            }
            blast[0] = type;
            blast[15] = range;
            blast[2] = x;
            blast[3] = y;
            blast[4] = z;
            return blast;
        }
        return null;
    }

    /**
     * Creatures start at the tile centre facing 0x800 with 1 hit point. Flag 0x10 gives them
     * contact damage, and flag 0x100 lets them wander in updateCreature. Returns null when the
     * pool is full.
     */
    public final int[] allocCreature(int tx, int tz, int type)
    {
        for (int i = 0; i < creatures.length; i++)
        {
            int[] creature;
            if ((creature = creatures[i])[0] != -1)
            {
                continue;
            }
            creature[0] = type;
            creature[2] = tx * 256 + 128;
            creature[4] = tz * 256 + 128;
            creature[3] = sampleHeight(creature[2], creature[4]);
            creature[8] = 0x800;
            creature[15] = 0x800;
            creature[14] = 1;
            creature[1] |= 0x110;
            creature[16] = -1;
            switch (creature[0])
            {
            // Flag 4 lets types 1 and 12 walk through type-2 cells (passCrates in updateCreature).
            case 1:
            case 12:
                creature[1] |= 4;
                break;

            case 5:
            case 11:
            case 13:
                creature[14] = 2;
                break;

            case 14:
                creature[14] = 3;
                break;

            // Type 20's hit points double once per earlier kill, capped at 999,999. Two earlier
            // kills give 3 → 12. Flag 0x20 marks it for boss handling, and 0x80 limits its turns
            // to even tiles.
            case 20:
                creature[14] = 3;
                for (int j1 = 0; j1 < bossKills[0]; j1++)
                {
                    creature[14] = Math.min(creature[14] * 2, 999999);
                }

                creature[1] |= 0xa0;
                break;

            case 21:
                creature[14] = 5;
                for (int k1 = 0; k1 < bossKills[1]; k1++)
                {
                    creature[14] = Math.min(creature[14] * 2, 999999);
                }

                creature[1] |= 0xa0;
                break;

            // Types 22–24 do not wander, since flag 0x100 is cleared.
            case 22:
                creature[14] = 7;
                creature[1] |= 0xa0;
                creature[1] &= ~0x100;
                break;

            case 23:
            case 24:
                creature[14] = 3;
                creature[1] |= 0x80;
                creature[1] &= ~0x100;
                break;

            default:
                break;
            }
            return creature;
        }
        return null;
    }

    /**
     * Any actor holding or carrying this bomb is unlinked first, matched by reference. Otherwise
     * that actor would keep moving a slot that has been freed and reused.
     */
    public final void explodeBomb(int[] bomb)
    {
        for (int i = 0; i < actors.length; i++)
        {
            int[] actor = actors[i];
            if (actor[16] != -1 && bombs[actor[16]] == bomb)
            {
                actor[16] = -1;
            }
            if (actor[23] != -1 && bombs[actor[23]] == bomb)
            {
                actor[23] = -1;
            }
        }

        // The blast takes the bomb's type and range. freeSlot then releases the bomb slot.
        allocBlast(bomb[2], bomb[3], bomb[4], bomb[0], bomb[15]);
        freeSlot(bomb);
    }

    /**
     * One tick for an actor: timers, input (keys or AI), jump and timed states, bomb placing,
     * carrying and kicking, movement, pickups, the action key, and death. Held bombs follow the
     * actor after movement.
     */
    public final void updateActor(int[] a)
    {
        if (a[0] == -1)
        {
            return;
        }
        if (a[12] > 0)
        {
            a[12]--;
        }
        a[10]++;
        // Counts the timed effects 27–34 down to 0.
        for (int i = 27; i < 35; i++)
        {
            a[i] = a[i] > 0 ? a[i] - 1 : 0;
        }

        // Flags 0x40 (turning this tick) and 0x200 are recalculated each tick.
        a[1] &= ~0x240;
        int keys;
        int held;
        if (a == playerState)
        {
            keys = keysPressed;
            held = keysHeld;
            if (a[32] > 0)
            {
                // reversed controls
                keys &= ~0xf0154;
                held &= ~0xf0154;
                for (int j = 0; j < 4; j++)
                {
                    if ((keysHeld & dirKeys[j]) != 0)
                    {
                        held |= dirKeys[(j + 2) % 4];
                    }
                    if ((keysPressed & dirKeys[j]) != 0)
                    {
                        keys |= dirKeys[(j + 2) % 4];
                    }
                }
            }
        }
        else
        {
            // Computer-controlled actors use the same flags for newly pressed and held keys.
            held = keys = computeMoveFlags(a);
        }
        // Forced walking replaces any direction input with the current facing, but only while a
        // step in that direction is possible. The facing >> 10 is the direction index.
        if (a[31] > 0)
        {
            int dir = a[8] >> 10;
            if (canMoveTo(a, a[2] >> 8, a[4] >> 8, a[2] + 129 * dirVectors[dir][0] >> 8, a[4] + 129 * dirVectors[dir][1] >> 8, false))
            {
                held = held & ~0xf0154 | dirKeys[dir];
            }
        }
        // Jump handling: position wraps around the map and falls by 16 per tick. At the end of the
        // jump, the actor lands, is stunned, or jumps again.
        if (a[9] != 0 && a[9] != 1)
        {
            if (a[9] == 10)
            {
                a[2] = (a[2] + a[5] + mapWidth * 256) % (mapWidth * 256);
                a[3] += a[6];
                a[4] = (a[4] + a[7] + mapHeight * 256) % (mapHeight * 256);
                a[6] -= 16;
                if (a[10] == a[11])
                {
                    a[3] = sampleHeight(a[2], a[4]);
                    if (isWalkable(a[2] >> 8, a[4] >> 8, (a[20] & 2) != 0, (a[20] & 1) != 0))
                    {
                        // Works back from the landing point by velocity × duration to find the
                        // take-off tile.
                        int fromX = (a[2] - a[5] * a[11] + mapWidth * 256 >> 8) % mapWidth;
                        int fromZ = (a[4] - a[7] * a[11] + mapHeight * 256 >> 8) % mapHeight;
                        int toX = a[2] >> 8;
                        int toZ = a[4] >> 8;
                        // A drop of 384 or more height units stuns the actor (state 12) for 30
                        // ticks.
                        if (cells[fromX + fromZ * mapWidth][1] >= cells[toX + toZ * mapWidth][1] + 384)
                        {
                            a[9] = 12;
                            a[11] = 30;
                        }
                        else
                        {
                            a[9] = 0;
                        }
                        a[10] = 0;
                    }
                    else
                    {
                        // Landing on a tile that is not walkable chains another one-tile jump in
                        // the facing, lasting 16 ticks.
                        a[10] = 0;
                        a[11] = 16;
                        int dx = -sinFixed(a[8]) >> 12;
                        int dz = -cosFixed(a[8]) >> 12;
                        a[5] = dx * 256 / a[11];
                        a[7] = dz * 256 / a[11];
                        int nx = ((a[2] >> 8) + mapWidth + dx) % mapWidth;
                        int nz = ((a[4] >> 8) + mapHeight + dz) % mapHeight;
                        a[6] = 8 * a[11] + (cells[nx + nz * mapWidth][1] - a[3]) / a[11];
                    }
                }
            }
            else if ((a[9] == 12 || a[9] == 30 || a[9] == 13) && a[10] == a[11])
            {
                a[9] = 0;
                a[10] = 0;
            }
        }
        else
        {
            // Placing needs the key, or effect 29 while standing on a cell without heat. The actor
            // must also hold no bomb and not be under effect 30.
            if (((keys & 0x100020) != 0 || a[29] > 0 && cells[(a[2] >> 8) + (a[4] >> 8) * mapWidth][4] == 0) && a[16] == -1 && a[30] == 0)
            {
                int count = countBombsOf(a[0]);
                int tx = a[2] >> 8;
                int tz = a[4] >> 8;
                // With allowFriendlyClip false, this also fails when a bomb already lies on the
                // tile.
                if (isWalkable(tx, tz, false, false))
                {
                    if (count < a[17])
                    {
                        placeBomb(a, tx, tz);
                    }
                }
                else if ((keys & 0x100020) != 0 && (a[20] & 0x20) != 0 && isWalkable(tx, tz, false, true))
                {
                    // Rounds the facing to the nearest quarter turn: 1500 + 512 = 2012, and 2012 &
                    // 0xc00 = 1024.
                    int dir = a[8] + 512 & 0xc00;
                    int stepX = -sinFixed(dir) == 0 ? 0 : -sinFixed(dir) < 0 ? -1 : 1;
                    int stepZ = -cosFixed(dir) == 0 ? 0 : -cosFixed(dir) < 0 ? -1 : 1;
                    // With ability 0x20, while standing on a bomb: lays a line of bombs forward
                    // until the limit is reached or a blocked tile or wall is hit.
                    for (; count < a[17]; count++)
                    {
                        tx += stepX;
                        tz += stepZ;
                        if (!isWalkable(tx, tz, false, false) || hasWallBetween(tx - stepX, tz - stepZ, tx, tz))
                        {
                            break;
                        }
                        placeBomb(a, tx, tz);
                    }
                }
            }
            // With ability 0x10: holding the key for 30 ticks on a bomb's tile picks it up into
            // [23]. The bomb's bit 1 is cleared so it stops acting as a bomb.
            if ((held & 0x100020) != 0 && (a[20] & 0x10) != 0 && a[16] == -1)
            {
                a[24]++;
                // The counter keeps rising past 30 but acts only at exactly 30. Leaving the bomb's
                // tile resets it.
                if (a[24] <= 30)
                {
                    int found = -1;
                    for (int j = 0; j < bombs.length; j++)
                    {
                        int[] other = bombs[j];
                        if (other[0] != -1 && other[2] >> 8 == a[2] >> 8 && other[4] >> 8 == a[4] >> 8)
                        {
                            found = j;
                        }
                    }

                    if (found == -1)
                    {
                        a[24] = 0;
                    }
                    else if (a[24] == 30)
                    {
                        a[23] = found;
                        bombs[found][1] &= ~1;
                    }
                }
            }
            else
            {
                // Releasing the key throws a carried bomb forward in state 21 at 128 units per
                // tick. updateBombs makes a bomb in that state explode when it is blocked. If the
                // bomb's tile is not walkable, the bomb is removed.
                if (a[24] >= 30 && a[23] != -1)
                {
                    int[] carried = bombs[a[23]];
                    if (isWalkable(carried[2] >> 8, carried[4] >> 8, false, true))
                    {
                        int dir = a[8] + 512 & 0xc00;
                        carried[2] = (carried[2] >> 8) * 256 + 128;
                        carried[4] = (carried[4] >> 8) * 256 + 128;
                        carried[5] = -(sinFixed(dir) * 128 >> 12);
                        carried[7] = -(cosFixed(dir) * 128 >> 12);
                        carried[9] = 21;
                        carried[1] |= 1;
                    }
                    else
                    {
                        freeSlot(carried);
                    }
                }
                a[23] = -1;
                a[24] = 0;
            }
            if (a[9] == 1)
            {
                a[9] = 0;
            }
            // Only the first held direction is handled each tick, because state 1 ends the loop.
            for (int d = 0; d < dirKeys.length && a[9] == 0; d++)
            {
                if ((held & dirKeys[d]) == 0)
                {
                    continue;
                }
                int target = d * 1024;
                // The shortest signed turn, limited to a quarter turn per tick. For example, from
                // 0 toward 3072 the delta is -1024 and is clamped to -512, giving 3584, then 3072
                // on the next tick.
                int delta = (target - a[8] + 2048 & 0xfff) - 2048;
                a[8] = a[8] + Math.min(Math.max(delta, -512), 512) & 0xfff;
                a[9] = 1;
                // While still turning, the actor does not move.
                if (a[8] != target)
                {
                    a[1] |= 0x40;
                    break;
                }
                // Effect 27 sets the speed to 120 and effect 28 to 12, in place of the normal
                // speed [19].
                int speed = a[19];
                if (a[27] > 0)
                {
                    speed = 120;
                }
                else if (a[28] > 0)
                {
                    speed = 12;
                }
                int vx = dirVectors[d][0];
                int vz = dirVectors[d][1];
                int nx = a[2] + vx * speed;
                int nz = a[4] + vz * speed;
                int cx = nx >> 8;
                int cz = nz >> 8;
                int offX = (nx & 0xff) - 128;
                int offZ = (nz & 0xff) - 128;
                int signX = offX == 0 ? 0 : offX < 0 ? -1 : 1;
                int signZ = offZ == 0 ? 0 : offZ < 0 ? -1 : 1;
                // When the next tile is open, any sideways offset is removed first, at the cost of
                // forward distance. With speed 24 and a sideways offset of 10, the actor moves 14
                // forward and 10 toward the middle.
                if (canMoveTo(a, cx, cz, cx + vx, cz + vz, false))
                {
                    // keep to the middle of the corridor
                    if (vz != 0)
                    {
                        int min = Math.min(Math.abs(offX), speed);
                        nz -= vz * min;
                        nx -= signX * min;
                    }
                    else
                    {
                        int min = Math.min(Math.abs(offZ), speed);
                        nx -= vx * min;
                        nz -= signZ * min;
                    }
                }
                else if (vx != 0 && signX == vx)
                {
                    // When blocked and already past the tile centre toward the obstacle, the actor
                    // is pulled back so it stops exactly at the centre.
                    nx -= vx * Math.min(speed, Math.abs(offX));
                }
                else if (vz != 0 && signZ == vz)
                {
                    nz -= vz * Math.min(speed, Math.abs(offZ));
                }
                a[2] = nx;
                a[4] = nz;
                a[3] = sampleHeight(nx, nz);
                // A new press toward a taller, walkable neighbour starts a 16-tick hop onto it,
                // when the rise is under 384.
                if ((keys & dirKeys[d]) != 0)
                {
                    int fromX = nx >> 8;
                    int fromZ = nz >> 8;
                    int toX = nx + vx * 129 >> 8;
                    int toZ = nz + vz * 129 >> 8;
                    if (isWalkable(toX, toZ, (a[20] & 2) != 0, (a[20] & 1) != 0) && hasWallBetween(fromX, fromZ, toX, toZ))
                    {
                        int fromH = cells[fromX + fromZ * mapWidth][1];
                        int toH;
                        if ((toH = cells[toX + toZ * mapWidth][1]) < fromH + 384)
                        {
                            a[9] = 10;
                            a[10] = 0;
                            a[11] = 16;
                            a[5] = (toX * 256 + 128 - nx) / a[11];
                            a[7] = (toZ * 256 + 128 - nz) / a[11];
                            a[6] = 8 * a[11] + (toH - fromH) / a[11];
                        }
                    }
                }
                // With ability 8, the actor kicks a resting bomb one tile ahead. The tile beyond
                // the bomb must be free. The bomb slides in state 20 at 64 units per tick.
                if ((a[20] & 8) != 0)
                {
                    int pushX = nx + vx * 129 >> 8;
                    int pushZ = nz + vz * 129 >> 8;
                    for (int j = 0; j < bombs.length; j++)
                    {
                        int[] other = bombs[j];
                        if (other[0] != -1 && other[9] != 20 && (other[1] & 1) != 0 && other[2] >> 8 == pushX
                                && other[4] >> 8 == pushZ && Math.abs(other[3] - a[3]) < 256
                                && isWalkable(pushX * 2 - (nx >> 8), pushZ * 2 - (nz >> 8), false, false))
                        {
                            other[2] = pushX * 256 + 128;
                            other[4] = pushZ * 256 + 128;
                            other[5] = (pushX - (nx >> 8)) * 64;
                            other[7] = (pushZ - (nz >> 8)) * 64;
                            other[9] = 20;
                        }
                    }
                }
                int[] cell;
                // Stepping onto a type-3 cell applies its pickup, empties the cell and raises
                // event bit 4, which gate condition 6 checks.
                if ((cell = cells[(nx >> 8) + (nz >> 8) * mapWidth])[0] == 3)
                {
                    applyPickup(a, cell[3]);
                    cell[0] = 0;
                    cell[3] = -1;
                    eventFlags |= 4;
                }
            }
        }
        // The action key throws a held bomb, except in mid-jump. Otherwise, in this priority: stop
        // the actor's own sliding bomb, pick up a bomb underfoot (ability 4, not while jumping),
        // or detonate its oldest type-1 bomb.
        if (((keys & 0x200000) != 0 || (keys & 0x400000) != 0) && (a[9] == 0 || a[9] == 1 || a[9] == 10))
        {
            if (a[16] != -1 && a[9] != 10)
            {
                int[] carried = bombs[a[16]];
                int dir = a[8] + 512 & 0xc00;
                carried[2] = (carried[2] >> 8) * 256 + 128;
                carried[4] = (carried[4] >> 8) * 256 + 128;
                // The throw lifts the bomb 384 units and launches it at 64 sideways and 128
                // upward, in flight state 10. The actor spends 7 ticks in state 13.
                carried[3] += 384;
                carried[5] = -(sinFixed(dir) * 64 >> 12);
                carried[7] = -(cosFixed(dir) * 64 >> 12);
                carried[6] = 128;
                carried[9] = 10;
                carried[1] |= 1;
                a[9] = 13;
                a[10] = 0;
                a[11] = 7;
                a[16] = -1;
            }
            else
            {
                int sliding = -1;
                int below = -1;
                int oldest = -1;
                for (int j = 0; j < bombs.length; j++)
                {
                    int[] other = bombs[j];
                    if (other[0] == -1)
                    {
                        continue;
                    }
                    if ((a[20] & 4) != 0 && (other[1] & 1) != 0 && other[2] >> 8 == a[2] >> 8
                            && other[4] >> 8 == a[4] >> 8 && Math.abs(other[3] - a[3]) <= 256)
                    {
                        below = j;
                    }
                    // Type-1 bombs never explode on a timer in updateBombs, so this key is how
                    // they go off. The one with the largest age [10] is chosen.
                    if (other[0] == 1 && (other[1] & 1) != 0 && (other[1] & 8) == 0 && other[13] == a[0]
                            && (oldest == -1 || other[10] > bombs[oldest][10]))
                    {
                        oldest = j;
                    }
                    if (other[9] == 20 && other[13] == a[0])
                    {
                        sliding = j;
                    }
                }

                if (sliding != -1)
                {
                    int[] other;
                    (other = bombs[sliding])[9] = 0;
                    other[2] = (other[2] >> 8) * 256 + 128;
                    other[4] = (other[4] >> 8) * 256 + 128;
                    other[3] = sampleHeight(other[2], other[4]);
                }
                else if (below != -1 && a[9] != 10)
                {
                    // The pickup takes 7 ticks in state 30, and the bomb becomes the held bomb
                    // [16] with bit 1 cleared.
                    a[9] = 30;
                    a[10] = 0;
                    a[11] = 7;
                    a[16] = below;
                    bombs[below][1] &= ~1;
                }
                else if (oldest != -1)
                {
                    explodeBomb(bombs[oldest]);
                }
            }
        }
        // Held and carried bombs are moved to the actor's position each tick.
        if (a[16] != -1)
        {
            int[] carried;
            (carried = bombs[a[16]])[2] = a[2];
            carried[3] = a[3];
            carried[4] = a[4];
        }
        if (a[23] != -1)
        {
            int[] carried;
            (carried = bombs[a[23]])[2] = a[2];
            carried[3] = a[3];
            carried[4] = a[4];
        }
        // The end of the death timer.
        if (a[9] == 2 && a[10] >= a[11])
        {
            // In gameMode 1, abilities, bomb type and every stat step above the initStats values
            // are scattered as pickups. The actor is then freed and reset to base stats.
            if (gameMode == 1)
            {
                // scatter the collected power-ups over the map
                int[] drops = new int[69];
                int count = 0;
                if ((a[20] & 1) != 0)
                {
                    count++;
                    drops[0] = 8;
                }
                if ((a[20] & 2) != 0)
                {
                    drops[count++] = 9;
                }
                if ((a[20] & 4) != 0)
                {
                    drops[count++] = 10;
                }
                if ((a[20] & 8) != 0)
                {
                    drops[count++] = 11;
                }
                if ((a[20] & 0x10) != 0)
                {
                    drops[count++] = 12;
                }
                if ((a[20] & 0x20) != 0)
                {
                    drops[count++] = 13;
                }
                // One drop per extra bomb above 1, and one per 2 speed above 24.
                for (int j = 1; j < a[17]; j++)
                {
                    drops[count++] = 0;
                }
                for (int j = 24; j < a[19]; j += 2)
                {
                    drops[count++] = 2;
                }
                if (a[18] == 10)
                {
                    drops[count++] = 20;
                }
                else
                {
                    for (int j = 3; j < a[18]; j++)
                    {
                        drops[count++] = 1;
                    }
                }
                switch (a[21])
                {
                case 1:
                    drops[count++] = 16;
                    break;
                case 2:
                    drops[count++] = 17;
                    break;
                case 3:
                    drops[count++] = 18;
                    break;
                case 4:
                    drops[count++] = 19;
                    break;
                default:
                    break;
                }
                // Each drop gets up to 100 random cells. A cell qualifies if it is empty or type
                // 2, holds no pickup and has no heat. If none is found, the drop is lost.
                for (int j = 0; j < count; j++)
                {
                    for (int tries = 0; tries < 100; tries++)
                    {
                        int[] cell;
                        if ((cell = cells[randomInt(mapWidth * mapHeight)])[0] != 0 && cell[0] != 2 || cell[3] != -1 || cell[4] != 0)
                        {
                            continue;
                        }
                        cell[0] = 3;
                        cell[3] = drops[j];
                        cell[2] = 0;
                        cell[5] = 0;
                        break;
                    }
                }
                // freeSlot leaves the stat fields alone, so initStats must follow to reset them.
                freeSlot(a);
                initStats(a);
                dirtyFlags |= 2;
                return;
            }
            a[21] = 0;
            a[20] = 0;
            // With no lives left, the game goes to scene 0x10010 and sets menuBlocked. Otherwise
            // it costs a life and restarts scene 0x10000 with a transition.
            if (lives == 0)
            {
                changeScene(0x10010);
                menuBlocked = true;
                return;
            }
            lives = Math.max(lives - 1, 0);
            setScene(0x10000, true);
        }
    }

    /**
     * Walkability uses the actor's ability bits 2 and 1.
     */
    public final boolean canMoveTo(int[] actor, int fromX, int fromZ, int toX, int toZ, boolean ignoreWall)
    {
        if (!isWalkable(toX, toZ, (actor[20] & 2) != 0, (actor[20] & 1) != 0))
        {
            return false;
        }
        // A wall blocks unless ignoreWall is set. With it set, drops and rises of less than 384
        // pass: going from 256 to 512 passes because 512 < 640.
        if (hasWallBetween(fromX, fromZ, toX, toZ))
        {
            if (ignoreWall)
            {
                if (cells[toX + toZ * mapWidth][1] < cells[fromX + fromZ * mapWidth][1] + 384)
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Danger test used by the AI. It checks whether the tile lies within a bomb's or blast's range
     * [15], or in a hazard zone of objects 9, 10 or 13, or on a shot's remaining path.
     */
    public final boolean isOccupied(int tx, int tz, boolean includeProjectiles)
    {
        int[][][] groups = {
            bombs, blasts
        };
        for (int gi = 0; gi < groups.length; gi++)
        {
            for (int j = 0; j < groups[gi].length; j++)
            {
                int[] item;
                // Items with flag bit 1 clear are skipped. With includeProjectiles, bombs more
                // than 45 ticks from their fuse end are skipped too.
                if ((item = groups[gi][j])[0] == -1 || (item[1] & 1) == 0
                        || includeProjectiles && groups[gi] == bombs && item[10] < item[11] - 45)
                {
                    continue;
                }
                int x = item[2] >> 8;
                int z = item[4] >> 8;
                // Only tiles in the same row or column, closer than the range, count. With range 3
                // at (5,5), the tiles (5,3)–(5,7) qualify.
                if (x == tx && tz < z + item[15] && tz > z - item[15] || z == tz && tx < x + item[15] && tx > x - item[15])
                {
                    int stepX = tx - x == 0 ? 0 : tx - x < 0 ? -1 : 1;
                    int stepZ = tz - z == 0 ? 0 : tz - z < 0 ? -1 : 1;
                    int type;
                    // Walks from the item toward the tile. Type-2 and type-3 cells stop the walk
                    // unless the item type is 3, and a wall stops it as well.
                    for (; isWalkable(x, z, true, true)
                            && ((type = cells[x + z * mapWidth][0]) != 2 && type != 3 || item[0] == 3); x += stepX, z += stepZ)
                    {
                        if (x == tx && z == tz)
                        {
                            return true;
                        }
                        if (hasWallBetween(x, z, x + stepX, z + stepZ))
                        {
                            break;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < mapObjects.length; i++)
        {
            int[] obj = mapObjects[i];
            // Objects 9 and 13 make their whole placement rectangle dangerous. Object 10 makes
            // only the part of its rectangle within one tile of itself dangerous.
            int[] zone = placements[obj[13]];
            switch (obj[0])
            {
            case 9:
            case 13:
                if (tx >= zone[0] && tx < zone[0] + zone[2] && tz >= zone[1] && tz < zone[1] + zone[3])
                {
                    return true;
                }
                break;

            case 10:
                if (tx >= zone[0] && tx < zone[0] + zone[2] && tz >= zone[1] && tz < zone[1] + zone[3]
                        && Math.abs((obj[2] >> 8) - tx) <= 1 && Math.abs((obj[4] >> 8) - tz) <= 1)
                {
                    return true;
                }
                break;

            default:
                break;
            }
        }

        for (int i = 0; i < bullets.length; i++)
        {
            int[] shot;
            if ((shot = bullets[i])[0] != -1)
            {
                // The bounding box from the shot's tile to where it will be at its lifetime counts
                // as dangerous.
                int left = shot[11] - shot[10];
                int x0 = shot[2] >> 8;
                int z0 = shot[4] >> 8;
                int x1 = shot[2] + shot[5] * left >> 8;
                int z1 = shot[4] + shot[7] * left >> 8;
                if (tx >= Math.min(x0, x1) && tx <= Math.max(x0, x1) && tz >= Math.min(z0, z1) && tz <= Math.max(z0, z1))
                {
                    return true;
                }
            }
        }

        return false;
    }

    // Computes the virtual key flags for a computer-controlled player.
    public final int computeMoveFlags(int[] a)
    {
        // Bit 0x200000 is the action key, and 0x100020 is the bomb key. A chosen direction is kept
        // in [26] for two calls: one call picks it and the next reuses it and sets [26] back to
        // -1.
        int flags = 0;
        int tx = a[2] >> 8;
        int tz = a[4] >> 8;
        // Remote detonation is checked every tick for an actor with bomb type 1, and on about 1
        // tick in 100 otherwise.
        if (a[21] == 1 || randomInt(100) == 0)
        {
            for (int j = 0; j < bombs.length; j++)
            {
                int[] own;
                if ((own = bombs[j])[0] != 1 || own[13] != a[0] || (own[1] & 1) == 0)
                {
                    continue;
                }
                // The actor never detonates while its own tile is in danger.
                if (isOccupied(tx, tz, false))
                {
                    break;
                }
                // An actor with bomb type 1 usually fires only when another actor is in line and
                // in range. One time in 60 it fires anyway.
                if (a[21] == 1 && randomInt(60) != 0)
                {
                    int ox = own[2] >> 8;
                    int oz = own[4] >> 8;
                    for (int k = 0; k < actors.length; k++)
                    {
                        int[] other;
                        if ((other = actors[k])[0] == -1 || other == a)
                        {
                            continue;
                        }
                        int px = other[2] >> 8;
                        int pz = other[4] >> 8;
                        if (ox == px && pz < oz + own[15] && pz > oz - own[15] || oz == pz && px < ox + own[15] && px > ox - own[15])
                        {
                            flags |= 0x200000;
                        }
                    }
                    break;
                }
                flags = 0x200000;
                break;
            }
        }
        // With ability 4, there is a 1-in-20 chance per tick of picking up a bomb underfoot. While
        // a bomb is held, the action key is pressed so that it is thrown.
        if ((a[20] & 4) != 0 && randomInt(20) == 0 && findBombAt(tx, tz) != null)
        {
            flags |= 0x200000;
        }
        if (a[16] != -1)
        {
            flags |= 0x200000;
        }
        // Facing rounded to a direction index 0–3.
        int facing = (a[8] + 512) / 1024 & 3;
        int result;
        if (a[26] == -1)
        {
            int preferred = 0;
            int free = 0;
            int reachable = 0;
            // One choice in 10 also favours directions leading toward other actors.
            boolean chase = randomInt(10) == 0;
            for (int d = 0; d < 4; d++)
            {
                int vx = dirVectors[d][0];
                int vz = dirVectors[d][1];
                // Probes a point 128 + 2·speed units ahead. Moves within the same tile are
                // allowed, and cells with heat are rejected.
                int nx = a[2] + (128 + a[19] * 2) * vx >> 8;
                int nz = a[4] + (128 + a[19] * 2) * vz >> 8;
                int[] cell;
                if (!((tx == nx && tz == nz || canMoveTo(a, tx, tz, nx, nz, true))
                        && (cell = cells[nx + nz * mapWidth])[4] == 0))
                {
                    continue;
                }
                int[] target;
                // When standing on a bomb, the actor keeps only directions that reach a side turn,
                // a wall, or the bomb's range before running into a dead end.
                if (cells[tx + tz * mapWidth][6] != 0 && (target = findBombAt(tx, tz)) != null)
                {
                    // only step away from a bomb along a line that leads out of its range
                    int sx = nx;
                    int sz = nz;
                    boolean escape = false;
                    while (!escape)
                    {
                        escape = canMoveTo(a, sx, sz, sx - vz, sz + vx, true)
                                || canMoveTo(a, sx, sz, sx + vz, sz - vx, true)
                                || Math.abs(sx - tx) + Math.abs(sz - tz) >= target[15];
                        if (!canMoveTo(a, sx, sz, sx + vx, sz + vz, true))
                        {
                            break;
                        }
                        escape |= hasWallBetween(sx, sz, sx + vx, sz + vz);
                        sx += vx;
                        sz += vz;
                    }
                    if (!escape)
                    {
                        continue;
                    }
                }
                // reachable marks every direction that survived the checks. free is the subset not
                // in danger, and preferred is the subset with a pickup here or one tile on.
                // Pickups of types 3 and 21 are not chased.
                reachable |= 1 << d;
                if (!isOccupied(nx, nz, true))
                {
                    free |= 1 << d;
                    if (cell[0] == 3 && cell[3] != 3 && cell[3] != 21)
                    {
                        preferred |= 1 << d;
                    }
                    int[] next;
                    if (canMoveTo(a, nx, nz, nx + vx, nz + vz, true)
                            && (next = cells[nx + vx + (nz + vz) * mapWidth])[0] == 3 && next[3] != 3 && next[3] != 21)
                    {
                        preferred |= 1 << d;
                    }
                    // The chase does not consider the direction directly behind the facing.
                    if (chase && (d - facing & 3) != 2)
                    {
                        for (int k = 0; k < actors.length; k++)
                        {
                            int[] other;
                            if ((other = actors[k])[0] == -1 || other == a)
                            {
                                continue;
                            }
                            int ddx = (other[2] >> 8) - (a[2] >> 8);
                            int ddz = (other[4] >> 8) - (a[4] >> 8);
                            if (vx != 0 && (ddx == 0 ? 0 : ddx < 0 ? -1 : 1) == (vx < 0 ? -1 : 1))
                            {
                                preferred |= 1 << d;
                            }
                            if (vz != 0 && (ddz == 0 ? 0 : ddz < 0 ? -1 : 1) == (vz < 0 ? -1 : 1))
                            {
                                preferred |= 1 << d;
                            }
                        }
                    }
                }
            }

            // Falls back from preferred to free. The reachable set is used only when the current
            // tile is itself in danger.
            if (preferred == 0)
            {
                preferred = free;
            }
            if (preferred == 0 && isOccupied(tx, tz, false))
            {
                preferred = reachable;
            }
            // Turning back is removed unless it is the only choice left.
            if ((preferred & ~(1 << (facing + 2 & 3))) != 0)
            {
                preferred &= ~(1 << (facing + 2 & 3));
            }
            // An actor more than half its speed away from the tile centre keeps going forward, so
            // it does not turn between tiles.
            if ((Math.abs((a[2] & 0xff) - 128) > a[19] / 2 || Math.abs((a[4] & 0xff) - 128) > a[19] / 2) && (preferred & 1 << facing) != 0)
            {
                preferred = 1 << facing;
            }
            int choices = 0;
            a[26] = 0;
            for (int d = 0; d < 4; d++)
            {
                if ((preferred & 1 << d) != 0)
                {
                    choices++;
                }
            }

            // Picks uniformly among the set bits. For preferred 0b1010, pick 2 counts down at d =
            // 1 and d = 3, choosing dirKeys[3]. With no bits set, randomInt(0) gives 0, no key is
            // chosen, and the actor stands still.
            int pick = randomInt(choices) + 1;
            for (int d = 0; d < 4 && pick > 0; d++)
            {
                if ((preferred & 1 << d) != 0)
                {
                    pick--;
                }
                if (pick == 0)
                {
                    a[26] |= dirKeys[d];
                }
            }

            result = flags | a[26];
        }
        else
        {
            result = flags | a[26];
            a[26] = -1;
        }
        // Bombing is considered only near the tile centre and on a cell without heat.
        if (Math.abs((a[2] & 0xff) - 128) <= 64 && Math.abs((a[4] & 0xff) - 128) <= 64 && cells[tx + tz * mapWidth][4] == 0)
        {
            // The base chance is 1 in 100. Each enemy in line and within range adds a 1-in-10
            // roll, and a type-2 cell ahead adds a 1-in-2 roll.
            boolean wantBomb = randomInt(100) == 0;
            for (int k = 0; k < actors.length; k++)
            {
                int[] other;
                if ((other = actors[k])[0] != -1 && other != a && (other[2] >> 8 == tx || other[4] >> 8 == tz)
                        && Math.abs((other[2] >> 8) - tx) + Math.abs((other[4] >> 8) - tz) < a[18])
                {
                    wantBomb |= randomInt(10) == 0;
                }
            }

            int fx = tx + dirVectors[facing][0];
            int fz = tz + dirVectors[facing][1];
            if (isInsideMap(fx, fz) && cells[fx + fz * mapWidth][0] == 2)
            {
                wantBomb |= randomInt(2) == 0;
            }
            if (wantBomb && !isOccupied(tx, tz, true))
            {
                // drop a bomb only if there is a way out of its blast
                for (int d = 0; d < 4; d++)
                {
                    int sx = tx;
                    int sz = tz;
                    int vx = dirVectors[d][0];
                    int vz = dirVectors[d][1];
                    // Drops only if some straight path from the tile reaches a safe side turning
                    // or the range [18] before it is blocked.
                    while (canMoveTo(a, sx, sz, sx + vx, sz + vz, true) && !isOccupied(sx + vx, sz + vz, false))
                    {
                        sx += vx;
                        sz += vz;
                        if (canMoveTo(a, sx, sz, sx - vz, sz + vx, true) && !isOccupied(sx - vz, sz + vx, false)
                                || canMoveTo(a, sx, sz, sx + vz, sz - vx, true) && !isOccupied(sx + vz, sz - vx, false)
                                || Math.abs(sx - tx) + Math.abs(sz - tz) >= a[18])
                        {
                            result |= 0x100020;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses the first free bomb slot. When the pool is full, nothing is placed.
     */
    public final void placeBomb(int[] actor, int tx, int tz)
    {
        int i = 0;
        int[] bomb = null;
        while (i < bombs.length)
        {
            if ((bomb = bombs[i])[0] != -1)
            {
                i++;
                continue;
            }
            // Bomb type 2 is used only when the owner has no bomb down yet. A second placement
            // falls back to type 0, with range 10 for type 2 and the actor's range otherwise.
            bomb[0] = actor[21] != 2 || countBombsOf(actor[0]) == 0 ? actor[21] : 0;
            bomb[15] = bomb[0] != 2 ? actor[18] : 10;
            bomb[13] = actor[0];
            bomb[2] = (tx << 8) + 128;
            bomb[4] = (tz << 8) + 128;
            bomb[3] = sampleHeight(bomb[2], bomb[4]);
            // The fuse is 90 ticks, 45 under effect 33 and 180 under effect 34, with effect 33
            // checked first.
            if (actor[33] > 0)
                bomb[11] = 45;
            else
            if (actor[34] > 0)
                bomb[11] = 180;
            else
                bomb[11] = 90;
            break;
        }
    }

    /**
     * Each tick, bombs move, land, slide, bounce or explode, and every remaining bomb is counted
     * into its cell's [6].
     */
    public final void updateBombs()
    {
        // Counts are rebuilt from zero each tick. isWalkable checks made before this pass see the
        // previous tick's counts.
        for (int i = 0; i < cells.length; i++)
        {
            cells[i][6] = 0;
        }

        for (int i = 0; i < bombs.length; i++)
        {
            int[] a;
            if ((a = bombs[i])[0] == -1)
            {
                continue;
            }
            // Held or carried bombs (bit 1 clear) keep their age at 0, so a thrown bomb starts a
            // full fuse.
            if ((a[1] & 1) == 0)
            {
                a[10] = 0;
                continue;
            }
            a[10]++;
            a[1] &= ~0x200;
            // State 10 is flight: the bomb wraps around the map and falls by 32 per tick while
            // above the ground.
            if (a[9] != 20 && a[9] != 21)
            {
                if (a[9] == 10)
                {
                    a[2] = (a[2] + a[5] + mapWidth * 256) % (mapWidth * 256);
                    a[3] += a[6];
                    a[4] = (a[4] + a[7] + mapHeight * 256) % (mapHeight * 256);
                    int ground = sampleHeight(a[2], a[4]);
                    if (a[3] > ground)
                    {
                        a[6] -= 32;
                    }
                    else
                    {
                        int tx = a[2] >> 8;
                        int tz = a[4] >> 8;
                        a[2] = tx * 256 + 128;
                        a[4] = tz * 256 + 128;
                        a[3] = sampleHeight(a[2], a[4]);
                        int type = a[0];
                        // hide itself from findBombAt while checking the landing tile
                        a[0] = -1;
                        // A bomb still bouncing after 900 ticks fizzles out with a particle
                        // instead of exploding.
                        if (a[10] >= 900)
                        {
                            spawnParticle(a[2], a[3] + 128, a[4], 0, 16, 0, 8);
                            freeSlot(a);
                            continue;
                        }
                        // The bomb settles if the tile is free of other bombs. A type-4 bomb
                        // settles only after 300 ticks.
                        if (isWalkable(tx, tz, false, false) && findBombAt(tx, tz) == null && (type != 4 || a[10] >= 300))
                        {
                            a[5] = 0;
                            a[7] = 0;
                            a[6] = 0;
                            a[9] = 0;
                            a[10] = 0;
                        }
                        else
                        {
                            // Otherwise it bounces: type 4 toward a random direction, others along
                            // the sign of their current direction at 32 units per tick, and 128
                            // upward.
                            if (type == 4)
                            {
                                int dir = randomInt(4);
                                a[5] = dirVectors[dir][0] * 32;
                                a[7] = dirVectors[dir][1] * 32;
                            }
                            else
                            {
                                a[5] = (a[5] == 0 ? 0 : a[5] < 0 ? -1 : 1) * 32;
                                a[7] = (a[7] == 0 ? 0 : a[7] < 0 ? -1 : 1) * 32;
                            }
                            a[6] = 128;
                        }
                        a[0] = type;
                    }
                }
            }
            else
            {
                // Sliding bombs (states 20 and 21) check the next tile only at exact tile centres.
                // This depends on speeds that step evenly between centres, such as the 64 and 128
                // set in updateActor.
                if ((a[2] & 0xff) == 128 && (a[4] & 0xff) == 128)
                {
                    int nx = (a[2] >> 8) + (a[5] == 0 ? 0 : a[5] < 0 ? -1 : 1);
                    int nz = (a[4] >> 8) + (a[7] == 0 ? 0 : a[7] < 0 ? -1 : 1);
                    // A slide is blocked by an unwalkable tile, by a rise of more than 128, or by
                    // an actor, creature or bomb on the next tile.
                    boolean blocked = !isWalkable(nx, nz, false, false);
                    if (!blocked)
                    {
                        blocked |= cells[nx + nz * mapWidth][1] - cells[(a[2] >> 8) + (a[4] >> 8) * mapWidth][1] > 128;
                    }
                    for (int j = 0; j < actors.length; j++)
                    {
                        int[] other = actors[j];
                        blocked |= other[0] != -1 && other[2] >> 8 == nx && other[4] >> 8 == nz;
                    }
                    for (int j = 0; j < creatures.length; j++)
                    {
                        int[] other = creatures[j];
                        blocked |= other[0] != -1 && other[2] >> 8 == nx && other[4] >> 8 == nz;
                    }
                    int[] hit;
                    if ((hit = findBombAt(nx, nz)) != null)
                    {
                        blocked = true;
                    }
                    if (blocked)
                    {
                        // A thrown bomb (state 21) explodes on impact.
                        if (a[9] == 21)
                        {
                            explodeBomb(a);
                            continue;
                        }
                        // A blocked type-4 bomb passes its motion to a resting type-4 bomb it
                        // hits, or reverses. Other types stop at the centre.
                        if (a[0] == 4)
                        {
                            if (hit != null && hit[9] == 0 && hit[0] == 4)
                            {
                                hit[5] = a[5];
                                hit[7] = a[7];
                                hit[9] = 20;
                                a[5] = 0;
                                a[7] = 0;
                                a[9] = 0;
                                a[3] = sampleHeight(a[2], a[4]);
                            }
                            else
                            {
                                a[5] = -a[5];
                                a[7] = -a[7];
                            }
                        }
                        else
                        {
                            a[5] = 0;
                            a[7] = 0;
                            a[9] = 0;
                            a[3] = sampleHeight(a[2], a[4]);
                        }
                        a[6] = 0;
                    }
                }
                a[2] = (a[2] + a[5] + mapWidth * 256) % (mapWidth * 256);
                a[3] += a[6];
                a[4] = (a[4] + a[7] + mapHeight * 256) % (mapHeight * 256);
                int ground = sampleHeight(a[2], a[4]);
                // Sliding bombs fall by 16 per tick while more than 64 above the ground and
                // otherwise snap to it.
                if (a[3] > ground + 64)
                {
                    a[6] -= 16;
                }
                else
                {
                    a[3] = ground;
                    a[6] = 0;
                }
            }
            // Explodes when the fuse runs out, except in flight, for type 1, or while flag 8 is
            // set.
            if (a[10] >= a[11] && a[9] != 10 && a[0] != 1 && (a[1] & 8) == 0)
            {
                explodeBomb(a);
            }
            else
            {
                cells[(a[2] >> 8) + (a[4] >> 8) * mapWidth][6]++;
            }
        }
    }

    /**
     * Rebuilds the heat map [4] from live blasts, then damages bombs, actors and creatures
     * standing on heat of 15 or more.
     */
    public final void updateBlasts()
    {
        for (int i = 0; i < mapWidth * mapHeight; i++)
        {
            cells[i][4] = 0;
        }

        for (int i = 0; i < blasts.length; i++)
        {
            int[] a;
            if ((a = blasts[i])[0] == -1)
            {
                continue;
            }
            // Blasts last 30 ticks.
            if (++a[10] >= 30)
            {
                freeSlot(a);
                continue;
            }
            // Reach grows one tile per tick up to the range. spreading turns false once the age is
            // at least 15 and past the range, after which cells are no longer marked.
            int reach = Math.min(a[10], a[15]);
            boolean spreading = !(a[10] >= 15 && a[10] > a[15]);
            for (int d = 0; d < 4; d++)
            {
                int x = a[2] >> 8;
                int z = a[4] >> 8;
                // Each direction starts again from the centre, so the centre tile is heated four
                // times with the same value.
                for (int s = 0; s < reach && isWalkable(x, z, true, true); s++)
                {
                    int[] cell = cells[x + z * mapWidth];
                    // Heat is highest at the growing tip. At age 3 with range 5, tiles 0, 1 and 2
                    // get 24, 25 and 26.
                    int heat = 30 - a[10] + (s - reach);
                    // A type-2 cell starts its destruction count [5]. A pickup is destroyed with a
                    // particle and event bit 1. Unless the blast type is 3, the blocking cell
                    // stops the spread and is not heated.
                    if (cell[0] == 2 || cell[0] == 3)
                    {
                        if (spreading)
                        {
                            if (cell[0] == 2 && cell[5] == 0)
                            {
                                cell[5] = 1;
                            }
                            if (cell[0] == 3 && cell[5] == 0)
                            {
                                spawnParticle(x * 256 + 128, cell[1] + 128, z * 256 + 128, 0, 16, 0, 8);
                                eventFlags |= 1;
                                cell[5] = 1;
                            }
                        }
                        if (a[0] != 3)
                        {
                            break;
                        }
                    }
                    if (heat > cell[4])
                    {
                        cell[4] = heat;
                    }
                    int px = x;
                    int pz = z;
                    x += dirVectors[d][0];
                    z += dirVectors[d][1];
                    // The cell before a wall is heated and the wall stops further spread. At the
                    // map edge, isWalkable ends the loop.
                    if (hasWallBetween(px, pz, x, z))
                    {
                        break;
                    }
                }
            }
        }

        // Bombs on hot cells, lower than 256 above the cell height, set each other off.
        for (int i = 0; i < bombs.length; i++)
        {
            int[] bomb;
            int[] cell;
            if ((bomb = bombs[i])[0] != -1 && (cell = cells[(bomb[2] >> 8) + (bomb[4] >> 8) * mapWidth])[4] >= 15
                    && bomb[3] < cell[1] + 256)
            {
                explodeBomb(bomb);
            }
        }

        // hitActor handles immunity itself, so any actor on a hot cell is passed to it.
        for (int i = 0; i < actors.length; i++)
        {
            int[] actor;
            if ((actor = actors[i])[0] != -1 && cells[(actor[2] >> 8) + (actor[4] >> 8) * mapWidth][4] >= 15)
            {
                hitActor(actor);
            }
        }

        for (int i = 0; i < creatures.length; i++)
        {
            int[] creature;
            if ((creature = creatures[i])[0] == -1)
            {
                continue;
            }
            int tx = creature[2] >> 8;
            int tz = creature[4] >> 8;
            int[] cell;
            if ((cell = cells[tx + tz * mapWidth])[4] >= 15 && creature[3] < cell[1] + 256)
            {
                for (int j = 0; j < blasts.length; j++)
                {
                    int[] blast;
                    if ((blast = blasts[j])[0] == -1)
                    {
                        continue;
                    }
                    int bx = blast[2] >> 8;
                    int bz = blast[4] >> 8;
                    // Looks for a blast in the creature's row or column to credit with the kill,
                    // for the score multiplier.
                    if (bx != tx && bz != tz)
                    {
                        continue;
                    }
                    int reach = Math.min(blast[10], blast[15]);
                    int distance;
                    // The second test reduces to distance − reach ≥ age.
                    if ((distance = Math.abs(bx - tx) + Math.abs(bz - tz)) < reach || 30 - blast[10] + (distance - reach) >= 30)
                    {
                        applyHit(creature, blast);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Loads asset bundles. Types below 20 load sprite group 90 + type. Types 20–22 load
     * combinations that reuse those groups (20 loads group 90, 21 loads group 108). Any exception
     * stops the loading silently.
     */
    public final void triggerEvent(int type) throws Exception
    {
        try
        {
            if (type < 20)
            {
                loadSpriteGroup(90 + type);
            }
            switch (type)
            {
            case 20:
                triggerEvent(0);
                loadWorldById(0);
                loadWorldById(8);
                loadSpriteGroup(61);
                break;

            case 21:
                triggerEvent(18);
                loadWorldById(1);
                break;

            case 22:
                loadWorldById(2);
                loadWorldById(4);
                loadWorldById(3);
                loadSpriteGroup(65);
                loadSpriteGroup(66);
                break;

            default:
                break;
            }
        }
        catch (Exception exception)
        {
            return;
        }
    }

    /**
     * One tick for a creature: contact damage, wandering, type-20 boss behaviour, the shooter
     * state 11, ground following, and death.
     */
    public final void updateCreature(int[] a)
    {
        if (a[0] == -1)
        {
            return;
        }
        if (a[12] > 0)
        {
            a[12]--;
        }
        // The player is hit when inside a 256-unit box around any creature that is not dying and
        // has flag 0x10.
        if (a[9] != 2 && (a[1] & 0x10) != 0 &&
            a[2] > playerState[2] - 128 &&
            a[2] < playerState[2] + 128 &&
            a[3] > playerState[3] - 128 &&
            a[3] < playerState[3] + 128 &&
            a[4] > playerState[4] - 128 &&
            a[4] < playerState[4] + 128)
        {
            hitActor(playerState);
        }
        // While frozen, only dying creatures keep updating.
        if (freezeTimer > 0 && a[9] != 2)
        {
            return;
        }
        a[10]++;
        boolean passCrates = (a[1] & 4) != 0;
        // Wandering: at a tile centre the creature may pick a new random direction, but a reversal
        // keeps the current one. With flag 0x80, new directions are tried only on even tiles.
        // Otherwise there is a 1-in-2 chance.
        if ((a[9] == 0 || a[9] == 1) && (a[1] & 0x100) != 0)
        {
            int dir = a[8];
            // at a tile centre pick a random direction, but never turn back
            if ((a[2] & 0xff) == 128 && (a[4] & 0xff) == 128
                    && ((a[1] & 0x80) != 0 ? (a[2] & 0x100) == 0 && (a[4] & 0x100) == 0 : randomInt(2) == 0)
                    && ((dir = randomInt(4) * 1024) - a[8] & 0xfff) == 2048)
            {
                dir = a[8];
            }
            // Two tries at most to find an open direction. A creature still blocked stays put this
            // tick.
            int tries = 0;
            while (tries < 2)
            {
                int d = dir * 4 >> 12;
                int vx = dirVectors[d][0];
                int vz = dirVectors[d][1];
                int nx = a[2] + vx * 129 >> 8;
                int nz = a[4] + vz * 129 >> 8;
                if (!isWalkable(nx, nz, passCrates, false) || hasWallBetween(a[2] >> 8, a[4] >> 8, nx, nz))
                {
                    // Off-centre on x, only directions 1024 and 3072 are tried, the ones that move
                    // along x. Off-centre on z, only 0 and 2048. At a centre, any of the other
                    // three directions is tried.
                    if ((a[2] & 0xff) != 128)
                    {
                        dir = randomInt(2) * 2048 + 1024;
                    }
                    else if ((a[4] & 0xff) != 128)
                    {
                        dir = randomInt(2) * 2048;
                    }
                    else
                    {
                        dir = dir + (randomInt(3) + 1) * 1024 & 0xfff;
                    }
                    tries++;
                    continue;
                }
                // Speed 8 (16 for type 20) divides 128 evenly, so creatures land exactly on the
                // tile centres that the turn logic tests.
                int speed = 8;
                if (a[0] == 20)
                {
                    speed = 16;
                }
                a[8] = dir;
                a[2] += vx * speed;
                a[4] += vz * speed;
                break;
            }
            a[9] = 1;
        }
        // True only at the centre of a tile whose x and z indices are both even.
        boolean onEvenTile = (a[2] & 0xff) == 128 && (a[4] & 0xff) == 128 && (a[2] >> 8 & 1) == 0 && (a[4] >> 8 & 1) == 0;
        switch (a[0])
        {
        case 20:
            // Type 20 chooses actions at even tile centres. Each roll is 1 in 5: a fan of shots
            // (state 3), or summoning (state 40) while fewer than 7 creatures are alive. A bomb
            // two tiles toward +z triggers state 41. A wall two tiles ahead triggers a leap (state
            // 10). A later choice in this block overrides an earlier one.
            if (a[9] == 1 && onEvenTile)
            {
                int bx = a[2] >> 8;
                int bz = a[4] >> 8;
                if (randomInt(5) == 0)
                {
                    a[9] = 3;
                    a[11] = 120;
                }
                if (randomInt(5) == 0)
                {
                    int alive = 0;
                    for (int l4 = 0; l4 < creatures.length; l4++)
                    {
                        if (creatures[l4][0] != -1)
                        {
                            alive++;
                        }
                    }

                    if (alive < 7)
                    {
                        a[8] = 2048;
                        a[9] = 40;
                        a[11] = 120;
                    }
                }
                if (findBombAt(bx, bz + 2) != null)
                {
                    a[8] = 2048;
                    a[9] = 41;
                    a[11] = 90;
                }
                // The leap covers two tiles over ticks 10–41, at (2 · 256) / 32 = 16 units per
                // tick. It lands with a screen shake at tick 42.
                int jx = bx + (-sinFixed(a[8]) >> 12) * 2;
                int jz = bz + (-cosFixed(a[8]) >> 12) * 2;
                if (isInsideMap(jx, jz) && hasWallBetween(bx, bz, jx, jz))
                {
                    a[9] = 10;
                    a[11] = 64;
                    a[5] = (jx - bx) * 256 / 32;
                    a[7] = (jz - bz) * 256 / 32;
                    a[6] = 64 + (cells[jx + jz * mapWidth][1] - a[3]) / 32;
                }
                if (a[9] != 1)
                {
                    a[10] = 0;
                }
            }
            if (a[9] == 10)
            {
                if (a[10] == 42)
                {
                    setShakeTime(7);
                    spawnParticle(a[2], a[3], a[4], 0, 0, 0, 14);
                }
                if (a[10] >= 10 && a[10] < 42)
                {
                    a[2] += a[5];
                    a[4] += a[7];
                }
                if (a[10] >= 10 && a[10] <= 42)
                {
                    a[3] += a[6];
                    a[6] -= 4;
                }
            }
            // At ticks 30 and 37, the summon launches a type-12 shot toward a random walkable tile
            // up to 4 tiles away. That shot hatches a creature when it lands.
            if (a[9] == 40 && (a[10] == 30 || a[10] == 37))
            {
                for (int k = 0; k < 8; k++)
                {
                    int tx = (a[2] >> 8) + randomInt(9) - 4;
                    int tz = (a[4] >> 8) + randomInt(9) - 4;
                    if (isWalkable(tx, tz, false, false) && (tx != a[2] >> 8 || tz != a[4] >> 8))
                    {
                        allocBullet(a[2], a[3], a[4], (tx * 256 + 128 - a[2]) / 32,
                                64 + (cells[tx + tz * mapWidth][1] - a[3]) / 32, (tz * 256 + 128 - a[4]) / 32,
                                randomInt(4096), 12, 32);
                        break;
                    }
                }
            }
            int[] target;
            // At tick 30, state 41 removes the bomb two tiles toward +z.
            if (a[9] == 41 && a[10] == 30 && (target = findBombAt(a[2] >> 8, (a[4] >> 8) + 2)) != null)
            {
                spawnParticle(target[2], target[3] + 128, target[4], 0, 0, 0, 9);
                freeSlot(target);
            }
            // At tick 30, state 3 fires five type-1 shots, spread 256 angle units apart around the
            // facing, at up to 32 units per tick.
            if (a[9] == 3 && a[10] == 30)
            {
                int x = a[2] + (-sinFixed(a[8]) * 256 >> 12);
                int y = a[3] + 256;
                int z = a[4] + (-cosFixed(a[8]) * 256 >> 12);
                for (int n = 0; n <= 4; n++)
                {
                    int angle = a[8] + (n - 2) * 4096 / 16;
                    allocBullet(x, y, z, -sinFixed(angle) * 256 / 8 >> 12, 0, -cosFixed(angle) * 256 / 8 >> 12, 0, 1, 64);
                }

                spawnParticle(x, y, z, 0, 0, 0, 8);
            }
            // The displayed heading [15] turns toward the facing at 128 units per tick.
            if (a[15] != a[8])
            {
                a[15] = a[15] + ((a[15] - a[8] & 0xfff) < 2048 ? -128 : 128) & 0xfff;
            }
            // Timed boss states return to walking when their tick limit is reached.
            if (a[9] != 1 && a[9] != 2 && a[10] == a[11])
            {
                a[9] = 1;
                a[10] = 0;
            }
            break;

        default:
            break;
        }
        // State 11 fires a type-0 shot forward at tick 30 and returns to walking at tick 60.
        if (a[9] == 11)
        {
            if (a[10] == 30)
            {
                int dx = -sinFixed(a[8]) >> 12;
                int dz = -cosFixed(a[8]) >> 12;
                allocBullet(a[2], a[3] + 128, a[4], dx * 42, 0, dz * 42, a[8], 0, 64);
            }
            if (a[10] == 60)
            {
                a[9] = 1;
                a[10] = 0;
            }
        }
        if (a[9] != 10)
        {
            a[3] = sampleHeight(a[2], a[4]);
        }
        // Creatures flagged 0x80 throw explosion particles while dying, as long as bit 1 remains
        // set. Bosses (0x20) play track 21 on ticks where stateTime % 16 is 9 or 11.
        if (a[9] == 2 && (a[1] & 0x80) != 0 && (a[1] & 1) != 0)
        {
            int dx = randomInt(1024) - 512;
            int dy = randomInt(1024);
            int dz = randomInt(1024) - 512;
            int x = a[2] + dx;
            int y = a[3] + dy;
            int z = a[4] + dz;
            if ((stateTime & 1) != 0)
            {
                spawnParticle(x, y, z, 0, 0, 0, 0);
                if ((stateTime & 4) == 0 && (stateTime & 8) != 0 && (a[1] & 0x20) != 0)
                {
                    playTrack(21);
                }
            }
            else if ((stateTime & 2) == 0)
            {
                spawnParticle(x, y, z, dx / 32, dy / 32, dz / 32, 2);
            }
            if (a[10] == 1 && (a[1] & 0x20) != 0)
            {
                spawnParticle(a[2], a[3], a[4], 0, 0, 0, 13);
            }
            // After 4/5 of the death time, bits 1 and 2 are cleared, which ends the particle
            // burst.
            if (a[10] >= a[11] * 4 / 5)
            {
                a[1] &= ~3;
            }
        }
        // A boss dying while the player is alive adds to its kill count, which makes its next
        // spawn tougher, and moves to scene 0x10020.
        if (a[9] == 2 && a[10] >= a[11])
        {
            if ((a[1] & 0x20) != 0 && playerState[9] != 2)
            {
                switch (a[0])
                {
                case 20:
                    bossKills[0]++;
                    break;

                case 21:
                    bossKills[1]++;
                    break;

                default:
                    break;
                }
                changeScene(0x10020);
            }
            freeSlot(a);
        }
    }

    /**
     * Returns -1 when fonts are not loaded or the index is out of range.
     */
    public static final int getFontHeight(int font)
    {
        if(fontImages == null || font >= fontImages.length)
        {
            if(fontDebug)
                System.out.println("Zvoleny font neni pristupny!");
            return -1;
        } else
        {
            return fontHeights[font];
        }
    }

    /**
     * The sum of getCharWidth over the string.
     */
    public static final int getTextWidth(int font, String s)
    {
        int w = 0;
        for(int i = 0; i < s.length(); i++)
            w += getCharWidth(font, s.charAt(i));

        return w;
    }

    /**
     * Fixed-width fonts return the stored cell width. Proportional fonts map the character to a
     * glyph index and add the font's spacing.
     */
    public static final int getCharWidth(int font, char c)
    {
        if(fontImages == null || font >= fontImages.length)
        {
            if(fontDebug)
                System.out.println("Zvoleny font neni pristupny!");
            return -1;
        }
        int w = fontWidths[font];
        if(w == -1)
        {
            int index = 0;
            // Characters above 'z' are looked up in diacriticChars and measured as their base
            // letter.
            if(c > 'z')
            {
                for(int j = 0; j < diacriticChars.length(); j++)
                    if(diacriticChars.charAt(j) == c)
                    {
                        c = baseLetters.charAt(j);
                        break;
                    }

            }
            // Glyph order is A–Z at 0–25. Uppercase-only fonts have digits at 26–35 and extras at
            // 36 and up. Other fonts have a–z at 26–51, digits at 52–61 and extras at 62 and up.
            // For example, 'b' is 27. A space or unlisted character uses glyph 0.
            if(c >= 'A' && c <= 'Z')
                index = c - 65;
            else
            if(c >= '0' && c <= '9')
                if(fontUpperOnly[font])
                    index = (c - 48) + 25 + 1;
                else
                    index = ((c - 48) + 25 + 25) + 2;
            else
            if(c >= 'a' && c <= 'z')
                index = (c - 97) + 25 + 1;
            else
            if(c != ' ')
            {
                for(int j = 0; j < fontExtraChars[font].length(); j++)
                    if(fontExtraChars[font].charAt(j) == c)
                    {
                        if(fontUpperOnly[font])
                            index = (j + 60 - 25) + 1;
                        else
                            index = j + 60 + 2;
                        break;
                    }

            }
            w = fontCharWidths[font][index] + fontSpacing[font];
        }
        return w;
    }

    /**
     * Font data format: accent tables, an ignored short, the font count, then per font a
     * length-prefixed PNG, a UTF string of extra characters, and tagged properties. Tag 0 is
     * uppercase-only, tag 1 the width table, tag 2 the spacing. Any other tag reads nothing more.
     */
    public static final void loadFonts(DataInputStream is)
        throws IOException
    {
        diacriticChars = is.readUTF();
        baseLetters = is.readUTF();
        baseDecodes = new byte[is.readShort()];
        is.readFully(baseDecodes, 0, baseDecodes.length);
        if(debugLog && (diacriticChars.length() != baseLetters.length() || baseLetters.length() != baseDecodes.length))
            System.out.println("ASSERT: nesouhlasi pocty zakladu sady - baseDiacriticts:" + diacriticChars.length() + " baseLetters:" + baseLetters.length() + " baseDecodes:" + baseDecodes.length);
        // This short is read and discarded.
        is.readShort();
        short fontCount = is.readShort();
        if(debugLog)
            System.out.println("Pocet fontu:" + fontCount);
        fontImages = new Image[fontCount];
        fontExtraChars = new String[fontCount];
        fontHeights = new byte[fontCount];
        fontWidths = new byte[fontCount];
        fontUpperOnly = new boolean[fontCount];
        fontCharWidths = new byte[fontCount][];
        fontSpacing = new byte[fontCount];
        for(int i = 0; i < fontCount; i++)
        {
            byte temp[] = new byte[is.readShort()];
            is.readFully(temp);
            fontImages[i] = Image.createImage(temp, 0, temp.length);
            fontExtraChars[i] = is.readUTF();
            int extraCount = fontExtraChars[i].length();
            fontHeights[i] = (byte)fontImages[i].getHeight();
            fontUpperOnly[i] = false;
            fontCharWidths[i] = null;
            fontSpacing[i] = 0;
            int n = is.readShort();
            while(--n >= 0)
            {
                switch(is.readByte())
                {
                case 0:
                    fontUpperOnly[i] = is.readBoolean();
                    break;

                case 1:
                    fontCharWidths[i] = new byte[is.readShort()];
                    is.readFully(fontCharWidths[i]);
                    break;

                case 2:
                    fontSpacing[i] = is.readByte();
                    break;

                default:
                    break;
                }
            }
            // A width table makes the font proportional (-1). Otherwise the cell width is the
            // image width divided by 35 or 60 plus the number of extra characters.
            if(fontCharWidths[i] != null)
                fontWidths[i] = -1;
            else
            if(fontUpperOnly[i])
                fontWidths[i] = (byte)(fontImages[i].getWidth() / (35 + extraCount));
            else
                fontWidths[i] = (byte)(fontImages[i].getWidth() / (60 + extraCount));
            if(debugLog)
                System.out.println("font:" + i + " extra znaky:" + fontExtraChars[i] + " fontW:" + fontWidths[i] + " upperL:" + fontUpperOnly[i]);
        }

    }

    /**
     * Flag bits follow the Graphics anchor values: 8 RIGHT and 1 HCENTER shift x, and 0x20 BOTTOM
     * and 2 VCENTER shift y. Each glyph is cut from the font strip. An accent code from the
     * diacritic table adds a second, quarter-height region above the letter.
     */
    public static final void drawText(Graphics g, int font, String text, int x, int y, int flags)
    {
        if(fontImages == null || font >= fontImages.length)
        {
            if(debugLog)
                System.out.println("Zvoleny font neni pristupny!");
            return;
        }
        y += 0;
        if((flags & 8) != 0)
            x -= getTextWidth(font, text);
        else
        if((flags & 1) != 0)
            x -= getTextWidth(font, text) >> 1;
        if((flags & 0x20) != 0)
            y -= getFontHeight(font);
        else
        if((flags & 2) != 0)
            y -= getFontHeight(font) >> 1;
        int cx = 0;
        int cy = 0;
        // The initial cell width, which a space advances by until the first glyph in a
        // proportional font sets its own width.
        int cw = fontWidths[font] != -1 ? fontWidths[font] : fontCharWidths[font][0];
        int ch = fontHeights[font];
        int cchar0 = 0;
        int cspacing = fontSpacing[font];
        int textLen = text.length();
        int charCount = fontWidths[font] != -1 ? 0 : fontCharWidths[font].length;
        for(int i = 0; i < textLen; i++)
        {
            char ch2;
            // Uppercase-only fonts fold the text to capitals before the glyph lookup.
            if(fontUpperOnly[font])
            {
                ch2 = Character.toUpperCase(text.charAt(i));
            } else
            {
                ch2 = text.charAt(i);
            }
            boolean isLower = false;
            int cdia = 0;
            if(ch2 > 'z')
            {
                for(int j = 0; j < diacriticChars.length(); j++)
                    if(diacriticChars.charAt(j) == ch2)
                    {
                        ch2 = baseLetters.charAt(j);
                        cdia = baseDecodes[j];
                        if(fontUpperOnly[font])
                            ch2 = Character.toUpperCase(ch2);
                        break;
                    }

            }
            if(ch2 >= 'A' && ch2 <= 'Z')
                cchar0 = ch2 - 65;
            else
            if(ch2 >= '0' && ch2 <= '9')
                if(fontUpperOnly[font])
                    cchar0 = (ch2 - 48) + 25 + 1;
                else
                    cchar0 = ((ch2 - 48) + 25 + 25) + 2;
            else
            if(ch2 < 'a' || ch2 > 'z')
            {
                // A space advances by the current cell width plus spacing without drawing.
                if(ch2 == ' ')
                {
                    x += cw + cspacing;
                    continue;
                }
                for(int j = 0; j < fontExtraChars[font].length(); j++)
                    if(fontExtraChars[font].charAt(j) == ch2)
                    {
                        if(fontUpperOnly[font])
                            cchar0 = (j + 60 - 25) + 1;
                        else
                            cchar0 = (j + 60) + 2;
                        break;
                    }

            }
            else
            {
                isLower = true;
                cchar0 = (ch2 - 97) + 25 + 1;
            }
            if(fontWidths[font] == -1)
            {
                int k = 0;
                cx = 0;
                // Sums the widths of the earlier glyphs to find the glyph's x offset. An index
                // outside the table leaves k at 0 and draws glyph 0.
                for(; cchar0 > k && cchar0 < charCount; k++)
                    cx += fontCharWidths[font][k];

                cw = fontCharWidths[font][k];
            } else
            {
                cx = cchar0 * cw;
            }
            if(fontDebug && cx + cw > fontImages[font].getWidth())
                System.out.println("ASSERT Offset prez sirku obr! fontu:" + font + " x:" + (cx + cw));
            if(fontDebug && cy + ch > fontImages[font].getHeight())
                System.out.println("ASSERT Offset prez vysku obr! fontu:" + font + " x:" + (cy + ch));
            g.drawRegion(fontImages[font], cx, cy, cw, ch, 0, x, y, 20);
            // Accent glyphs are quarter-height rows at the right of the strip. Codes 6 and above
            // use the last column, row code − 6. Codes 1–5 use the column before it: code 2 shares
            // row 0 with code 1 but moves right by half that glyph, and codes 3–5 use rows 1–3.
            // With ch = 16, code 3 reads rows 4–7.
            if(cdia > 0)
            {
                // accent glyphs sit at the right end of the font image
                int kor = cw >> 1;
                int diw;
                if(fontWidths[font] == -1)
                    diw = fontCharWidths[font][charCount - 1];
                else
                    diw = cw;
                int dix;
                int diy;
                if(cdia > 5)
                {
                    dix = fontImages[font].getWidth() - diw;
                    diy = (cdia - 6) * (ch >> 2);
                } else
                {
                    int prevW;
                    if(fontWidths[font] == -1)
                        prevW = fontCharWidths[font][charCount - 2];
                    else
                        prevW = diw;
                    dix = fontImages[font].getWidth() - prevW - diw;
                    diw = prevW;
                    if(cdia == 2)
                        kor += diw >> 1;
                    if(cdia > 1)
                        cdia--;
                    diy = (cdia - 1) * (ch >> 2);
                }
                int lowerShift = 0;
                // Accents over lowercase letters drop by 1/8 of the font height.
                if(isLower)
                    lowerShift = ch >> 3;
                // Anchor 17 (HCENTER | TOP) centres the accent on x + kor.
                g.drawRegion(fontImages[font], dix, diy, diw, ch >> 2, 0, x + kor, y + lowerShift, 17);
            }
            x += cw + cspacing;
        }

    }

    /**
     * A short count followed by that many UTF strings.
     */
    public static final String[] readStringArray(DataInputStream is)
        throws IOException
    {
        String ret[] = new String[is.readShort()];
        for(int l = 0; l < ret.length; l++)
            ret[l] = is.readUTF();

        return ret;
    }

    /**
     * Reads the text table and one string array per help page from the language's file. If that
     * fails, it retries once with language 0. HUD label images are rebuilt afterwards.
     */
    public final void loadTexts()
    {
        try
        {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
            texts = null;
            texts = readStringArray(is);
            for(int i = 0; i < helpPages.length; i++)
                helpPages[i] = readStringArray(is);

            is.close();
        }
        catch(Exception e)
        {
            if(debugLog)
                System.out.println("Error loading language:" + languageIndex + " error:" + e);
            if(languageIndex != 0)
            {
                languageIndex = 0;
                loadTexts();
            }
        }
        createHudLabels();
    }


    /**
     * Reads "code,name" lines from the "lang" section of lang.txt. Codes whose text file opens
     * stay, packed toward the front. If the second of three is missing, the array becomes [first,
     * third, null] and the count is 2.
     */
    public final byte countLanguages()
    {
        byte count = 0;
        try
        {
            DataInputStream is = null;
            ConfigLoader lang = new ConfigLoader();
            lang.load("lang.txt");
            String languageNames[] = lang.getLines("lang");
            lang.sections.clear();
            languageCodes = new String[languageNames.length];
            int index = 0;
            for(int i = 0; i < languageNames.length; i++)
            {
                // The code is the text before the first comma.
                int find = languageNames[i].indexOf(",");
                languageCodes[index] = languageNames[i].substring(0, find);
                try
                {
                    is = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[index] + ".txt"));
                    is.close();
                }
                catch(Exception e)
                {
                    if(debugLog)
                        System.out.println("/text__" + languageCodes[index] + ".txt" + " NOT FOUND");
                    // A missing resource gives a null stream, which fails on close(). The slot is
                    // cleared and reused by the next code.
                    languageCodes[index] = null;
                    continue;
                }
                if(debugLog)
                    System.out.println("/text__" + languageCodes[index] + ".txt" + " FOUND");
                index++;
            }

            count = (byte)index;
        }
        catch(Exception e)
        {
            if(debugLog)
                System.out.println("Error to get language mutations:" + e);
        }
        if(debugLog)
            System.out.println("Languages available:" + count);
        return count;
    }

    public final void initLanguage()
    {
        languageCount = countLanguages();
        // Without a saved choice, the first language code that prefixes the device locale is used,
        // such as a two-letter code matching "xx-YY". Otherwise language 0 is used.
        if(languageIndex < 0)
        {
            if(debugLog)
                System.out.println("You must choose a language");
            String locale = System.getProperty("microedition.locale");
            if(locale == null)
                languageIndex = 0;
            else
            {
                for(languageIndex = 0; languageIndex < languageCount && !locale.startsWith(languageCodes[languageIndex]); languageIndex++);
                if(languageIndex >= languageCount)
                    languageIndex = 0;
            }
        }
        loadTexts();
    }

    /**
     * Wraps at spaces to fit width pixels in font 0. next walks from space to space, and n holds
     * the last break that fitted. When the text up to next is too wide, the line is cut at n.
     */
    public static final String[] wrapText(String text, int width)
    {
        if(getTextWidth(0, text) > width)
        {
            Vector stringLines = new Vector();
            int i = 0;
            int next = 1;
            int n = 1;
            for(; i < next;)
            {
                // n is moved back until the text fits. The line keeps the character at n and the
                // next line starts after it.
                if(getTextWidth(0, text.substring(i, next)) >= width)
                {
                    for(; getTextWidth(0, text.substring(i, n)) >= width; n--);
                    stringLines.addElement(text.substring(i, n + 1));
                    i = n + 1;
                } else
                if(next == text.length())
                {
                    stringLines.addElement(text.substring(i, next));
                    break;
                }
                n = next;
                // No further space means the rest of the text is the last candidate.
                if((next = text.indexOf(32, next + 1)) == -1)
                    next = text.length();
            }

            String lines[] = new String[stringLines.size()];
            stringLines.copyInto(lines);
            return lines;
        } else
        {
            return (new String[] {
                text
            });
        }
    }

    // Triangle-wave approximation of sine; 4096 units per turn.
    public final int sinFixed(int angle)
    {
        // Returns values in -4096..4096, reaching 4096 at a quarter turn. For example, 512 gives
        // 2048, 1024 gives 4096, and 3072 gives -4096.
        byte s = 1;
        int n = angle % 4096;
        // A negative angle is folded to its positive magnitude and the sign restored at the end,
        // so sin(-a) = -sin(a).
        if(n < 0)
        {
            s = -1;
            n = -n % 4096;
        }
        if(n >= 1024 && n <= 2048)
            n = 2048 - n;
        if(n >= 2048 && n <= 3071)
            n = -(n - 2048);
        if(n >= 3072 && n <= 4096)
            n -= 4096;
        // Scales the range -1024..1024 up to -4096..4096.
        n <<= 2;
        n *= s;
        return n;
    }

    /**
     * Shifts by a quarter turn and wraps above 4096. For example, 3500 becomes 4524, then 428,
     * giving sinFixed(428) = 1712.
     */
    public final int cosFixed(int angle)
    {
        int n = angle % 4096 + 1024;
        if(n > 4096)
            n = -(4096 - n);
        n = sinFixed(n);
        return n;
    }

    /**
     * Derives map extents from the tile counts: mapWidth 13 gives halfMapWidth 1664 and
     * mapWidthUnits 3328. The map transform tilts the scene 90° about X and moves it by the scaled
     * half extents.
     */
    public final void initMapTransform()
    {
        halfMapWidth = mapWidth * 128;
        halfMapHeight = mapHeight * 128;
        mapOffsetX = mapWidth * 128 * worldScale;
        mapOffsetZ = mapHeight * 128 * worldScale;
        mapWidthUnits = mapWidth * 256;
        mapHeightUnits = mapHeight * 256;
        halfWidthUnits = mapWidthUnits / 2;
        halfHeightUnits = mapHeightUnits / 2;
        mapTransform.setIdentity();
        mapTransform.postRotate(90F, 1.0F, 0.0F, 0.0F);
        mapTransform.postTranslate(0.0F - mapOffsetX, 0.0F, 0.0F - mapOffsetZ);
    }

    /**
     * queueSprite appends at renderCount, so setting it to 0 empties the queue.
     */
    public final void setRenderCount(int size)
    {
        renderCount = size;
    }

    /**
     * Builds a half-scale transform per decoration, placed by writing the translation entries of
     * the row-major matrix, then tilts it by tiltAngle. Frames whose source rectangle starts at
     * (0, 18) in table 26 get a null transform.
     */
    public final void buildDecorationTransforms()
    {
        decorationTransforms = null;
        decorationSprites = null;
        decorationSprites = new int[decorations.length][2];
        decorationTransforms = new Transform[decorations.length];
        float mtx[] = new float[16];
        for(int i = 0; i < decorations.length; i++)
        {
            int decoration[];
            int tx = (decoration = decorations[i])[2];
            int ty = decoration[3] + 128;
            int tz = decoration[4];
            // Each decoration moves its offset one more unit, so no two share a value on that
            // axis.
            int zOffset = -64 - i;
            int type = decoration[0];
            float fx = (tx + 0 - halfMapWidth + 16) * worldScale;
            float fy = (-tz + zOffset + halfMapHeight + 64) * worldScale;
            float fz = (ty + 128 - 128) * worldScale;
            decorationTransforms[i] = new Transform();
            // Starts from a new Transform's matrix so nothing carries over from the previous
            // iteration.
            decorationTransforms[i].get(mtx);
            decorationSprites[i][0] = 26;
            decorationSprites[i][1] = type;
            mtx[3] = fx;
            mtx[7] = fy;
            mtx[11] = fz;
            int[] frames = frameTables[26];
            int fIndex = type * 8;
            int frameX = frames[fIndex + 1];
            int frameY = frames[fIndex + 2];
            if(frameX == 0 && frameY == 18)
            {
                decorationTransforms[i] = null;
            } else
            {
                mtx[0] = 0.5F;
                mtx[5] = 0.5F;
                mtx[10] = 0.5F;
                decorationTransforms[i].set(mtx);
                decorationTransforms[i].postRotate(tiltAngle, 1.0F, 0.0F, 0.0F);
            }
        }

    }

    /**
     * buildTileTransforms reallocates cellTransforms with a plain tile transform for every cell.
     * Type-2 and type-3 cells then get their own half-scale transform and a sprite frame in
     * cellSprites.
     */
    public final void buildCellTransforms()
    {
        cellSprites = null;
        cellSprites = new int[mapWidth * mapHeight][2];
        buildTileTransforms();
        float mtx[] = new float[16];
        for(int z = 0; z < mapHeight; z++)
        {
            for(int x = 0; x < mapWidth; x++)
            {
                int index = x + z * mapWidth;
                int cell[];
                int height = (cell = cells[index])[1];
                int objType;
                int frame;
                if(cell[0] == 2)
                {
                    objType = 21;
                    int anim = 0;
                    // Type-2 cells show a break animation from their destruction count [5]: a
                    // count of 8 gives frame 1 + 32/30 = 2. Counts of 15 or more reach frame 3 and
                    // are skipped.
                    if(cell[5] > 0 && (anim = 1 + cell[5] * 4 / 30) >= 3)
                        continue;
                    frame = anim + crateFrame;
                } else
                {
                    if(cell[0] != 3 || cell[5] > 0)
                        continue;
                    objType = 22;
                    frame = cell[3];
                    // An uncollected pickup rises by up to 128 over its first 15 ticks [2],
                    // following the first quarter of sinFixed, then stays raised. Destroyed
                    // pickups are skipped.
                    int top;
                    if(cell[2] < 15)
                        top = height + (128 * sinFixed(cell[2] * 1024 / 15) >> 12);
                    else
                        top = height + 128;
                    height = top + 128;
                }
                cellSprites[index][0] = objType;
                cellSprites[index][1] = frame;
                float fx = (x * 256 + 128 - halfMapWidth) * worldScale;
                float fy = (-(z * 256 + 128) + halfMapHeight) * worldScale;
                float fz = (height + 128 - 32) * worldScale;
                cellTransforms[index] = new Transform();
                cellTransforms[index].get(mtx);
                mtx[3] = fx;
                mtx[7] = fy;
                mtx[11] = fz;
                mtx[0] = 0.5F;
                mtx[5] = 0.5F;
                mtx[10] = 0.5F;
                cellTransforms[index].set(mtx);
            }

        }

    }

    /**
     * Each cell gets two transforms at its height: one at scale 0.55 in cellTransforms, and one at
     * 1.1 in tileTransforms.
     */
    public final void buildTileTransforms()
    {
        cellTransforms = null;
        tileTransforms = null;
        cellTransforms = new Transform[mapWidth * mapHeight];
        tileTransforms = new Transform[mapWidth * mapHeight];
        float mtx[] = new float[16];
        float size = 1.1F;
        for(int z = 0; z < mapHeight; z++)
        {
            for(int x = 0; x < mapWidth; x++)
            {
                int index = x + z * mapWidth;
                int cell[] = cells[index];
                int height = cell[1];
                float fx = (x * 256 + 128 - halfMapWidth) * worldScale;
                float fy = (-(z * 256 + 128) + halfMapHeight) * worldScale;
                float fz = (height + 128) * worldScale;
                cellTransforms[index] = new Transform();
                cellTransforms[index].get(mtx);
                mtx[3] = fx;
                mtx[7] = fy;
                mtx[11] = fz;
                mtx[0] = 0.55F;
                mtx[5] = 0.55F;
                mtx[10] = 0.55F;
                cellTransforms[index].set(mtx);
                tileTransforms[index] = new Transform();
                tileTransforms[index].get(mtx);
                mtx[3] = fx;
                mtx[7] = fy;
                mtx[11] = fz;
                mtx[0] = size;
                mtx[5] = size;
                mtx[10] = size;
                tileTransforms[index].set(mtx);
            }

        }

    }

    /**
     * Fills the top band (36 px), the bottom band from footerY, and the 22-pixel side panels of
     * the 176×208 screen in colour 0x90. It then calls setDirty(false), which still sets dirty bit
     * 2.
     */
    public final void drawBorders()
    {
        backBuffer.setClip(0, 0, 176, 208);
        backBuffer.setColor(0x90);
        backBuffer.fillRect(0, 0, 176, 36);
        backBuffer.fillRect(0, footerY, 176, 36);
        backBuffer.fillRect(0, 36, 22, panelHeight);
        backBuffer.fillRect(panelRightX, 36, 22, panelHeight);
        setDirty(false);
    }

    // Loads a PNG and optionally applies the byte patches of the requested frame.
    public final Image loadAnimatedImage(String path, int frame)
        throws Exception
    {
        // Format: an ignored short, a length-prefixed PNG, then for each frame 1..n a byte count
        // of (int offset, int value) pairs. Frame 0 returns the plain image.
        Image ani = null;
        InputStream iStream = getClass().getResourceAsStream(path);
        DataInputStream is = new DataInputStream(iStream);
        is.readShort();
        byte data[] = new byte[is.readShort()];
        is.readFully(data);
        ani = Image.createImage(data, 0, data.length);
        if(frame == 0)
            return ani;
        // Earlier frames' pairs are read only to skip them. Only the requested frame's bytes are
        // changed, each from the base PNG.
        for(int patchFrame = 1; patchFrame < frame + 1; patchFrame++)
        {
            int patches = is.readByte();
            for(int j = 0; j < patches; j++)
            {
                int offset = is.readInt();
                int value = is.readInt();
                if(patchFrame == frame)
                {
                    data[offset] = (byte)(value & 0xff);
                }
            }
        }
        // The image is decoded a second time from the patched bytes.
        ani = Image.createImage(data, 0, data.length);
        is.close();
        return ani;
    }

    /**
     * Bit 2 of dirtyFlags is set on every call, whatever the argument.
     */
    public final void setDirty(boolean dirty)
    {
        screenDirty = dirty;
        dirtyFlags |= 2;
    }

    /**
     * Pre-renders texts[7] and texts[8] in font 0 into 13-pixel-high images on a 0x90 background.
     * The texts must be loaded first. The time label is centred with 36 pixels reserved beside it:
     * a width of 40 gives x = (176 − 40 − 36) / 2 = 50.
     */
    private void createHudLabels()
    {
        Graphics g;
        timeLabelWidth = getTextWidth(0, texts[7]);
        timeLabelX = (176 - timeLabelWidth - 36) / 2;
        scoreLabelWidth = getTextWidth(0, texts[8]);
        scoreLabelX = (176 - scoreLabelWidth) / 2;
        timeLabelImage = Image.createImage(timeLabelWidth, 13);
        (g = timeLabelImage.getGraphics()).setColor(0x90);
        g.fillRect(0, 0, timeLabelWidth, 14);
        drawText(g, 0, texts[7], 0, 0, 0);
        scoreLabelImage = Image.createImage(scoreLabelWidth, 13);
        (g = scoreLabelImage.getGraphics()).setColor(0x90);
        g.fillRect(0, 0, scoreLabelWidth, 13);
        drawText(g, 0, texts[8], 0, 0, 0);
    }
}
