/*
 * Mutable holder of output formatting options with package-visible fields; defaults are a
 * semicolon terminator, CR+LF line ending, and only the location attachment on.
 */
package app.ble.smart;

class OutputSettings {
    Separator terminator;
    LineEnding lineEnding;
    boolean attachTimestamp, attachType, attachSerial, attachLocation, attachQuantity;

    public OutputSettings() {
        // defaults
        terminator = Separator.SEMICOLON;
        lineEnding = LineEnding.CRnLF;
        attachTimestamp = false;
        attachType = false;
        attachSerial = false;
        attachLocation = true;
        attachQuantity = false;
    }

}
