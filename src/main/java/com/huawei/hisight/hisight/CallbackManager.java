/*
 * Delivers connection and display events to remote IEventListener clients. postEvent and
 * postDisplayEvent only pack their arguments into a Message for a private HandlerThread, so
 * posting callers don't wait on remote clients. CallbackHandler unpacks each message on that
 * thread and broadcasts it to every registered listener. Registration and broadcasting lock the
 * same RemoteCallbackList, so the set of listeners does not change mid-broadcast.
 */
package com.huawei.hisight.hisight;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.castpluskit.DisplayInfo;
import com.huawei.castpluskit.Event;
import com.huawei.castpluskit.IEventListener;
import com.huawei.hisight.common.Logger;

public class CallbackManager {
    /**
     * Binder listeners; RemoteCallbackList drops an entry when its process dies.
     */
    private final RemoteCallbackList<IEventListener> callbacks;

    private CallbackHandler handler;

    public CallbackManager() {
        this.callbacks = new RemoteCallbackList<>();
        HandlerThread t = new HandlerThread("CallbackHandler");
        t.start();
        this.handler = new CallbackHandler(t.getLooper());
    }

    /**
     * sessionId is not used here, so each registered listener receives the events of every
     * session.
     */
    private void notifyDisplayEvent(int sessionId, int eventId, DisplayInfo info) {
        synchronized (callbacks) {
            Logger.debug("HiSight-CallbackManager", "onEventUpdate eventId=" + eventId);
            // beginBroadcast fixes the count for this pass; each listener call is wrapped so that
            // one failing client does not stop delivery to the others.
            int N = this.callbacks.beginBroadcast();
            Log.d("HiSight-CallbackManager", "RemoteCallbackList N: " + N);
            if (N <= 0) {
                return;
            }
            for (int j = 0; j < N; j++) {
                try {
                    this.callbacks.getBroadcastItem(j).onDisplayEvent(eventId, info);
                } catch (RemoteException | RuntimeException e) {
                    Log.e("HiSight-CallbackManager", "RemoteCallbackList RemoteException: " + e.getMessage());
                }
            }
            this.callbacks.finishBroadcast();
        }
    }

    private void notifyEvent(int sessionId, Event event) {
        synchronized (callbacks) {
            Logger.debug("HiSight-CallbackManager", "onEventUpdate " + event);
            int N = this.callbacks.beginBroadcast();
            Log.d("HiSight-CallbackManager", "RemoteCallbackList N: " + N);
            if (N <= 0) {
                return;
            }
            for (int j = 0; j < N; j++) {
                try {
                    this.callbacks.getBroadcastItem(j).onEvent(event);
                } catch (RemoteException | RuntimeException e) {
                    Log.e("HiSight-CallbackManager", "RemoteCallbackList RemoteException: " + e.getMessage());
                }
            }
            this.callbacks.finishBroadcast();
        }
    }

    /**
     * Code 1 layout: sessionId in arg1, eventId in arg2, and the DisplayInfo in obj;
     * CallbackHandler reads exactly these fields.
     */
    public void postDisplayEvent(int sessionId, int eventId, DisplayInfo info) {
        Message message = this.handler.obtainMessage();
        message.what = 1;
        message.arg1 = sessionId;
        message.arg2 = eventId;
        message.obj = info;
        message.sendToTarget();
        Logger.debug("HiSight-CallbackManager", "onEventUpdate eventId = " + eventId + ", pid " + sessionId);
    }

    /**
     * Code 0 layout: sessionId in arg1 and the Event in obj; arg2 is left unset.
     */
    public void postEvent(int sessionId, Event event) {
        Message message = this.handler.obtainMessage();
        message.what = 0;
        message.arg1 = sessionId;
        message.obj = event;
        message.sendToTarget();
        Logger.debug("HiSight-CallbackManager", "onEventUpdate " + event + " pid " + sessionId);
    }

    public void registerCallback(IEventListener listener) {
        synchronized (this.callbacks) {
            this.callbacks.register(listener);
            Logger.debug("HiSight-CallbackManager", "addNewCallback. " + listener);
        }
    }

    public void unregisterCallback(IEventListener listener) {
        synchronized (this.callbacks) {
            this.callbacks.unregister(listener);
            Logger.debug("HiSight-CallbackManager", "removeScanCallback. " + listener);
        }
    }

    private class CallbackHandler extends Handler {
        CallbackHandler(Looper looper) {
            super(looper);
        }

        /**
         * The casts depend on the codes set by the two post methods, and any other code is
         * ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            Logger.debug("HiSight-CallbackManager", "msg id: " + msg.what);
            switch (msg.what) {
                case 0:
                    CallbackManager.this.notifyEvent(msg.arg1, ((Event) msg.obj));
                    break;
                case 1:
                    CallbackManager.this.notifyDisplayEvent(msg.arg1, msg.arg2, ((DisplayInfo) msg.obj));
                    break;
                default:
                    break;
            }
        }
    }
}
