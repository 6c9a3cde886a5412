package app.ble.smart;

public enum OutputFormat {
    BINARY,
    HEX_DECIMAL;

    /**
     * Returns the enumeration value for a given ordinal
     * @param ordinal value of an enumeration value
     * @return the enumeration value, or null if none matches
     */
    static OutputFormat findByOrdinal(int ordinal) {

        // The whole array is scanned. Only 0 and 1 match, and any other ordinal returns null.
        OutputFormat result = null;
        for (OutputFormat value : OutputFormat.values()) {
            if (ordinal == value.ordinal()) {
                result = value;
            }
        }

        return result;
    }
}
