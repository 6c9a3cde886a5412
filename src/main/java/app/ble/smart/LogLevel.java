package app.ble.smart;

public enum LogLevel {
    LEVEL0,
    LEVEL1,
    LEVEL2,
    LEVEL3,
    LEVEL4,
    LEVEL5,
    LEVEL6,
    LEVEL7,
    LEVEL8,
    LEVEL9,
    LEVEL10,
    LEVEL11,
    LEVEL12
    ;

    /**
     * Returns the enumeration value for a given ordinal
     * @param ordinal value of an enumeration value
     * @return the enumeration value, or null if none matches
     */
    static LogLevel findByOrdinal(int ordinal) {

        // There is no early return, so the whole array is scanned. Ordinals 0 to 12 map to LEVEL0
        // to LEVEL12, and any other returns null.
        LogLevel result = null;

        for (LogLevel level : LogLevel.values()) {
            if (ordinal == level.ordinal())
                result = level;
        }

        return result;
    }

}
