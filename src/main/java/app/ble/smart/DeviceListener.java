package app.ble.smart;

/**
 * Callback interface for receiving device events.
 *
 */
public interface DeviceListener {
	/**
	 * Notify app if any data comes from KDC device
	 */
	void onDeviceEvent(CardReadResult cardReadResult);
}
