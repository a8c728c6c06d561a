/*
 * Defines a Binder interface with one call, writeData, which carries a stream type and an array of
 * longs to another process. Stub is the receiving side: asInterface returns the local object when
 * it is in the same process and wraps any other binder in Proxy. onTransact checks the token,
 * unpacks the int and the long array, and calls the implementation. Proxy and onTransact must
 * write and read the token, the int and the array in the same order.
 */
package com.huawei.castpluskit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAvSyncCallback extends IInterface {
    public static abstract class Stub extends Binder implements IAvSyncCallback {
        private static final String DESCRIPTOR = "com.huawei.castpluskit.IAvSyncCallback";
        /**
         * Proxy and onTransact share this code, and both must use the same value for the call to
         * be routed.
         */
        static final int TRANSACTION_writeData = 1;

        private static class Proxy implements IAvSyncCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void writeData(int streamType, long[] longArray) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(streamType);
                    _data.writeLongArray(longArray);
                    // Flag 0 makes the call wait for a reply, so readException can rethrow an
                    // exception that the remote side reported.
                    this.mRemote.transact(TRANSACTION_writeData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned here, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that callers in the same process get it
            // back directly from queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAvSyncCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IAvSyncCallback)) {
                return new Proxy(obj);
            }
            return (IAvSyncCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_writeData:
                    // Rejects a parcel whose interface token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    writeData(data.readInt(), data.createLongArray());
                    reply.writeNoException();
                    return true;
                // Answers the framework's request for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void writeData(int streamType, long[] longArray) throws RemoteException;
}
