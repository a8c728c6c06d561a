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

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int i1) throws RemoteException {
            switch (i) {
                default:
                    return super.onTransact(i, parcel, parcel1, i1);
                case IBinder.FIRST_CALL_TRANSACTION:
                    // The caller must have written the same descriptor first, or this throws
                    // before any argument is read.
                    parcel.enforceInterface(DESCRIPTOR);
                    Event event = null;
                    if (parcel.readInt() != 0) {
                        // A zero int marks a null Event, so the listener must accept null; any
                        // other value means the Event's fields follow in the parcel.
                        event = Event.CREATOR.createFromParcel(parcel);
                    }
                    boolean result = onEvent(event);

                    // The no-exception header goes before the result so that the proxy side can
                    // read the reply in order.
                    parcel1.writeNoException();
                    parcel1.writeInt(result ? 1 : 0);
                    return true;
                case INTERFACE_TRANSACTION:
                    parcel1.writeString(DESCRIPTOR);
                    return true;
            }
        }
    }
}
