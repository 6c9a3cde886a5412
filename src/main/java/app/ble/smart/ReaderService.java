package app.ble.smart;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

/**
 * Operations on a reader backend. The binder-backed implementation returns false or null when no
 * service is bound.
 */
interface ReaderService {

    boolean isReady();

    KdcDeviceInfo getConfig();

    DeviceInfo getResult();

    boolean isScanning();

    boolean sendCommand(DeviceInfo request, boolean withResponse);

    void setEnabled(boolean enabled);

    boolean send(DeviceInfo request);

    void setConfig(KdcDeviceInfo config);

    boolean readData(byte[] buffer, long timeOut) throws IOException, InterruptedException, RemoteException;

    boolean isSupported();

    void setDataListener(CommandSink dataListener);

    void release();

    void setService(String classId, IBinder binder); // null is used to undo a binder

}
