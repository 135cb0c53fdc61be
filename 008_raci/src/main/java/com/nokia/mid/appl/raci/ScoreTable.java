/*
 * Keeps a fixed grid of named scores, rows of ranked entries, in memory and mirrors it to one
 * record of an RMS record store. The constructor loads record 1 when its header matches the
 * requested shape, and otherwise deletes the store and writes a table filled with the default name
 * and value. qualifies and insertScore keep each row ordered best-first according to
 * higherIsBetter; insertScore changes memory only, so save() must follow for the change to
 * persist.
 */
package com.nokia.mid.appl.raci;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ScoreTable
{
    private int rowCount;
    private int entriesPerRow;
    private boolean higherIsBetter;
    private String[][] names;
    private int[][] scores;
    private String storeName;

    public ScoreTable(String storeName, String defaultName, int defaultValue, int rowCount, int entriesPerRow, boolean higherIsBetter) throws Exception
    {
        super();
        this.storeName = storeName;
        RecordStore rs = null;
        boolean firstRun = false;
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);
        }
        catch(Exception openError)
        {
            // If opening fails the store is deleted and recreated empty, so the defaults below get
            // written.
            RecordStore.deleteRecordStore(storeName);
            rs = RecordStore.openRecordStore(storeName, true);
            firstRun = true;
        }

        DataInputStream dis = null;
        if(rs.getNumRecords() != 0)
        {
            byte[] buf = rs.getRecord(1);
            try
            {
                dis = new DataInputStream(new ByteArrayInputStream(buf));
                byte storedRowCount = dis.readByte();
                byte storedEntriesPerRow = dis.readByte();
                boolean storedHigherIsBetter = dis.readBoolean();
                // A header differing from the requested shape throws into the catch below, which
                // discards the stored table.
                if(storedRowCount != rowCount || storedEntriesPerRow != entriesPerRow || higherIsBetter != storedHigherIsBetter)
                {
                    throw new Exception("mismatched data");
                }

                this.names = new String[rowCount][];
                this.scores = new int[rowCount][];
                for(int row = 0; row < rowCount; ++row)
                {
                    this.names[row] = new String[entriesPerRow];
                    this.scores[row] = new int[entriesPerRow];
                    for(int entry = 0; entry < entriesPerRow; ++entry)
                    {
                        this.names[row][entry] = dis.readUTF();
                        this.scores[row][entry] = dis.readInt();
                    }
                }

                dis.close();
                dis = null;
            }
            catch(Exception readError)
            {
                // Stored table is unreadable or has another layout: start over
                rs.closeRecordStore();
                // The store was closed first because RecordStore.deleteRecordStore fails while the
                // store is open.
                RecordStore.deleteRecordStore(storeName);
                rs = RecordStore.openRecordStore(storeName, true);
                firstRun = true;
            }
            finally
            {
                if(dis != null)
                {
                    dis.close();
                    dis = null;
                }

            }
        }

        this.rowCount = rowCount;
        this.entriesPerRow = entriesPerRow;
        this.higherIsBetter = higherIsBetter;
        // Defaults are written when the store is new or was reset; the first record added to a
        // fresh store gets ID 1, which save() and the reader above rely on.
        if(rs.getNumRecords() == 0 || firstRun)
        {
            this.names = new String[rowCount][];
            this.scores = new int[rowCount][];
            for(int row = 0; row < rowCount; ++row)
            {
                this.names[row] = new String[entriesPerRow];
                this.scores[row] = new int[entriesPerRow];
                for(int entry = 0; entry < entriesPerRow; ++entry)
                {
                    this.names[row][entry] = defaultName;
                    this.scores[row][entry] = defaultValue;
                }
            }

            byte[] buf = this.serialize();
            rs.addRecord(buf, 0, buf.length);
        }

        rs.closeRecordStore();
    }

    public void save() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(this.storeName, true);
        byte[] buf = this.serialize();
        // Overwrites record 1, so the constructor must already have created it.
        rs.setRecord(1, buf, 0, buf.length);
        rs.closeRecordStore();
    }

    /**
     * Record layout: rowCount and entriesPerRow as one byte each, the higherIsBetter flag, then
     * for each row and entry a UTF name followed by a four-byte int score.
     */
    private byte[] serialize() throws Exception
    {
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(this.rowCount);
            dos.writeByte(this.entriesPerRow);
            dos.writeBoolean(this.higherIsBetter);
            for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex)
            {
                for(int entryIndex = 0; entryIndex < this.entriesPerRow; ++entryIndex)
                {
                    dos.writeUTF(this.names[rowIndex][entryIndex]);
                    dos.writeInt(this.scores[rowIndex][entryIndex]);
                }
            }

            return baos.toByteArray();
        }
        finally
        {
            if(baos != null)
            {
                baos.close();
            }

            baos = null;
        }
    }

    public int getEntriesPerRow()
    {
        return this.entriesPerRow;
    }

    public boolean qualifies(int row, int score)
    {
        // The last entry of a row is its worst kept score and must be beaten strictly: with [90,
        // 70, 50, 30] and higherIsBetter, 30 does not qualify and 31 does.
        int lowest = this.scores[row][this.entriesPerRow - 1];
        if(this.higherIsBetter)
        {
            if(score <= lowest)
            {
                return false;
            }
        }
        else if(score >= lowest)
        {
            return false;
        }

        return true;
    }

    public String getName(int row, int i)
    {
        return this.names[row][i];
    }

    public int getScore(int row, int i)
    {
        return this.scores[row][i];
    }

    public void insertScore(int row, String name, int score)
    {
        // Null or empty names are stored as a single space.
        if(name != null && !name.equals(""))
        {
            ;
        }
        else
        {
            name = " ";
        }

        // The scan starts at the worst entry and moves up while the new score is strictly better,
        // so a tie ranks below the existing equal score.
        int pos = this.entriesPerRow - 1;
        if(this.higherIsBetter)
        {
            while(pos >= 0 && score > this.scores[row][pos])
            {
                --pos;
            }

        }
        else
        {
            while(pos >= 0 && score < this.scores[row][pos])
            {
                --pos;
            }
        }

        // With [90, 70, 50, 30], inserting 60 stops at 70 (index 1), so pos becomes 2; entry 2
        // shifts to 3, dropping 30, and the row becomes [90, 70, 60, 50].
        ++pos;
        for(int i = this.entriesPerRow - 2; i >= pos; --i)
        {
            this.names[row][i + 1] = this.names[row][i];
            this.scores[row][i + 1] = this.scores[row][i];
        }

        // A score no better than the last entry leaves pos equal to entriesPerRow, so nothing is
        // shifted or stored.
        if(pos < this.entriesPerRow)
        {
            this.names[row][pos] = name;
            this.scores[row][pos] = score;
        }
    }
}
