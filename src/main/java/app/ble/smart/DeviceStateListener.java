package app.ble.smart;

/**
 * Receives device states and errors for the app.
 */
public interface DeviceStateListener {
    void handleStatus(DeviceInfo<?> device, int status);
}
