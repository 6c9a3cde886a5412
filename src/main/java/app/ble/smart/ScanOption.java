package app.ble.smart;

/**
 * Options of a laser scan engine. The ordinal is the bit the option takes in the reader's
 * scan option value.
 */
public enum ScanOption {
    WIDE_SCAN_ANGLE,
    HIGH_FILTER_MODE
}
