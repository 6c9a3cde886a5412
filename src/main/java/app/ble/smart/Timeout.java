/*
 * Timeout choices, each carrying a duration in seconds; fromSeconds finds the constant with
 * exactly that duration.
 */
package app.ble.smart;

public enum Timeout {
    DISABLED(0),
    SECOND_1(1),
    SECONDS_2(2),
    SECONDS_3(3),
    SECONDS_4(4),
    SECONDS_5(5),
    SECONDS_10(10),
    SECONDS_20(20),
    SECONDS_30(30),
    MINUTE_1(60),
    MINUTES_2(120),
    MINUTES_5(300),
    MINUTES_10(600);

    private final int seconds;

    private Timeout(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }

    /**
     * Only exact matches count: 60 gives MINUTE_1, while 7 gives null.
     */
    static Timeout fromSeconds(int seconds) {
        for (Timeout mode : Timeout.values()) {
            if (mode.getSeconds() == seconds) {
                return mode;
            }
        }
        return null;
    }
}
