package app.ble.smart;

/**
 * The reply to a ReadRequest. The status is the big-endian short at bytes 10..11; a missing,
 * short or invalid reply gives 1.
 */
class ReadResult {
    private final ReadRequest request;
    private byte[] data;
    private boolean valid;

    ReadResult(ReadRequest request) {
        this.request = request;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    byte[] getData() {
        return data;
    }

    int getStatus() {
        if (!valid || data == null || data.length < 12) {
            return 1;
        }
        return ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
    }
}
