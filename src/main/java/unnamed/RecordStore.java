/*
 * Wraps the platform record store with string records. open must come before exists, read, write
 * and close. readItems and writeItems each run a full open, loop and close cycle on the Items
 * store, with one record per item.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * One open record store at a time, holding string records whose ids start at 1.
 */
public final class RecordStore {
    /** Store that readItems and writeItems use: records 1 to 5 hold coins, clock, alarm, shoe, freeze. */
    private static final String ITEMS = "Items";

    /** The open store, or null. */
    private javax.microedition.rms.RecordStore store;

    /**
     * Opens the named store, creating it when missing.
     */
    public void open(String name) throws RecordStoreException {
        this.store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
    }

    /**
     * Returns true when the open store holds the record.
     */
    public boolean exists(int id) {
        try {
            // Only whether this throws matters: a missing id, a closed store or no open store all
            // make exists answer false.
            this.store.getRecordSize(id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a record as a string; an empty record reads as "".
     */
    public String read(int id) throws RecordStoreException {
        byte[] data = this.store.getRecord(id);
        return data == null ? "" : new String(data);
    }

    /**
     * Writes a record, adding it when it does not exist yet.
     */
    public void write(int id, String value) throws RecordStoreException {
        byte[] data = value.getBytes();
        if (this.exists(id)) {
            this.store.setRecord(id, data, 0, data.length);
        } else {
            // addRecord takes the next free id, not the id asked for, so records land at the
            // requested ids only when they are written in order 1, 2, 3 into a new store, as
            // writeItems does.
            this.store.addRecord(data, 0, data.length);
        }
    }

    /**
     * Closes the open store.
     */
    public void close() throws RecordStoreException {
        this.store.closeRecordStore();
        this.store = null;
    }

    /**
     * Reads the items in the order coins, clock, alarm, shoe, freeze; zeros on the first run.
     */
    public int[] readItems() {
        int[] items = new int[5];
        try {
            this.open(ITEMS);
            for (int i = 0; i < items.length; ++i) {
                if (this.exists(i + 1)) {
                    // A missing record keeps 0. If parsing or reading fails, the error is printed
                    // and the values read before it are returned, with the rest still 0.
                    items[i] = Integer.parseInt(this.read(i + 1));
                }
            }
            this.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer("readItems err:").append(e).toString());
        }
        return items;
    }

    /**
     * Saves the items.
     */
    public void writeItems(int coins, int clock, int alarm, int shoe, int freeze) {
        int[] items = new int[] {coins, clock, alarm, shoe, freeze};
        try {
            this.open(ITEMS);
            for (int i = 0; i < items.length; ++i) {
                // Values are stored as decimal text, which readItems parses back.
                this.write(i + 1, String.valueOf(items[i]));
            }
            this.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer("writeItems err:").append(e).toString());
        }
    }
}
