/*
 * Keeps the best score and the on/off options in a record store and shows the options as a
 * checkable dialog. load registers the sound and vibration flags and builds the dialog; open must
 * come after it, because it writes the flags into the records on first run and then pushes stored
 * values through setFlag, which updates the dialog. The flags are Byte values in a Vector indexed
 * by the slots addFlag returns, mirrored by the dialog's checks: save copies checks into flags,
 * cancel copies flags back to checks. updateScore writes only when a new best is reached.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveStore extends BaseScreen
{

    /**
     * Record IDs: the first record added holds the best score and the second the option bytes.
     */
    private final byte scoreRecord = 1;
    private final byte optionsRecord = 2;
    /**
     * Indices into flags, -1 until load assigns them; isFlagSet treats a negative index as set and
     * setFlag ignores it.
     */
    public static byte hintSlot = -1;
    public static byte soundSlot = -1;
    public static byte vibrationSlot = -1;
    private RecordStore store;
    private Vector flags;
    private DialogScreen menu;
    private Command backCommand;
    private Command saveCommand;
    public int bestScore;


    public SaveStore()
    {
        super();
        flags = new Vector(0, 2);
    }

    /**
     * A non-negative index must be below flags.size(), or elementAt throws.
     */
    public boolean isFlagSet(byte flagIndex)
    {
        if(flagIndex < 0)
            return true;
        else
            return ((Byte)flags.elementAt(flagIndex)).byteValue() == 1;
    }

    /**
     * Updates the stored byte and the dialog check together, so this needs menu from load.
     */
    public void setFlag(byte flagIndex, boolean flagValue)
    {
        if(flagIndex < 0)
        {
            return;
        } else
        {
            flags.setElementAt(new Byte((byte)(flagValue ? 1 : 0)), flagIndex);
            menu.setChecked(flagIndex, flagValue);
            return;
        }
    }

    /**
     * Returns the new flag's index: 0 for the first call, 1 for the second.
     */
    private byte addFlag(boolean initialValue)
    {
        flags.addElement(new Byte((byte)(initialValue ? 1 : 0)));
        return (byte)(flags.size() - 1);
    }

    public void open()
        throws RecordStoreException
    {
        // create the store if it does not exist yet
        store = RecordStore.openRecordStore("bejeweled2_rms", true); 
        if(store.getNumRecords() == 0) // if no previous records found then add fresh new ones
        {
            // The body runs once, for value 1, adding the empty score record as ID 1 so the option
            // bytes become ID 2.
            for(int numRecords = 1; numRecords < 2; numRecords++)
                store.addRecord(null, 0, 0);

            store.addRecord(flagsToBytes(), 0, flags.size());
        }
        Thread.yield();
        // An empty score record, as on first run, leaves bestScore at 0.
        if(store.getRecordSize(scoreRecord) > 0)
        {
            byte slotData[] = store.getRecord(scoreRecord);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(slotData);
            try
            {
                // a record of two bytes is a best score saved as a short
                bestScore = slotData.length < 4 ? (new DataInputStream(byteStream)).readShort() : (new DataInputStream(byteStream)).readInt();
            }
            catch(IOException ioExcept)
            {
                System.out.println(ioExcept.toString());
            }
        }
        Thread.yield();
        // Each stored byte sets the flag at the same index, with 1 meaning on and any other value
        // off.
        byte slotFlagsData[] = store.getRecord(optionsRecord);
        for(byte flagIterator = 0; flagIterator < slotFlagsData.length; flagIterator++)
            setFlag(flagIterator, slotFlagsData[flagIterator] == 1);

        Thread.yield();
    }

    /**
     * Always writes the score as a four-byte int, which open reads back with readInt because the
     * length is 4. Checks are copied from the dialog into flags before the options record is
     * rewritten, so saving a score also commits pending check changes.
     */
    public void save()
        throws RecordStoreException
    {
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        try
        {
            (new DataOutputStream(byteOutStream)).writeInt(bestScore);
            byte slotData[] = byteOutStream.toByteArray();
            store.setRecord(scoreRecord, slotData, 0, slotData.length);
        }
        catch(IOException ioExcept)
        {
            System.out.println(ioExcept.toString());
        }
        for(byte  flagIterator = 0; flagIterator < flags.size(); flagIterator++)
            setFlag(flagIterator, menu.isChecked(flagIterator));

        store.setRecord(optionsRecord, flagsToBytes(), 0, flags.size());
    }

    /**
     * One byte per flag in slot order, 1 for on and 0 for off.
     */
    private byte[] flagsToBytes()
    {
        int flagsCount = flags.size();
        byte flagsBytes[] = new byte[flagsCount];
        for(int flagIterator = 0; flagIterator < flagsCount; flagIterator++)
            flagsBytes[flagIterator] = ((Byte)flags.elementAt(flagIterator)).byteValue();

        return flagsBytes;
    }

    public Displayable createDisplayable()
    {
        return menu;
    }

    /**
     * Sound then vibration are registered, both on by default, so soundSlot is 0 and vibrationSlot
     * 1; labels and initial checks follow the same order.
     */
    public void load()
        throws IOException
    {
        Vector menuLabels = new Vector(0, 2);
        menuLabels.addElement(StringTable.optionSound);
        soundSlot = addFlag(true);
        menuLabels.addElement(StringTable.optionVibrate);
        vibrationSlot = addFlag(true);
        if(menuLabels.size() == 0)
        {
            menuLabels.addElement(StringTable.optionHint);
            hintSlot = addFlag(true);
        }
        String labelsArray[] = new String[menuLabels.size()];
        boolean flagsArray[] = new boolean[flags.size()];
        for(byte labelIterator = 0; labelIterator < labelsArray.length; labelIterator++)
        {
            labelsArray[labelIterator] = (String)menuLabels.elementAt(labelIterator);
            flagsArray[labelIterator] = isFlagSet(labelIterator);
        }
        menu = new DialogScreen(3, StringTable.optionTitle);
        menu.setItems(labelsArray, flagsArray);
        backCommand = new Command(StringTable.cancelSoftkey, Command.BACK, 0);
        saveCommand = new Command(StringTable.saveSoftkey, Command.SCREEN, 0);
        menu.addCommand(saveCommand);
        menu.addCommand(backCommand);
        menu.setCommandListener(this);
    }

    /**
     * Any failure while closing is ignored.
     */
    public void release()
    {
        try
        {
            store.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Every command returns to screen 0 first; save writes the checks and score with errors
     * ignored, while any other command discards check changes by restoring them from flags.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        Entity.resourceLoader.setScreen((byte)0);
        if(command == saveCommand)
        {
            try
            {
                save();
            }
            catch(Exception exception) { }
        } else
        {
            for(byte menuItemIterator = 0; menuItemIterator < flags.size(); menuItemIterator++)
                menu.setChecked(menuItemIterator, isFlagSet(menuItemIterator));

        }
    }

    /**
     * Equal or lower scores cause no write; a new best stays in memory even if save then throws.
     */
    public void updateScore(int newScore)
        throws RecordStoreException
    {
        if(newScore > bestScore)
        {
            bestScore = newScore;
            save();
        }
    }
}
