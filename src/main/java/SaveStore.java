import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Named files kept in one RecordStore, a record each: the file's name (UTF), then its bytes.
 * The defaults that create copies are a resource: a byte, the number of files, then for each a
 * short length and that many bytes, which are the file's record.
 */
public final class SaveStore {
	private static final String STORE = "save";
	private static RecordStore store;

	private String name;
	private int id;
	private DataInputStream in;
	private ByteArrayOutputStream out;

	public SaveStore(String name) {
		this.name = name;
	}

	public static boolean exists() {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals(STORE))
				return true;
		return false;
	}

	/** Makes the store with the files of the resource res. */
	public static void create(String res) throws Exception {
		DataInputStream src = new DataInputStream(SaveStore.class.getResourceAsStream("/" + res));
		RecordStore rs = RecordStore.openRecordStore(STORE, true);
		for (int n = src.readByte(); n > 0; n--) {
			byte[] record = new byte[src.readShort()];
			src.readFully(record);
			rs.addRecord(record, 0, record.length);
		}
		rs.closeRecordStore();
		src.close();
	}

	public static void openAll() throws Exception {
		store = RecordStore.openRecordStore(STORE, false);
	}

	public static void closeAll() throws Exception {
		store.closeRecordStore();
		store = null;
	}

	/** Finds the file and reads it; getInput then reads its bytes. */
	public void open() throws Exception {
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		do {
			id = e.nextRecordId();
			in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
		} while (!in.readUTF().equals(name));
		e.destroy();
	}

	public DataInputStream getInput() {
		return in;
	}

	/** What is written here replaces the file on close. */
	public DataOutputStream getOutput() throws Exception {
		out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeUTF(name);
		return d;
	}

	public void close() throws Exception {
		if (out != null) {
			byte[] record = out.toByteArray();
			store.setRecord(id, record, 0, record.length);
			out = null;
		}
	}
}
