/*
 * Opens the history record store when constructed, creating it if needed. If that fails, the error
 * is logged with code 39, the store stays null and isReady() is false; write and records expect it
 * to be true. write adds or replaces a record, and records returns every record in id order. The
 * static helpers delete a store by name or close a given one.
 */
package unnamed;

import PelbeRa.microedition.rms.RecordStore;

import javax.microedition.rms.RecordStoreException;

/**
 * The store of the history: one record a received line, in the order they came.
 */
final class RecordHelper implements EventSink {
    private static final String STORE = "history";
    private final EventSink errorSink;
    private RecordStore store;
    /**
     * The id the next new record gets, as it was when the store opened.
     */
    int nextId;

    RecordHelper(final EventSink errorSink) {
        this.errorSink = errorSink;
        try {
            this.store = RecordStore.openRecordStore(RecordHelper.STORE, true);
            this.nextId = this.store.getNextRecordID();
        }
        catch (RecordStoreException ex) {
            errorSink.logError((short)39, RecordHelper.STORE, ex);
            this.store = null;
        }
    }

    final boolean isReady() {
        return this.store != null;
    }

    /**
     * Sets record id, or adds it when it is not there yet.
     */
    public final void write(final int id, final byte[] data, final int offset, final int length) {
        try {
            // An id at or past the store's next id adds a record, which takes the store's next id;
            // e.g. with next id 3, write(5, ...) creates record 3. Lower ids are overwritten, and
            // any failure becomes a RuntimeException.
            if (id >= this.store.getNextRecordID()) {
                this.store.addRecord(data, offset, length);
            }
            else {
                this.store.setRecord(id, data, offset, length);
            }
        }
        catch (RecordStoreException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * The stored records, oldest first.
     */
    final MessageQueue records() {
        final MessageQueue records = new MessageQueue();
        try {
            // Record ids start at 1. Deleted ids throw InvalidRecordIDException and are skipped,
            // so the result has no gaps.
            for (int id = 1; id < this.store.getNextRecordID(); id++) {
                try {
                    records.add(this.store.getRecord(id));
                }
                catch (javax.microedition.rms.InvalidRecordIDException ex) {}
            }
        }
        catch (RecordStoreException ex) {
            // Any other store failure is logged with code 40, and the records read so far are
            // returned.
            this.errorSink.logError((short)40, RecordHelper.STORE, ex);
        }
        return records;
    }

    static boolean deleteStore(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return true;
        }
        catch (RecordStoreException ex) {
            // Any store failure, such as a missing store, gives false.
            return false;
        }
    }

    static void closeStore(final EventSink errorSink, final RecordStore store) {
        try {
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            errorSink.logError((short)37, null, ex);
        }
    }
}
