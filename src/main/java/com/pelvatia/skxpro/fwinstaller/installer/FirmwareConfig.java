/*
 * Holds fixed lookup data for firmware installation. It has two enums, for connection state and
 * for kinds of flash failure, and groups of two-entry string arrays that pair firmware file names
 * with the codes, versions and revisions those names carry. All members are static final
 * references, so they are read straight from the class without an instance.
 */
package com.pelvatia.skxpro.fwinstaller.installer;

/**
 * Firmware configuration and constants
 */

public class FirmwareConfig {
    // Connection state
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Each constant's ordinal() equals the number beside it. Moving or inserting a constant
     * changes those numbers for any code that relies on ordinals.
     */
    public enum FlashError {
        NULL_POINTER,   // 0
        FAIL_ACK,       // 1
        WRITE_FAIL,     // 2
        EXCEPTION,      // 3
        BOOTLOADER_VERSION, //4
        FIRMWARE_VERSION,   //5
        NOT_RESPONSE,   // 6
        EMPTY_BUFFER,   // 7
        VALIDATION_FAIL // 8
    }

    /**
     * Every array in this class has two entries. Within a group, entry i of the file-name array
     * contains the code at entry i of the ids or revisions array, for example ATMega_0147.hex and
     * "0147".
     */
    public static final String[] atmegaFirmwareFiles = {
        "ATMega_0147.hex",
        "ATMega_0148.hex",
    };

    public static final String[] atmegaFirmwareIds = {
        "0147",
        "0148"
    };

    public static final String[] atmegaExtras = {
        "",
        ""
    };

    public static final String[] ccg2FirmwareFiles = {
        "CCG2_0310.cyacd",
        "CCG2_0310.cyacd",
    };

    public static final String[] ccg2FirmwareIds = {
        "0310",
        "0310",
    };

    public static final String[] ccg2Extras = {
        "",
        ""
    };
    public static final String[] m285FirmwareFiles = {
        "M285_SKXT_A7V6.bin",
        "M285_SKXT_A7VA.bin"
    };

    public static final String[] m285Versions = {
        "2.85.SKX.T",
        "2.85.SKX.T",
    };

    public static final String[] m285Revisions = {
        "A7V6",
        "A7VA"
    };

    public static final String[] atmega5147Files = {
        "ATMega_5147.hex",
        "ATMega_5148.hex",
    };

    public static final String[] atmega5147Ids = {
        "5147",
        "5148"
    };

    public static final String[] atmega5147Extras = {
        "",
        ""
    };

    /**
     * This B group repeats the CCG2 and M285 entries of the first group value for value.
     */
    public static final String[] ccg2FirmwareFilesB = {
        "CCG2_0310.cyacd",
        "CCG2_0310.cyacd",
    };

    public static final String[] ccg2FirmwareIdsB = {
        "0310",
        "0310",
    };

    public static final String[] ccg2ExtrasB = {
        "",
        ""
    };
    public static final String[] m285FirmwareFilesB = {
        "M285_SKXT_A7V6.bin",
        "M285_SKXT_A7VA.bin"
    };

    public static final String[] m285VersionsB = {
        "2.85.SKX.T",
        "2.85.SKX.T",
    };

    public static final String[] m285RevisionsB = {
        "A7V6",
        "A7VA"
    };

    public static final String[] ccg2_0311Files = {
        "CCG2_0311.cyacd",
        "CCG2_0311.cyacd", // same as above
    };

    public static final String[] ccg2_0311Ids = {
        "0311",
        "0311",
    };

    /**
     * These int arrays have two entries each, the same length as the string arrays above.
     */
    public static final int[] firmwareSizesA = { 2789, 2805 };
    public static final int[] firmwareSizesB = { 2811, 3098 };
    public static final int[] firmwareSizesC = { 3197, 3198 };

    public static final int[] firmwareTimeouts = { 60, 60 };
}
