/*
 * Base for USB serial drivers: the constructor gets the UsbManager from the given context and
 * allocates 2048-byte read and write buffers, and the two lock objects let a subclass serialize
 * reads and writes separately. Connection, device and endpoints stay null until a subclass's open
 * fills them.
 */
package com.pelvatia.skxpro.fwinstaller.installer.serial;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.io.IOException;

@TargetApi(12)
public abstract class UsbSerialDriver {
    protected final Object readLock = new Object();
    protected final Object writeLock = new Object();
    protected UsbManager usbManager;
    /**
     * Bounds a single read in subclasses that copy through it.
     */
    protected byte[] readBuffer;
    protected byte[] writeBuffer;
    protected UsbDeviceConnection connection;
    protected UsbDevice device;
    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;

    public UsbSerialDriver(Context context) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.readBuffer = new byte[2048];
        this.writeBuffer = new byte[2048];
    }

    public abstract boolean open(UsbDevice usbDevice) throws IOException;

    public abstract int read(byte[] buffer, int timeoutMillis);

    public abstract void close();

    public abstract int write(byte[] buffer, int timeoutMillis) throws IOException;

    public abstract void drain();
}
