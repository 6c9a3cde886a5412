/*
 * Stand-in of the reader device for Robolectric; not the real device.
 */
package com.pelvatia.skxpro.fwinstaller.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * The USB cable to {@link ReaderStandIn}: every connection UsbManager.openDevice makes reaches the reader attached
 * when it was opened (so a read thread left over from an earlier test keeps to that test's reader).
 * A bulk OUT hands the bytes to the reader; a bulk IN waits up to its timeout for the reader's next reply
 * (the stock shadow writes reads and writes alike into one pipe). Control transfers (line coding, DTR/RTS)
 * and claiming the interface succeed; the last line coding is kept in {@link #lineCoding}.
 * Use with {@code @Config(shadows = ShadowReaderConnection.class)}.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {

    /** The 7 bytes of the last CDC SET_LINE_CODING: rate (little-endian), stop bits, parity, data bits. */
    public static volatile byte[] lineCoding;

    private ReaderStandIn reader;

    private ReaderStandIn reader() {
        if (reader == null) {
            reader = ReaderStandIn.get();
        }
        return reader;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return reader().read(buffer, offset, length, timeout);
        }
        reader().write(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 0x20) {
            lineCoding = Arrays.copyOf(buffer, length);
        }
        return length;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        reader();
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
        reader().hangUp();
    }
}
