/*
 * Holds an 8-byte enable mask for barcode symbologies and translates between BarcodeSymbology
 * entries and its bits. The constructor copies the device bytes in reverse order and picks a
 * layout. For MRZ-capable readers each entry's bitPosition is used, over all such entries minus
 * the OCR or MRZ ones the mode excludes; otherwise altBitPosition is used over the entries that
 * have one. OCR entries share a 3-bit field in byte 7 and MRZ has one flag there, both honoured
 * only in a matching MrzMode. formatHex writes the mask back in the device's byte order.
 */
package app.ble.smart;

import java.util.ArrayList;
import java.util.Locale;

public class SymbologyConfig implements Cloneable {

    private final String tag = "KDCSymbology";

    /**
     * Byte i holds bit positions i*8 to i*8+7; each group of four is stored reversed relative to
     * the input buffer.
     */
    private byte[] config;
    /**
     * When true, entries are addressed by bitPosition, and when false by altBitPosition; only the
     * two init methods set it.
     */
    private boolean useAltBits;
    private MrzMode mrzMode;
    private boolean extendedMrz;
    /**
     * Candidate entries for getEnabledSymbologies: declaration order in the MRZ layout, ascending
     * alt bit otherwise.
     */
    private ArrayList<BarcodeSymbology> symbologies;

    /**
     * null inputs are ignored and will result in default behavior
     * @param buffer 4 or 8 bytes of symbology configuration
     * @param info reader info object with status info present
     * @param mrzMode hint for mode to use on responses (may be null)
     */
    SymbologyConfig(byte[] buffer, KdcDeviceInfo info, MrzMode mrzMode) {

        config = new byte[8];
        symbologies = new ArrayList<>();
        this.mrzMode = MrzMode.MRZ_MODE_NONE;

        // A null buffer or one shorter than 4 leaves the mask all zero, 4 to 7 bytes fill only
        // config[0..3], and bytes past the eighth are ignored. For example, input
        // {0x11,0x22,0x33,0x44} gives config[0..3] = {0x44,0x33,0x22,0x11}.
        if (buffer != null && buffer.length >= 4) {

            // reversed copy
            config[0] = buffer[3];
            config[1] = buffer[2];
            config[2] = buffer[1];
            config[3] = buffer[0];

            if (buffer.length >= 8) {
                config[4] = buffer[7];
                config[5] = buffer[6];
                config[6] = buffer[5];
                config[7] = buffer[4];
            } else {
                // just null them
                config[4] = 0;
                config[5] = 0;
                config[6] = 0;
                config[7] = 0;
            }

        } else {
            config[0] = 0;
            config[1] = 0;
            config[2] = 0;
            config[3] = 0;
            config[4] = 0;
            config[5] = 0;
            config[6] = 0;
            config[7] = 0;
        }

        this.mrzMode = mrzMode == null ? MrzMode.MRZ_MODE_NONE : mrzMode;

        // Without info this is false, so MRZ then uses bit 0x01.
        extendedMrz = info != null && info.isExtendedMrz();

        // The layout is chosen once here; clone repeats the same choice through useAltBits.
        if (info != null && info.supportsMrz()) {
            // MRZ / OCR handling
            initForMrz();
        } else {
            initDefault();
        }
    }

    private void initForMrz() {
        // non-standard symbology bits
        symbologies = BarcodeSymbology.listWithBitPosition();
        useAltBits = true;

        // OCR_MRZ keeps every entry, OCR drops MRZ, MRZ drops the six OCR entries, and any other
        // mode drops both.
        if (mrzMode != MrzMode.MRZ_MODE_OCR_MRZ) {
            if (mrzMode != MrzMode.MRZ_MODE_OCR) {
                symbologies.remove(BarcodeSymbology.OCR_OFF);
                symbologies.remove(BarcodeSymbology.OCR_A);
                symbologies.remove(BarcodeSymbology.OCR_B);
                symbologies.remove(BarcodeSymbology.OCR_US_CURRENCY);
                symbologies.remove(BarcodeSymbology.OCR_MICR_E13B);
                symbologies.remove(BarcodeSymbology.OCR_SEMI_FONT);
            }

            if (mrzMode != MrzMode.MRZ_MODE_MRZ)
                symbologies.remove(BarcodeSymbology.MRZ);
        }
    }


    private void initDefault() {
        symbologies = BarcodeSymbology.listSortedByAltBit();
        useAltBits = false;
    }

    public void setEnabled(BarcodeSymbology entry, boolean state) {

        int bitToSet;

        // Switching on a null entry throws NullPointerException.
        switch (entry) {
            case OCR_OFF:
            case OCR_A:
            case OCR_B:
            case OCR_US_CURRENCY:
            case OCR_MICR_E13B:
            case OCR_SEMI_FONT:

                // Disabling an OCR entry changes nothing, and enabling one replaces the whole
                // 3-bit field, so only one OCR type is active at a time. For example, 0x43 with
                // OCR_B becomes 0x43 & 0xF8 = 0x40, then 0x40 | 0x02 = 0x42; OCR_OFF leaves the
                // field at 0.
                if ((mrzMode == MrzMode.MRZ_MODE_OCR || mrzMode == MrzMode.MRZ_MODE_OCR_MRZ) && state) {
                    // clear bottom 3 bits in byte 7
                    config[7] &= (byte) 0xf8; // here we keep all bits set except the three lowest ones

                    if (entry == BarcodeSymbology.OCR_A)
                        config[7] |= (byte) 0x01;
                    else if (entry == BarcodeSymbology.OCR_B)
                        config[7] |= (byte) 0x02;
                    else if (entry == BarcodeSymbology.OCR_US_CURRENCY)
                        config[7] |= (byte) 0x03;
                    else if (entry == BarcodeSymbology.OCR_MICR_E13B)
                        config[7] |= (byte) 0x04;
                    else if (entry == BarcodeSymbology.OCR_SEMI_FONT)
                        config[7] |= (byte) 0x05;
                }

                break;

            case MRZ: // bit 0x01 or 0x40
                if (mrzMode == MrzMode.MRZ_MODE_MRZ || mrzMode == MrzMode.MRZ_MODE_OCR_MRZ) {

                    // The flag sits at 0x40 for extended-MRZ readers and at 0x01 otherwise.
                    bitToSet = extendedMrz ? 0x40 : 1;

                    if (state)
                        config[7] |= (byte) bitToSet;
                    else
                        config[7] &= (byte) (~bitToSet);
                }
                break;

            default:
                // An entry whose position in the current layout is -1 has no bit and is skipped
                // below.
                int position = useAltBits ? entry.getBitPosition() : entry.getAltBitPosition();

                // For example, position 17 gives byte 2; -1 would give byte 0 under Java division,
                // but the guard skips it.
                int byteToSet = (position / 8); // this fills the first 8 bits and then the second byte

                if (position != -1) {
                    if (state)
                        config[byteToSet] |= ByteUtil.bitMask(position);
                    else
                        config[byteToSet] &= (byte)~ByteUtil.bitMask(position);
                }
                break;
        }
    }

    /**
     * Reverses the constructor's copy: config {0x44,0x33,0x22,0x11,...} yields "11223344", and
     * MRZ-capable readers get "#" followed by bytes 7 down to 4.
     */
    String formatHex(KdcDeviceInfo info) {
        StringBuilder builder = new StringBuilder();

        builder.append(ByteUtil.toHex(config[3]));
        builder.append(ByteUtil.toHex(config[2]));
        builder.append(ByteUtil.toHex(config[1]));
        builder.append(ByteUtil.toHex(config[0]));

        if (info!= null && info.supportsMrz()) {
            builder.append("#");

            builder.append(ByteUtil.toHex(config[7]));
            builder.append(ByteUtil.toHex(config[6]));
            builder.append(ByteUtil.toHex(config[5]));
            builder.append(ByteUtil.toHex(config[4]));
        }

        // Upper-casing with Locale.US gives A-F hex digits regardless of the default locale.
        return builder.toString().toUpperCase(Locale.US);
    }

    /**
     * Results keep the order of the candidate list for the current layout.
     */
    public ArrayList<BarcodeSymbology> getEnabledSymbologies() {
        ArrayList<BarcodeSymbology> enabled = new ArrayList<>();

        for (BarcodeSymbology symbology : symbologies) {
           if (isEnabled(symbology))
               enabled.add(symbology);
        }

        return enabled;
    }

    public boolean isEnabled(BarcodeSymbology entry) {

        boolean result = false;
        int position = 0;

        switch (entry) {
            case OCR_OFF:
            case OCR_A:
            case OCR_B:
            case OCR_US_CURRENCY:
            case OCR_MICR_E13B:
            case OCR_SEMI_FONT:
                if (mrzMode == MrzMode.MRZ_MODE_OCR || mrzMode == MrzMode.MRZ_MODE_OCR_MRZ) {
                    // A field value of 0 reports OCR_OFF as enabled; values 6 and 7 match no
                    // entry.
                    int bottom3Bits = config[7] & 0x07;
                    result = (
                        (bottom3Bits == 0 && entry == BarcodeSymbology.OCR_OFF) ||
                        (bottom3Bits == 1 && entry == BarcodeSymbology.OCR_A) ||
                        (bottom3Bits == 2 && entry == BarcodeSymbology.OCR_B) ||
                        (bottom3Bits == 3 && entry == BarcodeSymbology.OCR_US_CURRENCY) ||
                        (bottom3Bits == 4 && entry == BarcodeSymbology.OCR_MICR_E13B) ||
                        (bottom3Bits == 5 && entry == BarcodeSymbology.OCR_SEMI_FONT) 
                        );
                }
                break;

            case MRZ: // bit 0x01 or 0x40
                // config[7] is sign-extended when widened, but both masks lie below bit 7, so the
                // test is unaffected; outside MRZ modes the result stays false.
                position = extendedMrz ? 0x40 : 1;
                if (mrzMode == MrzMode.MRZ_MODE_MRZ || mrzMode == MrzMode.MRZ_MODE_OCR_MRZ)
                    result = (position & config[7]) > 0;
                break;

            default:
                position = useAltBits ? entry.getBitPosition() : entry.getAltBitPosition();

                int byteIndex = (position / 8); // this fills the first 8 bits and then the second byte

                // A position of -1 leaves the result false.
                if (position != -1)
                    if (ByteUtil.toUnsigned((byte) (config[byteIndex] & ByteUtil.bitMask(position))) > 0)
                        result = true;
                break;
        }

        return result;
    }

    @Override
    public SymbologyConfig clone() throws CloneNotSupportedException {
        // super.clone copies the fields shallowly, which would share the array and the list with
        // the original; both are replaced below, and the list is rebuilt from the copied mrzMode.
        SymbologyConfig result = (SymbologyConfig) super.clone();
        // A fresh array keeps setEnabled on the clone from altering the original's mask.
        result.config = new byte[8];
        System.arraycopy(config, 0, result.config, 0, config.length);
        result.mrzMode = mrzMode;
        result.useAltBits = useAltBits;
        result.extendedMrz = extendedMrz;

        // must be last to properly set the default
        if (useAltBits)
            result.initForMrz();
        else
            result.initDefault();

        return result;
    }
}
