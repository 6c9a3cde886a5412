package app.ble.smart;

/**
 * Source of received packet bytes, with result and event listeners.
 */
interface PacketHandler {

    void setListener(CardReadResult listener);
    void setEventHandler(ScanResult handler);
    byte[] readBytes();
    boolean isAvailable();
    void clear();

}
