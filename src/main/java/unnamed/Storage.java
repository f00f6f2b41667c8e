/*
 * Stores one string per name: each call opens a store of that name, works on record 1 and closes
 * the store again.
 */
package unnamed;

/**
 * Keeps one string value per name, in record 1 of the record store of that name.
 */
public final class Storage {
    /**
     * Returns the stored value, or null when there is none.
     */
    public static String read(String name) {
        RecordStore store = new RecordStore();
        try {
            store.open(name);
            // A new store has no record 1, so read gives null; any error gives null too.
            String value = store.exists(1) ? store.read(1) : null;
            store.close();
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the value under the name.
     */
    public static void write(String value, String name) {
        RecordStore store = new RecordStore();
        try {
            store.open(name);
            // On a new store the added record gets id 1, so later reads find it.
            store.write(1, value);
            store.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer("Storage err:").append(e).toString());
        }
    }
}
