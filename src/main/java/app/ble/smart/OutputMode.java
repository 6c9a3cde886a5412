/*
 * Output mode choices; fromId matches the ordinal, returning null for other ids.
 */
package app.ble.smart;

public enum OutputMode {
    BARCODE_ONLY,
    PACKET_DATA;

    static OutputMode fromId(int id) {
        for (OutputMode mode : values()) {
            if (mode.ordinal() == id) {
                return mode;
            }
        }
        return null;
    }
}
