package app.ble.smart;

/**
 * Scanner status callback interface receive scanner information from connected reader.
 *
 */
public interface ConnectionStateListener {
	/**
	 * Receives the request that identifies the reader plus an integer status code.
	 */
	void onStatus(DeviceInfo<?> device, int status);
}
