/*
 * Keeps one int whose bit for each option is set by setEnabled and tested by isEnabled, both
 * shifting 1 by the option's ordinal.
 */
package app.ble.smart;

import java.util.ArrayList;

/**
 * The scan options as one bit field, bit n being ScanOption n (GSOG/GSOS).
 */
public class ScanOptionSet implements Cloneable {
    private int bits;

    ScanOptionSet(int bits) {
        this.bits = bits;
    }

    int getBits() {
        return bits;
    }

    public boolean isEnabled(ScanOption option) {
        // With bits 2, HIGH_FILTER_MODE (ordinal 1) tests 2 & 2 and is on, while WIDE_SCAN_ANGLE
        // tests 2 & 1 and is off.
        return (bits & (1 << option.ordinal())) != 0;
    }

    public void setEnabled(ScanOption option, boolean enabled) {
        if (enabled) {
            bits |= 1 << option.ordinal();
        } else {
            bits &= ~(1 << option.ordinal());
        }
    }

    public ArrayList<ScanOption> getEnabledOptions() {
        ArrayList<ScanOption> list = new ArrayList<>();
        for (ScanOption option : ScanOption.values()) {
            if (isEnabled(option)) {
                list.add(option);
            }
        }
        return list;
    }

    @Override
    public ScanOptionSet clone() throws CloneNotSupportedException {
        // The only field is an int, so the copy's bits change apart from the original's.
        return (ScanOptionSet) super.clone();
    }
}
