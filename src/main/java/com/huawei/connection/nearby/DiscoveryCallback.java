/*
 * Binder contract through which the near-field service reports back to a client. The Proxy
 * flattens each call into a Parcel under a fixed transaction code, and the Stub's onTransact
 * unpacks it in the same order and calls the receiver's implementation. Every Proxy call is
 * synchronous. All methods except onCommonCallback return nothing, but they still wait for the
 * reply so that a remote exception surfaces as a thrown exception. The codes, the descriptor and
 * the argument order form the wire format shared by both ends.
 */
package com.huawei.connection.nearby;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Up-calls of the near-field service to a registered module: found devices, common queries, data
 * from a connected device, its connect state (JSON {"deviceId":..,"state":..}) and send state.
 */
public interface DiscoveryCallback extends IInterface {
    /**
     * The receiving side subclasses this and implements the five methods, and the Binder machinery
     * delivers incoming transactions to onTransact.
     */
    public static abstract class Stub extends Binder implements DiscoveryCallback {
        private static final String DESCRIPTOR = "com.huawei.connection.nearby.DiscoveryCallback";
        /**
         * These codes are the wire identifiers both ends agree on. Renumbering one breaks any peer
         * built with the old values.
         */
        static final int TRANSACTION_onDeviceListChanged = 1;
        static final int TRANSACTION_onCommonCallback = 2;
        static final int TRANSACTION_onDataReceived = 3;
        static final int TRANSACTION_onDeviceConnectStateChanged = 4;
        static final int TRANSACTION_onSendStateUpdated = 5;

        private static class Proxy implements DiscoveryCallback {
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

            /**
             * Sends synchronously (flags 0) and rethrows any exception the remote side wrote. data
             * is always recycled here, but reply is recycled only on failure; otherwise the caller
             * owns it and must recycle it after reading.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * Every request starts with the descriptor token, which onTransact checks with
             * enforceInterface before reading any argument.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                return data;
            }

            public void onDeviceListChanged(List<DeviceInfo> deviceList) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedList(deviceList);
                call(TRANSACTION_onDeviceListChanged, data).recycle();
            }

            public String onCommonCallback(String para) throws RemoteException {
                Parcel data = obtain();
                data.writeString(para);
                Parcel reply = call(TRANSACTION_onCommonCallback, data);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * The array and len are sent separately, and len is not compared with the array
             * length. A null array is carried as null.
             */
            public void onDataReceived(String remoteUdid, int type, byte[] bytes, int len, String remoteServiceInfo)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeString(remoteUdid);
                data.writeInt(type);
                data.writeByteArray(bytes);
                data.writeInt(len);
                data.writeString(remoteServiceInfo);
                call(TRANSACTION_onDataReceived, data).recycle();
            }

            public void onDeviceConnectStateChanged(String para) throws RemoteException {
                Parcel data = obtain();
                data.writeString(para);
                call(TRANSACTION_onDeviceConnectStateChanged, data).recycle();
            }

            public void onSendStateUpdated(String para) throws RemoteException {
                Parcel data = obtain();
                data.writeString(para);
                call(TRANSACTION_onSendStateUpdated, data).recycle();
            }
        }

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface can find it in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process, so calls skip
         * parceling; otherwise it wraps the binder in a Proxy. A null binder yields null.
         */
        public static DiscoveryCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof DiscoveryCallback)) {
                return new Proxy(obj);
            }
            return (DiscoveryCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads the arguments in the order the Proxy wrote them, calls
         * the implementation and writes the no-exception header before any result. Unknown codes
         * go to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onDeviceListChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onDeviceListChanged(data.createTypedArrayList(DeviceInfo.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCommonCallback:
                    data.enforceInterface(DESCRIPTOR);
                    String result = onCommonCallback(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_onDataReceived:
                    data.enforceInterface(DESCRIPTOR);
                    String remoteUdid = data.readString();
                    int type = data.readInt();
                    // The locals fix the read order, and the trailing readString passed as an
                    // argument is evaluated last, after len.
                    byte[] bytes = data.createByteArray();
                    int len = data.readInt();
                    onDataReceived(remoteUdid, type, bytes, len, data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDeviceConnectStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onDeviceConnectStateChanged(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSendStateUpdated:
                    data.enforceInterface(DESCRIPTOR);
                    onSendStateUpdated(data.readString());
                    reply.writeNoException();
                    return true;
                // Answers descriptor queries before any token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onDeviceListChanged(List<DeviceInfo> deviceList) throws RemoteException;

    String onCommonCallback(String para) throws RemoteException;

    void onDataReceived(String remoteUdid, int type, byte[] data, int len, String remoteServiceInfo)
            throws RemoteException;

    void onDeviceConnectStateChanged(String para) throws RemoteException;

    void onSendStateUpdated(String para) throws RemoteException;
}
