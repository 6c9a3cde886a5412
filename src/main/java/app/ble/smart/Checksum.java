package app.ble.smart;

/**
 * Checksum of framed packets: the sum of the bytes, kept to 16 bits.
 */
class Checksum {

    private Checksum() {
    }

    static int compute(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }
}
