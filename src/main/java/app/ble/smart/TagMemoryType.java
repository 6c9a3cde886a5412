package app.ble.smart;

public enum TagMemoryType {

    EPC,                // 0
    PC_EPC,
    RSSI_EPC,
    RSSI_PC_EPC,
    TID,
    EPC_TID,
    PC_EPC_TID,         // 6
    ;

    /**
     * Returns the enumeration value for a given ordinal
     * @param ordinal value of an enumeration value
     * @return the enumeration value, or null if none matches
     */
    static TagMemoryType findByOrdinal(int ordinal) {
        // Returns null for any ordinal outside 0 to 6. Adding constants widens that range.
        TagMemoryType result = null;
        for (TagMemoryType value : TagMemoryType.values()) {
            if (ordinal == value.ordinal()) {
                result = value;
            }
        }

        return result;
    }

}
