package app.ble.smart;

/**
 * Read mode
 *
 */
public enum ReadMode {
	/**
	 * Declaration order fixes each constant's ordinal; append new constants at the end.
	 */
	SINGLE,
	MULTIPLE,
	ACTIVE
}
