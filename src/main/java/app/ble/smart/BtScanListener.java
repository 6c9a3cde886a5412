package app.ble.smart;

import android.bluetooth.BluetoothDevice;

/**
 * Interface which will callback when the devices are found while scanning
 *
 */
public interface BtScanListener {
	/**
	 * Implementations receive each found device together with its signal strength value.
	 */
	void onDeviceFound(BluetoothDevice device, int signalStrength);
}
