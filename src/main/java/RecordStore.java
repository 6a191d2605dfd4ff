/**
 * One record store of numbered records: 1 volume, 2 profile, 3..8 the score tables.
 */
public class RecordStore {
    private String name;

    public RecordStore(String name) {
        this.name = name;
    }

    /** Returns the bytes of record id, or null while it does not exist or is empty. */
    public byte[] readRecord(int id) {
        javax.microedition.rms.RecordStore store = null;

        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(this.name, true);
            // Ids run from 1 up to one below getNextRecordID. A record that was added empty yields
            // null.
            return id < store.getNextRecordID() ? store.getRecord(id) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The store is closed on every path, so every open is matched by a close.
            close(store);
        }
    }

    /** Creates or replaces record id; ids below it that were never written are added empty. */
    public void writeRecord(int id, byte[] data) {
        javax.microedition.rms.RecordStore store = null;

        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(this.name, true);
            // The store hands out ids in sequence, so empty records are added until id exists: on
            // a new store, writing id 3 adds 1, 2 and 3.
            while(store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }

            // Null data throws here, and that failure, like any other, is only logged.
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(javax.microedition.rms.RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
