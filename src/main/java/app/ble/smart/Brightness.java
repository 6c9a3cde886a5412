package app.ble.smart;

/**
 * Brightness of the reader's display (bTcG/bTc).
 */
public enum Brightness {
    LOW(0),
    MEDIUM(1),
    HIGH(2);

    private final int code;

    Brightness(int code) {
        this.code = code;
    }

    // Matches on code, not ordinal; an unknown code returns null.
    static Brightness fromValue(int code) {
        for (Brightness value : values()) {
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
