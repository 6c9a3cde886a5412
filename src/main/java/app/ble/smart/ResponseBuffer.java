/*
 * Holds the response bytes for one CommandRequest with a validity flag; data starts null and
 * invalid, and the caller sets each separately through setData and setValid.
 */
package app.ble.smart;

class ResponseBuffer {
    private CommandRequest owner;
    private boolean valid;
    protected byte[] data;

    ResponseBuffer(CommandRequest request) {
        owner = request;
        data = null;
        valid = false;
    }

    byte[] getData() { return data; }

    String getDataAsString() {
        // Decodes with the platform default charset, and returns null until data has been set.
        if (data != null)
            return new String(data);

        return null;
    }

    boolean isValid() { return valid; }

    void setData(byte[] buffer) {
        data = buffer;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }
}
