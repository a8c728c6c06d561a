/*
 * Binder contract for calling the near-field service. The Proxy turns each method into a Parcel
 * tagged with the descriptor and one of thirteen contiguous codes, blocks on transact, and decodes
 * an int, a string or nothing from the reply. The Stub's onTransact reverses this on the service
 * side, checking the token once before dispatching to the implementation. Callback arguments
 * travel as strong binders and arrive as DiscoveryCallback proxies, through which the service can
 * call the client back.
 */
package com.huawei.connection.nearby;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of NearFieldManagerService. The method names are the service's own (see
 * NearFieldManagerService.NearFieldBinder for what each one does). A nullable Parcelable argument
 * is preceded by a 1 or 0 presence marker, and a boolean result travels as an int.
 */
public interface INearFieldManager extends IInterface {
    public static abstract class Stub extends Binder implements INearFieldManager {
        private static final String DESCRIPTOR = "com.huawei.connection.nearby.INearFieldManager";
        /**
         * Codes 1 to 13 are contiguous, and both the range check and the default branch in
         * onTransact depend on that.
         */
        static final int TRANSACTION_sendData = 1;
        static final int TRANSACTION_startSession = 2;
        static final int TRANSACTION_getVersion = 3;
        static final int TRANSACTION_setOption = 4;
        static final int TRANSACTION_enable = 5;
        static final int TRANSACTION_startDiscovery = 6;
        static final int TRANSACTION_startAdvertising = 7;
        static final int TRANSACTION_getState = 8;
        static final int TRANSACTION_stopSession = 9;
        static final int TRANSACTION_disable = 10;
        static final int TRANSACTION_getName = 11;
        static final int TRANSACTION_close = 12;
        static final int TRANSACTION_reset = 13;

        private static class Proxy implements INearFieldManager {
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
             * The marker lets the reader tell a null from an object. The Stub reads it with
             * readInt before calling the matching CREATOR, so both sides must keep this pairing.
             */
            private static void writeNullable(Parcel data, Parcelable value) {
                if (value != null) {
                    data.writeInt(1);
                    value.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            /**
             * Every method goes through here, and readException rethrows any exception the service
             * reported. data is always recycled here and the reply only on failure; a successful
             * reply belongs to the caller, which must recycle it.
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
             * Reads the single int reply and always recycles it. The boolean methods compare this
             * int with 0, so any non-zero value means true.
             */
            private int callForInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Works like callForInt but for string results, which may be null.
             */
            private String callForString(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                return data;
            }

            /**
             * startSession and stopSession send the same four arguments in the same order, and the
             * Stub reads them in one shared case, so the layout must change for both together.
             */
            private Parcel obtainSession(String deviceType, String deviceId, int sessionId, String url) {
                Parcel data = obtain();
                data.writeString(deviceType);
                data.writeString(deviceId);
                data.writeInt(sessionId);
                data.writeString(url);
                return data;
            }

            /**
             * para is written after the token together with its presence marker, so the service
             * receives null when para is null.
             */
            public int sendData(SendDataPara para) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, para);
                return callForInt(TRANSACTION_sendData, data);
            }

            public int startSession(String deviceType, String deviceId, int sessionId, String url)
                    throws RemoteException {
                return callForInt(TRANSACTION_startSession, obtainSession(deviceType, deviceId, sessionId, url));
            }

            /**
             * getVersion and getName share one Stub case, so both take no arguments and return a
             * string.
             */
            public String getVersion() throws RemoteException {
                return callForString(TRANSACTION_getVersion, obtain());
            }

            public void setOption(String name, int type) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                data.writeInt(type);
                call(TRANSACTION_setOption, data).recycle();
            }

            public boolean enable(String moduleName) throws RemoteException {
                Parcel data = obtain();
                data.writeString(moduleName);
                return callForInt(TRANSACTION_enable, data) != 0;
            }

            /**
             * A null callback is written as a null binder, and on the service side asInterface
             * turns it back into null.
             */
            public boolean startDiscovery(String moduleName, ServiceFilter filter, DiscoveryCallback callback)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeString(moduleName);
                writeNullable(data, filter);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return callForInt(TRANSACTION_startDiscovery, data) != 0;
            }

            /**
             * Mirrors startDiscovery with a ServiceInfo in place of the filter; the Stub decodes
             * it with ServiceInfo.CREATOR.
             */
            public boolean startAdvertising(String moduleName, ServiceInfo serviceInfo, DiscoveryCallback callback)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeString(moduleName);
                writeNullable(data, serviceInfo);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return callForInt(TRANSACTION_startAdvertising, data) != 0;
            }

            public int getState() throws RemoteException {
                return callForInt(TRANSACTION_getState, obtain());
            }

            public int stopSession(String deviceType, String deviceId, int sessionId, String url)
                    throws RemoteException {
                return callForInt(TRANSACTION_stopSession, obtainSession(deviceType, deviceId, sessionId, url));
            }

            /**
             * Sends the id as the only argument. The Stub reads enable and disable in one shared
             * case, so both must keep a single string argument.
             */
            public boolean disable(String uniqueId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(uniqueId);
                return callForInt(TRANSACTION_disable, data) != 0;
            }

            public String getName() throws RemoteException {
                return callForString(TRANSACTION_getName, obtain());
            }

            /**
             * No result is read, but the call still waits for the reply so that a remote exception
             * is rethrown.
             */
            public void close(String uniqueId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(uniqueId);
                call(TRANSACTION_close, data).recycle();
            }

            public void reset(String uniqueId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(uniqueId);
                call(TRANSACTION_reset, data).recycle();
            }
        }

        /**
         * Registers this object under the descriptor so that asInterface can find it without a
         * Proxy in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the in-process object directly, avoiding parceling, when the descriptor is
         * registered locally. Any other non-null binder gets a Proxy, and null gives null.
         */
        public static INearFieldManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof INearFieldManager)) {
                return new Proxy(obj);
            }
            return (INearFieldManager) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Apart from the descriptor query, codes outside 1 to 13 go to Binder's own handling.
         * Every code in range is handled here and answered with true.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_sendData || code > TRANSACTION_reset) {
                return super.onTransact(code, data, reply, flags);
            }
            // One token check covers every case below. A caller that wrote a different descriptor
            // makes it throw before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_sendData: {
                    // The presence marker is read first, and 0 yields a null para for the
                    // implementation.
                    int result = sendData(data.readInt() != 0 ? SendDataPara.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_startSession:
                case TRANSACTION_stopSession: {
                    String deviceType = data.readString();
                    String deviceId = data.readString();
                    int sessionId = data.readInt();
                    String url = data.readString();
                    // The arguments are read into locals before the method is chosen, so both
                    // codes share one read order.
                    int result = code == TRANSACTION_startSession ? startSession(deviceType, deviceId, sessionId, url)
                            : stopSession(deviceType, deviceId, sessionId, url);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_getVersion:
                case TRANSACTION_getName: {
                    String result = code == TRANSACTION_getVersion ? getVersion() : getName();
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_setOption:
                    setOption(data.readString(), data.readInt());
                    // Void methods still write the no-exception header, which the Proxy's
                    // readException consumes.
                    reply.writeNoException();
                    break;
                case TRANSACTION_enable:
                case TRANSACTION_disable: {
                    String name = data.readString();
                    // The boolean is sent back as 1 or 0, which the Proxy turns back into a
                    // boolean with != 0.
                    boolean result = code == TRANSACTION_enable ? enable(name) : disable(name);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_startDiscovery: {
                    String moduleName = data.readString();
                    ServiceFilter filter = data.readInt() != 0 ? ServiceFilter.CREATOR.createFromParcel(data) : null;
                    // A null binder gives a null callback. A binder from another process becomes a
                    // DiscoveryCallback Proxy that the service can call back through.
                    DiscoveryCallback callback = DiscoveryCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = startDiscovery(moduleName, filter, callback);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_startAdvertising: {
                    String moduleName = data.readString();
                    ServiceInfo info = data.readInt() != 0 ? ServiceInfo.CREATOR.createFromParcel(data) : null;
                    DiscoveryCallback callback = DiscoveryCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = startAdvertising(moduleName, info, callback);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_getState: {
                    int result = getState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_close:
                    close(data.readString());
                    reply.writeNoException();
                    break;
                // After the range check only code 13 reaches this branch, so default means reset.
                // Adding a code above 13 needs its own case and a wider range check.
                default:
                    reset(data.readString());
                    reply.writeNoException();
                    break;
            }
            return true;
        }
    }

    int sendData(SendDataPara para) throws RemoteException;

    int startSession(String deviceType, String deviceId, int sessionId, String url) throws RemoteException;

    String getVersion() throws RemoteException;

    void setOption(String name, int type) throws RemoteException;

    boolean enable(String moduleName) throws RemoteException;

    boolean startDiscovery(String moduleName, ServiceFilter filter, DiscoveryCallback callback) throws RemoteException;

    boolean startAdvertising(String moduleName, ServiceInfo serviceInfo, DiscoveryCallback callback)
            throws RemoteException;

    int getState() throws RemoteException;

    int stopSession(String deviceType, String deviceId, int sessionId, String url) throws RemoteException;

    boolean disable(String uniqueId) throws RemoteException;

    String getName() throws RemoteException;

    void close(String uniqueId) throws RemoteException;

    void reset(String uniqueId) throws RemoteException;
}
