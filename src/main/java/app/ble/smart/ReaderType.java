/*
 * Enumerates reader kinds; fromOrdinal maps 0 and 1 to constants and any other value to null.
 */
package app.ble.smart;

/**
 * Reader types
 *
 */
public enum ReaderType {
	NFC_RFID,
	BARCODE;
	
	static ReaderType fromOrdinal(int ordinal) {
		ReaderType ret = null;
		for (ReaderType t : ReaderType.values()) {
			if (ordinal == t.ordinal())
				ret = t;
		}
		return ret;
	}
}
