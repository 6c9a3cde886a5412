package app.ble.smart;

/**
 * Reader models. KdcDeviceInfo tells UNKNOWN, SKXPRO and SKX5 from the serial number; the others
 * are the models that KdcReader.getMrzMode and ScanResult.parseNfcData name.
 */
public enum KdcModel {
    UNKNOWN,
    SKXPRO,
    SKX5,
    KDC30,
    KDC30i,
    KDC300,
    KDC420,
    KDC425,
    KDC350C,
    KDC350C2,
    KDC350C2KT,
    KDC350C2CDMA,
    KDC350C2WiFi,
    KDC450,
    KDC425R2,
    KDC421,
    KDC450UHF,
    KDCEX
}
