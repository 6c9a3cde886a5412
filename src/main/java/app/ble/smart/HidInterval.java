package app.ble.smart;

/**
 * Pause between the characters the reader types in HID mode (GndCG/GndCS).
 */
public enum HidInterval {
    NONE(0),
    SHORT(1),
    MEDIUM(2),
    LONG(3);

    private final int code;

    HidInterval(int code) {
        this.code = code;
    }

    // Matches on code, not ordinal; an unknown code returns null.
    static HidInterval fromValue(int code) {
        for (HidInterval value : values()) {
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
