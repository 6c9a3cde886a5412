/*
 * Callback contract for device events, wedge data and buffered byte reads.
 */
package app.ble.smart;

interface PacketHandler {

    void onDeviceEvent(CardReadResult result);
    void onWedgeData(ScanResult data);
    byte[] readBytes();
    boolean isAvailable();
    void clear();

}
