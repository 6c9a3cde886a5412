package app.ble.smart;

public enum StatusItemType {

    TIME_BATTERY(0),
    TYPE_TIME(1),
    TYPE_BATTERY(2),
    MEMORY(3),
    GPS(4),
    BARCODE_ONLY(5),
    GRAPHIC(6),
    ;

    private final int code;

    /**
     * Construct the enumerations
     *
     * @param code the numeric code of the status item type
     */
    private StatusItemType(int code) {
        this.code = code;
    }

    /**
     * Returns the status item type for a given code
     * @param statusCode the numeric code
     * @return if found returns the status item type, if not found then null
     */
    static StatusItemType findByCode(int statusCode) {

        // Matches on code, not ordinal. The codes currently equal the ordinals 0 to 6. An unknown
        // code returns null, so callers must handle null.
        for (StatusItemType value : values()) {
            if (value.getCode() == statusCode)
                return value;
        }

        return null;
    }

    /**
     * Returns the code for this status item type
     */
    public int getCode() {
        return code;
    }
}
