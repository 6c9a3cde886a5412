/*
 * Adapts a bound remote binder service to the ReaderService calls, forwarding each query or
 * command to it. Two handler threads take the service's callbacks. Card results are posted to the
 * state thread for the StateListener. Incoming data is posted to the notify thread, while the
 * binder thread blocks on a lock condition until the CommandSink has been handed the bytes.
 * setService attaches or detaches a binder; release detaches it, drops queued work, wakes any
 * blocked caller and quits both threads.
 */
package app.ble.smart;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ReaderService backed by a remote EzVSPService. Every call returns false or null while no service
 * is bound. A RemoteException is logged and swallowed everywhere except write.
 */
class KdcServiceConnection implements ReaderService {

    /**
     * This lock and its condition pair the binder thread in onDataReceived with the runnable on
     * the notify thread. setService(null) and release also signal it, so a waiting binder thread
     * is not left blocked.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition stateChanged = lock.newCondition();

    private HandlerThread stateThread;
    private HandlerThread notifyThread;
    private Handler stateHandler;
    private Handler notifyHandler;

    private EzVSPCallback binderCallback;
    private EzVSPService remoteService;
    /**
     * Both flags start true: notifyActive gates delivery to stateListener and handleActive gates
     * delivery to dataListener.
     */
    private boolean notifyActive = true;
    private boolean handleActive = true;
    private StateListener stateListener;
    private CommandSink dataListener;
    
    KdcServiceConnection(StateListener stateListener, CommandSink dataListener, boolean handleData) {
        this.stateListener = stateListener;
        this.dataListener = dataListener;

        // The threads are started before getLooper is called, because each Handler needs a running
        // looper to post to.
        stateThread = new HandlerThread("VspStateThread");
        notifyThread = new HandlerThread("VspNotifyThread");

        stateThread.start();
        notifyThread.start();

        stateHandler = new Handler(stateThread.getLooper());
        notifyHandler = new Handler(notifyThread.getLooper());

        binderCallback = new EzVSPCallback.Stub() {

            @Override
            public void onDataReceived(final byte[] data, final int length) {
                // The per-byte trace is built only when the KDC_SERVICE category is enabled.
                if (DebugLog.isEnabled(LogCategory.KDC_SERVICE)) {
                    for (int i = 0; i < length; i++) {
                        Log.d("KDCServiceConn", String.format(Locale.US, "onHandleReceivedData : [%d][%d:0x%x]", i, data[i], data[i]));
                    }
                }

                // The lock is taken before posting so the runnable cannot signal before this
                // thread waits: the runnable needs the same lock, which only await releases.
                lock.lock();

                try {
                    // post returns false once the notify looper has quit, as after release; in
                    // that case the caller does not wait.
                    if (notifyHandler.post(new Runnable(){
                        public void run() {
                            lock.lock();

                            try {
                                if (dataListener != null && handleActive)
                                    dataListener.onDataReceived(data, length);

                                // Signals even when no listener is set or delivery is inactive, so
                                // the waiting binder thread is released whenever the runnable
                                // runs.
                                stateChanged.signalAll();
                            } finally {
                                lock.unlock();
                            }
                        }
                    })) {
                        // await releases the lock and returns after signalAll from the runnable,
                        // setService(null) or release; an interrupt is only logged.
                        stateChanged.await(); // wait until the notify thread has delivered the data
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void onCardResult(final DeviceInfo request, final int state) {
                // Card results do not block the binder thread; they run in arrival order on the
                // state thread, and the listener receives null as its third argument.
                stateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stateListener != null && notifyActive)
                            stateListener.onStateChanged(request, state, null);
                    }
                });
            }
        };
    }

    @Override
    public boolean connect(DeviceInfo request, boolean autoConnect) {

        try {
            if (remoteService != null)
                return remoteService.submitRequest(request);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isConnected() {
        try {
            // Reports the remote isBusy state as the connection state.
            if (remoteService != null)
                return remoteService.isBusy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isReady() {

        try {
            // Reports the remote isActive state as readiness.
            if (remoteService != null)
                return remoteService.isActive();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void stop(boolean enabled) {
        try {
            // Forwards the flag unchanged to setPollingEnabled.
            if (remoteService != null)
                remoteService.setPollingEnabled(enabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSupported() { return true; }

    @Override
    public void setDataListener(CommandSink dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void setConfig(KdcDeviceInfo config) {
        try {
            if (remoteService != null)
                remoteService.sendResponse(config);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public KdcDeviceInfo getConfig() {
        try {
            if (remoteService != null)
                return remoteService.getSessionInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean connect(DeviceInfo request) {
        // Same as connect(request, false).
        return connect(request, false);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        try {
            if (remoteService != null)
                return remoteService.getRequest();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean write(byte[] buffer, long timeOut) throws IOException, InterruptedException {

        boolean result = false;

        try {
            // The outgoing buffer is passed to the remote readData with the timeout; without a
            // service the result stays false.
            if (remoteService != null)
                result = remoteService.readData(buffer, timeOut);
        } catch (RemoteException e) {
            // The RemoteException escapes unchanged even though this method does not declare it;
            // the throw keyword only satisfies the compiler, since rethrow never returns.
            throw KdcServiceConnection.<RuntimeException>rethrow(e);
        }

        return result;
    }

    // Service Connection ////////////////////////////////////////////////////////////

    @Override
    public void setService(String classType, IBinder iBinder) {
        // The old service's callback is replaced with null only while its binder is alive, so no
        // call goes to a dead process.
        if (remoteService != null) {
            // The old service gets a null callback, so it stops delivering to this connection.
            try {
                if (remoteService.asBinder().isBinderAlive())
                    remoteService.registerCallback(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (iBinder != null) {
            remoteService = EzVSPService.Stub.asInterface(iBinder); // here we hold on to the binder

            try {
                // binderCallback is registered under the classType name; the same callback object
                // is reused across every binding.
                remoteService.registerNamedCallback(classType, binderCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {

            DebugLog.logIfEnabled(LogCategory.KDC_SERVICE, "KDCServiceConn", "setService with null");
            
            // The service reference is cleared first, so calls made from here on see no service.
            remoteService = null;
            stateHandler.removeCallbacksAndMessages(null);
            lock.lock();
            try {
                // Clearing pending data posts under the lock keeps them from racing a delivery in
                // progress; a binder thread whose runnable was dropped is woken only by this
                // signal.
                notifyHandler.removeCallbacksAndMessages(null);
                stateChanged.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void release() {

        DebugLog.logIfEnabled(LogCategory.KDC_SERVICE, "KDCServiceConn", "release");

        // Detaches the current service and clears both handler queues before the threads are
        // stopped.
        setService(null, null);
        dataListener = null;

        if (stateHandler != null)
            stateHandler.removeCallbacksAndMessages(null);

        if (stateThread != null) {
            if (stateThread.isAlive()) {
                // After quit, posts to this thread fail, so later callbacks are not delivered.
                stateThread.interrupt();
                stateThread.quit();
            }
        }

        // The notify side is torn down under the lock, so a running delivery finishes before the
        // queue is cleared and waiters are signalled.
        lock.lock();
        try {
            if (notifyHandler != null)
                notifyHandler.removeCallbacksAndMessages(null);

            if (notifyThread != null) {
                if (notifyThread.isAlive()) {
                    notifyThread.interrupt();
                    notifyThread.quit();
                }
            }

            stateChanged.signalAll();

        } finally {
            lock.unlock();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable is thrown as-is. At the call
        // site T is inferred as RuntimeException, which lets checked exceptions through without a
        // throws clause.
        throw (T) thrown;
    }
}
