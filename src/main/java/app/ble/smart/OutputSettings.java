package app.ble.smart;

class OutputSettings {
    Separator terminator;
    LineEnding lineEnding;
    boolean sendEnabled, echoEnabled, autoSend, appendEnabled, trimEnabled;

    /**
     * The defaults are a semicolon terminator and CR+LF line ending, with only appending switched
     * on.
     */
    public OutputSettings() {
        // defaults
        terminator = Separator.SEMICOLON;
        lineEnding = LineEnding.CRnLF;
        sendEnabled = false;
        echoEnabled = false;
        autoSend = false;
        appendEnabled = true;
        trimEnabled = false;
    }

}
