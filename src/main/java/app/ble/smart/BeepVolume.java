package app.ble.smart;

/**
 * Beep volume: NONE is beep off.
 */
public enum BeepVolume {
    NONE,
    LOW,
    HIGH;

    // Matches by ordinal; unknown values give null.
    static BeepVolume fromValue(int value) {
        for (BeepVolume volume : values()) {
            if (volume.ordinal() == value) {
                return volume;
            }
        }
        return null;
    }
}
