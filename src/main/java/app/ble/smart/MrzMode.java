/*
 * The four MRZ modes, from none to OCR and MRZ together.
 */
package app.ble.smart;

public enum MrzMode {
    MRZ_MODE_NONE,
    MRZ_MODE_OCR,
    MRZ_MODE_MRZ,
    MRZ_MODE_OCR_MRZ
}
