package app.ble.smart;

/**
 * How one trigger press reads barcodes (GtsG/GtsS).
 */
public enum BarcodeScanMode {
    SINGLE(0),
    MULTIPLE(1),
    CONTINUOUS(2);

    private final int code;

    BarcodeScanMode(int code) {
        this.code = code;
    }

    // Matches on code, not ordinal; an unknown code returns null.
    static BarcodeScanMode fromValue(int code) {
        for (BarcodeScanMode value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
