import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the password and the last visited folder in the phone's record store,
 * one store each, so they last from one start to the next.
 */
public class Mem {

	public static String getPassword() {
		return read("password", "");
	}

	public static void setPassword(String pass) {
		write("password", pass);
	}

	public static String getLastURL() {
		return read("lastURL", "/");
	}

	public static void setLastURL(String url) {
		write("lastURL", url);
	}

	private static String read(String name, String none) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
			rs.closeRecordStore();
			// An empty record reads back as null.
			return data == null ? none : new String(data);
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
			return none;
		}
	}

	private static void write(String name, String value) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			byte[] data = value.getBytes();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		}
	}
}
