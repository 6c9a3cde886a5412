/*
 * Two execution modes with values 0 and 1. fromValue maps a value back and returns null for
 * anything else, such as 2.
 */
package app.ble.smart;

public enum ExecutionMode {

    NORMAL(0),
    APPLICATION(1);

    private final int value;
    ExecutionMode(int value) { this.value = value; }

    int getValue() { return value; }

    static ExecutionMode fromValue(int value) {
        for(ExecutionMode e : values())
            if(e.getValue() == value)
                return e;
        return null;
    }
}
