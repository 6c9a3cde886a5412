/*
 * Store mode choices; fromId maps an id to the constant with that ordinal, 2 to STORE_ONLY,
 * otherwise null.
 */
package app.ble.smart;

public enum StoreMode {
    WEDGE_ONLY,
    WEDGE_STORE_ALWAYS,
    STORE_ONLY,
    STORE_IF_SENT,
    STORE_IF_NOT_SENT;

    public static StoreMode fromId(int id) {
        for (StoreMode sm : StoreMode.values()) {
            if (sm.ordinal() == id) {
                return sm;
            }
        }
        return null;
    }
}
