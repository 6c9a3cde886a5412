/*
 * Runs one RFCOMM serial connection to a Bluetooth device on background threads. connect starts a
 * ConnectThread that opens the socket; on success it hands the socket to startConnectedThread.
 * That method's ConnectedThread publishes the socket streams to the outer fields, reads into a
 * buffer and passes each chunk to the CommandSink, while write sends through the same output
 * stream. Every transition goes through setState, which updates the connected flag and notifies
 * the StateListener on a new thread. stop and connect close older sockets before starting over,
 * and closing them is what ends blocked reads and connects.
 */
package app.ble.smart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

class BluetoothConnection implements ReaderService {
    /**
     * Serial port profile UUID, used both to open the socket and to check a device's advertised
     * services.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Read from any thread through isConnected; written by setState and the ConnectedThread.
     */
    private volatile boolean connected;
    /**
     * True while a ConnectThread is running; isReady returns this flag.
     */
    private volatile boolean connecting;

    /**
     * Device passed with every state callback; connect replaces it, and startConnectedThread
     * creates one only when none exists.
     */
    private DeviceInfo<BluetoothDevice> pendingDevice;

    /**
     * Set by each ConnectedThread constructor, so write uses whichever socket was opened last.
     */
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Last value passed to setState: 2 while connecting, 3 once reading, 4 after an unrequested
     * loss, 5 after a connect error and 0 after a requested stop.
     */
    private int state;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private BluetoothAdapter adapter;
    /**
     * Serialises write so the bytes of a delayed, byte-by-byte write are not interleaved with
     * another caller's bytes; it also guards logBuffer.
     */
    private final ReentrantLock writeLock = new ReentrantLock();
    private StateListener callback;
    /**
     * Picks an authenticated or insecure RFCOMM socket in ConnectThread.
     */
    private boolean secure = true;
    private CommandSink dataListener;
    /**
     * Set by stop(true) so the loss that follows the socket closing is reported as 0 instead of 4.
     */
    private boolean stopRequested;
    private boolean notifyListener = true;
    private ListenThread listenThread;
    /**
     * Reused for write logging instead of allocating per call; cleared at the start of each logged
     * write.
     */
    private StringBuffer logBuffer = new StringBuffer();

    @Override
    public void setService(String serviceAddr, IBinder bindService) {

    }

    BluetoothConnection(StateListener callback, CommandSink dataListener, boolean secure) {
        this.secure = secure;
        adapter = BluetoothAdapter.getDefaultAdapter();
        this.callback = callback;
        this.dataListener = dataListener;
    }

    @Override
    public KdcDeviceInfo getConfig() {
        return null;
    }

    @Override
    public void setConfig(KdcDeviceInfo config) {

    }

    /**
     * ConnectThread.run sets connectThread to null before calling here, so the first branch only
     * closes a leftover attempt and never the socket being handed over. The new ConnectedThread
     * constructor replaces inputStream and outputStream before the thread starts.
     */
    private synchronized void startConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
        DebugLog.logIfEnabled(LogCategory.KDC_BT, "KDCBTConn", "connected");

        if (connectThread != null) {
            connectThread.closeSocket();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.closeSocket();
            connectedThread = null;
        }

        // The listen thread is never created.
        if (listenThread != null) {
            throw null;
        }

        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        if (pendingDevice != null) {
            pendingDevice.setDevice(device);
        } else if (device != null) {
            pendingDevice = new DeviceInfo<BluetoothDevice>(device);
        }
    }

    /**
     * The description is the caught exception's message, which may be null; ConnectThread.run then
     * sees state 5 and skips startConnectedThread.
     */
    private void sendError(String msg) {
        Bundle b = new Bundle();
        b.putInt("KEY_ERROR_CODE", 61953);
        b.putString("KEY_ERROR_DESCRIPTION", msg);
        setState(5, b);
    }

    /**
     * Called from ConnectedThread when a read fails; clearing the flag afterward makes a later
     * unrequested loss report 4 again.
     */
    private void onConnectionLost() {
        if (stopRequested) {
            setState(0, null);
        } else {
            setState(4, null);
        }

        stopRequested = false;
    }

    private synchronized int getState() {
        return state;
    }

    /**
     * Below API level 15 getUuids is unavailable, so any device is accepted; from then on, a null
     * UUID list, meaning no cached service records, yields false.
     */
    public static boolean isSppSupported(BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT < 15) {
            return true;
        } else {
            ParcelUuid[] uuids = bluetoothDevice.getUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    if (SPP_UUID.compareTo(uuid.getUuid()) == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * State 2 leaves connected untouched. The listener runs on its own thread, outside this
     * monitor, so callbacks may arrive in a different order from the calls; newState and b are
     * captured, but pendingDevice is read only when the thread runs.
     */
    private synchronized void setState(final int newState, final Bundle b) {
        Log.d("KDCBTConn", "setState() " + state + " -> " + newState);

        if (newState == 0) {
            connected = false;
        } else if (newState == 3) {
            connected = true;
        } else if (newState == 4 || newState == 5) {
            connected = false;
        }

        state = newState;

        new Thread("BtStateThread") {
            @Override
            public void run() {
                if (callback != null) {
                    if (!notifyListener) {
                        return;
                    }
                    callback.onStateChanged(pendingDevice, newState, b);
                }
            }
        }.start();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized boolean connect(DeviceInfo deviceInfo, boolean autoConnect) {
        // release sets adapter to null, so it is fetched again here.
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }

        // false here means nothing was started; true below only means a ConnectThread was
        // launched, and the outcome arrives through state callbacks.
        if (deviceInfo == null || deviceInfo.getDevice() == null) {
            return false;
        }

        try {
            pendingDevice = deviceInfo;
            stopRequested = false;
            BluetoothDevice bluetoothDevice = (BluetoothDevice) deviceInfo.getDevice();
            DebugLog.logIfEnabled(LogCategory.KDC_BT, "KDCBTConn", "connect to: " + bluetoothDevice);

            // An earlier ConnectThread is stopped only while state is 2; otherwise it keeps
            // running and, when done, sees it was replaced and leaves the new attempt alone.
            if (state == 2) {
                if (connectThread != null) {
                    if (connectThread.isAlive()) {
                        connectThread.interrupt();
                    }

                    connectThread.closeSocket();
                    connectThread = null;
                }
            }

            if (connectedThread != null) {
                if (connectedThread.isAlive()) {
                    connectedThread.interrupt();
                }

                connectedThread.closeSocket();
                connectedThread = null;
            }

            connectThread = new ConnectThread(bluetoothDevice);
            connectThread.start();
            return true;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isReady() {
        return connecting;
    }

    @Override
    public void release() {
        // Passing true makes any resulting connection loss report state 0.
        stop(true);

        if (state == 1) {
            setState(0, null);
        }

        this.dataListener = null;
        this.adapter = null;
    }

    @Override
    public synchronized void stop(boolean enabled) {
        DebugLog.logIfEnabled(LogCategory.KDC_BT, "KDCBTConn", "stop");
        stopRequested = enabled;

        // interrupt alone does not unblock socket I/O; closing each socket makes a blocked read or
        // connect throw, which drives onConnectionLost.
        if (connectThread != null) {
            if (connectThread.isAlive()) {
                connectThread.interrupt();
            }

            connectThread.closeSocket();
            connectThread = null;
        }

        if (connectedThread != null) {
            if (connectedThread.isAlive()) {
                connectedThread.interrupt();
            }

            connectedThread.closeSocket();
            connectedThread = null;
        }

        if (listenThread != null) {
            throw null;
        }
    }

    @Override
    public synchronized boolean connect(DeviceInfo deviceInfo) {
        return connect(deviceInfo, false);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return pendingDevice;
    }

    @Override
    public void setDataListener(CommandSink commandSink) {
        this.dataListener = commandSink;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * With delay at or below zero the whole array is written and flushed at once; otherwise each
     * byte is written and followed by a sleep of delay milliseconds. IOException and
     * InterruptedException reach the caller; any other exception, such as a null outputStream
     * before the first connection, is printed and yields false.
     */
    @Override
    public boolean write(byte[] data, long delay) throws IOException, InterruptedException {
        writeLock.lock();
        try {
            if (delay <= 0) {
                if (DebugLog.isEnabled(LogCategory.KDC_BT_WRITE)) {
                    logBuffer.setLength(0);
                    logBuffer.trimToSize();
                    logBuffer.append("write: ");
                    for (byte b : data) {
                        logBuffer.append(String.format(Locale.US, "[%d:0x%x]", b, b));
                    }
                    Log.d("KDCBTConnW", logBuffer.toString());
                }

                outputStream.write(data);
                outputStream.flush();
            } else {
                for (byte b : data) {
                    DebugLog.logIfEnabled(LogCategory.KDC_BT_WRITE, "KDCBTConnW", String.format(Locale.US, "write: [%d:0x%x]", b, b));
                    outputStream.write(b);
                    Thread.sleep(delay);
                }
            }

            return true;
        } catch (IOException e) {
            throw e;
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            writeLock.unlock();
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        /**
         * If either stream cannot be obtained, null is still stored in the outer field.
         */
        ConnectedThread(BluetoothSocket bluetoothSocket) {
            super("BtConnectedThread");
            socket = bluetoothSocket;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = bluetoothSocket.getInputStream();
                outputStream = bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BluetoothConnection.this.inputStream = inputStream;
            BluetoothConnection.this.outputStream = outputStream;
        }

        void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            DebugLog.logIfEnabled(LogCategory.KDC_BT, "KDCBTConn", "BEGIN mConnectedThread");
            connected = true;
            connecting = false;
            stopRequested = false;
            setState(3, null);
            // One 2048-byte buffer serves every read; only the first cnt bytes are valid after
            // each call.
            byte[] buffer = new byte[2048];
            try {
                while (true) {
                    int cnt = inputStream.read(buffer);
                    if (DebugLog.isEnabled(LogCategory.KDC_BT_READ)) {
                        for (int i = 0; i < cnt; i++) {
                            Log.d("KDCBTConn", String.format(Locale.US, "read: [%d][%d:0x%x]", i, buffer[i], buffer[i]));
                        }
                    }

                    if (BluetoothConnection.this.dataListener != null) {
                        // buffer is reused by the next read, so the listener must copy whatever it
                        // keeps before returning.
                        BluetoothConnection.this.dataListener.onDataReceived(buffer, cnt);
                    }
                }
            } catch (IOException e) {
                // Any failure, including the socket close done by stop or connect, ends the loop
                // and goes through onConnectionLost.
                onConnectionLost();
            } catch (Exception e) {
                onConnectionLost();
                e.printStackTrace();
            }

            Log.d("KDCBTConn", "END mConnectedThread");
            connected = false;
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final BluetoothSocket socket;

        /**
         * secure selects an authenticated or an insecure RFCOMM socket. If creation fails,
         * socket stays null and run reports the failure through sendError.
         */
        ConnectThread(BluetoothDevice bluetoothDevice) {
            super("BtConnectThread");
            device = bluetoothDevice;
            if (pendingDevice != null) {
                pendingDevice.setDevice(bluetoothDevice);
            }

            BluetoothSocket tmpSocket = null;
            try {
                tmpSocket = secure ? bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID) : bluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                socket = tmpSocket;
            }
        }

        void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            DebugLog.logIfEnabled(LogCategory.KDC_BT, "KDCBTConn", "BEGIN mConnectThread");
            // Set here rather than in connect, so isReady stays false until this thread actually
            // runs.
            connecting = true;
            setState(2, null);

            try {
                if (adapter != null) {
                    // An ongoing discovery scan is known to slow an RFCOMM connect, so it is
                    // cancelled first.
                    if (adapter.isDiscovering()) {
                        adapter.cancelDiscovery();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                socket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                sendError(e.getMessage());
                try {
                    socket.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendError(e.getMessage());
            }

            // A newer connect that replaced this one keeps the field and the link to itself.
            final boolean replaced;
            synchronized (BluetoothConnection.this) {
                replaced = connectThread != null && connectThread != this;
                if (!replaced) {
                    connectThread = null;
                }
            }

            // The connected thread starts only when this attempt still owns connectThread and no
            // error state was set.
            if (!replaced && BluetoothConnection.this.getState() != 5) {
                startConnectedThread(socket, device);
            }

            DebugLog.logIfEnabled(LogCategory.KDC_BT, "KDCBTConn", "END mConnectThread");
            connecting = false;
        }
    }

    private class ListenThread extends Thread {

    }
}
