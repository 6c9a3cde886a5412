/*
 * Encryption choices. forOrdinal returns null for an ordinal with no constant.
 */
package app.ble.smart;

public enum EncryptionType {
	NONE, AES;
	
	static EncryptionType forOrdinal(int ordinal) {
		for (EncryptionType value : values()) {
			if(value.ordinal() == ordinal) {
				return value;
			}
		}
		return null;
	}
}
