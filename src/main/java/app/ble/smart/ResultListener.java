package app.ble.smart;

/**
 * Callback that receives a CardRequest as a result.
 */
public interface ResultListener {
    void onResult(CardRequest resultRequest);
}
