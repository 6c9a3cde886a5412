package app.ble.smart;

/**
 * Receives the error codes of a transport.
 */
interface ErrorListener {
    void onError(DeviceInfo<?> device, int code);
}
