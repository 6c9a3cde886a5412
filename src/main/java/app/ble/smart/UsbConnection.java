/*
 * Implements ReaderService over a USB CDC serial port. connect accepts a "USB" DeviceInfo whose
 * device is on the vendor and product table, stops any previous read thread, opens and flushes the
 * port and starts a read thread. That thread reports state 3 and then polls the port, handing
 * copies of the received bytes to a handler thread that delivers them to the CommandSink. Every
 * state change goes through synchronized setState, which updates the connected and connecting
 * flags and calls the StateListener on a fresh thread. Writes are serialized by a write lock, and
 * stop or release tear down the thread and the port.
 */
package app.ble.smart;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Usb connection for readers via USB CDC
 *
 */
@TargetApi(12)
class UsbConnection implements ReaderService {
    /**
     * Maps a vendor id to its accepted product ids; for example, vendor 7232 with product 1081
     * passes isSupported.
     */
    private final static Map<Integer, int[]> SUPPORTED_DEVICES = new LinkedHashMap<>();
    /**
     * Only the write lock is taken here; it keeps a whole write, or one paced byte, from
     * overlapping another.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private UsbSerialPort serialPort;
    private WeakReference<Context> contextRef;
    private StateListener stateListener;
    private CommandSink dataListener;
    private ErrorListener errorListener;
    /**
     * These flags are volatile because the read thread tests connected in its loop while other
     * threads change it through setState.
     */
    private volatile boolean connecting;
    private volatile boolean connected;
    private UsbReadThread readThread;
    private int state;
    private boolean callbackEnabled = true;
    /**
     * stop sets this flag and notifyClosed consumes it, choosing state 0 over 4.
     */
    private boolean stopRequested;

    static {
        // vendor id -> supported product ids
        SUPPORTED_DEVICES.put(7232, new int[]{1081});
    }

    private DeviceInfo<UsbDevice> device;

    /**
     * Interrupts, then closes the port; stopAndNotify reports a closed state only if still
     * connected. The thread is waited for, so its last read cannot touch a reopened port. Not
     * synchronized: the ending thread may still report through setState.
     */
    private void stopThread() {
        if (readThread != null) {
            if (readThread.isAlive())
                readThread.interrupt();
            readThread.stopAndNotify();
            joinReadThread();
        }
        readThread = null;
    }

    /**
     * Closes the port first and then reports state 5, carrying the internal code 61953 and the
     * detail text in the bundle.
     */
    private void reportError(String detail_ex) {
        if (serialPort != null) {
            serialPort.close();
        }
        Bundle b = new Bundle();
        b.putInt("KEY_ERROR_INTERNAL", 61953);
        b.putString("KEY_ERROR_DESCRIPTION", detail_ex);
        setState(5 /* error */, b);
    }

    /**
     * Reports 0 after stop(true), otherwise 4; the flag is consumed by one close.
     */
    private void notifyClosed() {
        if (stopRequested)
            setState(0, null);
        else
            setState(4, null);
        stopRequested = false;
    }

    /**
     * The context is held weakly. The port object is created here and reused by every later
     * connect.
     */
    UsbConnection(Context context,
                  StateListener l,
                  CommandSink sl,
                  ErrorListener el) {
        contextRef = new WeakReference<>(context);
        serialPort = new CdcSerialPort(context);
        stateListener = l;
        dataListener = sl;
        errorListener = el;
    }

    /**
     * Returns false for a null device, an unknown vendor or a product id not listed for that
     * vendor.
     */
    static boolean isSupported(final UsbDevice device) {
        if (device != null) {
            int[] pIdList = SUPPORTED_DEVICES.get(device.getVendorId());
            if (pIdList != null) {
                int pId = device.getProductId();
                for (int pid : pIdList) {
                    if (pId == pid) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The flags change under this object's lock, but each notification runs on its own new thread.
     * Two quick calls can therefore reach the listener in either order, and setState never waits
     * for the listener.
     */
    private synchronized void setState(int state, final Bundle extras) {
        DebugLog.logIfEnabled(LogCategory.KDC_USB, "AcmeUsbConn", "setState() " + this.state + " -> " + state);
        final int newState = state;
        switch (state) {
            case 3: // connected
                connected = true;
                connecting = false;
                break;
            // Connecting leaves connected as it was; only states 0, 3, 4 and 5 clear connecting.
            case 2: // connecting
                connecting = true;
                break;
            case 0:
            case 4:
                connected = false;
                connecting = false;
                break;
            case 5: // error
                connected = false;
                connecting = false;
                break;
        }

        this.state = state;
        Thread t = new Thread("UsbStateThread") {
            @Override
            public void run() {
                // device is read when the thread runs, not when setState was called, so a
                // notification that runs after stop or release sees null.
                if (stateListener != null && callbackEnabled) {
                    stateListener.onStateChanged(device, newState, extras);
                }
            }
        };
        t.start();
    }


    /**
     * Uses the same monitor as setState, so starting the thread never overlaps a flag update.
     */
    private synchronized void startReadThread() {
        DebugLog.logIfEnabled(LogCategory.KDC_USB, "AcmeUsbConn", "connected");
        readThread = new UsbReadThread(serialPort);
        readThread.start();
    }

    @Override
    public boolean connect(DeviceInfo req, boolean autoConnect) {
        boolean success = false;
        if (req != null && req.getDevice() != null) {
            if (TextUtils.equals(req.getType(), "USB")) {
                try {
                    final UsbDevice d = (UsbDevice) req.getDevice();
                    if (d != null && isSupported(d)) {
                        this.device = req;
                        setState(2 /* connecting */, null);
                        try {
                            // The same port object is reused, so the old read thread must be
                            // stopped, and the port closed, before it is reopened.
                            stopThread();
                            success = serialPort.open(d);
                            if (success) {
                                // Stale bytes are drained before the read thread exists, so they
                                // never reach the data listener.
                                serialPort.flush();
                                startReadThread();
                            } else {
                                reportError("USB open API failed");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            reportError(e.getMessage());
                        }
                    }
                } catch (ClassCastException cce) {
                    reportError(cce.getMessage());
                }
            }
        }
        return success;
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    /**
     * Clears dataListener first, so anything the read thread posts afterwards carries a null
     * listener and is dropped. Unlike stop, it does not wait for the thread, and it also nulls
     * serialPort.
     */
    @Override
    public void release() {
        dataListener = null;
        if (readThread != null) {
            if (readThread.isAlive()) {
                readThread.interrupt();
            }

            readThread.stopAndNotify();
        }
        readThread = null;

        if (serialPort != null) {
            serialPort.close();
        }
        serialPort = null;
        device = null;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * With a positive delay, each byte is written alone under the lock, followed by a sleep of
     * that many milliseconds. For example, three bytes with a delay of 5 give three 1-byte
     * transfers and about 15 ms of sleeping. A write that transfers nothing throws IOException
     * from the port rather than returning false.
     */
    @Override
    public boolean write(byte[] data, long performDelayBetweenBytes)
            throws IOException, InterruptedException {
        int numBytesWritten;
        boolean success = true;
        if (performDelayBetweenBytes > 0){
            byte[] delayedByte = new byte[1];
            int totalBytesWritten = 0;
            success = false;
            while (totalBytesWritten < data.length){
                try {
                    rwLock.writeLock().lock();
                    delayedByte[0] = data[totalBytesWritten];
                    if (DebugLog.isExplicitlyEnabled(LogCategory.KDC_USB_WRITE))
                        Log.d("AcmeUsbConn", String.format(Locale.US, "Write: [%d][%d:0x%x]", totalBytesWritten, data[totalBytesWritten], data[totalBytesWritten]));
                    numBytesWritten  = serialPort.write(delayedByte, 200 /* Timeout */);
                    if (numBytesWritten > 0){
                        success = true;
                    }
                    Thread.sleep(performDelayBetweenBytes);
                }catch (IOException | InterruptedException e){
                    throw e;
                }
                finally {
                    rwLock.writeLock().unlock();
                }
                // Advances by the count the port reports, which is 1 for a successful single-byte
                // write.
                totalBytesWritten += numBytesWritten;
            }
        } else {
            if (DebugLog.isExplicitlyEnabled(LogCategory.KDC_USB_WRITE))
                for (int i = 0; i < data.length; i++)
                    Log.d("AcmeUsbConn", String.format(Locale.US, "write: [%d][%d:0x%x]", i, data[i], data[i]));

            try {
                rwLock.writeLock().lock();
                // The 200 ms timeout applies to each bulk chunk, not to the whole array.
                numBytesWritten = serialPort.write(data, 200 /* Timeout */);
                if (numBytesWritten <= 0) {
                    success = false;
                }
            } finally {
                rwLock.writeLock().unlock();
            }
        }
        return success;
    }

    @Override
    public void stop(boolean enabled) {
        stopRequested = enabled;
        if (readThread != null) {
            if (readThread.isAlive()) {
                readThread.interrupt();
            }
            readThread.stopAndNotify();
            joinReadThread();
        }
        readThread = null;
        if (serialPort != null) {
            serialPort.close();
        }
        device = null;
    }

    /**
     * If the waiting thread is interrupted, it stops waiting and restores its interrupt flag for
     * its caller.
     */
    private void joinReadThread() {
        try {
            readThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void setConfig(KdcDeviceInfo config) {

    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void setService(String uuid, IBinder service) {

    }

    @Override
    public boolean connect(DeviceInfo req) {
        return connect(req, false /* autoConnect */);
    }

    @Override
    public KdcDeviceInfo getConfig() {
        return null;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return device;
    }

    @Override
    public void setDataListener(CommandSink dl) {
        dataListener = dl;
    }

    /**
     * Each instance starts its own HandlerThread in the constructor, so listener callbacks run off
     * the read loop and cannot stall USB reads.
     */
    private class UsbReadThread extends Thread {
        private final UsbSerialPort serial;
        private final byte[] readBuffer = new byte[2048];
        private HandlerThread notifyThread;
        private Handler notifyHandler;

        UsbReadThread(UsbSerialPort s) {
            setName("UsbReadThread");
            serial = s;
            notifyThread = new HandlerThread("UsbNotifyThread");
            notifyThread.start();
            notifyHandler = new Handler(notifyThread.getLooper());
        }

        /**
         * Closing the port makes further reads return 0. The closed notification clears connected,
         * which ends the loop. The connected check means a second call after that reports nothing
         * more.
         */
        void stopAndNotify() {
            if (serial != null) {
                serial.close();
            }
            if (connected) {
                notifyClosed();
            }
        }

        @Override
        public void run() {
            DebugLog.logIfEnabled(LogCategory.KDC_USB, "AcmeUsbConn", "BEGIN UsbReadThread");

            // Must precede the loop: this sets connected, and without it isConnected() is false and
            // the loop never runs.
            setState(3 /* connected */, null);
            while (isConnected() && !isInterrupted()) {
                try {
                    // The 300 ms timeout bounds how long the loop takes to notice an interrupt or
                    // a cleared connected flag; a timeout returns 0 bytes.
                    int bytesRead = serial.read(readBuffer, 300 /* TIMEOUT */);
                    if (DebugLog.isExplicitlyEnabled(LogCategory.KDC_USB_READ))
                        for (int i = 0; i < bytesRead; i++)
                            Log.d("AcmeUsbConn", String.format(Locale.US, "read: [%d][%d:0x%x]", i, readBuffer[i], readBuffer[i]));

                    if (bytesRead > 0) {
                        // A copy is needed because readBuffer is overwritten by the next read
                        // before the posted dispatch runs.
                        final byte[] rb = new byte[bytesRead];
                        System.arraycopy(readBuffer, 0, rb, 0, bytesRead);
                        if (notifyThread != null && notifyThread.isAlive()) {
                            notifyHandler.post(new DataDispatch(dataListener, rb));
                        }
                    }
                } catch (Exception e) {
                    stopAndNotify();
                    e.printStackTrace();
                    break;
                }
            }

            // Dispatches still queued are discarded, so bytes read just before the stop may never
            // reach the listener.
            if (notifyHandler != null) {
                notifyHandler.removeCallbacksAndMessages(null);
            }

            if (notifyThread != null) {
                notifyThread.interrupt();
                notifyThread.quit();
            }
            DebugLog.logIfEnabled(LogCategory.KDC_USB, "AcmeUsbConn", "END UsbReadThread");
        }
    }

    /**
     * Holds the listener weakly; if it has been collected, or was null when the dispatch was
     * posted, the data is dropped.
     */
    private static class DataDispatch implements Runnable {
        private final byte[] data;
        private final WeakReference<CommandSink> listenerRef;

        DataDispatch(CommandSink l, byte[] rb) {
            listenerRef = new WeakReference<>(l);
            data = rb;
        }

        @Override
        public void run() {
            CommandSink l = listenerRef.get();
            if (l != null && data != null) {
                l.onDataReceived(data, data.length);
            }
        }
    }
}
