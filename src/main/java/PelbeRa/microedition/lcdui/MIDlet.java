package PelbeRa.microedition.lcdui;

import PelbeRa.microedition.rms.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet implements CommandListener {

	public static MIDlet instance;

	private static Displayable current;

	static Display display;

	private static final Command backCommand = new Command("Quay lại", Command.BACK, 1);

	private static Hashtable	resources = new Hashtable();

	private List list;

	private int selectedIndex;

	/**
	 * Returns null when the key has no entry in the table.
	 */
	static String translate(String s)
	{
		return (String) resources.get(s);
	}

	/**
	 * 
	 * @param list SubList muốn đổ dư liệu vô
	 */
	static void loadRecords(List list)
	{
		try {
			// Opened without create, so when the store does not exist the exception is swallowed
			// and the list keeps its old items.
			RecordStore rms = RecordStore.openRecordStore("PelbeRa_rms", false); 
			byte[] record=null;
			// All entries live in record 1 as back-to-back UTF strings, newest first.
			if( (record = rms.getRecord(1)) != null)
			{
				DataInputStream dis;
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				dis = new DataInputStream(bais);
				list.deleteAll();
				try {
					// The loop ends only when readUTF throws at the end of the data, so any read
					// error also just ends the list there.
					while(true)
					{
						String urldata = dis.readUTF();
						list.append(urldata, null);
					}
				} catch (Exception e) {
					// Reached on every pass, because the end of data is reported as an exception.
					dis.close();
				}
			}
			rms.closeRecordStore();
		} catch (Exception e) {
		}
	}
	/**
	 * 
	 * @param newString dữ liệu cần thêm vào record
	 */
	static boolean prependRecord(String newString) {
		
		// Null and empty strings are never stored; false tells the caller nothing was stored.
		if (newString == null || newString.length() <= 0) {
			return false;
		}
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("PelbeRa_rms", true);

			// nạp dữ liệu mới vô trước tiên
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);
			// The new string is written first so it lands at the front, index 0, matching the list
			// insert done by callers.
			dos.writeUTF(newString);
			byte[] record=null;
			// An existing store keeps record 1 and gets it overwritten; an empty store gets its
			// first record, which becomes id 1.
			if (rms.getNumRecords() >0)
			{
				if( (record = rms.getRecord(1)) != null)
				{
					DataInputStream dis;
					ByteArrayInputStream bais = new ByteArrayInputStream(record);
					dis = new DataInputStream(bais);
					try {
						while(true)
						{
							dos.writeUTF(dis.readUTF());
						}
					} catch (Exception e) {
						dis.close();
					}
				}
				dos.flush();
				dos.close();
				rms.setRecord(1, baos.toByteArray(), 0, baos.size());
			}else
			{
				dos.flush();
				dos.close();
				rms.addRecord(baos.toByteArray(), 0, baos.size());
			}
			rms.closeRecordStore();
			return true;
		} catch (Exception e) {
			try { rms.closeRecordStore(); } catch (Exception notOpen) {}
			return false;
		}
	}
	/**
	 * 
	 * @param oldString dữ liệu cần thay thế
	 * @param newString dữ liệu mới
	 * Lưu ý, XOÁ sẽ truyền vào newString = null
	 */
	static void replaceRecord(String oldString, String newString) {

		if (oldString == null || oldString.length() <= 0) {
			return;
		}
		try {

			// Opened without create; if the store is missing nothing happens.
			RecordStore rms = RecordStore.openRecordStore("PelbeRa_rms", false);
			if (rms.getNumRecords() > 0) {
				byte[] record = rms.getRecord(1);
				if (record == null)
				{
					rms.closeRecordStore();
					return;
				}
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				DataOutputStream dos = new DataOutputStream(baos);

				boolean replaced = false;
				try {
					while (true) {
						String recordString = dis.readUTF();
						// Only the first entry equal to oldString is replaced, as the caller
						// changes one list item.
						if (replaced || ! oldString.equals(recordString)) {
							dos.writeUTF(recordString);
						}
						else
						{
							replaced = true;
							// A null newString drops the matching entry, which is how deletion
							// works.
							if(newString != null)
							{
								dos.writeUTF(newString);
							}
						}
					}
				} catch (Exception e) {
					dis.close();
					dos.close();
					// Written back only in the catch, because reaching end of data always throws;
					// this is the normal path.
					rms.setRecord(1, baos.toByteArray(), 0, baos.size());
				}
			}
			rms.closeRecordStore();
		} catch (Exception e) {
		}
	}

	protected MIDlet() {
		instance = this;
		// Sets the shared static display that the clipboard screens switch with, so a MIDlet must
		// be built before they are used.
		display = Display.getDisplay(this);
	}
}
