package app.ble.smart;

/**
 * Callback that receives a DeviceInfo as a result.
 */
public interface ResultListener {
    void onResult(DeviceInfo resultRequest);
}
