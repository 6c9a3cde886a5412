package app.ble.smart;

/**
 * Receives the bytes a transport reads from the reader.
 */
interface CommandSink {
    void onDataReceived(byte[] data, int length);
}
