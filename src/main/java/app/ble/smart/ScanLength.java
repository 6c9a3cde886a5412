/*
 * Scan length choices; fromId matches by ordinal, so 0 is CONTINUOUS, unknown ids null.
 */
package app.ble.smart;

public enum ScanLength {
    CONTINUOUS,
    SHORT,
    MEDIUM,
    LONG,
    EXTRA_LONG;

    static ScanLength fromId(int id) {
        for (ScanLength length : values()) {
            if (length.ordinal() == id) {
                return length;
            }
        }
        return null;
    }
}
