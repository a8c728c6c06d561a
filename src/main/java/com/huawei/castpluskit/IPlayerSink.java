/*
 * Defines the sink's remote API and its hand-written Binder plumbing. A client wraps the service
 * IBinder with Stub.asInterface and gets either the local Stub itself or a Proxy. Each Proxy
 * method writes the interface token and its arguments, sends one transaction and decodes the
 * reply. On the service side, onTransact checks the code range and token, reads the same arguments
 * in the same order, calls the abstract method, then writes a no-exception header and the result.
 * Both sides share the TRANSACTION_ numbers and DESCRIPTOR, so a change on one side has to be
 * mirrored on the other.
 */
package com.huawei.castpluskit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

/**
 * Binder interface of PlayerSinkService, the Cast+ sink control API. Transaction codes follow the
 * order of the TRANSACTION_ constants; the proxy's writes and onTransact's reads must keep the
 * same argument order. A nullable Parcelable argument is preceded by a 1 or 0 presence marker, and
 * a boolean result travels as an int.
 */
public interface IPlayerSink extends IInterface {
    /**
     * Service implementations extend Stub and fill in the interface methods. The constructor
     * registers the instance under DESCRIPTOR, so in-process callers reach it directly without
     * parceling.
     */
    public static abstract class Stub extends Binder implements IPlayerSink {
        /**
         * The proxy writes this first into every request and enforceInterface checks it, so a
         * transaction built for another interface is rejected. It is also the answer to
         * INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.huawei.castpluskit.IPlayerSink";
        /**
         * Codes run without gaps from 1 to 22. onTransact uses the first and last as its bounds,
         * so appending a method with code 23 also means raising the upper bound check there.
         */
        static final int TRANSACTION_setSinkPlayerParameters = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;
        static final int TRANSACTION_connectDevice = 4;
        static final int TRANSACTION_disconnectDevice = 5;
        static final int TRANSACTION_sendRemoteCtrlEvent = 6;
        static final int TRANSACTION_getIsSupportRemoteCtrl = 7;
        static final int TRANSACTION_sendKeyEvent = 8;
        static final int TRANSACTION_sendMotionEvent = 9;
        static final int TRANSACTION_setHiSightSurface = 10;
        static final int TRANSACTION_recordLog = 11;
        static final int TRANSACTION_setAuthMode = 12;
        static final int TRANSACTION_setConnectRequestChooseResult = 13;
        static final int TRANSACTION_setDiscoverable = 14;
        static final int TRANSACTION_addAvSyncCallback = 15;
        static final int TRANSACTION_removeAvSyncCallback = 16;
        static final int TRANSACTION_readAvSyncData = 17;
        static final int TRANSACTION_writeAvSyncData = 18;
        static final int TRANSACTION_play = 19;
        static final int TRANSACTION_pause = 20;
        static final int TRANSACTION_setRemoteCtrlEventProcessor = 21;
        static final int TRANSACTION_setCapability = 22;

        private static class Proxy implements IPlayerSink {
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
             * Writes the 1 or 0 marker that Stub.readNullable checks before calling the creator,
             * so both sides agree on nulls. Flags 0 means the value is written without
             * PARCELABLE_WRITE_RETURN_VALUE.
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
             * Owns both parcels. data is always recycled here, while reply is recycled on failure
             * but handed back on success, and the caller must then recycle it. readException
             * rethrows an exception the service wrote into the reply in place of a result.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes this a two-way call that blocks until the service has written
                    // its reply.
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
             * Reads the int written by Stub.reply, where any nonzero value counts as true, and
             * recycles the reply even if the read throws.
             */
            private boolean callForBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Every request begins with the interface token that enforceInterface checks on the
             * service side.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                return data;
            }

            /**
             * The four ints go out as width, height, x, y; onTransact reads them back in that
             * order.
             */
            public boolean setSinkPlayerParameters(int winWidth, int winHeight, int winX, int winY)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeInt(winWidth);
                data.writeInt(winHeight);
                data.writeInt(winX);
                data.writeInt(winY);
                return callForBoolean(TRANSACTION_setSinkPlayerParameters, data);
            }

            public boolean registerCallback(IEventListener listener) throws RemoteException {
                Parcel data = obtain();
                // A null listener is written as a null binder rather than dereferenced.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return callForBoolean(TRANSACTION_registerCallback, data);
            }

            public boolean unregisterCallback(IEventListener listener) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return callForBoolean(TRANSACTION_unregisterCallback, data);
            }

            public boolean connectDevice(ProjectionDevice device) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, device);
                return callForBoolean(TRANSACTION_connectDevice, data);
            }

            public boolean disconnectDevice(String deviceId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(deviceId);
                return callForBoolean(TRANSACTION_disconnectDevice, data);
            }

            public boolean sendRemoteCtrlEvent(RemoteCtrlEvent event) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, event);
                return callForBoolean(TRANSACTION_sendRemoteCtrlEvent, data);
            }

            public boolean getIsSupportRemoteCtrl() throws RemoteException {
                // The request holds only the interface token, so obtain() is passed straight in
                // and call recycles it.
                return callForBoolean(TRANSACTION_getIsSupportRemoteCtrl, obtain());
            }

            public boolean sendKeyEvent(KeyEvent event) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, event);
                return callForBoolean(TRANSACTION_sendKeyEvent, data);
            }

            public boolean sendMotionEvent(MotionEvent event) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, event);
                return callForBoolean(TRANSACTION_sendMotionEvent, data);
            }

            public boolean setHiSightSurface(Surface surface) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, surface);
                return callForBoolean(TRANSACTION_setHiSightSurface, data);
            }

            public boolean recordLog(boolean enable) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(enable ? 1 : 0);
                return callForBoolean(TRANSACTION_recordLog, data);
            }

            public boolean setAuthMode(AuthInfo authInfo) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, authInfo);
                return callForBoolean(TRANSACTION_setAuthMode, data);
            }

            public boolean setConnectRequestChooseResult(ConnectRequestChoice choice) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, choice);
                return callForBoolean(TRANSACTION_setConnectRequestChooseResult, data);
            }

            /**
             * The flag goes first as an int, then the marker and device info; onTransact reads
             * them in the same sequence.
             */
            public boolean setDiscoverable(boolean discoverable, DeviceInfo deviceInfo) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(discoverable ? 1 : 0);
                writeNullable(data, deviceInfo);
                return callForBoolean(TRANSACTION_setDiscoverable, data);
            }

            public boolean addAvSyncCallback(IAvSyncCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return callForBoolean(TRANSACTION_addAvSyncCallback, data);
            }

            public boolean removeAvSyncCallback(IAvSyncCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return callForBoolean(TRANSACTION_removeAvSyncCallback, data);
            }

            /**
             * The reply carries an array rather than a boolean, so this uses call directly.
             * createLongArray reads the length prefix that writeLongArray wrote, and the reply is
             * recycled in finally.
             */
            public long[] readAvSyncData(int playerId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(playerId);
                Parcel reply = call(TRANSACTION_readAvSyncData, data);
                try {
                    return reply.createLongArray();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Player id first, then the array with its length prefix.
             */
            public boolean writeAvSyncData(int playerId, long[] values) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(playerId);
                data.writeLongArray(values);
                return callForBoolean(TRANSACTION_writeAvSyncData, data);
            }

            public boolean play(TrackControl trackControl) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, trackControl);
                return callForBoolean(TRANSACTION_play, data);
            }

            public boolean pause(TrackControl trackControl) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, trackControl);
                return callForBoolean(TRANSACTION_pause, data);
            }

            /**
             * The only void method: the reply holds just the exception header, so it is recycled
             * unread once call has checked it.
             */
            public void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor processor) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(processor != null ? processor.asBinder() : null);
                call(TRANSACTION_setRemoteCtrlEventProcessor, data).recycle();
            }

            public boolean setCapability(HiSightCapability capability) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, capability);
                return callForBoolean(TRANSACTION_setCapability, data);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. When the binder belongs to a Stub in this process, the Stub
         * itself is returned, so calls skip parceling; otherwise the binder is wrapped in a Proxy.
         */
        public static IPlayerSink asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when attachInterface ran for DESCRIPTOR in this process.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IPlayerSink)) {
                return new Proxy(obj);
            }
            return (IPlayerSink) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Mirror of Proxy.writeNullable: a 0 marker yields null without touching the creator.
         */
        private static <T> T readNullable(Parcel data, Parcelable.Creator<T> creator) {
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }

        /**
         * Writes the no-exception header that Proxy's readException expects, then the boolean as
         * an int. It always returns true to mark the transaction as handled.
         */
        private static boolean reply(Parcel reply, boolean result) {
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before enforceInterface because this system query carries no interface
            // token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 22 fall through to Binder's own handling.
            if (code < TRANSACTION_setSinkPlayerParameters || code > TRANSACTION_setCapability) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token does not match DESCRIPTOR, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setSinkPlayerParameters:
                    // Java evaluates arguments left to right, so the four reads match the proxy's
                    // order: width, height, x, y.
                    return reply(reply, setSinkPlayerParameters(data.readInt(), data.readInt(), data.readInt(),
                            data.readInt()));
                case TRANSACTION_registerCallback:
                    return reply(reply, registerCallback(IEventListener.Stub.asInterface(data.readStrongBinder())));
                case TRANSACTION_unregisterCallback:
                    return reply(reply, unregisterCallback(IEventListener.Stub.asInterface(data.readStrongBinder())));
                case TRANSACTION_connectDevice:
                    return reply(reply, connectDevice(readNullable(data, ProjectionDevice.CREATOR)));
                case TRANSACTION_disconnectDevice:
                    return reply(reply, disconnectDevice(data.readString()));
                case TRANSACTION_sendRemoteCtrlEvent:
                    return reply(reply, sendRemoteCtrlEvent(readNullable(data, RemoteCtrlEvent.CREATOR)));
                case TRANSACTION_getIsSupportRemoteCtrl:
                    return reply(reply, getIsSupportRemoteCtrl());
                case TRANSACTION_sendKeyEvent:
                    return reply(reply, sendKeyEvent(readNullable(data, KeyEvent.CREATOR)));
                case TRANSACTION_sendMotionEvent:
                    return reply(reply, sendMotionEvent(readNullable(data, MotionEvent.CREATOR)));
                case TRANSACTION_setHiSightSurface:
                    return reply(reply, setHiSightSurface(readNullable(data, Surface.CREATOR)));
                case TRANSACTION_recordLog:
                    return reply(reply, recordLog(data.readInt() != 0));
                case TRANSACTION_setAuthMode:
                    return reply(reply, setAuthMode(readNullable(data, AuthInfo.CREATOR)));
                case TRANSACTION_setConnectRequestChooseResult:
                    return reply(reply, setConnectRequestChooseResult(readNullable(data, ConnectRequestChoice.CREATOR)));
                case TRANSACTION_setDiscoverable:
                    // The flag is read before the nullable DeviceInfo, matching the order the
                    // proxy wrote them.
                    boolean discoverable = data.readInt() != 0;
                    return reply(reply, setDiscoverable(discoverable, readNullable(data, DeviceInfo.CREATOR)));
                case TRANSACTION_addAvSyncCallback:
                    return reply(reply, addAvSyncCallback(IAvSyncCallback.Stub.asInterface(data.readStrongBinder())));
                case TRANSACTION_removeAvSyncCallback:
                    return reply(reply, removeAvSyncCallback(IAvSyncCallback.Stub.asInterface(data.readStrongBinder())));
                case TRANSACTION_readAvSyncData:
                    // The reply is built by hand because the result is a long array, not a
                    // boolean. A null array is written as length -1 and createLongArray turns that
                    // back into null.
                    long[] result = readAvSyncData(data.readInt());
                    reply.writeNoException();
                    reply.writeLongArray(result);
                    return true;
                case TRANSACTION_writeAvSyncData:
                    // The player id is read into a local first, so it is consumed before the
                    // array.
                    int playerId = data.readInt();
                    return reply(reply, writeAvSyncData(playerId, data.createLongArray()));
                case TRANSACTION_play:
                    return reply(reply, play(readNullable(data, TrackControl.CREATOR)));
                case TRANSACTION_pause:
                    return reply(reply, pause(readNullable(data, TrackControl.CREATOR)));
                // Only the exception header is written, matching the proxy, which recycles the
                // reply unread.
                case TRANSACTION_setRemoteCtrlEventProcessor:
                    setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    // Reached only for code 22: the range check has already sent every other value
                    // elsewhere, and codes 1 to 21 have their own cases.
                    return reply(reply, setCapability(readNullable(data, HiSightCapability.CREATOR)));
            }
        }
    }

    boolean setSinkPlayerParameters(int winWidth, int winHeight, int winX, int winY) throws RemoteException;

    boolean registerCallback(IEventListener listener) throws RemoteException;

    boolean unregisterCallback(IEventListener listener) throws RemoteException;

    boolean connectDevice(ProjectionDevice device) throws RemoteException;

    boolean disconnectDevice(String deviceId) throws RemoteException;

    boolean sendRemoteCtrlEvent(RemoteCtrlEvent event) throws RemoteException;

    boolean getIsSupportRemoteCtrl() throws RemoteException;

    boolean sendKeyEvent(KeyEvent event) throws RemoteException;

    boolean sendMotionEvent(MotionEvent event) throws RemoteException;

    boolean setHiSightSurface(Surface surface) throws RemoteException;

    boolean recordLog(boolean enable) throws RemoteException;

    boolean setAuthMode(AuthInfo authInfo) throws RemoteException;

    boolean setConnectRequestChooseResult(ConnectRequestChoice choice) throws RemoteException;

    boolean setDiscoverable(boolean discoverable, DeviceInfo deviceInfo) throws RemoteException;

    boolean addAvSyncCallback(IAvSyncCallback callback) throws RemoteException;

    boolean removeAvSyncCallback(IAvSyncCallback callback) throws RemoteException;

    /**
     * Returns whatever array the service produced, which can be null.
     */
    long[] readAvSyncData(int playerId) throws RemoteException;

    boolean writeAvSyncData(int playerId, long[] values) throws RemoteException;

    boolean play(TrackControl trackControl) throws RemoteException;

    boolean pause(TrackControl trackControl) throws RemoteException;

    /**
     * Declared void, so only the exception header crosses back.
     */
    void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor processor) throws RemoteException;

    boolean setCapability(HiSightCapability capability) throws RemoteException;
}
