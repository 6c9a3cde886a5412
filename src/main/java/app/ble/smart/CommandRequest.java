/*
 * Builds a command as bytes from a prefix, an optional text body and terminator, or a binary date,
 * and carries per-command timeout, delay, minimum length and reply settings. The with methods
 * return this, so settings chain after a constructor.
 */
package app.ble.smart;

import java.util.Date;

class CommandRequest {
    private byte[] binary;
    private int binaryLength;
    private byte[] cachedBytes;
    private String prefix;
    private String body;
    private int timeout = 0;

    private int delay = 0;
    private String suffix = "";
    private boolean enabled = true;
    private int minLength = 0;

    CommandRequest() {
    }

    /**
     * Text form is the prefix, then the body followed by the terminator; with no body the
     * terminator is dropped too. Binary form is prefix plus body as text, then binaryLength bytes
     * of binary, with no terminator. Strings use the platform default charset.
     */
    byte[] getCommand() {
        if (cachedBytes != null) {
            return cachedBytes;
        }

        if (binary == null) {
            String cmd = prefix + (body == null ? "" : body + suffix);
            return cmd.getBytes();
        } else {
            byte[] prefixBytes = (body != null ? (prefix + body) : prefix).getBytes();
            byte[] result = new byte[prefixBytes.length + binaryLength];
            System.arraycopy(prefixBytes, 0, result, 0, prefixBytes.length);
            System.arraycopy(binary, 0, result, prefixBytes.length, binaryLength);
            return result;
        }
    }

    /**
     * Same as the text form of getCommand, without the terminator and without any binary part.
     */
    byte[] getPayload() {
        if (cachedBytes != null) {
            return cachedBytes;
        }

        String cmd = prefix + (body == null ? "" : body);
        return cmd.getBytes();
    }

    int getTimeout() {
        return timeout;
    }

    int getMinLength() {
        return minLength;
    }

    int getDelay() {
        return delay;
    }

    /**
     * Reports the flag set by withReply, true by default.
     */
    boolean needsWakeup() {
        return enabled;
    }

    CommandRequest withLength(int minLength) {
        this.minLength = minLength;
        return this;
    }

    CommandRequest withTerminator(String str) {
        this.suffix = str;
        return this;
    }

    CommandRequest withDelay(int delay) {
        this.delay = delay;
        return this;
    }

    CommandRequest withReply(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    CommandRequest withTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    CommandRequest(String prefix) {
        this.prefix = prefix;
    }

    CommandRequest(String prefix, String str) {
        this.prefix = prefix;
        this.body = str;
    }

    /**
     * For 26 and "ab" the body is "1a#ab"; the number is lower-case hex with no padding.
     */
    CommandRequest(String prefix, int i, String str) {
        this.prefix = prefix;
        body = Integer.toHexString(i) + "#" + str;
    }

    CommandRequest(String prefix, int i) {
        this.prefix = prefix;
        body = Integer.toHexString(i);
    }

    CommandRequest(String prefix, Date date) {
        this.prefix = prefix;
        binary = ByteUtil.dateToBytes(date);
        binaryLength = binary.length;
    }

    CommandRequest(String prefix, boolean bl) {
        this.prefix = prefix;
        body = bl ? "1" : "0";
    }
}
