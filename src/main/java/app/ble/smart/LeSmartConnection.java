/*
 * Runs one Bluetooth LE link to a device that offers the UART service, from connection through
 * service discovery and notification setup to chunked writes and teardown. connect starts a GATT
 * connection. The gattCallback then schedules discovery on a private handler thread, finds the TX
 * and RX characteristics, enables RX notifications by writing the CCCD, and marks the link READY
 * when that descriptor write succeeds. Incoming RX values reach the CommandSink on that handler
 * thread. write splits outgoing data into pieces and blocks on a lock condition that
 * onCharacteristicWrite signals. Every state report goes through setState, which hands it to the
 * StateListener on a fresh thread.
 */
package app.ble.smart;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the reader service over BLE GATT and also serves as the completion callback that ends
 * scanning. connectionState is the shared state that the writer, the GATT callbacks, the handler
 * thread and the stop paths all read and change.
 */
class LeSmartConnection implements ReaderService, CompletionCallback {

    /**
     * The service that must be present after discovery; it holds the TX characteristic written by
     * write and the RX characteristic whose notifications and reads bring data in.
     */
    static final UUID uartServiceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * This and the next two are standard 16-bit Bluetooth service numbers on the base UUID:
     * Immediate Alert, Device Information and Human Interface Device.
     */
    static final UUID immediateAlertServiceUuid = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb"); //alerts
    static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID hidServiceUuid = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    /**
     * TX carries outgoing pieces from write; RX carries incoming notifications and read results.
     */
    private static final UUID txCharacteristicUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID rxCharacteristicUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Client Characteristic Configuration Descriptor; writing ENABLE_NOTIFICATION_VALUE to the one
     * on RX is the step whose completion moves the link to READY.
     */
    private static final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Maps GATT status codes to this library's error codes. mapGattStatus falls back to 61440 for
     * any status not listed, and each of its three callers swaps that fallback for its own
     * default.
     */
    private static final SparseIntArray errorCodeMap;

    static {
        errorCodeMap = new SparseIntArray();

        // Entries are added only on API levels that define the constants, so on older platforms
        // every status maps to the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            errorCodeMap.put(BluetoothGatt.GATT_FAILURE, 62208);
            errorCodeMap.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, 62218);
            errorCodeMap.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, 62220);
            errorCodeMap.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, 62209);
            errorCodeMap.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 62210);
            errorCodeMap.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, 62211);
            errorCodeMap.put(BluetoothGatt.GATT_INVALID_OFFSET, 62212);
            errorCodeMap.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, 62213);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            errorCodeMap.put(BluetoothGatt.GATT_CONNECTION_CONGESTED, 62214);
        }
    }

    /**
     * writeLock serialises whole sends in write and guards writeCondition. onCharacteristicWrite
     * signals writeCondition once per acknowledged piece, and setState signals it when the link
     * ends.
     */
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Condition writeCondition = writeLock.newCondition();
    /**
     * notifyCondition only paces the pause between pieces in write; setState signals it on
     * disconnect so a paused writer wakes early.
     */
    private final ReentrantLock notifyLock = new ReentrantLock();
    private final Condition notifyCondition = notifyLock.newCondition();
    /**
     * Last numeric state passed to setState; it is written and logged there and nowhere else.
     */
    private int currentState;
    /**
     * Volatile because the writer thread, binder callbacks, the handler thread and callers all
     * read it. CONNECTED and DISCONNECTING are assigned directly without telling the listener; the
     * other values come through setState.
     */
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Held weakly so this connection does not keep the Context alive; connect does nothing and
     * returns false once the Context has been collected.
     */
    private WeakReference<Context> contextRef;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * False below API 26 or when there is no adapter; it selects the PHY mask in connect and in
     * finishSetup.
     */
    private boolean phy2MSupported;

    private BluetoothGatt gatt;

    private StateListener stateListener;
    private CommandSink dataListener;
    private ScanListener scanListener;
    private ErrorListener errorListener;
    private DeviceInfo<BluetoothDevice> deviceInfo;

    /**
     * Started in the constructor and stopped by release. It runs service discovery, the
     * notification timeout, finishSetup and delivery of received data, so none of these run on the
     * binder callback thread.
     */
    private HandlerThread notifyThread;
    private Handler notifyHandler;

    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;

    /**
     * Set by onServicesDiscovered and cleared by stop and stopInternal; write refuses to send
     * while it is null.
     */
    private BluetoothGattCharacteristic txCharacteristic;

    /**
     * Rounds of onNotifyTimeout left before CCCD setup is given up. onServicesDiscovered sets it
     * to 30, so with the 2000 ms delay, bonding may hold up setup for about a minute.
     */
    private volatile int retryCount;

    /**
     * Reads the adapter and 2M PHY support once and starts the handler thread. A missing
     * BluetoothManager leaves bluetoothAdapter null, which makes connect return false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    LeSmartConnection(Context context, StateListener stateListener, CommandSink dataListener, ScanListener scanListener, ErrorListener errorListener) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE); //NOSONAR
        contextRef = new WeakReference<>(context);
        if (manager != null)
            bluetoothAdapter = manager.getAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bluetoothAdapter != null)
            phy2MSupported = bluetoothAdapter.isLe2MPhySupported();
        DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "Phy2MSupported:" + phy2MSupported);

        this.stateListener = stateListener;
        this.dataListener = dataListener;
        this.scanListener = scanListener;
        this.errorListener = errorListener;

        notifyThread = new HandlerThread("LeNotifyThread");
        notifyThread.start();
        notifyHandler = new Handler(notifyThread.getLooper());
    }

    /**
     * Turns on RX notifications locally and writes the CCCD. It returns false when the service or
     * RX characteristic is missing or a call reports failure. While the device is bonding, or no
     * device is known, it skips both steps and returns true. Any run that reaches the end posts
     * onNotifyTimeout after 2000 ms, and that timeout retries until onDescriptorWrite cancels it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean enableNotifications() {

        BluetoothGattService serviceInstance = null;
        if (gatt != null)
            serviceInstance = gatt.getService(uartServiceUuid);

        if (serviceInstance == null) {
            Log.w("KDCLeSmartConn", "uart service is null");
            return false;
        }

        BluetoothGattCharacteristic characteristicInstance = serviceInstance.getCharacteristic(rxCharacteristicUuid);

        if (characteristicInstance == null) {
            Log.w("KDCLeSmartConn", "rx characteristic is null");
            return false;
        }

        boolean result = true;
        BluetoothDevice device = deviceInfo != null ? deviceInfo.getDevice() : null;
        int bondState = BluetoothDevice.BOND_NONE;
        // The assignment inside the condition keeps the real bond state for the log line below;
        // with no device it stays BOND_NONE.
        if (device != null && (bondState = device.getBondState()) != BluetoothDevice.BOND_BONDING) {
            if (gatt != null) result = gatt.setCharacteristicNotification(characteristicInstance, true);
            DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "setCharacteristicNotification " + result);

            if (result) {

                // setCharacteristicNotification only changes local routing; the descriptor write
                // is what asks the device to send notifications.
                BluetoothGattDescriptor descriptorInstance = characteristicInstance.getDescriptor(cccdUuid);
                descriptorInstance.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                result = gatt != null && gatt.writeDescriptor(descriptorInstance);
            }
            DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "writeDescriptor " + result);
        } else {
            DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "waiting more time while bonding.");
        }
        DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "Bond state is " + bondState);

        // The timeout is armed even after a successful writeDescriptor, because that return only
        // means the request was queued; onDescriptorWrite clears the timeout when the answer
        // arrives.
        if (isNotifyThreadAlive()) {
            notifyHandler.postDelayed(this::onNotifyTimeout, 2000);
        }
        return result;
    }

    /**
     * Guards posts from the setup and teardown paths; once release has ended the thread, these
     * posts are skipped.
     */
    private boolean isNotifyThreadAlive() {
        return (notifyHandler != null && notifyThread != null) && notifyThread.isAlive();
    }

    /**
     * With retries left, READY ends quietly, and CONNECTED calls enableNotifications again, which
     * re-arms this timeout. Every other case reports 62221 and tears the link down: no retries
     * left, any other state, or a false return from the retry.
     */
    private void onNotifyTimeout() {
        int errorCode = retryCount > 0 && (connectionState == ConnectionState.READY ||
                (connectionState == ConnectionState.CONNECTED && enableNotifications())) ? 0 : 62221;
        // Decremented on every run, success or not. The check above sees the value before this
        // step, so a budget of 30 allows 30 further attempts and the 31st run fails.
        retryCount--;
        if (errorCode != 0) {
            if (errorListener != null) {
                errorListener.onError(deviceInfo, errorCode);
            }
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_ERROR_CODE", 62221);
            bundle.putString("KEY_ERROR_DESCRIPTION", "BLE write CCCD failed");
            stopInternal(bundle);
        }
    }

    /**
     * Synchronized so state changes and the condition signals are applied one at a time. The
     * listener runs on its own thread, so a slow listener does not hold up the caller.
     */
    private synchronized void setState(int state, Bundle data) {
        DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "setState() " + this.currentState + " -> " + state);
        switch (state) {
            case 2:
                connectionState = ConnectionState.CONNECTING;
                break;
            case 3:
                connectionState = ConnectionState.READY;
                break;
            // states 0, 4 and 5 end the connection and wake any waiting writer
            case 0:
            case 4:
            case 5:
                connectionState = ConnectionState.DISCONNECTED;
                try {
                    // Waking the writer lets write stop waiting for a write acknowledgement
                    // that will not come after the link ends, instead of running to its 1000 ms
                    // limit.
                    writeLock.lock();
                    writeCondition.signalAll();
                } finally {
                    writeLock.unlock();
                }
                try {
                    notifyLock.lock();
                    notifyCondition.signalAll();
                } finally {
                    notifyLock.unlock();
                }
                break;
        }
        currentState = state;

        // A new thread for each change. It keeps the deviceInfo reference held now, so reassigning
        // the field later does not change which object this report carries.
        LeStateThread stateThread = new LeStateThread("LeStateThread", stateListener, deviceInfo, state, data);
        stateThread.start();
    }

    /**
     * Used below API 21, where scanning goes through the adapter with leScanCallback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopLegacyScan() {
        if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * Stops only when both scanner and callback are set, then clears the callback so a second call
     * does nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopModernScan() {
        if (leScanner != null && scanCallback != null)
            leScanner.stopScan(scanCallback);
        scanCallback = null;
    }

    /**
     * Example: GATT_FAILURE gives 62208 on API 18 and up, while a status not in the map gives
     * 61440, which onServicesDiscovered then turns into 62215.
     */
    private static int mapGattStatus(int gattStatus) {
        return errorCodeMap.get(gattStatus, 61440);
    }

    /**
     * Error-path teardown: closes the GATT, cancels posted work and reports a final state that
     * carries the error bundle. CONNECTED or READY becomes 4, CONNECTING becomes 5 and
     * DISCONNECTING becomes 0. When already DISCONNECTED, no state is reported, so a second call
     * reports nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopInternal(Bundle bundle) {
        DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "stopInternal");
        // close unregisters the callback, so no disconnect callback is expected from this GATT;
        // the state report below stands in for it.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if (isNotifyThreadAlive()) {
            notifyHandler.removeCallbacksAndMessages(null);
        }
        switch (connectionState) {
            case READY:
            case CONNECTED:
                setState(4, bundle);
                break;
            case CONNECTING:
                setState(5, bundle);
                break;
            case DISCONNECTING:
                setState(0, bundle);
                break;
            default:
                break;
        }
        txCharacteristic = null;
    }

    /**
     * Returns true once connectGatt has been reached. It returns false with no state report when
     * the context is gone, Bluetooth is off or no device is given. A classic-only device or a
     * device object of the wrong type reports state 5 with code 61952 instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean connect(DeviceInfo device, boolean autoConnect) {
        boolean connectGatt = false;
        Context context = contextRef.get();
        if (context != null && ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()
                && (device != null && device.getDevice() != null))) {
            try {
                deviceInfo = device;
                BluetoothDevice deviceInstance = (BluetoothDevice) device.getDevice();
                DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "KDCDevice SubType: " + device.getSubType() + " Device Type: " + deviceInstance.getType());

                // Any type but DEVICE_TYPE_CLASSIC proceeds; a classic-only device falls through
                // to the failure report below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && deviceInstance.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {

                    // An earlier GATT is closed first so only one callback registration stays
                    // active; the DISCONNECTING set here is overwritten by setState(2) right
                    // after.
                    if (gatt != null) {
                        if (isConnected()) connectionState = ConnectionState.DISCONNECTING;
                        gatt.disconnect();
                        gatt.close();
                    }

                    setState(2, null);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // autoConnect is passed as connectGatt's autoConnect flag. On API 26 and up the
                        // LE transport is forced, and 2M PHY is offered only if the adapter
                        // reported support.
                        gatt = deviceInstance.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE, phy2MSupported ? BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK : BluetoothDevice.PHY_LE_1M_MASK);
                    } else
                        gatt = deviceInstance.connectGatt(context, autoConnect, gattCallback);
                    connectGatt = true;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            // A classic-only device, a failed cast and a null GATT all end here with the same code
            // 61952.
            if (!(connectGatt && gatt != null)) {
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_ERROR_CODE", 61952);
                bundle.putString("KEY_ERROR_DESCRIPTION", "BLE connect API failed");
                setState(5, bundle);
            }
        }
        return connectGatt;
    }

    /**
     * Direct connection, with autoConnect false.
     */
    @Override
    public boolean connect(DeviceInfo device) {
        return connect(device, false);
    }

    /**
     * Used on the legacy scan path. Only devices that have a name are reported, together with an
     * optional string taken from manufacturer-specific advertising data.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(android.bluetooth.BluetoothDevice device, int rssi, byte[] scanRecord) {
            ScanListener listener = scanListener;
            // Copied to a local first, so onComplete clearing scanListener during this callback
            // cannot lead to a call on null.
            if (listener != null && device.getName() != null) {
                String name = null;
                if (scanRecord != null) {
                    for (int index = 0; index < scanRecord.length; ) {
                        // Each advertising structure is a length byte, then a type byte and length
                        // − 1 bytes of data; index now points at the type byte.
                        int length = scanRecord[index++] & 0xFF;

                        // A zero length ends the meaningful part of the record, and a length past
                        // the end stops parsing instead of reading out of bounds.
                        if (length == 0 || length > scanRecord.length - index)
                            break;

                        int type = scanRecord[index] & 0xFF;
                        // Type 0xFF is manufacturer-specific data whose first two data bytes are a
                        // little-endian company identifier. Only structures with company 0x778 and
                        // at least one byte beyond it are read.
                        if (type == 0xFF && length > 3
                                && ((0xFF & scanRecord[index + 1]) | (scanRecord[index + 2] << 8)) == 0x778) {
                            // The string is what follows the type byte and the two company bytes:
                            // a length of 7 gives 7 − 3 = 4 bytes, copied from index + 3 and
                            // decoded with the platform default charset.
                            byte[] nameBytes = new byte[length - 3];
                            System.arraycopy(scanRecord, index + 3, nameBytes, 0, nameBytes.length);
                            name = new String(nameBytes);
                            break;
                        }
                        // Skips the type byte and its data together, landing on the next length
                        // byte.
                        index += length;
                    }
                }
                // name stays null when no matching structure was found.
                listener.onScanResult("BLUETOOTH", "SMART", device.getName(), device, name);
            }
        }
    };

    /**
     * Erasure makes the cast unchecked, so a checked exception can leave a method that does not
     * declare it. The RuntimeException return type only lets callers write throw
     * rethrowUnchecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        throw (T) exception;

    }

    /**
     * Ends scanning. Clearing scanListener first stops leScanCallback from reporting, then the
     * scan for this API level is stopped; release calls this too.
     */
    @Override
    public void onComplete() {
        scanListener = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            stopModernScan();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopLegacyScan();
        }
    }

    /**
     * Blocks the calling thread until every piece is acknowledged or sending fails; it needs a
     * CONNECTED or READY link and a discovered TX characteristic.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean write(byte[] data, long timeout) {

        // This 20-byte buffer is reused for full pieces; the last short piece gets its own array
        // of exact size, so no stale bytes are sent.
        byte[] payLoad = new byte[20];
        if (txCharacteristic == null) {
            Log.w("KDCLeSmartConn", "TxCharacter is null.");
            return false;
        }

        int dataLength = data.length;
        int copyLength = payLoad.length;
        boolean result = false;
        try {
            // writeLock is taken before the first writeCharacteristic and held across it.
            // onCharacteristicWrite therefore cannot take the lock to signal until await releases
            // it, so even a fast acknowledgement cannot be missed.
            writeLock.lock();
            // Sends in 20-byte pieces, the payload of a default-size ATT write, so 45 bytes go out
            // as 20, 20 and 5. Each piece waits up to 1000 ms for onCharacteristicWrite to signal
            // writeCondition, and a timeout returns false. Empty data skips the loop and returns
            // false. The loop also stops as soon as isConnected() turns false, and then returns
            // false.
            while (dataLength > 0 && isConnected()) {

                if (dataLength < payLoad.length) {
                    copyLength = dataLength;
                    payLoad = new byte[copyLength];

                    // data.length − dataLength is the offset of the first unsent byte: with 45
                    // bytes, the third piece starts at 45 − 5 = 40.
                    System.arraycopy(data, data.length - dataLength, payLoad, 0, copyLength);
                    dataLength = 0;
                } else {
                    System.arraycopy(data, data.length - dataLength, payLoad, 0, payLoad.length);
                    dataLength = dataLength - payLoad.length;
                }

                txCharacteristic.setValue(payLoad);
                if (gatt != null)
                    result = gatt.writeCharacteristic(txCharacteristic);
                if (gatt != null && result) {
                    DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "Write data to TX Characteristic is success.");
                } else {
                    DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "Write data to TX Characteristic is failed.");
                    // A refused write request returns false at once, even if earlier pieces have
                    // already gone out.
                    return result;
                }
                //write wait condition; the end of the link signals it too, and leaves result false
                if (writeCondition.await(1000, TimeUnit.MILLISECONDS)) {
                    DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "Write Signal Received " + (result = isConnected()));
                } else {
                    DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "Write Time Limit Reached");
                    return result = false;
                }

                if (dataLength > 0 && timeout > 0) {
                    //notify wait condition
                    try {
                        notifyLock.lock();
                        // Pauses timeout × 10 ms between pieces, so timeout 5 gives 50 ms. Only
                        // the end-of-connection branch in setState signals notifyCondition, so
                        // the pause normally runs in full. writeLock stays held meanwhile, so
                        // other writers wait too.
                        notifyCondition.await(timeout * 10, TimeUnit.MILLISECONDS);
                    } finally {
                        notifyLock.unlock();
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interruption is passed on unchecked rather than logged like other exceptions; the
            // finally block still releases writeLock.
            throw rethrowUnchecked(e);
        } catch (Exception e) {
            // Any other exception ends the loop and falls through to the final check, which then
            // usually returns false.
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        // Pieces left unsent when the link ended make the whole send fail.
        return result && dataLength == 0;
    }

    /**
     * Caller-requested teardown, like stopInternal but without an error bundle. For a live link,
     * disconnecting picks 0 over 4. A link already DISCONNECTING reports nothing here, unlike in
     * stopInternal.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void stop(boolean disconnecting) {
        DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "stop");
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }

        if (isNotifyThreadAlive()) {
            notifyHandler.removeCallbacksAndMessages(null);
        }

        switch (connectionState) {
            case READY:
            case CONNECTED:
                if (disconnecting) {
                    setState(0, null);
                } else
                    setState(4, null);
                break;
            case CONNECTING:
                setState(5, null);
                break;
            default:
                break;
        }
        txCharacteristic = null;
    }

    /**
     * Runs on the Bluetooth binder thread; discovery, setup completion and data delivery are
     * posted to notifyHandler instead of being done inline.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // notifyData serves notifications and notifyReadData serves reads. Both pass the raw value
        // and its length to the current sink, read through a local copy so a concurrent
        // setDataListener cannot null it between the check and the call.
        private void notifyData(byte[] value) {
            CommandSink sink = dataListener;
            if (sink != null)
                sink.onDataReceived(value, value.length);
        }

        private void notifyReadData(byte[] value) {
            CommandSink sink = dataListener;
            if (sink != null)
                sink.onDataReceived(value, value.length);
        }

        // Posted 1000 ms after the link comes up. A refused discovery request reports 62215 and
        // tears down; a null GATT, as after a teardown, is only logged.
        private void startServiceDiscovery() {
            if (gatt != null) {
                if (!gatt.discoverServices()) {
                    Log.e("KDCLeSmartConn", "Discover Service returns false.");
                    if (errorListener != null) {
                        errorListener.onError(deviceInfo, 62215);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_ERROR_CODE", 62215);
                    bundle.putString("KEY_ERROR_DESCRIPTION", "BLE discover service failed");
                    stopInternal(bundle);
                }
            } else {
                Log.e("KDCLeSmartConn", "BluetoothGatt is null.");
            }
        }

        // On API 26 and up, requests the same PHY mask used in connect for both directions, then
        // reports READY (3). It runs on the handler thread after a successful CCCD write.
        private void finishSetup() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                gatt.setPreferredPhy(phy2MSupported ? BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK : BluetoothDevice.PHY_LE_1M_MASK,
                        phy2MSupported ? BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK : BluetoothDevice.PHY_LE_1M_MASK,
                        BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            setState(3, null);
        }

        // status is checked first: any non-success status, whatever newState is, is handled as a
        // lost link.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "onConnectionStateChange status:" + status + " newState:" + newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    // Keeps the existing DeviceInfo object and only swaps its device, so holders
                    // of that object see the connected device; when none is set yet, a new one is
                    // built.
                    if (deviceInfo != null)
                        deviceInfo.setDevice(gatt.getDevice());

                    else deviceInfo = new DeviceInfo<>("BLUETOOTH", "SMART", gatt.getDevice());

                    // Set directly, so the listener is not told of CONNECTED; it next hears 3
                    // after setup or a failure state.
                    connectionState = ConnectionState.CONNECTED;
                    // Discovery is delayed 1000 ms and run on the handler thread rather than
                    // started inside this callback.
                    if (isNotifyThreadAlive()) notifyHandler.postDelayed(() -> startServiceDiscovery(), 1000);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Closes the GATT and cancels any pending discovery or notification timeout
                    // before the state is reported.
                    if (LeSmartConnection.this.gatt != null)
                        LeSmartConnection.this.gatt.close();

                    if (isNotifyThreadAlive()) {
                        notifyHandler.removeCallbacksAndMessages(null);
                    }

                    // CONNECTED or READY reports 4 and DISCONNECTING reports 0; a disconnect while
                    // CONNECTING or already DISCONNECTED reports nothing here.
                    switch (connectionState) {
                        case READY:
                        case CONNECTED:
                            setState(4, null);
                            break;
                        case DISCONNECTING:
                            setState(0, null);
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            Log.e("KDCLeSmartConn", "status:" + status + " newState:" + newState);
            if (LeSmartConnection.this.gatt != null)
                LeSmartConnection.this.gatt.close();
            if (isNotifyThreadAlive()) {
                notifyHandler.removeCallbacksAndMessages(null);
            }

            // The bundle carries the raw GATT status under KEY_ERROR_INTERNAL next to the fixed
            // code 62208.
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_ERROR_CODE", 62208);
            bundle.putInt("KEY_ERROR_INTERNAL", status);
            bundle.putString("KEY_ERROR_DESCRIPTION", "BLE connection state error");

            // Same mapping as stopInternal, applied to this bundle.
            switch (connectionState) {
                case READY:
                case CONNECTED:
                    setState(4, bundle);
                    break;
                case CONNECTING:
                    setState(5, bundle);
                    break;
                case DISCONNECTING:
                    setState(0, bundle);
                    break;
                default:
                    break;
            }
        }

        // Success needs the service, the TX characteristic and a started CCCD setup. Any other
        // outcome reports an error code to errorListener and tears down with that code in the
        // bundle.
        @Override
        public void onServicesDiscovered(BluetoothGatt gattInstance, int status) {

            gattInstance.getDevice();
            // Default code, kept when the UART service is missing.
            int errorCode = 62215;
            if (status == BluetoothGatt.GATT_SUCCESS) {

                BluetoothGattService uartServiceInstance = null;

                if (gatt != null) {
                    uartServiceInstance = gatt.getService(uartServiceUuid);
                }
                if (uartServiceInstance != null) {

                    txCharacteristic = uartServiceInstance.getCharacteristic(txCharacteristicUuid);

                    if (txCharacteristic != null) {
                        // Writes go out without response, yet write still waits for
                        // onCharacteristicWrite after each piece.
                        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        errorCode = 0;
                    } else {
                        Log.e("KDCLeSmartConn", "TX Characteristic is null.");
                        errorCode = 62216;
                    }

                    if (errorCode == 0) {
                        // A fresh retry budget for each discovery; onNotifyTimeout spends it while
                        // bonding delays the CCCD write.
                        retryCount = 30;
                        if (!enableNotifications()) {
                            errorCode = 62221;
                        }
                    }
                } else {
                    Log.e("KDCLeSmartConn", "UART Service is null.");
                }
            } else {
                Log.e("KDCLeSmartConn", "onServicesDiscovered get failed. " + status);

                // Example: an unmapped status gives 61440, which becomes 62215;
                // GATT_INSUFFICIENT_ENCRYPTION gives 62211 on API 18 and up.
                errorCode = mapGattStatus(status);
                if (errorCode == 61440) errorCode = 62215;
            }
            if (errorCode != 0) {
                if (errorListener != null) {
                    errorListener.onError(deviceInfo, errorCode);
                }
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_ERROR_CODE", (errorCode));
                bundle.putInt("KEY_ERROR_INTERNAL", status);
                bundle.putString("KEY_ERROR_DESCRIPTION", "BLE discover service failed");
                stopInternal(bundle);
            }
        }


        // Only RX reads are handled. A successful value goes to the sink on the handler thread; a
        // failure is reported as the mapped code, or 62217, without ending the link.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (rxCharacteristicUuid.equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = characteristic.getValue();
                    // The value is read on the callback thread and handed to the posted task.
                    notifyHandler.post(() -> notifyReadData(value));
                } else {
                    Log.e("KDCLeSmartConn", "onCharacteristicRead get failed. " + status);
                    if (errorListener != null) {
                        int reportError = mapGattStatus(status);
                        if (reportError == 61440)
                            reportError = 62217;
                        errorListener.onError(deviceInfo, reportError);
                    }
                }
            }
        }

        // RX notifications reach the sink in arrival order, since the handler thread runs posts
        // one at a time.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (rxCharacteristicUuid.equals(characteristic.getUuid())) {
                DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "onCharacteristicChanged.");
                byte[] value = characteristic.getValue();
                notifyHandler.post(() -> notifyData(value));
            }
        }

        // Success wakes the writer waiting in write. A failure reports the mapped code, or 62219
        // when unmapped, but only authentication or encryption failures end the link. Other
        // failures wake nobody, so the writer gives up after its 1000 ms wait.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "onCharacteristicWrite. " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    writeLock.lock();
                    writeCondition.signalAll();
                } finally {
                    writeLock.unlock();
                }
            } else {
                Log.e("KDCLeSmartConn", "onCharacteristicWrite get failed. " + status);

                int reportError = mapGattStatus(status);
                if (reportError == 61440)
                    reportError = 62219;
                if (errorListener != null) {
                    errorListener.onError(deviceInfo, reportError);
                }
                if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                        || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_ERROR_CODE", (reportError));
                    bundle.putInt("KEY_ERROR_INTERNAL", status);
                    bundle.putString("KEY_ERROR_DESCRIPTION", "BLE read characteristic failed");
                    stopInternal(bundle);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "onDescriptorRead. " + status);
        }

        // Only the CCCD is acted on. Its answer cancels onNotifyTimeout by clearing all posted
        // work; success then runs finishSetup on the handler thread, and failure reports 62221 and
        // tears down.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "onDescriptorWrite. " + status);

            UUID descriptorUuid = descriptor.getUuid();
            if (cccdUuid.equals(descriptorUuid)) {
                if (isNotifyThreadAlive()) notifyHandler.removeCallbacksAndMessages(null);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyHandler.post(this::finishSetup);
                } else {
                    if (errorListener != null) {
                        errorListener.onError(deviceInfo, 62221);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_ERROR_CODE", 62221);
                    bundle.putInt("KEY_ERROR_INTERNAL", status);
                    bundle.putString("KEY_ERROR_DESCRIPTION", "BLE write CCCD failed");
                    stopInternal(bundle);
                }
            }
        }

        // onMtuChanged and onPhyUpdate only log; the 20-byte piece size in write does not follow
        // the MTU.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "onMtuChanged. " + mtu + " " + status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "onPhyUpdate. " + txPhy + " " + rxPhy + " " + status);
        }
    };

    /**
     * Replaces the sink for later deliveries; with a null sink, received data is dropped.
     */
    @Override
    public void setDataListener(CommandSink sink) {
        this.dataListener = sink;
    }

    @Override
    public boolean isConnected() {
        // True only while CONNECTED or READY. write keeps sending only while this holds.
        return connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.READY;
    }

    /**
     * Configuration is not used by this connection, and getConfig returns null.
     */
    @Override
    public void setConfig(KdcDeviceInfo config) {
    }

    /**
     * True only while CONNECTING, that is, between connect and the link coming up or failing.
     */
    @Override
    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTING;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void setService(String name, IBinder service) {
    }

    /**
     * Null until connect or a connection callback sets it.
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public KdcDeviceInfo getConfig() {
        return null;
    }

    /**
     * Final cleanup: stops scanning, closes the GATT and ends the handler thread, without
     * reporting any state. Afterwards, posts guarded by isNotifyThreadAlive are skipped once the
     * thread has ended.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void release() {
        DebugLog.logIfEnabled(LogCategory.KDC_LE_SMART, "KDCLeSmartConn", "released.");
        onComplete();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if (notifyHandler != null) {
            notifyHandler.removeCallbacksAndMessages(null);
        }
        if (notifyThread != null) {
            notifyThread.interrupt();
            notifyThread.quit();
        }
    }

    /**
     * This class's own view of the link. setState maps its numeric codes 2 to CONNECTING, 3 to
     * READY, and 0, 4 and 5 to DISCONNECTED.
     */
    private enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        READY,
        DISCONNECTING
    }

    /**
     * Carries one state change to the listener and then ends. Each setState starts its own
     * instance, so listener calls run on separate short-lived threads.
     */
    private static class LeStateThread extends Thread {

        private final StateListener listener;
        private final DeviceInfo<BluetoothDevice> device;
        private final int state;
        private final Bundle extras;

        LeStateThread(String threadName, StateListener listener, DeviceInfo<BluetoothDevice> device, int state, Bundle extras) {
            super(threadName);
            this.listener = listener;
            this.device = device;
            this.state = state;
            this.extras = extras;
        }

        @Override
        public void run() {
            StateListener callback = listener;
            if (callback != null) {
                callback.onStateChanged(device, state, extras);
            }

        }
    }
}
