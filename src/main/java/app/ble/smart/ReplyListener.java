/*
 * Single-method callback that receives a ScanResult through onReply.
 */
package app.ble.smart;

public interface ReplyListener {
    public void onReply(ScanResult result);
}
