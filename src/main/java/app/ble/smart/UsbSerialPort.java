package app.ble.smart;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;

/**
 *
 *	Abstract representation of a serial port
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
abstract class UsbSerialPort {

    /**
     * Separate locks let a read and a write proceed at the same time.
     */
    protected final Object readLock = new Object();

    protected final Object writeLock = new Object();

    protected UsbManager usbManager;
    protected UsbDevice device;
    protected UsbDeviceConnection connection;
    protected UsbEndpoint writeEndpoint;
    protected UsbEndpoint readEndpoint;
    protected byte[] readBuffer;
    protected byte[] writeBuffer;

    public UsbSerialPort(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // 2048 bytes bounds a single read transfer and a single write chunk.
        readBuffer  = new byte[2048];
        writeBuffer = new byte[2048];
    }

    /**
     * Closes the serial port.
     */
    abstract void close();

    /**
     * Opens and initializes the serial port.
     * @param d Opens the port using this device.
     */
    abstract boolean open(UsbDevice d) throws IOException;

    /**
     * Drains pending received data from this port.
     */
    abstract void flush();

    /**
     * Reads as many bytes as possible into the destination buffer.
     * @param timeoutMillis the timeout for reading
     * @return the actual number of bytes read
     */
    abstract int read(byte[] dest, int timeoutMillis);

    /**
     * Writes as many bytes as possible from the source buffer.
     * @param timeoutMillis the timeout for writing
     * @return the actual number of bytes written
     */
    abstract int write(byte[] src, int timeoutMillis) throws IOException;
}
