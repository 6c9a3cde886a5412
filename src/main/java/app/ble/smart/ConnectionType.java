/*
 * Ways a link can be made: none, Bluetooth, EZVSP or USB host.
 */
package app.ble.smart;

public enum ConnectionType {

	NONE,
	BLUETOOTH_CLASSIC,
	BLUETOOTH_SMART, 
	EZVSP,
	USB_HOST;
}
