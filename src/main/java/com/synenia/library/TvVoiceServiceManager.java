/*
 * Service side of the voice Messenger link. The handler behind mMessenger keeps a list of client
 * Messengers, adding on "connect" and removing on "disconnect". Any other client message carrying
 * a "deal" value is treated as a reply and passed to the IDealMessageListener. setMessage
 * broadcasts a text and MessageBean to every registered client and drops clients whose send fails.
 * It reports "not dealt" at once if no clients remain. msgToClient is the last message received
 * from a client and is reused as the broadcast carrier.
 */
package com.synenia.library;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Queue;

public class TvVoiceServiceManager {
    private static final int MSG_FROM_CLIENT = 65537;
    private static final int MSG_TO_CLIENT = 65538;
    public static final String TAG;
    public static final String VOICE_SERVICE_BOOT = "android.intent.action.CONTROL.SERVICE.BOOT";
    public static final String deal = "deal";
    public static final String nodeal = "nodeal";
    private Queue<Messenger> downloadList;
    private IDealMessageListener mDealMessageListener;

    private MessageBean messageBean;

    Message msgToClient;
    String lastText;
    MessageBean lastVoiceBean;

    private boolean isLoop = true;

    /**
     * Reset on each setMessage call; sendCount counts successful sends and backDealCount counts
     * replies, and both are only logged.
     */
    int sendCount = 0;
    int backDealCount = 0;

    static {
        TAG = "TvVoiceServiceManager";
    }

    /**
     * Always returns false. The outcome arrives later through onDeal, once per client reply. For
     * example, with two clients connected, one broadcast can give two onDeal calls.
     */
    public boolean setMessage(String text, MessageBean voiceBean) {
        sendCount = 0;
        backDealCount = 0;
        lastText = text;
        lastVoiceBean = voiceBean;
        isLoop = true;
        // Replies are reported with whatever messageBean holds when they arrive, so a late reply
        // to an earlier broadcast carries the newer bean.
        messageBean = voiceBean;
        for (Messenger messenger : mMessengerClient) {
            if (!isLoop) {
                break;
            }
            Bundle bundle = new Bundle();
            bundle.putString("s", lastText);
            bundle.putParcelable("s1", voiceBean);
            // Clients are only added by a received "connect" message, and every received message
            // first sets msgToClient, so the loop body never runs while msgToClient is still null.
            msgToClient.setData(bundle);
            msgToClient.what = MSG_TO_CLIENT;
            try {
                //发消息给客户端，处理此消息，并返回消息处理结果（处理）
                synchronized (this) {
                    Log.d(TAG, "run: send(msgToClient)");
                    sendCount++;
                    messenger.send(msgToClient);
                }
            } catch (RemoteException e) {
                // A failed send is taken back out of the count, and its client is marked for
                // removal after the loop.
                sendCount--;
                Log.d(TAG, "run: send  RemoteException");
                mExceptionClient.add(messenger);
                e.printStackTrace();
            }
        }
        // Removal happens after the broadcast loop, because removing from mMessengerClient inside
        // its own for-each would throw ConcurrentModificationException.
        for (Messenger messenger : mExceptionClient) {
            mMessengerClient.remove(messenger);
        }
        mExceptionClient.clear();
        Log.d(TAG, "setMessage mMessengerClient.size" + (mMessengerClient.size() <= 0));
        // Fires only when no client is left to answer; otherwise results come from replies handled
        // in mMessenger.
        if (mMessengerClient.size() <= 0 && mDealMessageListener != null) {
            mDealMessageListener.onDeal(false, messageBean);
        }
        return false;
    }


    private ArrayList<Messenger> mMessengerClient = new ArrayList();
    private ArrayList<Messenger> mExceptionClient = new ArrayList();

    /*
     * Messenger mMessenger 的作用分为两方面：
     *
     * 处理客户端传来的消息，通过sendmessage() （处理）
     *
     * mMessengerClient.add(message.replyTo)  保存信鸽，供给个其他客户端使用
     *
     * mMessengerClient.remove(message.replyTo)  移除信鸽
     * */
    private final Messenger mMessenger = new Messenger(new Handler() {
        public void handleMessage(Message message) {
            // A copy is kept because the incoming Message is recycled by the Looper after
            // handleMessage returns, and setMessage reuses this copy later.
            msgToClient = Message.obtain(message);
            Log.d(TAG, "handleMessage: 返回给客户端的消息");
            //收到来自客户端的消息
            if (message.what == MSG_FROM_CLIENT) {
                Log.d(TAG, "handleMessage: 客户端传来的消息");
                Bundle bundle = msgToClient.getData();

                //客户端是否连上的标志
                String connect = bundle.getString("connect");
                String isdeal = bundle.getString("deal");
                Log.d(TAG, "handleMessage: connect :" + connect + "isdeal : " + isdeal);
                if ("connect".equals(connect)) {
                    // A repeated "connect" adds the same client again, and that client then
                    // receives each broadcast twice. "disconnect" removes one entry, matched by
                    // the underlying binder.
                    mMessengerClient.add(message.replyTo);
                } else if ("disconnect".equals(connect)) {
                    mMessengerClient.remove(message.replyTo);
                } else {
                    // A reply of "deal" maps to true and any other non-empty value, such as
                    // "nodeal", maps to false.
                    if (isdeal != null && !"".equals(isdeal)) {
                        backDealCount++;
                        Log.d(TAG, "handleMessage: sendCount = " + sendCount + "backDealCount = " + backDealCount);
                        if (mDealMessageListener != null) {
                            mDealMessageListener.onDeal(deal.equals(isdeal), messageBean);
                        }
                    }
                }
            }
        }
    });

    public Messenger getMessenger() {
        return mMessenger;
    }

    public void setDealMessageListener(IDealMessageListener dealMessageListener) {
        this.mDealMessageListener = dealMessageListener;
    }

    public interface IDealMessageListener {
        void onDeal(boolean isDeal, MessageBean messageBean);
    }
}
