/*
 * Client side of a Messenger link to a voice control service found by an intent action.
 * bindServiceInvoked resolves that action to a single service and binds it. On connection the
 * client registers with the service by sending its package name, class name and "connect", with
 * mMessenger as replyTo. The service then pushes MSG_TO_CLIENT messages carrying text under "s"
 * and a MessageBean under "s1". These are offered to the registered listeners, and a "deal" or
 * "nodeal" answer is sent back. mService, isConnect and mContext are the connection state shared
 * by binding, unbinding, message handling and reconnecting.
 */
package com.synenia.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TvVoiceManager {
    /**
     * These what codes carry the same values as the constants in TvVoiceServiceManager; both sides
     * compare against them to tell direction.
     */
    private static final int MSG_FROM_CLIENT = 65537;
    private static final int MSG_TO_CLIENT = 65538;
    private String packageName;
    private Context mContext;
    public static final String TAG;
    private String className;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Filled lazily by getInstance; the constructor is public, so separately created instances can
     * exist next to it.
     */
    static TvVoiceManager mInstance;

    private Messenger mService;
    private boolean isConnect;
    /**
     * Listeners are consulted in registration order, and the first one that claims a message stops
     * the search.
     */
    private ArrayList<OnVoiceMessageEventListener> mOnVoiceMessageEventListener = new ArrayList();
    private Messenger mMessenger = new Messenger(new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TO_CLIENT) {
                Bundle bundle = msg.getData();
                // Setting the class loader lets getParcelable rebuild the MessageBean sent from
                // another process; the default loader of a received Bundle may not know that
                // class.
                bundle.setClassLoader(this.getClass().getClassLoader());
                String text = bundle.getString("s");
                MessageBean messageBean = (MessageBean) bundle.getParcelable("s1");
                Message replyMsg = new Message();
                replyMsg.what = MSG_FROM_CLIENT;
                Bundle replyBundle = new Bundle();
                Log.d(TvVoiceManager.TAG, "handleMessage: 收到" + text + messageBean);
                boolean isDeal = false;
                if (mOnVoiceMessageEventListener != null) {
                    for (OnVoiceMessageEventListener listener : mOnVoiceMessageEventListener) {
                        // Example: listeners A, B and C where A returns false and B returns true,
                        // so C is never called and the reply is "deal"; with no listeners isDeal
                        // stays false and the reply is "nodeal".
                        isDeal = listener.onMessage(text, messageBean);
                        if (isDeal) {
                            break;
                        }
                    }
                    // The key is the value of TvVoiceServiceManager.deal, which is the same key
                    // the service reads when counting replies.
                    replyBundle.putString(TvVoiceServiceManager.deal, isDeal ? TvVoiceServiceManager.deal : TvVoiceServiceManager.nodeal);//处理了，处理了这段话
                } else {
                    replyBundle.putString(TvVoiceServiceManager.deal, TvVoiceServiceManager.nodeal);//没处理
                }
                replyMsg.setData(replyBundle);
                // When the link is down the reply is built but dropped, and the service gets no
                // answer for this message.
                if (isConnect) {
                    try {
                        mService.send(replyMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            super.handleMessage(msg);
        }
    });
    private ServiceConnection mConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returned by the service is wrapped so that Message objects can be sent to
            // its handler.
            mService = new Messenger(service);
            isConnect = true;
            Log.d(TAG, "onServiceConnected: ");
            Message msg = new Message();
            msg.what = MSG_FROM_CLIENT;
            Bundle data = new Bundle();
            data.putString("packageName", packageName);
            data.putString("className", className);
            data.putString("connect", "connect");
            msg.setData(data);
            // replyTo hands the service this client's Messenger; the service stores it and uses it
            // as the address for later MSG_TO_CLIENT messages.
            msg.replyTo = mMessenger;
            if (isConnect) {
                try {
                    mService.send(msg);
                    Log.d(TAG, "onServiceConnected: 往服务端发送消息");
                } catch (RemoteException e) {
                    Log.d(TAG, "onServiceConnected: 发送出现异常" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: ");
            // unbindService nulls mContext before unbinding, so a non-null context here means the
            // link was lost without being unbound, and the client binds again with it.
            if (mContext != null) {
                Log.d(TAG, "onServiceDisconnected: bindServiceInvoked");
                bindServiceInvoked(mContext);
            } else {
                mService = null;
                isConnect = false;
                mContext = null;
            }
        }
    };

    static {
        TAG = "TvVoiceManager";
    }

    /**
     * Sends "disconnect" so the service removes this client's replyTo, then clears the shared
     * state before unbinding. Because mContext is already null, a later onServiceDisconnected does
     * not try to rebind.
     */
    public void unbindService(Context context) {
        // Tells the service to drop this client, as onServiceDisconnected is not called on unbind.
        if (isConnect) {
            Message msg = new Message();
            msg.what = MSG_FROM_CLIENT;
            Bundle data = new Bundle();
            data.putString("connect", "disconnect");
            msg.setData(data);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mService = null;
        isConnect = false;
        mContext = null;
        context.unbindService(mConn);
    }

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static TvVoiceManager getInstance() {
        if (mInstance == null) {
            synchronized (TvVoiceManager.class) {
                if (mInstance == null) {
                    mInstance = new TvVoiceManager();
                }
            }
        }
        return mInstance;
    }

    public TvVoiceManager() {

    }

    /**
     * Binds the service that resolves the voice control action, with flag value 1, which is
     * Context.BIND_AUTO_CREATE. Any exception, including one from a null intent when resolution
     * fails, is only logged, and mContext is then left unchanged.
     */
    public void bindServiceInvoked(Context context) {
        try {
            // Overwrites any value given earlier through setPackageName, so the registration
            // message always carries the calling context's package.
            packageName = context.getPackageName();
            Log.d(TAG, "bindServiceInvoked: ");
            Intent intent = new Intent("android.intent.action.CONTROL.VOICE");
            intent = createExplicitFromImplicitIntent(context, intent);
            context.bindService(intent, mConn, 1);
            mContext = context;
        } catch (Exception e) {
            Log.d(TAG, "bindServiceInvoked: Exception " + e.getMessage());
        }

    }

    /**
     * Returns an explicit copy of the intent only when exactly one service matches. Zero matches
     * or two or more give null.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo != null && resolveInfo.size() == 1) {
            ResolveInfo serviceInfo = (ResolveInfo) resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            Log.d(TAG, "createExplicitFromImplicitIntent: " + packageName);
            ComponentName component = new ComponentName(packageName, className);
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            return explicitIntent;
        } else {
            return null;
        }
    }

    /**
     * Always returns true. The list allows duplicates, so a listener added twice can be asked
     * twice for the same message.
     */
    public boolean registerOnVoiceMessageEventListener(OnVoiceMessageEventListener event) {
        mOnVoiceMessageEventListener.add(event);
        return true;
    }

    /**
     * Removes one occurrence, and returns true even if the listener was not registered.
     */
    public boolean unregisterOnVoiceMessageEventListener(OnVoiceMessageEventListener event) {
        mOnVoiceMessageEventListener.remove(event);
        return true;
    }

    /**
     * Return true to claim a message; this stops later listeners from being asked, and the service
     * is told "deal".
     */
    public interface OnVoiceMessageEventListener {
        boolean onMessage(String text, MessageBean messageBean);
    }
}
