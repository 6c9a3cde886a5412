package app.ble.smart;

/**
 * MSR tracks; the ordinal is the bit number in StatusFlags.
 */
public enum StatusBit {
    TRACK1,
    TRACK2,
    TRACK3
}
