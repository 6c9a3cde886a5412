/*
 * Auto-off choices from DISABLED to SECONDS_10. fromOrdinal clamps its int, so -1 gives DISABLED,
 * 3 gives SECONDS_3 and 11 gives SECONDS_10.
 */
package app.ble.smart;

public enum AutoOffTimeout {
    DISABLED, SECOND_1, SECONDS_2, SECONDS_3, SECONDS_4, SECONDS_5, SECONDS_6, SECONDS_7, SECONDS_8, SECONDS_9, SECONDS_10;

    static AutoOffTimeout fromOrdinal(int i) {
        if(i < 0)
            return DISABLED;

        for(AutoOffTimeout e : values())
            if(e.ordinal() == i)
                return e;

        return SECONDS_10;
    }

}
