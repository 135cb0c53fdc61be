/*
 * Stores two things in RMS record stores: a five-entry high-score table and a single volume value.
 * Each store holds one record, and saving deletes and recreates the store, so the data always sits
 * at record id 1, where the loaders read it. When a store is missing, empty or unreadable, the
 * loaders fall back to defaults and write them back. The table keeps names and scores in parallel
 * arrays ordered from the highest score down. addScore inserts an entry and saves, and loadScores
 * must run first for stored entries to be seen.
 */
package renrinia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveData
{
    private static final String highScoreStoreName = "BOBOBOXHS";
    private static final String volumeStoreName = "BOBOBOXVL";
    private static final String defaultNameLocalized = "无名";
    private static final String defaultNameEnglish = "NO NAME";
    /**
     * Parallel arrays indexed by rank, with 0 the best score; each slot keeps its own
     * StringBuffer, which is cleared and refilled rather than replaced.
     */
    StringBuffer [] names;
    int [] scores;
    int entryCount = 5;
    int index = 0;
    String defaultName = null;
    private int volume;

    /**
     * Every slot gets the default name for the language (1 selects the localized one) and score 0,
     * and volume starts at 100; nothing is read from storage here.
     */
    public SaveData(int language)
    {
        names = new StringBuffer[entryCount];
        scores = new int[entryCount];

        switch (language)
        {
            case 1:
                defaultName = defaultNameLocalized;
                break;
            default:
                defaultName = defaultNameEnglish;
                break;
        }
        int index;
        for (index = 0; index < entryCount; ++index)
        {
            names[index] = new StringBuffer();
            names[index].append(defaultName);
            scores[index] = 0;
        }
        this.volume = 100;
    }
    
    public int loadVolume(){
        RecordStore rs = null;
        byte [] buffer;
        ByteArrayInputStream bais;
        DataInputStream dis;

        try
        {
            // Opening with create set to false throws if the store does not exist, which sends
            // control to the defaults in the catch below.
            rs = RecordStore.openRecordStore(volumeStoreName, false);
            
            // A store that exists but is empty gets the current volume written, so the next load
            // finds a record.
            if (rs.getNumRecords() == 0){
                rs.closeRecordStore();
                saveVolume(volume);
                return volume;
            }
            
            // Use our array which should be same size as our format record
            buffer = rs.getRecord(1);
            
            // Close the file so we can use the streams
            rs.closeRecordStore();
        }
        catch (RecordStoreException ex)
        {
            // No records, write defaults -- 100
            volume = 100;
            saveVolume(volume);
            return volume;
        }

        bais = new ByteArrayInputStream(buffer);
        dis = new DataInputStream(bais);
        try{
            // The record holds the one 4-byte big-endian int written by saveVolume; a shorter
            // record makes readInt fail, which resets the volume to 100 and rewrites it.
            volume = dis.readInt();
        }catch (IOException e){
            // Mismatch of data records, write defaults and return
            volume = 100;
            saveVolume(volume);
            return volume;
        }

        try
        {
            rs.closeRecordStore();
        }
        catch (RecordStoreException e){
            // Ignore any problem with closing, if we have the
            // data is still valid
        }

        buffer = null;
        rs = null;
        bais = null;
        dis = null;
        return volume;
    }
    
    public void  saveVolume(int volume){
        RecordStore rs = null;
        byte[] buffer;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try{
            dos.writeInt(volume);
        }catch (IOException e){
            return;
        }
        
        buffer = baos.toByteArray();
        
        // Attempt deletion of the record store
        // we do not care if this fails since we are overwriting
        try {
            // Deleting first drops the old record, so the addRecord below becomes the only record,
            // with id 1, which is what loadVolume reads.
            RecordStore.deleteRecordStore(volumeStoreName);
        }
        catch (RecordStoreException e){
            // Ignore deletion failures, usually from first open
        }
        
        // Open the Store (create if need be)
        try
        {
            rs = RecordStore.openRecordStore(volumeStoreName, true);
            rs.addRecord(buffer, 0, buffer.length); 
            rs.closeRecordStore();
        }
        catch (RecordStoreException e){
            try{
                // On failure the store is closed if it was opened, and the value is not stored; no
                // error reaches the caller.
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (RecordStoreException ce){ }
            return;
        }
        
        try{
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            // Ignore any problem with closing, if we have the
            // data is still written
        }
        buffer = null;
        baos = null;
        dos = null;
        rs = null;
        System.out.println("saved sucess");
    }

    public void loadScores()
    {
        RecordStore rs = null;
        byte [] buffer;
        ByteArrayInputStream bais;
        DataInputStream dis;

        try
        {
            rs = RecordStore.openRecordStore(highScoreStoreName, false);
            if (rs.getNumRecords() == 0)
            {
                rs.closeRecordStore();
                saveScores();
                return;
            }
            // Use our array which should be same size as our format record
            buffer = rs.getRecord(1);
            // Close the file so we can use the streams
            rs.closeRecordStore();
            rs = null;
        }
        catch (RecordStoreException ex)
        {
            // No records, write defaults
            for (index = entryCount - 1; index >= 0; --index)
            {
                names[index].delete(0, names[index].length());
                names[index].append(defaultName);
                scores[index] = 0;
            }
            saveScores();
            return;
        }

        bais = new ByteArrayInputStream(buffer);
        dis = new DataInputStream(bais);
        try
        {
            int i;
            // Record format per entry, in rank order: a writeUTF name, then a 4-byte int score,
            // five times. A truncated record throws partway, after some slots were already
            // overwritten, and the catch below then resets them all.
            for (i = 0; i < entryCount; ++i)
            {
                names[i].delete(0, names[i].length());
                names[i].append(dis.readUTF());
                scores[i] = dis.readInt();
            }
        }
        catch (IOException e)
        {
            // Mismatch of data records, write defaults
            for (index = entryCount - 1; index >= 0; --index)
            {
                names[index].delete(0, names[index].length());
                names[index].append(defaultName);
                scores[index] = 0;
            }
            saveScores();
            return;
        }

        buffer = null;
        rs = null;
        bais = null;
        dis = null;
    }

    public void saveScores()
    {
        RecordStore rs = null;
        byte[] buffer;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try
        {
            int i;
            for (i = 0; i < entryCount; ++i)
            {
                // Writes the layout loadScores expects; writeUTF prefixes each name with its
                // 2-byte length.
                dos.writeUTF(names[i].toString());
                dos.writeInt(scores[i]);
            }
        }
        catch (IOException e)
        {
            return;
        }

        buffer = baos.toByteArray();

        // Attempt deletion of the record store
        // we do not care if this fails since we are overwriting
        try
        {
            // The same delete-then-create order as saveVolume keeps the table in record 1.
            RecordStore.deleteRecordStore(highScoreStoreName);
        }
        catch (RecordStoreException e)
        {
            // Ignore deletion failures, usually from first open
        }

        // Open the Store (create if need be)
        try
        {
            rs = RecordStore.openRecordStore(highScoreStoreName, true);
            rs.addRecord(buffer, 0, buffer.length); 
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (RecordStoreException ce) { }
            return;
        }

        buffer = null;
        baos = null;
        dos = null;
        rs = null;
    }

    public void addScore(String name, int score)
    {
        int writePos = -1;
        int index;
        for (index = 0; index < entryCount; ++index)
        {
            // The first slot with a strictly lower score wins, so a tie ranks below the existing
            // equal score; for scores 50,40,30,20,10, a new 35 gives writePos 2.
            if (score > scores[index])
            {
                writePos = index;
                break;
            }
        }

        if (writePos >= 0)
        {
            // Entries from writePos down move one place, dropping the last; the example becomes
            // 50,40,35,30,20. Text is copied between buffers, so no two slots share one.
            for (index = entryCount - 1; index > writePos; --index)
            {
                scores[index] = scores[index - 1];
                names[index].delete(0, names[index].length());
                names[index].append(names[index - 1].toString());
            }
            names[writePos].setLength(0);
            // An empty name is stored as the default name instead.
            if (name.length() == 0)
                names[writePos].append(defaultName);
            else
                names[writePos].append(name);
            scores[writePos] = score;
        }

        // The table is saved even when the score did not place.
        saveScores();
    }
}
