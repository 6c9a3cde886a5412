package app.ble.smart;

/**
 * Receives GPS data read by the reader.
 */
public interface GpsListener {
    void onData(ScanResult data);
}
