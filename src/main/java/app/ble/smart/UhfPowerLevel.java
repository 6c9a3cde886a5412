package app.ble.smart;

/**
 * Output power steps of the UHF module (GRUAG/GRUAS, or GRUIG/GRUIS with 18 added). The ordinal is
 * the step the reader reports; DBM_18 is step 0.
 */
public enum UhfPowerLevel {
    DBM_18,
    DBM_19,
    DBM_20,
    DBM_21,
    DBM_22,
    DBM_23,
    DBM_24,
    DBM_25,
    DBM_26,
    DBM_27,
    DBM_28,
    DBM_29,
    DBM_30;

    // Returns null for a step outside 0 to 12.
    static UhfPowerLevel fromValue(int ordinal) {
        for (UhfPowerLevel value : values()) {
            if (value.ordinal() == ordinal) {
                return value;
            }
        }
        return null;
    }
}
