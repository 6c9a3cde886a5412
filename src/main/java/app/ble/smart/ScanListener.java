package app.ble.smart;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each reader found by a Bluetooth LE scan.
 */
interface ScanListener {
    void onScanResult(String type, String subType, String name, BluetoothDevice device, String serviceUuids);
}
