/**
 * The game's saved values, one byte per key, kept in the first record of the MIDlet's record
 * store. Keys: 2 trial launch count, 3 to 6 achievement counts (ace, love game, love set, love
 * match), 10 to 17 the saved tournament (-1 when there is none).
 */
public final class RecordStore {

	private static final String NAME = "Tennis";

	/**
	 * Shared by all instances; readValue and writeValue change only memory until save.
	 */
	private static byte[] values = emptyValues();

	private javax.microedition.rms.RecordStore store;

	public final void open() {
		try {
			store = javax.microedition.rms.RecordStore.openRecordStore(NAME, true);
		} catch (Exception e) {
			System.out.println("Exception while opening RecordStore:" + e);
		}
	}

	/** Reads the stored values; a new store gives the defaults. */
	public final void load() {
		// Reset first, so keys beyond a short record keep their defaults.
		values = emptyValues();
		try {
			if (store.getNumRecords() > 0) {
				// RMS numbers records from 1, and save only ever adds this one record.
				byte[] data = store.getRecord(1);
				// A longer record is cut to 18 bytes.
				System.arraycopy(data, 0, values, 0, Math.min(data.length, values.length));
			}
		} catch (Exception e) {
			System.out.println("Exception while reading RecordStore:" + e);
		}
	}

	public final void save() {
		try {
			// The first save adds the record, which takes ID 1; later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(values, 0, values.length);
			} else {
				store.setRecord(1, values, 0, values.length);
			}
		} catch (Exception e) {
			System.out.println("Exception while writing RecordStore:" + e);
		}
	}

	public final void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Exception while closing RecordStore:" + e);
		}
		store = null;
	}

	public static byte readValue(byte key) {
		// key must be 0 to 17 or this throws ArrayIndexOutOfBoundsException.
		return values[key];
	}

	public static void writeValue(byte key, byte value) {
		values[key] = value;
	}

	private static byte[] emptyValues() {
		byte[] v = new byte[18];
		// Keys 10 to 17 start at -1, meaning no saved tournament.
		for (int i = 10; i < v.length; i++) {
			v[i] = -1;
		}
		return v;
	}
}
