import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Settings, flags, menu options and the record-store streams of the game and its hall of fame.
 */
public final class Platform {

    // set when the scrolling menu background must be drawn again in full
    public static boolean repaintRequested;

    // list index the navigator last confirmed
    public static int selection;

    // menu item last chosen, until pollKey takes it
    static int choice;

    // 2 = language index, 3 = sound (0 on)
    static int[] settings = new int[4];

    /**
     * Ids 0 to 15. Any other id throws.
     */
    private static int[] flags = new int[16];
    private static int[] options = new int[16];
    private static String[] names = { "PLAYER" };

    private static RecordStore store;
    private static String outputName;
    private static ByteArrayOutputStream output;

    /**
     * The first record of store name, or null when there is none.
     */
    public static DataInputStream openInput(String name) {
        try {
            // Without create, a missing store throws, and the catch returns null. The store stays
            // open until closeStreams.
            store = RecordStore.openRecordStore(name, false);
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e) {
            // Also reached when the store exists but has no record 1.
            closeStreams();
            return null;
        }
    }

    /**
     * What is written goes to store name as its first record on closeStreams.
     */
    public static DataOutputStream openOutput(String name) {
        outputName = name;
        // Nothing reaches the store until closeStreams.
        output = new ByteArrayOutputStream();
        return new DataOutputStream(output);
    }

    public static void closeStreams() {
        try {
            if (output != null) {
                byte[] data = output.toByteArray();
                store = RecordStore.openRecordStore(outputName, true);
                // A new store gets record 1 from addRecord. After that record 1 is overwritten, so
                // a store holds one record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Exception e) {
        }
        // Cleared even when writing failed, so the next closeStreams does not write the same data
        // again.
        output = null;
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        store = null;
    }

    public static int getSetting(int id) {
        return settings[id];
    }

    public static int getFlag(int id) {
        return flags[id];
    }

    public static void setFlag(int id, int value) {
        flags[id] = value;
    }

    /**
     * 1 hides main-menu item id, 0 shows it.
     */
    public static void setOption(int id, int value) {
        options[id] = value;
    }

    static int getOption(int id) {
        return options[id];
    }

    /**
     * The menu item last chosen (9 new game, 15 back to the main menu), or 0; it is cleared.
     */
    public static int pollKey() {
        // Reading clears it, so each choice is reported once.
        int key = choice;
        choice = 0;
        return key;
    }

    public static String getName(int id) {
        return names[id];
    }

    public static void setName(int id, String name) {
        names[id] = name;
    }
}
