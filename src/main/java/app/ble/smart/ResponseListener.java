/*
 * Single-method callback that receives a ScanResult through onResponse.
 */
package app.ble.smart;

public interface ResponseListener {
    public void onResponse(ScanResult result);
}
