package app.ble.smart;

/**
 * Receives device states and errors for the app.
 */
public interface DataHandler {
    void handleStatus(CardRequest<?> device, int status);
}
