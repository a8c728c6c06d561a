/*
 * A Binder interface that passes a remote-control event to another process and returns the int
 * result of processing it. The event is given as a type, flags and raw bytes. Stub.asInterface
 * returns the implementation in the same process and otherwise wraps the binder in a Proxy. The
 * Proxy writes the token, two ints and the byte array; Stub.onTransact reads them in the same
 * order, calls process, and writes the int result after the no-exception marker.
 */
package com.huawei.castpluskit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteCtrlEventProcessor extends IInterface {
    public static abstract class Stub extends Binder implements IRemoteCtrlEventProcessor {
        private static final String DESCRIPTOR = "com.huawei.castpluskit.IRemoteCtrlEventProcessor";
        /**
         * Proxy and onTransact share this code to route calls to process.
         */
        static final int TRANSACTION_process = 1;

        private static class Proxy implements IRemoteCtrlEventProcessor {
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

            public int process(int eventType, int flags, byte[] event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(eventType);
                    _data.writeInt(flags);
                    // The byte array is written together with its length, so the receiving side
                    // can tell a null array from an empty one.
                    _data.writeByteArray(event);
                    this.mRemote.transact(TRANSACTION_process, _data, _reply, 0);
                    // A failure reported by the remote side is thrown here as an exception instead
                    // of being returned as a result.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteCtrlEventProcessor asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IRemoteCtrlEventProcessor)) {
                return new Proxy(obj);
            }
            return (IRemoteCtrlEventProcessor) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_process:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments from left to right, so eventType, flags and the
                    // bytes are read in the same order the Proxy wrote them.
                    int _result = process(data.readInt(), data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result);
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

    int process(int eventType, int flags, byte[] event) throws RemoteException;
}
