/*
 * Plain enumeration of device kinds; only names and order are defined.
 */
package app.ble.smart;

public enum DeviceType {
    UNKNOWN,
    BARCODE,
    MSR,
    NFC,
    GPS,
    KEY_EVENT,
    UHF_LIST,
    POS_MSR,
    POS_PINBLOCK,
    POS_EMV
}
