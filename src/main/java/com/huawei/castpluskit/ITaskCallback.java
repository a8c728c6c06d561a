/*
 * Defines a Binder callback with one method that reports an integer event type plus a string
 * payload and returns a boolean. A caller holding an IBinder goes through Stub.asInterface, which
 * returns the in-process implementation when there is one and otherwise a Proxy. The Proxy writes
 * the two arguments into a Parcel, performs transaction 1 synchronously and decodes an int reply
 * as the boolean. On the receiving side, Stub.onTransact checks the interface token, reads the
 * arguments in the same order, calls the implementation and writes the result back.
 */
package com.huawei.castpluskit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskCallback extends IInterface
{
    public static abstract class Stub extends Binder implements com.huawei.castpluskit.ITaskCallback
    {
        /**
         * The proxy writes this string as the interface token and enforceInterface checks it on
         * the receiving side, so both ends must use the same value or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.huawei.castpluskit.ITaskCallback";

        /**
         * Code 1 is the value of IBinder.FIRST_CALL_TRANSACTION, the first code available for
         * interface methods.
         */
        static final int TRANSACTION_onEvent = 1;

        private static class Proxy implements com.huawei.castpluskit.ITaskCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean onEvent(int eventType, String eventData)
                    throws RemoteException {
                // Both parcels come from the pool and are returned in the finally block, even when
                // transact or readException throws.
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();
                boolean res;
                try
                {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeInt(eventType);
                    dataParcel.writeString(eventData);
                    // Flags 0 makes this a blocking two-way call, so the calling thread waits
                    // until the remote onEvent has returned.
                    this.mRemote.transact(TRANSACTION_onEvent, dataParcel, replyParcel, 0);
                    // If the remote side wrote an exception instead of a result, readException
                    // rethrows it here before any result is read.
                    replyParcel.readException();
                    // Any nonzero int decodes as true, which matches the 1 or 0 that onTransact
                    // writes.
                    res = replyParcel.readInt() != 0 ? true : false;
                    return res;
                }
                finally
                {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }
        }
        public Stub()
        {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // return it directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ITaskCallback asInterface(IBinder binder)
        {
            if (binder == null) {
                return null;
            }
            // A same-process stub is returned as is and skips marshalling; anything else is
            // wrapped in a Proxy.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof ITaskCallback))) {
                return (ITaskCallback)localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_onEvent) {
                // enforceInterface consumes the token written by writeInterfaceToken, so the reads
                // that follow start at eventType.
                data.enforceInterface(DESCRIPTOR);
                boolean result = onEvent(data.readInt(), data.readString());
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // INTERFACE_TRANSACTION
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Other codes go to Binder's default handling, which returns false for codes it does
            // not know.
            return super.onTransact(code, data, reply, flags);
        }
    }

    public abstract boolean onEvent(int eventType, String eventData)
            throws RemoteException;
}
