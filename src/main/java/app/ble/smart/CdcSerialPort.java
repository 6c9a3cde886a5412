/*
 * Drives a CDC-ACM device through the Android USB host API. open claims the first interface of
 * class 10, takes its OUT endpoint for writing and the other endpoint for reading, then sends line
 * coding and raises DTR and RTS through class control transfers. read and write move data by bulk
 * transfer through the 2048-byte buffers inherited from UsbSerialPort, each under its own lock.
 * close drops DTR and RTS, releases the interface and nulls the connection fields, so later reads
 * return 0 and later writes throw.
 */
package app.ble.smart;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

/**
 *
 *	Serial port for CDC-ACM devices.
 *	Custom baudrate, special control etc are not implemented;
 *	the default settings 115200:8n1 are used.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class CdcSerialPort extends UsbSerialPort {
	/**
	 * This is the data interface claimed in open; close releases it.
	 */
	private UsbInterface usbInterface;
    /**
     * These defaults are passed to setLineCoding by open: 115200 baud, 8 data bits, 1 stop bit and
     * parity 0.
     */
    private int baudRate = 115200;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    /**
     * This records the last DTR and RTS values sent by setDtrRts.
     */
    private boolean dtrState = false;
    private boolean rtsState = false;
    private final boolean isModernSdk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    /**
	 * @param context Context
	 */
	CdcSerialPort(Context context) {
		super(context);
	}

	/**
	 * Sends a class request from host to interface, recipient bit 0x01, with index 0 and a
	 * one-second timeout. It returns the transferred length, or a negative value on failure.
	 * connection must already be open.
	 */
	private int sendAcmControl(int request, int value, byte[] buf) {
        final int REQTYPE_HOST_TO_INTERFACE = UsbConstants.USB_TYPE_CLASS | 0x01 | UsbConstants.USB_DIR_OUT;
        final int len = buf != null ? buf.length : 0;
        final int ret = connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, request, value,
                0, buf, len, 1000 /* TIMEOUT */);
		DebugLog.logIfEnabled(LogCategory.KDC_USB_CDC, "AcmeCdcSerial", "sendAcmControlMessage Result: " + ret);
		return ret;
	}
	
	private void setDtrRts(boolean dtr, boolean rts) {
        dtrState = dtr;
        rtsState = rts;
		DebugLog.logIfEnabled(LogCategory.KDC_USB_CDC, "AcmeCdcSerial", "setDtrRts DTR:" + dtr + " RTS:" + rts);
        // 0x22 is the CDC SET_CONTROL_LINE_STATE request. Bit 0 carries DTR and bit 1 carries RTS,
        // so both true gives 3 and both false gives 0.
        final int ret = sendAcmControl(0x22, (dtr ? 1 /* 0x1 */ : 0) | (rts ? 1 << 1 : 0), null);
        // A failed control transfer is only logged; callers carry on.
        if (ret < 0)
            Log.e("AcmeCdcSerial", "Control transfer failed : "+ret);
	}

	/**
	 * The hardware steps run only while a connection exists, so a repeated call just resets the
	 * fields. DTR and RTS are lowered through the still-open connection before it is closed.
	 */
	@Override
	public void close() {
        if (connection != null) {
            if (usbInterface != null)
                connection.releaseInterface(usbInterface);
            setDtrRts(false, false);
            connection.close();
        }
        // Once connection is null, read returns 0 and write throws because it writes 0 bytes.
        device = null;
        connection = null;
        usbInterface = null;
        writeEndpoint = null;
    	readEndpoint = null;
    }

    /**
     * Drains pending received data from this port.
     */
    @Override
    void flush() {
        // Reads with a 100 ms timeout until a read returns 0 bytes, which happens on timeout, on
        // error or when no connection exists. This discards anything the device queued before the
        // caller starts listening.
        final byte[] buffer = new byte[2048];
        int bytesRead;
        while ((bytesRead = read(buffer, 100 /* TIMEOUT */)) > 0)
            DebugLog.logIfEnabled(LogCategory.KDC_USB_CDC, "AcmeCdcSerial", "Flushed : " + bytesRead);
    }

	/**
	 * Returns false for a null device or a device without permission, and in both cases resets the
	 * fields through close. It throws IOException only when the interface cannot be claimed. Any
	 * other failure, such as a missing endpoint, also ends in close with false.
	 */
	@Override
	public boolean open(UsbDevice d) throws IOException {
		boolean success = false;
		if (d != null && usbManager.hasPermission(d)) {
			device = d;
	        connection = usbManager.openDevice(device);
	        if (connection != null) {
				DebugLog.logIfEnabled(LogCategory.KDC_USB_CDC, "AcmeCdcSerial", "claiming interfaces, count=" + device.getInterfaceCount());
	            for (int i = 0; i < device.getInterfaceCount(); i++) {
	                final UsbInterface ui = device.getInterface(i);
	                // Class 10 is the USB CDC data interface class. The first such interface found
	                // is used.
	                if (ui.getInterfaceClass() == 10 /* data */) {
	                	usbInterface = ui;
	                    break;
	                }
				}
	            
	            if (usbInterface != null) {
					DebugLog.logIfEnabled(LogCategory.KDC_USB_CDC, "AcmeCdcSerial", "Claiming data interface. " + usbInterface);
					if (connection.claimInterface(usbInterface, true)) {
						// Each endpoint is sorted by direction only: anything not OUT becomes the
						// read endpoint. If there are several in one direction, the last one wins.
						for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
	                        final UsbEndpoint ep = usbInterface.getEndpoint(i);
	                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
	                        	writeEndpoint = ep;
								DebugLog.logIfEnabled(LogCategory.KDC_USB_CDC, "AcmeCdcSerial", "Write endpoint direction: " + writeEndpoint.getDirection());
	                        } else {
	                        	readEndpoint = ep;
								DebugLog.logIfEnabled(LogCategory.KDC_USB_CDC, "AcmeCdcSerial", "Read endpoint direction: " + readEndpoint.getDirection());
	                        }
			            }
						
						// Line coding and control lines are set only when both endpoints exist;
						// otherwise success stays false and close runs below.
						if (writeEndpoint != null && readEndpoint != null) {
							DebugLog.logIfEnabled(LogCategory.KDC_USB_CDC, "AcmeCdcSerial", "Setting line coding to 115200/8N1");
							setLineCoding(baudRate, dataBits, stopBits, parity);
							setDtrRts(true, true);
							success = true;
						}
					} else {
						close();
						throw new IOException("Could not claim data interface.");
					}
				}
	        }
		} else if (d != null) {
			Log.e("AcmeCdcSerial", "User has not given permission to the usb device");
		}
		
		if (!success) {
			close();
		}
		return success;
    }

	/**
	 * Does one bulk transfer of at most min(dest.length, 2048) bytes. A negative result, from a
	 * timeout or an error, becomes 0, so callers cannot tell the two apart. With no connection it
	 * returns 0 without a transfer.
	 */
	@Override
	public int read(byte[] dest, int timeout) {
		synchronized (readLock) {
            int readAmt = Math.min(dest.length, readBuffer.length);
            int numBytesRead = 0;
            if (connection != null) {
                numBytesRead = connection.bulkTransfer(readEndpoint, readBuffer, readAmt, timeout);
                if (numBytesRead < 0) {
                    return 0;
                }
            }
            // The copy is made inside the lock because readBuffer is shared by every read on this
            // port.
            System.arraycopy(readBuffer, 0, dest, 0, numBytesRead);
            return numBytesRead;
        }
	}

	/**
	 * Sends src in chunks of up to 2048 bytes, holding writeLock for one chunk at a time, and
	 * returns src.length on success. For 5000 bytes it sends 2048 bytes straight from src, then
	 * copies offsets 2048 and 4096 into writeBuffer for 2048 and 904 bytes. A short transfer
	 * simply advances offset by the amount written. A result of zero or less, including no
	 * connection, throws.
	 */
	@Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        int offset = 0;
        while (offset < src.length) {
            final int writeLength;
            final int amtWritten;
            synchronized (writeLock) {
                writeLength = Math.min(src.length - offset, writeBuffer.length);
                final byte[] writeBytes;
                if (offset == 0) {
                    writeBytes = src;
                } else {
                    // bulkTransfer does not support offsets, make a copy.
                    System.arraycopy(src, offset, writeBuffer, 0, writeLength);
                    writeBytes = writeBuffer;
                }
                amtWritten = connection != null ? connection.bulkTransfer(writeEndpoint, writeBytes, writeLength, timeoutMillis) : 0;
            }
            if (amtWritten <= 0) {
                throw new IOException("Error attempted: " + writeLength
                		+ " bytes at offset: " + offset + " length: " + src.length + " Written: " + amtWritten);
            }
            DebugLog.logIfEnabled(LogCategory.KDC_USB_CDC, "AcmeCdcSerial", "Written: " + amtWritten + " attempted: " + writeLength);
            offset += amtWritten;
        }
        return offset;
    }

	/**
	 * Builds the 7-byte CDC line-coding block: the baud rate in four little-endian bytes, then the
	 * stop-bit code, the parity and the data bits. For 115200, which is 0x0001C200, the first four
	 * bytes are 0x00, 0xC2, 0x01 and 0x00.
	 */
	public void setLineCoding(int baudRate, int dataBits, int stopBits, int parity) {
        int stopBitsByte;
        // Only 1, 2 or 3 (1.5) are accepted; CDC codes them as 0, 2 and 1.
        switch (stopBits) {
            case 1: stopBitsByte = 0; break;
            case 2: stopBitsByte = 2; break;
            case 3: stopBitsByte = 1; break;
            default: throw new IllegalArgumentException("Bad value for stopBits: " + stopBits);
        }

        int parityBitesByte;
        // Values 0 to 4 pass through unchanged as the CDC parity code; anything else throws.
        switch (parity) {
            case 0: parityBitesByte = 0; break;
            case 1: parityBitesByte = 1; break;
            case 2: parityBitesByte = 2; break;
            case 3: parityBitesByte = 3; break;
            case 4: parityBitesByte = 4; break;
            default: throw new IllegalArgumentException("Bad value for parity: " + parity);
        }

        // dataBits is sent as given, with no range check.
        byte[] msg = {
                (byte) (baudRate & 0xff),
                (byte) ((baudRate >> 8) & 0xff),
                (byte) ((baudRate >> 16) & 0xff),
                (byte) ((baudRate >> 24) & 0xff),
                (byte) stopBitsByte,
                (byte) parityBitesByte,
                (byte) dataBits};
        
        // 0x20 is the CDC SET_LINE_CODING request; as with DTR and RTS, a failure is only logged.
        final int ret = sendAcmControl(0x20, 0, msg);
		if (ret < 0)
			Log.e("AcmeCdcSerial", "Control transfer failed : "+ret);
    }
}
