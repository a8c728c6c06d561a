/*
 * Delivers audio/video sync events to remote IAvSyncCallback clients without blocking the caller.
 * sendEvent packs an event type and a long array into a Bundle and posts it to a handler that runs
 * on a HandlerThread started in the constructor. That handler checks the Bundle and calls
 * broadcastEvent, which calls writeData on each registered client. Registration, unregistration,
 * destroy and the broadcast all synchronize on the callback list, so a broadcast never runs while
 * the list is being changed or killed.
 */
package com.huawei.hisight.hisight.media.decoder.timing;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.huawei.castpluskit.IAvSyncCallback;
import com.huawei.hisight.common.Logger;

/**
 * class to sync audio/video callbacks
 */
public class AvSyncCallbackManager implements SyncCallback {
    private static final String TAG = "HiSight-M-AvCallback";
    private static final String BUNDLE_KEY_EVENT_TYPE = "KEY_EVENT_TYPE";
    private static final String BUNDLE_KEY_EVENT_DATA = "KEY_LONG_ARRAY";
    /**
     * The only message code the handler acts on; messages with any other what value are ignored.
     */
    private static final int SEND_EVENT = 0;
    /**
     * Holds the registered remote clients; RemoteCallbackList also drops a client whose process
     * dies, so dead binders need no manual cleanup.
     */
    private final RemoteCallbackList<IAvSyncCallback> callbacks =
            new RemoteCallbackList<>();
    private final CallbackHandler handler;

    /**
     * construct the manager and start its handler thread
     */
    public AvSyncCallbackManager() {
        HandlerThread thread = new HandlerThread("MsdpAvSyncCallbackManager");
        thread.start();
        // The handler is bound to the new thread's looper, so every broadcast runs there and not
        // on the thread that calls sendEvent.
        handler = new CallbackHandler(thread.getLooper());
    }

    private class CallbackHandler extends Handler {
        CallbackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEND_EVENT) {
                try {
                    Bundle data = msg.getData();
                    if (data == null) {
                        Logger.debug(TAG, "msg.getData() return null bundle");
                        return;
                    }
                    // Each missing key ends handling with an error log, so a partial event is
                    // never broadcast.
                    if (!data.containsKey(BUNDLE_KEY_EVENT_TYPE)) {
                        Logger.error(TAG, "SEND_EVENT in, but unable to get KEY_EVENT_TYPE");
                        return;
                    }
                    int eventType = data.getInt(BUNDLE_KEY_EVENT_TYPE);
                    if (!data.containsKey(BUNDLE_KEY_EVENT_DATA)) {
                        Logger.error(TAG, "SEND_EVENT in, but unable to get getLongArray");
                        return;
                    }
                    long[] buffers = data.getLongArray(BUNDLE_KEY_EVENT_DATA);
                    broadcastEvent(eventType, buffers);
                } catch (IndexOutOfBoundsException e) {
                    Logger.error(TAG, "ERROR : IndexOutOfBoundsException " + e.toString());
                }
            }
        }
    }

    /**
     * destroy the remote callback
     */
    public void destroy() {
        Logger.debug(TAG, "destroy");
        synchronized (callbacks) {
            // After kill, all clients are unregistered and later register calls fail, so this
            // manager cannot be reused.
            callbacks.kill();
        }
    }

    private void broadcastEvent(int eventType, long[] buffers) {
        int numCallbacks;
        synchronized (callbacks) {
            // Broadcast to all clients
            numCallbacks = callbacks.beginBroadcast();
            // With no clients there is nothing to deliver.
            if (numCallbacks <= 0) {
                return;
            }
            Logger.debug(TAG, "onEventUpdateCallback, CallbackListNum is " + numCallbacks);
            for (int i = 0; i < numCallbacks; i++) {
                try {
                    IAvSyncCallback callback = callbacks.getBroadcastItem(i);
                    callback.writeData(eventType, buffers);
                } catch (RemoteException | RuntimeException e) {
                    Logger.error(TAG, "ERROR : RemoteCallbackList RemoteException : "
                            + e.getMessage());
                }
            }
            // Ends the broadcast that beginBroadcast opened and releases its snapshot of the
            // clients.
            callbacks.finishBroadcast();
        }
    }

    /**
     * Give an audio/video synchronisation event
     *
     * @param eventType event type
     * @param buffers event data
     */
    public void sendEvent(int eventType, long[] buffers) {
        // A null array is rejected here, before posting, because a null value stored under the
        // data key would pass the handler's containsKey check and be broadcast.
        if (buffers == null) {
            Logger.error(TAG, "ERROR : onEventUpdate with null buffers");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_EVENT_TYPE, eventType);
        bundle.putLongArray(BUNDLE_KEY_EVENT_DATA, buffers);
        Message msg = handler.obtainMessage();
        msg.what = SEND_EVENT;
        msg.setData(bundle);
        // Posting returns at once; the binder calls happen later on the handler thread, in the
        // order the events were sent.
        msg.sendToTarget();
    }

    /**
     * Register a new sync callback
     *
     * @param callback IAvSyncCallback
     */
    public void registerCallback(IAvSyncCallback callback) {
        synchronized (callbacks) {
            callbacks.register(callback);
            Logger.debug(TAG, "addNewCallback : " + callback);
        }
    }

    /**
     * Unregister a sync callback
     *
     * @param callback IAvSyncCallback
     */
    public void unregisterCallback(IAvSyncCallback callback) {
        synchronized (callbacks) {
            callbacks.unregister(callback);
            Logger.debug(TAG, "removeScanCallback : " + callback);
        }
    }
}
