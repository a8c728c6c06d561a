/*
 * Defines a Binder interface for delivering Event objects to a listener that may live in another
 * process, together with a stub that unmarshals incoming calls. The stub's onTransact checks the
 * interface token, reads a presence flag and an optional Event, calls onEvent, then writes a
 * no-exception header and the boolean result as an int.
 */
package com.huawei.connection.nearby;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EventListener extends IInterface {

    /**
     * 事件回调
     *
     * @param event 事件携带的信息
     * @return 处理结果
     * @throws RemoteException 远程调用失败
     */
    boolean onEvent(Event event) throws RemoteException;

    /**
     * EventListener stub.
     */
    abstract class EventListenerStub extends Binder implements EventListener {

        private static final String DESCRIPTOR = "com.huawei.connection.nearby.IEventListener";

        public EventListenerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case IBinder.FIRST_CALL_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    Event event = null;
                    // A zero flag means the caller sent no Event, so onEvent receives null.
                    if (data.readInt() != 0) {
                        event = Event.CREATOR.createFromParcel(data);
                    }
                    boolean result = onEvent(event);

                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                // Answers the descriptor query so a caller can check which interface this binder
                // implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
        }
    }
}
