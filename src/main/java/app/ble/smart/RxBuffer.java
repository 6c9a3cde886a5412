/*
 * Fixed-capacity receive buffer with a fill length; append and write grow the length, but capacity
 * never grows, so writing past it throws.
 */
package app.ble.smart;

import java.util.Arrays;

class RxBuffer {
    private byte[] data;
    private int length;

    RxBuffer(int capacity) {
        data = new byte[capacity];
    }

    /**
     * Zeroes only the filled part before resetting the length.
     */
    void reset() {
        if (length > 0) {
            int size = Math.min(length, data.length);
            Arrays.fill(data, 0, size, (byte) 0);
        } else if (length < 0) {
            Arrays.fill(data, (byte) 0);
        }
        length = 0;
    }

    byte byteAt(int index) {
        return data[index];
    }

    byte[] copyBytes(int from, int len) {
        // Returns null when the requested range is not inside the filled part.
        if (from >= 0 && from < length && (from + len) <= length) {
            byte[] buf = new byte[len];
            System.arraycopy(data, from, buf, 0, len);
            return buf;
        }
        return null;
    }

    // The last two bytes hold the checksum of everything before them.
    boolean isValid() {
        // Needs a length of at least two; the first two bytes of the computed checksum are
        // compared with the stored pair.
        byte[] expected = ByteUtil.toBytes(Checksum.compute(data, length - 2));
        if (expected[0] == data[length - 2] && expected[1] == data[length - 1]) {
            return true;
        }
        return false;
    }

    void append(byte b) {
        data[length++] = b;
    }

    void write(byte[] b, int srcPos, int dstPos, int len) {
        System.arraycopy(b, srcPos, data, dstPos, len);
        // Length grows only when a write ends past it: length 10, dstPos 8, len 5 gives 13.
        if ((dstPos + len) > length) {
            length += (dstPos + len) - length;
        }
    }

    int size() {
        return length;
    }
}
