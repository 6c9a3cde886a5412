package app.ble.smart;

/**
 * Language of the reader's own display and menus (GYG/GY). The code is the number the reader
 * reports and takes.
 */
public enum Language {
    ENGLISH(0),
    FRENCH(1),
    GERMAN(2),
    SPANISH(3),
    ITALIAN(4);

    private final int code;

    Language(int code) {
        this.code = code;
    }

    // Matches on code, not ordinal; an unknown code returns null.
    static Language fromValue(int code) {
        for (Language value : values()) {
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
