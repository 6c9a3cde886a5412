/*
 * Declares a Binder callback for card results and incoming data, with a Stub that runs on the
 * receiving side. onTransact checks the interface token, unmarshals arguments in the sender's
 * write order and calls the abstract methods a subclass provides. It then writes an empty
 * exception marker so the caller's reply reads cleanly. The two transaction codes are fixed, so
 * any sender must use the same numbering and argument order.
 */
package app.ble.smart;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EzVSPCallback extends IInterface {
    void onCardResult(DeviceInfo request, int result);

    void onDataReceived(byte[] data, int dataLength);

    abstract class Stub extends Binder implements EzVSPCallback {
        public Stub() {
            // Attaches this object as the local implementation for the descriptor, so a
            // same-process lookup finds it without marshaling.
            attachInterface(this, "pelvatia.kdc.sdk.IEzVSPCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    // Answers descriptor queries with the same string that the other cases
                    // enforce.
                    reply.writeString("pelvatia.kdc.sdk.IEzVSPCallback");
                    return true;
                }
                case TRANSACTION_onCardResult: {
                    // enforceInterface throws if the caller's token names a different interface.
                    // Java evaluates the call's arguments left to right, which keeps the reads
                    // below in the order the comment describes.
                    data.enforceInterface("pelvatia.kdc.sdk.IEzVSPCallback");

                    // Read order mirrors the sender's write order: the presence flag, then the
                    // DeviceInfo, then the int result. A zero flag passes null.
                    onCardResult((0 != data.readInt()) ?
                                        DeviceInfo.CREATOR.createFromParcel(data) :
                                        null,
                            data.readInt());

                    // An empty exception marker lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDataReceived: {
                    data.enforceInterface("pelvatia.kdc.sdk.IEzVSPCallback");

                    // createByteArray reads the length-prefixed array first, and the separate int
                    // length comes after it, so the sender must write them in that order.
                    onDataReceived(data.createByteArray(),
                            data.readInt());

                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Any other code goes to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, in declaration order. A sender must
         * use the same values.
         */
        static final int TRANSACTION_onCardResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDataReceived = IBinder.FIRST_CALL_TRANSACTION + 1;
    } // END: class Stub

} // END: interface 'EzVSPCallback'
