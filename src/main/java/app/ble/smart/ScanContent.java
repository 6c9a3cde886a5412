package app.ble.smart;

/**
 * RFID scan content type
 *
 */
public enum ScanContent {
	/**
	 * Declaration order fixes each constant's ordinal; append new constants at the end.
	 */
	DISABLE,
	EPC,
	TID,
	EPC_TID
}
