package app.ble.smart;

/**
 * A binary packet for POS readers: 0x02, 'C', the 2-byte length of the whole packet, four zero
 * bytes, the 2-byte opcode at 8..9, the payload from 10, and the 2-byte Checksum of all bytes
 * before it. Replies carry the opcode at 8..9, a status at 10..11 and data from 12.
 */
class ReadRequest {
    private final byte[] bytes;

    ReadRequest(byte[] opcode) {
        this(opcode, null);
    }

    ReadRequest(byte[] opcode, byte[] payload) {
        int payloadLength = payload != null ? payload.length : 0;
        bytes = new byte[12 + payloadLength];
        bytes[0] = 0x02;
        bytes[1] = 'C';
        System.arraycopy(ByteUtil.toBytes(bytes.length), 0, bytes, 2, 2);
        System.arraycopy(opcode, 0, bytes, 8, 2);
        if (payload != null) {
            System.arraycopy(payload, 0, bytes, 10, payloadLength);
        }
        System.arraycopy(ByteUtil.toBytes(Checksum.compute(bytes, bytes.length - 2)), 0, bytes, bytes.length - 2, 2);
    }

    byte[] getBytes() {
        return bytes;
    }

    // Packets go out whole, with no pause between bytes.
    int getDelay() {
        return 0;
    }
}
