package app.ble.smart;

/**
 * Callback interface for receiving scan results.
 */
public interface DataListener {
	/**
	 * Notify app if any data comes from KDC device
	 */
	void onScanResult(ScanResult scanResult);
}
