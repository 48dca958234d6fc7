package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// utilities for recordstore (thu du lieu)
public class StoreUtil {
	// doc 1 chuoi tu 1 cua hang
	public static String readRecordString(String name, int index) {
		// Returns null when the store is missing, the id is absent, the record is empty or
		// decoding fails.
		String string = null;
		try {
			String decoded = null;
			byte[] recordBytes = loadRecordBytes(name, index);
			if (recordBytes != null) {
				decoded = decodeUtf(recordBytes);
			}
			string = decoded;
		} catch (Exception e) {
		}
		return string;
	}

	// doc chuoi UTF tu mang byte
	private static String decodeUtf(byte[] bytes) {
		ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes); // dong doc mang byte
		DataInputStream dataInput = new DataInputStream(byteInput); // tao dong du lieu tu dong tren
		String string = null;
		try {
			string = dataInput.readUTF(); // doc 1 chuoi vao bien String
			dataInput.close();
			byteInput.close();
		} catch (IOException e) {
			throw rethrow(e);
		}
		return string;
	}

	public static Vector readAllRecords(String name) {
		Vector records = new Vector();
		try {
			RecordStore recordStore; // ban ghi
			RecordEnumeration recordEnumeration; // tra ve cac kich ban dong tu ban ghi
			// Opened with create set, so reading an unknown name creates an empty store and
			// returns an empty vector.
			recordStore = RecordStore.openRecordStore(name, true); // mo ban ghi (mo dong)
			recordEnumeration = recordStore.enumerateRecords(null, null, false); // dua tat ca cac dong vao tra ve
			while (recordEnumeration.hasNextElement()) {
				// Each element is the String array from splitting one stored UTF string on "|".
				records.addElement(Draw.splitString(decodeUtf(recordEnumeration.nextRecord()), "|"));
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return records;
	}

	// xoa record
	public static void deleteRecordStore(String name) {
		try {
			// Opening with create set first means deleting a missing store creates and then
			// removes it instead of failing.
			RecordStore recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore != null) {
				recordStore.closeRecordStore(); // dong (dong)
				RecordStore.deleteRecordStore(name); // xoa (xoa)
			}
		} catch (Exception e) {
		}
	}

	public static void saveString(String name, int index, String data) {
		try {
			saveRecordAt(name, index, encodeUtf(data));
		} catch (Exception e) {
		}
	}

	// luu vao ban ghi
	public static void saveRecordAt(String name, int index, byte[] data) throws RecordStoreException {
		RecordStore recordStore;          // ban ghi (dong)
		RecordEnumeration recordEnumeration;        // danh sach cac ban ghi
		recordStore = RecordStore.openRecordStore(name, true); // mo ban ghi
		recordEnumeration = recordStore.enumerateRecords(null, null, false);

		boolean found = false;
		byte[] bytes = new byte[0];
		// Pads the store with empty records until the next added record id can reach index, so
		// setRecord below has a target; each pad is an empty byte array, which loadRecordBytes
		// later reports as null.
		while (index > recordStore.getNextRecordID()) {
			recordStore.addRecord(bytes, 0, bytes.length);
		}

		// Index is matched against record ids, not positions, so a record is overwritten only when
		// a record with exactly that id still exists; otherwise data is appended and takes the
		// next free id.
		while (recordEnumeration.hasNextElement()) {
			int recordId = recordEnumeration.nextRecordId();
			if (recordId == index) {
				found = true;
				break;
			}
		}
		if (found) {
			recordStore.setRecord(index, data, 0, data.length);
		} else {
			recordStore.addRecord(data, 0, data.length);
		}

		// The enumeration is destroyed before the store is closed; any exception from opening or
		// writing propagates to the caller, and saveString swallows it.
		recordEnumeration.destroy();
		recordStore.closeRecordStore();
	}

	// them ban ghi
	public static void addKeyedRecord(String name, String key, String value) throws RecordStoreException {
		RecordStore recordStore; // ban ghi
		RecordEnumeration recordEnumeration;        // danh sach cac ban ghi duoc tra ve

		recordStore = RecordStore.openRecordStore(name, true); // mo (mo dong)
		int oldestId = -1;
		recordEnumeration = recordStore.enumerateRecords(null, null, false);

		// Removes every record whose second field equals key, then appends value; a record with
		// fewer than two fields throws out of this method.
		while (recordEnumeration.hasNextElement()) {
			int recordId = recordEnumeration.nextRecordId();

			String[] fields = Draw.splitString(decodeUtf(recordStore.getRecord(recordId)), "|"); // tach tung hang bang |
			if (fields[1].equals(key)) {
				recordStore.deleteRecord(recordId);  // xoa record duoc tra ve
			} else if (oldestId == -1 || recordId < oldestId) {
				// The lowest id that is kept is the oldest, whatever order the enumeration takes.
				oldestId = recordId;
			}
		}

		byte[] bytes = encodeUtf(value);
		recordStore.addRecord(bytes, 0, bytes.length);
		// Caps the store at five records: after the sixth is added the oldest kept id is
		// dropped.
		if (recordStore.getNumRecords() > 5 && oldestId != -1) {
			recordStore.deleteRecord(oldestId);
		}

		recordStore.closeRecordStore();
	}

	/**
	 * Output is the DataOutputStream modified UTF form, a two-byte length followed by the bytes,
	 * which decodeUtf reads back.
	 */
	private static byte[] encodeUtf(String string) {
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteOutput);
		byte[] bytes = null;

		try {
			dataOutput.writeUTF(string);
			bytes = byteOutput.toByteArray();
			byteOutput.close();
			dataOutput.close();
		} catch (IOException e) {
			throw rethrow(e);
		}

		return bytes;
	}

	public static byte[] loadRecordBytes(String name, int index) {
		RecordStore recordStore;        // ban ghi
		RecordEnumeration recordEnumeration;        // danh sach cac ban ghi

		byte[] bytes = null;
		try {
			// Opened without create, so a missing store throws and the catch returns null.
			recordStore = RecordStore.openRecordStore(name, false); // mo ban ghi
			boolean found = false;
			int recordId = index;
			recordEnumeration = recordStore.enumerateRecords(null, null, false);
			while (recordEnumeration.hasNextElement()) {
				recordId = recordEnumeration.nextRecordId();
				if (recordId == index) {
					found = true;
					break;
				}
			}
			if (!found) {
				recordStore.closeRecordStore();
				return bytes;
			} else {
				bytes = recordStore.getRecord(recordId);
				recordStore.closeRecordStore();

				// An empty record, such as a padding record from saveRecordAt, is reported as
				// null, the same as absent.
				if (bytes.length == 0) {
					bytes = null;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return bytes;
	}

	// nem lai ngoai le ma khong can khai bao throws
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
