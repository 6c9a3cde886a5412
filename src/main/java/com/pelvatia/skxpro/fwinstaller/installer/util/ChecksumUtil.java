package com.pelvatia.skxpro.fwinstaller.installer.util;

public class ChecksumUtil {
    /**
     * 16-bit sum of the unsigned bytes from index from up to, not including, toExclusive.
     */
    public static short checksum(byte[] data, int from, int toExclusive) {
        int sum = 0;
        for (int i = from; i < toExclusive; i++) {
            sum += data[i] & 0xFF;
        }
        return (short) sum;
    }
}
