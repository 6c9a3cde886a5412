package app.ble.smart;

/**
 * Source of received packet bytes, with result and event listeners.
 */
interface PacketHandler {

    void onDeviceEvent(CardReadResult listener);
    void onWedgeData(ScanResult handler);
    byte[] readBytes();
    boolean isAvailable();
    void clear();

}
