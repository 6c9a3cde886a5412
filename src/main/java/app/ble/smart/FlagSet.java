package app.ble.smart;

import java.util.ArrayList;

/**
 * Flags kept as a list; add skips a flag that is already present.
 */
class FlagSet {
    private ArrayList<Flag> flags = new ArrayList<>();

    void add(Flag flag) {
        if (!contains(flag)) {
            synchronized (this) {
                flags.add(flag);
            }
        }
    }

    synchronized boolean contains(Flag flag) {
        return flags.contains(flag);
    }

    synchronized void remove(Flag flag) {
        flags.remove(flag);
    }

    enum Flag {
        ACTIVATED,
        AUTO_CONNECTION_MODE,
        AUTO_USB_RECONNECTION,
        REINITIALIZATION_PROCESS,
        AUTO_BLE_RECONNECTION
    }
}
