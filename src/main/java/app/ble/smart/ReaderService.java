/*
 * Contract for a reader backend that is attached to a binder through setService and then queried,
 * configured and written to. KdcServiceConnection implements it by forwarding calls to a remote
 * service.
 */
package app.ble.smart;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

interface ReaderService {

    boolean isReady();

    KdcDeviceInfo getConfig();

    DeviceInfo getDeviceInfo();

    boolean isConnected();

    boolean connect(DeviceInfo request, boolean autoConnect);

    void stop(boolean enabled);

    boolean connect(DeviceInfo request);

    void setConfig(KdcDeviceInfo config);

    boolean write(byte[] buffer, long timeOut) throws IOException, InterruptedException, RemoteException;

    boolean isSupported();

    void setDataListener(CommandSink dataListener);

    void release();

    void setService(String classId, IBinder binder); // null is used to undo a binder

}
