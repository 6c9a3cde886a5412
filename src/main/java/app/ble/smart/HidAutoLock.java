package app.ble.smart;

/**
 * Lock key the reader sets before it types in HID mode (GnOLG/GnOLS).
 */
public enum HidAutoLock {
    DISABLED(0),
    CAPS_LOCK(1),
    NUM_LOCK(2);

    private final int code;

    HidAutoLock(int code) {
        this.code = code;
    }

    // Matches on code, not ordinal; an unknown code returns null.
    static HidAutoLock fromValue(int code) {
        for (HidAutoLock value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
