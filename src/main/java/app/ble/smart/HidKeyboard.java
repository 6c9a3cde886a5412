package app.ble.smart;

/**
 * Keyboard layout the reader uses in HID mode (GHKG/GHKS).
 */
public enum HidKeyboard {
    US_ENGLISH(0),
    UK_ENGLISH(1),
    GERMAN(2),
    FRENCH(3),
    SPANISH(4),
    ITALIAN(5),
    JAPANESE(6);

    private final int code;

    HidKeyboard(int code) {
        this.code = code;
    }

    // Matches on code, not ordinal; an unknown code returns null.
    static HidKeyboard fromValue(int code) {
        for (HidKeyboard value : values()) {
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
