/*
 * Drives a USB CDC ACM serial port through the Android USB host API. open claims the first CDC
 * data interface, takes its OUT endpoint for writes and another endpoint for reads, then sends the
 * line settings held in the fields (115200 baud, 8 data bits, 1 stop bit, parity 0) and raises DTR
 * and RTS. Whenever open returns false it has already called close. read and write run bulk
 * transfers under the base class locks and buffers, and close releases the interface, drops DTR
 * and nulls every connection reference.
 */
package com.pelvatia.skxpro.fwinstaller.installer.serial;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

@TargetApi(12)
public class CdcAcmSerialDriver extends UsbSerialDriver {
    private UsbInterface dataInterface;
    private int baudRate = 115200;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    private boolean rts = false;
    private boolean dtr = false;

    private final boolean sdkAtLeast17 = Build.VERSION.SDK_INT >= 17;

    /**
     * Sends a class request to the interface recipient (request type 0x21) with index 0 and a 1000
     * ms timeout, returning the transferred byte count or a negative value on failure; a null buf
     * gives a zero-length data stage.
     */
    private int sendControl(int request, int value, byte[] buf) {
        return connection.controlTransfer(
                UsbConstants.USB_TYPE_CLASS | 1, request, value, 0, buf, buf != null ? buf.length : 0,
                1000);
        // 0x01:DTR 0x02:RTS
    }

    /**
     * Builds the CDC SET_CONTROL_LINE_STATE (0x22) value with DTR in bit 0 and RTS in bit 1: open
     * sends 0x3, close sends 0x2. The fields change before the transfer, so they hold the
     * requested state even when the transfer fails and is only logged.
     */
    private void setDtrRts(boolean dtr, boolean rts) {
        this.dtr = dtr;
        this.rts = rts;
        int value = (rts ? 0x2 : 0) | (dtr ? 0x1 : 0);
        int result = sendControl(0x22, value, null);
        if (result < 0) {
            Log.e("SKXProSerial", "Control transfer failed : " + result);
        }
    }

    public CdcAcmSerialDriver(Context context) {
        super(context);
    }

    @Override
    public void close() {
        if (connection != null) {
            if (dataInterface != null) {
                connection.releaseInterface(dataInterface);
            }
            setDtrRts(false, true);
            connection.close();
        }

        device = null;
        connection = null;
        dataInterface = null;
        writeEndpoint = null;
        readEndpoint = null;
    }

    @Override
    public void drain() {
        byte[] buffer = new byte[2048];
        int n = 0;

        do {
            n = read(buffer, 100);
        } while (n > 0);
    }

    @Override
    public boolean open(UsbDevice dev) throws IOException {
        device = dev;
        boolean opened = false;
        if (dev != null) {
            if (!usbManager.hasPermission(device)) {
                Log.e("SKXProSerial", "User has not given permission to the usb device");
            } else {
                connection = usbManager.openDevice(device);
                if (connection != null) {
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface usbIf = device.getInterface(i);

                        if (usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                            dataInterface = usbIf;
                            break;
                        }
                    }

                    if (dataInterface != null) {
                        if (!connection.claimInterface(dataInterface, true)) {
                            throw new IOException("Could not claim data interface.");
                        }

                        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                            UsbEndpoint ep = dataInterface.getEndpoint(i);
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                writeEndpoint = ep;
                            } else {
                                readEndpoint = ep;
                            }
                        }

                        if (writeEndpoint != null && readEndpoint != null) {
                            setParameters(baudRate, dataBits, stopBits, parity);
                            setDtrRts(true, true);
                            opened = true;
                        }
                    }
                }
            }
        }

        if (!opened) {
            close();
        }
        return opened;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) {
        synchronized (readLock) {
            int numBytesRead = 0;
            final int readAmt = Math.min(dest.length, readBuffer.length);
            if (connection == null) {
                return 0;
            }

            numBytesRead = connection.bulkTransfer(readEndpoint, readBuffer, readAmt, timeoutMillis);
            if (numBytesRead < 0) {
                return 0;
            }

            System.arraycopy(readBuffer, 0, dest, 0, numBytesRead);
            return numBytesRead;
        }
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        int offset = 0;
        for (; offset < src.length; ) {
            int length;
            int writeLength;
            int amtWritten;

            synchronized (writeLock) {
                length = Math.min(src.length - offset, writeBuffer.length);
                writeLength = length;

                final byte[] writeBuffer;

                // The first chunk goes straight from src because bulkTransfer always starts at
                // index 0 of the array it is given.
                if (offset == 0) {
                    writeBuffer = src;


                } else {
                    // bulkTransfer does not support offsets, make a copy.
                    System.arraycopy(src, offset, this.writeBuffer, 0, writeLength);
                    writeBuffer = this.writeBuffer;
                }

                amtWritten = connection == null ? 0 : connection.bulkTransfer(writeEndpoint, writeBuffer, writeLength, timeoutMillis);
            }

            if (amtWritten <= 0) {
                throw new IOException("Error attempted: " + length + " bytes at offset: " + offset + " length: " + src.length + " Written: " + amtWritten);
            }

            offset += amtWritten;
        }
        return offset;
    }

    /**
     * Encodes CDC SET_LINE_CODING (0x20): stop bits 1, 3 and 2 map to codes 0, 1 and 2, parity 0
     * through 4 passes through, and any other value throws before a transfer. The arguments are
     * not stored in the fields, so open always sends the field values.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        int stopBitsByte;
        switch (stopBits) {
            case 1:
                stopBitsByte = 0;
                break;
            case 3:
                stopBitsByte = 1;
                break;
            case 2:
                stopBitsByte = 2;
                break;
            default:
                throw new IllegalArgumentException("Bad value for stopBits: " + stopBits);
        }

        int parityBitesByte;
        switch (parity) {
            case 0:
                parityBitesByte = 0;
                break;
            case 1:
                parityBitesByte = 1;
                break;
            case 2:
                parityBitesByte = 2;
                break;
            case 3:
                parityBitesByte = 3;
                break;
            case 4:
                parityBitesByte = 4;
                break;
            default:
                throw new IllegalArgumentException("Bad value for parity: " + parity);
        }

        // The baud rate goes little-endian in four bytes, then stop-bit code, parity code and data
        // bits: 115200 (0x0001C200) becomes 00 C2 01 00.
        byte[] msg = {
                (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),
                (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff),
                (byte) stopBitsByte, (byte) parityBitesByte, (byte) dataBits};

        int result = sendControl(0x20, 0, msg);
        if (result < 0) {
            Log.e("SKXProSerial", "Control transfer failed : " + result);
        }
    }
}
