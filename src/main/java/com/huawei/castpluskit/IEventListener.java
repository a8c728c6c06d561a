/*
 * A Binder interface through which another process delivers events and display information and
 * learns whether each one was handled. Stub.asInterface returns the local implementation within
 * the same process and a Proxy for any other binder. Proxy packs each call into a parcel;
 * Stub.onTransact unpacks it, calls the implementation and writes back a boolean result. Each
 * Parcelable argument is preceded by an int marker, 1 when present and 0 when null, so both sides
 * must write and read the marker before the object itself.
 */
package com.huawei.castpluskit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEventListener extends IInterface {
    public static abstract class Stub extends Binder implements IEventListener {
        private static final String DESCRIPTOR = "com.huawei.castpluskit.IEventListener";
        static final int TRANSACTION_onDisplayEvent = 2;
        static final int TRANSACTION_onEvent = 1;

        private static class Proxy implements IEventListener {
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

            public boolean onEvent(Event event) throws RemoteException {
                // _result starts true and becomes false only when the reply int is 0, so any
                // non-zero reply counts as handled.
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The marker lets the receiver tell a null event from a present one; the
                    // event's own fields follow only when the marker is 1.
                    if (event != null) {
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_onEvent, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean onDisplayEvent(int id, DisplayInfo displayInfo) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // id is written before the displayInfo marker, which matches the read order in
                    // onTransact.
                    _data.writeInt(id);
                    if (displayInfo != null) {
                        _data.writeInt(1);
                        displayInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_onDisplayEvent, _data, _reply, 0);
                    // An exception recorded by the remote side is rethrown here, before the result
                    // int is read.
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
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

        public static IEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process, or one whose local object is not this type, is
            // wrapped in a Proxy.
            if (iin == null || !(iin instanceof IEventListener)) {
                return new Proxy(obj);
            }
            return (IEventListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These stay null when the incoming marker is 0, so in that case the implementation
            // receives null.
            Event event = null;
            DisplayInfo displayInfo = null;
            boolean _result;
            switch (code) {
                case TRANSACTION_onEvent:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        event = Event.CREATOR.createFromParcel(data);
                    }
                    _result = onEvent(event);
                    reply.writeNoException();
                    // The boolean result travels as 1 or 0 after the no-exception marker, which is
                    // the layout the Proxy reads.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_onDisplayEvent:
                    data.enforceInterface(DESCRIPTOR);
                    int id = data.readInt();
                    // The marker is read after id, which matches the Proxy's write order.
                    if (data.readInt() != 0) {
                        displayInfo = DisplayInfo.CREATOR.createFromParcel(data);
                    }
                    _result = onDisplayEvent(id, displayInfo);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    boolean onDisplayEvent(int id, DisplayInfo displayInfo) throws RemoteException;

    boolean onEvent(Event event) throws RemoteException;
}
