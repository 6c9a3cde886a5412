package app.ble.smart;

/**
 * Beep volume: NONE is beep off.
 */
public enum Priority {
    NONE,
    LOW,
    HIGH;

    // Matches by ordinal; unknown values give null.
    static Priority fromValue(int value) {
        for (Priority priority : values()) {
            if (priority.ordinal() == value) {
                return priority;
            }
        }
        return null;
    }
}
