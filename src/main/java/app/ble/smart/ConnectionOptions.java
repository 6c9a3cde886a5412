package app.ble.smart;

import java.util.ArrayList;

/**
 * Flags kept as a list; enable skips a flag that is already present.
 */
class ConnectionOptions {
    private ArrayList<Option> flags = new ArrayList<>();

    synchronized void enable(Option flag) {
        if (!isEnabled(flag)) {
            flags.add(flag);
        }
    }

    synchronized boolean isEnabled(Option flag) {
        return flags.contains(flag);
    }

    synchronized void disable(Option flag) {
        flags.remove(flag);
    }

    enum Option {
        ACTIVATED,
        AUTO_CONNECTION_MODE,
        AUTO_USB_RECONNECTION,
        REINITIALIZATION_PROCESS,
        AUTO_BLE_RECONNECTION
    }
}
