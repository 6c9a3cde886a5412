package app.ble.smart;

import java.util.Calendar;
import java.util.Date;

/**
 * Byte helpers for command replies and frames. Numbers in replies and frames are raw binary,
 * big-endian unless the name says Le; toInt alone reads a reply written as decimal text.
 */
class ByteUtil {

    private ByteUtil() {
    }

    // The mask of a bit inside its byte; for example, bit 13 gives 0x20.
    static int bitMask(int bit) {
        return 1 << (bit % 8);
    }

    // Big-endian; null or empty gives 0.
    static int bytesToInt(byte[] data) {
        int value = 0;
        if (data != null) {
            for (byte b : data) {
                value = (value << 8) | (b & 0xFF);
            }
        }
        return value;
    }

    static int bytesToIntLe(byte[] data) {
        int value = 0;
        if (data != null) {
            for (int i = data.length - 1; i >= 0; i--) {
                value = (value << 8) | (data[i] & 0xFF);
            }
        }
        return value;
    }

    static short bytesToShort(byte[] data) {
        return (short) bytesToInt(data);
    }

    static long bytesToLong(byte[] data) {
        long value = 0;
        if (data != null) {
            for (byte b : data) {
                value = (value << 8) | (b & 0xFF);
            }
        }
        return value;
    }

    // A reply of decimal digits, such as "20"; anything else gives -1.
    static int toInt(byte[] data) {
        if (data == null) {
            return -1;
        }
        try {
            return Integer.parseInt(new String(data).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // A flag reply: true when its value is not 0.
    static boolean isSuccess(byte[] data) {
        return bytesToInt(data) != 0;
    }

    static boolean hasBit(byte[] data, int mask) {
        return (bytesToInt(data) & mask) != 0;
    }

    // A text reply whose first character is c.
    static boolean hasCharAt(byte[] data, char c) {
        return data != null && data.length > 0 && data[0] == c;
    }

    static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    // The low two bytes of value, big-endian.
    static byte[] toBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Six bytes: year - 2000, month 1..12, day, hour, minute, second, as in KdcReader.syncDateTime.
     */
    static byte[] dateToBytes(Date date) {
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        return new byte[]{
                (byte) (time.get(Calendar.YEAR) - 2000),
                (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DATE),
                (byte) time.get(Calendar.HOUR_OF_DAY),
                (byte) time.get(Calendar.MINUTE),
                (byte) time.get(Calendar.SECOND)};
    }

    static String toHex(byte b) {
        return String.format("%02x", b & 0xFF);
    }

    static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    // Upper-case hex, as ScanResult prints NFC ids.
    static String bytesToString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    static void reverse(byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte tmp = data[i];
            data[i] = data[j];
            data[j] = tmp;
        }
    }
}
