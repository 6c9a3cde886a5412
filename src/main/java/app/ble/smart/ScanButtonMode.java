/*
 * Three scan button modes, from the scan button alone up to all buttons.
 */
package app.ble.smart;

public enum ScanButtonMode {
    SCAN_BUTTON_ONLY, UP_DOWN_SCAN, ALL_BUTTONS
}
