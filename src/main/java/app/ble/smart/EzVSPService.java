/*
 * Turns an IBinder into an EzVSPService. When the binder lives in this process, asInterface
 * returns the local object; otherwise it returns a Proxy. Each Proxy method writes the interface
 * token and its arguments into a pooled Parcel, calls transact with a fixed code, then reads any
 * remote exception and the result from the reply. Both parcels are recycled in a finally block.
 * When transact reports false and a static default implementation is set, the call goes to that
 * implementation instead.
 */
package app.ble.smart;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EzVSPService extends IInterface {
    boolean isActive() throws RemoteException;

    boolean isBusy() throws RemoteException;

    void sendResponse(KdcDeviceInfo response) throws RemoteException;

    /**
     * Unlike the other methods, this one declares no RemoteException. Its Proxy still lets one
     * escape, unchecked.
     */
    boolean verifySignature(byte[] keyInfo, long timestamp);

    void setPollingEnabled(boolean enable) throws RemoteException;

    KdcDeviceInfo getSessionInfo() throws RemoteException;

    boolean submitRequest(DeviceInfo request) throws RemoteException;

    DeviceInfo getRequest() throws RemoteException;

    boolean registerCallback(EzVSPCallback cb) throws RemoteException;

    boolean registerNamedCallback(String name, EzVSPCallback cb) throws RemoteException;

    // Writes buffer to the reader, pausing delay ms after each byte when delay is above 0.
    boolean readData(byte[] buffer, long delay) throws RemoteException;

    /**
     * Transaction codes used by Proxy: getRequest 1, registerNamedCallback 2, registerCallback 3,
     * readData 4, setPollingEnabled 5, submitRequest 6, isBusy 7, isActive 8, verifySignature 9, sendResponse
     * 13, getSessionInfo 14.
     */
    public abstract static class Stub extends Binder implements EzVSPService{

        /**
         * Returns Proxy's static defaultImpl, which stays null until something assigns it. Every
         * Proxy consults this same value.
         */
        public static EzVSPService getDefaultImpl(){ return Proxy.defaultImpl; }

        public static EzVSPService asInterface(IBinder obj){
            // A null binder yields null rather than a Proxy.
            if(obj == null)
                return null;

            // queryLocalInterface finds an object only when the binder was created in this process
            // and attached under this descriptor.
            IInterface iin = obj.queryLocalInterface("pelvatia.kdc.sdk.IEzVSPService");
            // A local object of the right type is returned as it is, so calls skip marshaling. A
            // local object of another type still gets a Proxy.
            if(iin != null)
                if((iin instanceof EzVSPService))
                    return (EzVSPService)iin;
                else
                    return new EzVSPService.Stub.Proxy(obj);

            // Binders from another process get a Proxy that marshals every call.
            return new EzVSPService.Stub.Proxy(obj);
        }

        /**
         * Holds no state except the remote binder, so each method is one independent round trip.
         */
        private static class Proxy implements EzVSPService {
            /**
             * Set once, in the constructor, and used by every call.
             */
            private IBinder remote; // Remote binder object

            /**
             * Shared by all Proxy instances. When set, it receives any call whose transact returns
             * false.
             */
            public static EzVSPService defaultImpl;

            Proxy(IBinder binder) { remote = binder; }

            /**
             * Returns the remote binder rather than this proxy, so passing the proxy on hands over
             * the service's own binder.
             */
            public IBinder asBinder() { return remote; }

            @Override
            public boolean isActive() throws RemoteException {
                // Parcels come from a system pool and must be recycled. The finally block does
                // this on every path, including early returns and exceptions.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try{
                    boolean flag = false;
                    _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");

                    // transact returns false when the remote side did not handle code 8. Only
                    // then, and only when a default implementation is set, is the call redirected.
                    if(!remote.transact(8, _data, _reply, 0) && getDefaultImpl() != null)
                        return getDefaultImpl().isActive();

                    // readException rethrows any exception the service wrote into the reply.
                    // Otherwise the boolean follows as an int, where any nonzero value means true.
                    _reply.readException();
                    if(_reply.readInt() != 0)
                        flag = true;

                    return flag;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isBusy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try{
                    boolean flag = false;
                    _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");

                    // Same shape as isActive, using code 7.
                    if(!remote.transact(7, _data, _reply, 0) && getDefaultImpl() != null){
                        return getDefaultImpl().isBusy();
                    }
                    _reply.readException();
                    if(_reply.readInt() != 0)
                        flag = true;
                    return flag;
                } finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendResponse(KdcDeviceInfo response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");

                    // A presence int comes before the object: 1 followed by its parcel form, or 0
                    // for null. The service must read them in that order.
                    if(response != null) {
                        _data.writeInt(1);
                        response.writeToParcel(_data, 0);
                    } else
                        _data.writeInt(0);

                    // Code 13. After delegating to the default implementation, the method returns
                    // at once, so readException is skipped.
                    if(!remote.transact(13, _data, _reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().sendResponse(response);
                        return;
                    }

                    // Only a remote exception can come back here; there is no result to read.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean verifySignature(byte[] keyInfo, long timestamp){
                try {
                    // The parcels are obtained inside the outer try, so any Throwable, including a
                    // RemoteException from transact, reaches the catch below.
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        boolean flag = false;
                        _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
                        // The array is written with its length, so the receiver can tell null from
                        // empty. The long follows it.
                        _data.writeByteArray(keyInfo);
                        _data.writeLong(timestamp);

                        // Code 9. The fallback call is also covered by the catch below.
                        if(!remote.transact(9, _data, _reply, 0) && getDefaultImpl() != null)
                            return getDefaultImpl().verifySignature(keyInfo, timestamp);

                        _reply.readException();
                        if(_reply.readInt() != 0)
                            flag = true;

                        return flag;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable t) {
                    // This method declares no RemoteException, so it is rethrown unchecked
                    throw sneakyThrow(t);
                }
            }

            @Override
            public void setPollingEnabled(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
                    // The boolean travels as 1 or 0 under code 5.
                    _data.writeInt((enable == true) ? 1 : 0);

                    if(!remote.transact(5, _data, _reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().setPollingEnabled(enable);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public KdcDeviceInfo getSessionInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    KdcDeviceInfo cr;
                    _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");

                    // Code 14. The default implementation's result is returned unchanged.
                    if(!remote.transact(14, _data, _reply, 0) && getDefaultImpl() != null)
                        return getDefaultImpl().getSessionInfo();

                    _reply.readException();
                    // A nonzero flag means a KdcDeviceInfo follows in the reply; zero yields null.
                    if(_reply.readInt() != 0)
                        return KdcDeviceInfo.CREATOR.createFromParcel(_reply);
                    else
                        cr = null;

                    return cr;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean submitRequest(DeviceInfo request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean flag = false;
                    _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");

                    // Same presence flag as sendResponse. A null request still makes the call,
                    // with a 0 flag, under code 6.
                    if(request != null) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if(!remote.transact(6, _data, _reply, 0) && getDefaultImpl() != null)
                        return getDefaultImpl().submitRequest(request);

                    _reply.readException();
                    if(_reply.readInt() != 0)
                        flag = true;

                    return flag;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public DeviceInfo getRequest() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    DeviceInfo cr;
                    _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");

                    if(!remote.transact(1, _data, _reply, 0) && getDefaultImpl() != null)
                        return getDefaultImpl().getRequest();

                    _reply.readException();
                    // Code 1. As in getSessionInfo, a nonzero int means a DeviceInfo follows in
                    // the reply, and zero yields null.
                    if(_reply.readInt() != 0)
                        return DeviceInfo.CREATOR.createFromParcel(_reply);
                    else
                        cr = null;

                    return cr;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean registerCallback(EzVSPCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean flag = false;

                    _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
                    // The callback travels as a strong binder so the service can call back into
                    // this process. A null callback sends a null binder. Code 3.
                    _data.writeStrongBinder((cb != null) ? cb.asBinder() : null);

                    if(!remote.transact(3, _data, _reply, 0) && getDefaultImpl() != null)
                        return getDefaultImpl().registerCallback(cb);

                    _reply.readException();
                    if(_reply.readInt() != 0)
                        flag = true;

                    return flag;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean registerNamedCallback(String name, EzVSPCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean flag = false;

                    _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
                    // The name is written before the binder, so the service must read them in that
                    // order. Code 2.
                    _data.writeString(name);
                    _data.writeStrongBinder((cb != null) ? cb.asBinder() : null);

                    if(!remote.transact(2, _data, _reply, 0) && getDefaultImpl() != null)
                        return getDefaultImpl().registerNamedCallback(name, cb);

                    _reply.readException();
                    if(_reply.readInt() != 0)
                        flag = true;

                    return flag;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean readData(byte[] buffer, long delay) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean flag = false;
                    _data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
                    // The buffer and then the delay go out under code 4. The reply carries one
                    // int, nonzero for true.
                    _data.writeByteArray(buffer);
                    _data.writeLong(delay);

                    if(!remote.transact(4, _data, _reply, 0) && getDefaultImpl() != null)
                        return getDefaultImpl().readData(buffer, delay);

                    _reply.readException();
                    if(_reply.readInt() != 0)
                        flag = true;

                    return flag;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

    }
}
