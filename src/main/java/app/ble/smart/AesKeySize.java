/*
 * AES key sizes with their lengths in bytes. forOrdinal returns the constant at that position, or
 * null.
 */
package app.ble.smart;

public enum AesKeySize {
	AES_128_BITS(16), AES_192_BITS(24), AES_256_BITS(32);
	
	/**
	 * Key length in bytes: 16, 24 or 32.
	 */
	private final int keySize;

	private AesKeySize(int keySize) {
		this.keySize = keySize;
	}

	static AesKeySize forOrdinal(int ordinal) {
		for (AesKeySize keySize : values()) {
			if (keySize.ordinal() == ordinal) {
				return keySize;
			}
		}
		return null;
	}
}
