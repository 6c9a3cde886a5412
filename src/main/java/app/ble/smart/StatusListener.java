/*
 * Single-method callback that receives a ScanResult through onStatus.
 */
package app.ble.smart;

public interface StatusListener {
    public void onStatus(ScanResult result);
}
