package com.pelvatia.skxpro.fwinstaller.installer.version;

/**
 * Tells from a unit's serial number whether it carries the Power Delivery board that needs the
 * CCG2 0311 firmware. The serial holds the model letter at index 2 and the unit number in the
 * seven characters after it, so a short or non-numeric serial throws.
 */
public class VersionChecker {
    // First unit numbers built with the 0311 board, for the base and the alt model.
    public static final int FIRST_0311_UNIT = 500000;
    public static final int FIRST_0311_ALT_UNIT = 500000;

    public static boolean matchesSerial(String serial) {
        return Integer.parseInt(serial.substring(3, 10)) >= FIRST_0311_UNIT;
    }

    public static boolean matchesAltSerial(String serial) {
        return Integer.parseInt(serial.substring(3, 10)) >= FIRST_0311_ALT_UNIT;
    }
}
