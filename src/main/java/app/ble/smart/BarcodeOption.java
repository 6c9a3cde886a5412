/*
 * Holds a 64-bit symbology option mask as eight bytes and maps each SymbologyOption to a bit
 * through one of two bit tables. The constructor picks the table from the input length and loads
 * the matching option list. setOption and isEnabled then read and write bits by table position,
 * first routing MSI names to their GS1 equivalents. Enabling an option that belongs to a mutually
 * exclusive group clears every bit of that group first. toHexString turns the mask back into
 * word-reversed hex text, and clone copies the mask so the copy can be edited on its own.
 */
package app.ble.smart;

import java.util.ArrayList;
import java.util.Locale;

public class BarcodeOption implements Cloneable {
    private final String name = "KDCBarcodeOption";

    /**
     * Option list for the current table; getEnabledOptions and getOptionsByGroup search only this
     * list.
     */
    private ArrayList<SymbologyOption> options = new ArrayList<>();
    /**
     * Eight bytes give bit positions 0 to 63; bit number d lives in bits[d / 8], so a table value
     * of 64 or more would index past the end.
     */
    private byte[] bits = new byte[8];
    /**
     * Chooses whether every lookup uses primaryBit or secondaryBit; true only when the constructor
     * received at least eight bytes.
     */
    private boolean useAltTable;
    private MrzMode mode = MrzMode.MRZ_MODE_NONE;

    /**
     * For input 01 02 03 04 05 06 07 08, bits becomes 04 03 02 01 08 07 06 05 and the primary
     * table is used. Null or fewer than four bytes give an all-zero mask, and four to seven bytes
     * keep only the first word; both of those cases use the secondary table.
     */
    BarcodeOption(byte[] bytes) {
        boolean use_alt_table = true;
        // Each 4-byte word arrives in reversed byte order.
        if (bytes != null && bytes.length >= 4) {
            bits[0] = bytes[3];
            bits[1] = bytes[2];
            bits[2] = bytes[1];
            bits[3] = bytes[0];
            if (bytes.length >= 8) {
                bits[4] = bytes[7];
                bits[5] = bytes[6];
                bits[6] = bytes[5];
                bits[7] = bytes[4];
            } else {
                bits[4] = 0;
                bits[5] = 0;
                bits[6] = 0;
                bits[7] = 0;
                use_alt_table = false;
            }
        } else {
            bits[0] = 0;
            bits[1] = 0;
            bits[2] = 0;
            bits[3] = 0;
            bits[4] = 0;
            bits[5] = 0;
            bits[6] = 0;
            bits[7] = 0;
            use_alt_table = false;
        }

        if (use_alt_table) {
            loadPrimaryDefaults();
        } else {
            loadSecondaryDefaults();
        }
    }

    private void loadPrimaryDefaults() {
        useAltTable = true;
        options = SymbologyOption.primaryOptions();
    }

    private void loadSecondaryDefaults() {
        useAltTable = false;
        options = SymbologyOption.secondaryOptions();
    }

    /**
     * Disabling clears only this option's bit. Enabling CODE39_CHECK_DIGIT_VERIFY_TRANSMIT first
     * clears every group 5 option, its NO_TRANSMIT variant included, then sets its own bit, so the
     * NO_TRANSMIT variant ends up off.
     */
    public void setOption(SymbologyOption barcodeSetting, boolean enabled) {
        SymbologyOption option = mapAlternateSetting(barcodeSetting);

        if (enabled) {
            ArrayList<SymbologyOption> exclusiveOptions = getExclusiveGroup(option);
            if (exclusiveOptions != null) {
                for (SymbologyOption disabledSetting : exclusiveOptions) {
                    int i = useAltTable ? disabledSetting.primaryBit() : disabledSetting.secondaryBit();
                    int index = i / 8;

                    bits[index] &= (byte) ~ByteUtil.bitMask(i);
                }
            }
        }

        // For bit 13 the index is 13 / 8 = 1, so only bits[1] changes.
        int d = useAltTable ? option.primaryBit() : option.secondaryBit();
        int index = d / 8;
        if (enabled) {
            bits[index] = (byte) (bits[index] | ByteUtil.bitMask(d));
        } else {
            bits[index] = (byte) (bits[index] & ~ByteUtil.bitMask(d));
        }
    }

    /**
     * Writes bits[3] down to bits[0], undoing the constructor's swap so the first word comes out
     * in the order it arrived; the second word, after a '#', is added only when codeCfg is
     * non-null and reports extended options.
     */
    String toHexString(KdcDeviceInfo codeCfg) {
        StringBuilder sb = new StringBuilder();
        sb.append(ByteUtil.toHex(bits[3]));
        sb.append(ByteUtil.toHex(bits[2]));
        sb.append(ByteUtil.toHex(bits[1]));
        sb.append(ByteUtil.toHex(bits[0]));
        if (codeCfg != null && codeCfg.hasExtendedOptions()) {
            sb.append("#");
            sb.append(ByteUtil.toHex(bits[7]));
            sb.append(ByteUtil.toHex(bits[6]));
            sb.append(ByteUtil.toHex(bits[5]));
            sb.append(ByteUtil.toHex(bits[4]));
        }

        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * Order follows the options list; an option absent from the current table is never returned
     * even if its bit is set.
     */
    public ArrayList<SymbologyOption> getEnabledOptions() {
        ArrayList<SymbologyOption> list = new ArrayList<SymbologyOption>();
        for (SymbologyOption option : options) {
            if (isEnabled(option)) {
                list.add(option);
            }
        }
        return list;
    }

    public boolean isEnabled(SymbologyOption barcodeSetting) {
        SymbologyOption option = mapAlternateSetting(barcodeSetting);
        int d = useAltTable ? option.primaryBit() : option.secondaryBit();
        int index = d / 8;
        // A nonzero result after masking means enabled; the same bit index rule as setOption
        // applies.
        return ByteUtil.toUnsigned((byte) (bits[index] & ByteUtil.bitMask(d))) > 0;
    }

    @Override
    public BarcodeOption clone() throws CloneNotSupportedException {
        // super.clone shares the bits array reference, so a fresh array is filled here to keep the
        // clone's mask separate from this one.
        BarcodeOption cloned = (BarcodeOption) super.clone();

        cloned.bits = new byte[8];
        System.arraycopy(bits, 0, cloned.bits, 0, bits.length);

        cloned.mode = mode;
        cloned.useAltTable = useAltTable;

        // options is reassigned through the same loader the original used, chosen by the copied
        // useAltTable.
        if (cloned.useAltTable) {
            cloned.loadPrimaryDefaults();
        } else {
            cloned.loadSecondaryDefaults();
        }

        return cloned;
    }

    ArrayList<SymbologyOption> getOptionsByGroup(int group) {
        ArrayList<SymbologyOption> list = new ArrayList<SymbologyOption>();
        for (SymbologyOption option : options) {
            if (option.group() == group) {
                list.add(option);
            }
        }
        return list;
    }

    /**
     * MSI_VERSION_ON and the other two MSI names resolve to their GS1 counterparts, so each pair
     * reads and writes one bit.
     */
    private SymbologyOption mapAlternateSetting(SymbologyOption barcodeSetting) {
        switch (barcodeSetting) {
            case MSI_VERSION_ON:
                return SymbologyOption.GS1_VERSION_ON;
            case MSI_128_EMULATION:
                return SymbologyOption.GS1_128_EMULATION;
            case MSI_RSS_EMULATION:
                return SymbologyOption.GS1_RSS_EMULATION;
            default:
                return barcodeSetting;
        }
    }

    /**
     * Returns null for options outside any exclusive pair, which setOption treats as nothing to
     * clear; group numbers are matched against the current options list.
     */
    private ArrayList<SymbologyOption> getExclusiveGroup(SymbologyOption barcodeSetting) {
        switch (barcodeSetting) {
            case I2OF5_CHECK_DIGIT_VERIFY_NO_TRANSMIT:
            case I2OF5_CHECK_DIGIT_VERIFY_TRANSMIT:
                return getOptionsByGroup(6);
            case CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT:
            case CODE39_CHECK_DIGIT_VERIFY_TRANSMIT:
                return getOptionsByGroup(5);
            case CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT:
            case CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT:
                return getOptionsByGroup(3);
            case GS1_128_EMULATION:
            case GS1_RSS_EMULATION:
                return getOptionsByGroup(8);
            case CODABAR_CONCATENATION_ON:
            case CODABAR_CONCATENATION_REQUIRE:
                return getOptionsByGroup(4);
            case POSI_CODE_AB_LIMITED_A_ON:
            case POSI_CODE_AB_LIMITED_B_ON:
                return getOptionsByGroup(7);
            default:
                return null;
        }
    }
}
