/*
 * Holds per-species catch statistics, one row for each entry of Fish.speciesTable, and keeps them
 * as a single record in a named record store. load reads that record through read, or returns an
 * empty set on any error; save serializes through write and either adds the record or overwrites
 * the first one. Each row is stored as an int count followed by two single bytes, so the second
 * and third values round-trip only in the range -128 to 127.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Row i belongs to species i; column 0 is the catch count and column 1 is the biggest weight in
 * kg, as the trophy slides show them.
 */
class TrophyStore {

    // same size as Fish.speciesTable, each item is new int[]{ numCaught, biggest, third stat }
    int[][] stats;

    /** Create a fresh new empty struct. */
    static final TrophyStore newEmpty() {
        TrophyStore s = new TrophyStore();
        // Every species gets a zeroed row, so a fresh store lists no catches.
        s.stats = new int[Fish.speciesTable.length][];
        for (int i=0; i < s.stats.length; i++) {
            s.stats[i] = new int[]{ 0, 0, 0 };
        }
        return s;
    }


    /** Load a struct if one already exist. */
    static final TrophyStore load(String name) {
        TrophyStore s = new TrophyStore();
        RecordStore store = null;
        try {
            // Opens without creating; a missing store throws and falls through to an empty set.
            store = RecordStore.openRecordStore(name, false);
            DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
            TrophyStore.read(s, dis);
            dis.close();
            store.closeRecordStore();
            return s;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException re) { }
            }
            // fail silently if unable to read
        }
        // A failed load never returns null, so callers can index stats directly.
        return TrophyStore.newEmpty();
    }

    static final void read(TrophyStore s, DataInputStream dis) throws IOException {
        // The row count comes from the species table, not from the record, so the record must have
        // been written for the same number of species.
        s.stats = new int[Fish.speciesTable.length][];
        for (int i=0; i < s.stats.length; i++) {
            s.stats[i] = new int[3];
            s.stats[i][0] = dis.readInt();
            // Bytes are sign-extended back into ints.
            s.stats[i][1] = dis.readByte();
            s.stats[i][2] = dis.readByte();
        }
    }


    /** Save a struct for later messing around. */
    static final void save(TrophyStore s, String name) {
        RecordStore store = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Creates the store if needed; it keeps one record, added when the store is empty,
            // otherwise the first enumerated record is replaced.
            store = RecordStore.openRecordStore(name, true);
            TrophyStore.write(s, dos);
            byte[] bytes = bos.toByteArray();
            if (store.getNumRecords() == 0)
                store.addRecord(bytes, 0, bytes.length);
            else
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(),
                                bytes, 0, bytes.length);
            dos.close();
            store.closeRecordStore();
        } catch (Exception e) {
            // fail silently
            try {
                if (store != null)
                    store.closeRecordStore();
                // A failed save deletes the store, so the next load returns an empty set.
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException excp) { }
        }
    }

    static final void write(TrophyStore s, DataOutputStream dos) throws IOException {
        for (int i=0; i < s.stats.length; i++) {
            dos.writeInt(s.stats[i][0]);
            // Only the low eight bits are written.
            dos.writeByte(s.stats[i][1]);
            dos.writeByte(s.stats[i][2]);
        }
    }

}
