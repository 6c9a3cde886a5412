/*
 * Lists the firmware kinds as plain constants with no attached values.
 */
package app.ble.smart;

/**
 * Firmware types
 *
 */
public enum FirmwareType {
	KDC_FIRMWARE,
	INTERFACE_FIRMWARE,
	POWER_DELIVERY_FIRMWARE,
	KDC_FIRMWARE_V2,
	BLE_FIRMWARE_V2,
	UHF_FIRMWARE_V2,
	BOOTLOADER_FIRMWARE_V2
}
