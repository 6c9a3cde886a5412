package app.ble.smart;

public enum TerminatorKey {
    NONE,
    CR,
    LF,
    CRLF,
    TAB,
    RIGHT_ARROW,
    LEFT_ARROW,
    DOWN_ARROW,
    UP_ARROW;

    /**
     * Returns the enumeration value for a given ordinal
     * @param ordinal value of an enumeration value
     * @return the enumeration value, or null if none matches
     */
    static TerminatorKey findByOrdinal(int ordinal) {

        for (TerminatorKey key : TerminatorKey.values()) {
            if (key.ordinal() == ordinal)
                return key;
        }

        return null;
    }

    /**
     * Parses a decimal string as an ordinal. A non-numeric or null string is caught and logged,
     * and it yields null, as does an ordinal outside 0 to 8.
     */
    static TerminatorKey parseOrdinal(String ordinal) {

        try {
            int value = Integer.parseInt(ordinal);

            return findByOrdinal(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
