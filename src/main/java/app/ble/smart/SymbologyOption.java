/*
 * Each option carries its bit in the camera readers' 8-byte table, its bit in the laser readers'
 * 4-byte table and an exclusive group; primaryOptions and secondaryOptions pick the options each
 * table holds, in declaration order, so a caller can walk one list and set or read one bit per
 * option.
 */
package app.ble.smart;

import java.util.ArrayList;

/**
 * Barcode options. primaryBit is the bit in the 8-byte table of camera readers, secondaryBit the
 * bit in the 4-byte table of laser readers; -1 means the option is not in that table (the MSI_*
 * options share the bits of the GS1_* options, see BarcodeOption). Members of an exclusive group
 * share a group number above 0.
 */
public enum SymbologyOption {
    /**
     * Groups 3 to 8 each pair two options, such as these two Codabar check-digit choices in group
     * 3; group 0 puts an option in no group.
     */
    CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT(0, -1, 3),
    CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT(1, -1, 3),
    CODABAR_CONCATENATION_ON(2, -1, 4),
    CODABAR_CONCATENATION_REQUIRE(3, -1, 4),
    /**
     * Laser tables use bits 0 to 12 across thirteen options, spread out of declaration order; this
     * one holds bit 12 while EAN8_AS_EAN13 holds bit 0.
     */
    CODABAR_NO_START_STOP_CHARS(4, 12, 0),
    CODABAR_TRANSMIT_START_STOP(5, -1, 0),
    CODE11_CHECK_DIGIT(6, -1, 0),
    CODE128_ISBT_CONCATENATION_ON(7, -1, 0),
    CODE39_APPEND_ON(8, -1, 0),
    CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT(9, -1, 5),
    CODE39_CHECK_DIGIT_VERIFY_TRANSMIT(10, -1, 5),
    CODE39_FULL_ASCII_ON(11, -1, 0),
    CODE39_RETURN_CHECK_DIGIT(12, 9, 0),
    CODE39_TRANSMIT_START_STOP(13, -1, 0),
    CODE39_VERIFY_CHECK_DIGIT(14, 8, 0),
    EAN13_2DIGIT_ADDENDA_ON(15, -1, 0),
    EAN13_5DIGIT_ADDENDA_ON(16, -1, 0),
    EAN13_ADDENDA_REQUIRED(17, -1, 0),
    EAN13_ADDENDA_SEPARATOR_ON(18, -1, 0),
    EAN13_CHECK_DIGIT_VERIFY(19, -1, 0),
    EAN13_ISBN_TRANSLATOR_ON(20, -1, 0),
    EAN13_RETURN_CHECK_DIGIT(21, 4, 0),
    EAN8_2DIGIT_ADDENDA_ON(22, -1, 0),
    EAN8_5DIGIT_ADDENDA_ON(23, -1, 0),
    EAN8_ADDENDA_REQUIRED(24, -1, 0),
    EAN8_ADDENDA_SEPARATOR_ON(25, -1, 0),
    EAN8_AS_EAN13(26, 0, 0),
    EAN8_RETURN_CHECK_DIGIT(27, 5, 0),
    EAN8_VERIFY_CHECK_DIGIT(28, -1, 0),
    GS1_128_EMULATION(29, -1, 8),
    GS1_RSS_EMULATION(30, -1, 8),
    GS1_VERSION_ON(31, -1, 0),
    I2OF5_CHECK_DIGIT_VERIFY_NO_TRANSMIT(32, -1, 6),
    I2OF5_CHECK_DIGIT_VERIFY_TRANSMIT(33, -1, 6),
    I2OF5_RETURN_CHECK_DIGIT(34, 11, 0),
    I2OF5_VERIFY_CHECK_DIGIT(35, 10, 0),
    /**
     * Bit -1 in both tables keeps this option out of both primaryOptions and secondaryOptions;
     * MSI_VERIFY_CHECK_CHARACTER_TRANSMIT below takes camera bit 36.
     */
    MSI_128_EMULATION(-1, -1, 0),
    MSI_RSS_EMULATION(-1, -1, 0),
    MSI_VERIFY_CHECK_CHARACTER_TRANSMIT(36, -1, 0),
    MSI_VERSION_ON(-1, -1, 0),
    PLANETCODE_CHECK_DIGIT_TRANSMIT(37, -1, 0),
    POSI_CODE_AB_LIMITED_A_ON(38, -1, 7),
    POSI_CODE_AB_LIMITED_B_ON(39, -1, 7),
    POSTNET_CHECK_DIGIT_TRANSMIT(40, -1, 0),
    TELEPEN_AIM_OUTPUT_AIM(41, -1, 0),
    UPCA_2DIGIT_ADDENDA_ON(42, -1, 0),
    UPCA_5DIGIT_ADDENDA_ON(43, -1, 0),
    UPCA_ADDENDA_REQUIRED(44, -1, 0),
    UPCA_ADDENDA_SEPARATOR_ON(45, -1, 0),
    UPCA_AS_EAN13(46, 1, 0),
    UPCA_CHECK_DIGIT_VERIFY(47, -1, 0),
    UPCA_EXTENDED_COUPON_CODE_ON(48, -1, 0),
    UPCA_NUMBER_SYSTEM_ON(49, -1, 0),
    UPCA_RETURN_CHECK_DIGIT(50, 6, 0),
    UPCE_2DIGIT_ADDENDA_ON(51, -1, 0),
    UPCE_5DIGIT_ADDENDA_ON(52, -1, 0),
    UPCE_ADDENDA_REQUIRED(53, -1, 0),
    UPCE_ADDENDA_SEPARATOR_ON(54, -1, 0),
    UPCE_AS_EAN13(55, 3, 0),
    UPCE_AS_UPCA(56, 2, 0),
    UPCE_CHECK_DIGIT_ON(57, -1, 0),
    UPCE_EXPAND_ON(58, -1, 0),
    UPCE_NUMBER_SYSTEM_ON(59, -1, 0),
    UPCE_RETURN_CHECK_DIGIT(60, 7, 0);

    private final int primaryBit;
    private final int secondaryBit;
    private final int group;

    SymbologyOption(int primaryBit, int secondaryBit, int group) {
        this.primaryBit = primaryBit;
        this.secondaryBit = secondaryBit;
        this.group = group;
    }

    int primaryBit() {
        return primaryBit;
    }

    int secondaryBit() {
        return secondaryBit;
    }

    int group() {
        return group;
    }

    /**
     * Camera bits run 0 to 60 without a gap, so this returns 61 options, leaves out only the three
     * MSI options with -1, and keeps bit n at list index n.
     */
    static ArrayList<SymbologyOption> primaryOptions() {
        ArrayList<SymbologyOption> list = new ArrayList<>();
        for (SymbologyOption option : values()) {
            if (option.primaryBit >= 0) {
                list.add(option);
            }
        }
        return list;
    }

    /**
     * Returns the thirteen options with a laser bit in declaration order, not bit order: the first
     * is CODABAR_NO_START_STOP_CHARS with bit 12, so the list index is not the bit number and
     * secondaryBit() gives it.
     */
    static ArrayList<SymbologyOption> secondaryOptions() {
        ArrayList<SymbologyOption> list = new ArrayList<>();
        for (SymbologyOption option : values()) {
            if (option.secondaryBit >= 0) {
                list.add(option);
            }
        }
        return list;
    }
}
