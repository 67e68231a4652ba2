/*
 * Holds one javax.microedition.rms.RecordStore per instance and forwards each call to it
 * unchanged, so record ids, thrown exceptions and the open or closed state are exactly those of
 * RMS. Instances come only from openRecordStore, which opens the named store or, when create is
 * true, creates it. deleteRecordStore works by name and needs no instance.
 */
package PelbeRa.microedition.rms;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStore {

	/**
	 * Fixed at construction; once closeRecordStore has run, calls on this wrapper fail as they
	 * would on the closed RMS store.
	 */
	private final javax.microedition.rms.RecordStore store;

	private RecordStore(javax.microedition.rms.RecordStore store) {
		this.store = store;
	}

	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		return new RecordStore(javax.microedition.rms.RecordStore.openRecordStore(name, create));
	}

	public static void deleteRecordStore(String name) throws RecordStoreException {
		javax.microedition.rms.RecordStore.deleteRecordStore(name);
	}

	public int getNumRecords() throws RecordStoreNotOpenException {
		return store.getNumRecords();
	}

	public int getNextRecordID() throws RecordStoreException {
		return store.getNextRecordID();
	}

	public byte[] getRecord(int id) throws RecordStoreException {
		return store.getRecord(id);
	}

	public int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
		return store.addRecord(data, offset, length);
	}

	public void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
		store.setRecord(id, data, offset, length);
	}

	public void closeRecordStore() throws RecordStoreException {
		store.closeRecordStore();
	}
}
