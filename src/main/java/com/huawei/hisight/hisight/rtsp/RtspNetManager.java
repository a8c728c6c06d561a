/*
 * Connects the RTSP control logic to a NetSession. It opens the session as server or client,
 * parses each received byte block into an RtspMessage and routes it to the listener's onRequest or
 * onResponse, and sends request text as UTF-8. Keep-alive and timeout timers run on a dedicated
 * HandlerThread, whose handler calls the listener's onKeepAliveTick and onError. Once
 * enableKeepAlive has been called, every parsable incoming message restarts the keep-alive timer.
 * closeSocket closes and nulls the session, clears pending timer messages and quits the thread;
 * after that, sends return false and the session setters only log.
 */
package com.huawei.hisight.hisight.rtsp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.transport.net.NetSession;
import com.huawei.hisight.hisight.transport.net.SessionCallback;

import java.nio.charset.StandardCharsets;

public class RtspNetManager implements SessionCallback {
    private static final String TAG = "HiSight-RTSP-NetM";
    /**
     * Handler message ids 5, 6 and 7, derived in sequence so they stay distinct.
     */
    private static final int ID_KEEP_ALIVE_MSG = 5;
    private static final int ID_KEEP_ALIVE_TIMEOUT = ID_KEEP_ALIVE_MSG + 1;
    private static final int ID_NEG_TIMEOUT_MSG = ID_KEEP_ALIVE_TIMEOUT + 1;
    /**
     * First keep-alive delay in milliseconds. After each tick the handler reschedules at 10000 ms,
     * but parsable incoming data sets the delay back to 40000 ms.
     */
    private static final int DFT_KEEP_ALIVE_INTERVAL = 40000;
    private NetSession mSession;
    private RtspCtlListener mCtlListener = null;
    private HandlerThread mSenderThread;
    private Handler mHandler;
    private boolean mKeepAliveEnabled = false;
    private int mKeepAliveInterval = DFT_KEEP_ALIVE_INTERVAL;

    /**
     * Starts the sender thread at once, so each instance owns a live thread until closeSocket
     * quits it.
     */
    public RtspNetManager(RtspCtlListener listener) {
        mSession = new NetSession(this, true);
        mCtlListener = listener;
        Logger.debug(TAG, "Controller is SetRtspCtlListener.");

        mSenderThread = new HandlerThread("RtspNetSender");
        mSenderThread.start();
        mHandler = new TimeoutHandler(mSenderThread.getLooper());
    }

    /**
     * Removing any pending tick before scheduling keeps at most one tick queued, and the interval
     * is saved so a later enableKeepAlive reuses it.
     */
    private void refreshKeepAlive(int interval) {
        mHandler.removeMessages(ID_KEEP_ALIVE_MSG);
        mKeepAliveInterval = interval;
        Logger.debug(TAG, "Refresh keep alive message.");
        mHandler.sendEmptyMessageDelayed(ID_KEEP_ALIVE_MSG, mKeepAliveInterval);
    }

    /**
     * Server mode does not pass the port, while client mode connects with it; NetSession's result
     * is returned unchanged.
     */
    public int startSession(String localIp, String peerIp, int port, boolean isServer, byte[] psk) {
        if (isServer) {
            return mSession.startServer(localIp, peerIp, psk);
        }
        return mSession.startClient(localIp, peerIp, port, psk);
    }

    @Override
    public void onConnected() {
        mCtlListener.onSessionOpened();
    }

    @Override
    public void onLocalReady(int port) {
        Logger.debug(TAG, "onLocalReady.");
        mCtlListener.onLocalReady(port);
    }

    @Override
    public void onError(String errMsg) {
        Logger.error(TAG, "onRcvError.");
        mCtlListener.onError();
    }

    /**
     * A message starting with RTSP/ is a response, because RTSP status lines begin with the
     * version; anything else is a request. Unparsable data returns before the keep-alive refresh,
     * so it does not count as activity.
     */
    @Override
    public void onData(byte[] data) {
        String msg = new String(data, StandardCharsets.UTF_8);
        Logger.debug(TAG, "OnData " + (msg.startsWith("RTSP/")
                ? "Response" : "Request") + System.lineSeparator());

        RtspMessage ret = RtspMessage.parse(msg);
        if (ret == null) {
            Logger.error(TAG, "OnData invalid msg.");
            return;
        }

        if (mKeepAliveEnabled) {
            refreshKeepAlive(DFT_KEEP_ALIVE_INTERVAL);
        }

        if (msg.startsWith("RTSP/")) {
            mCtlListener.onResponse(ret);
        } else {
            mCtlListener.onRequest(ret);
        }
    }

    @Override
    public void onClosed() {
        Logger.error(TAG, "onClosed.");
        mCtlListener.onError();
    }

    /**
     * The null check covers calls after closeSocket, which nulls mSession.
     */
    public void setIgnoreEncryption(boolean ignore) {
        if (mSession == null) {
            Logger.error(TAG, "Set ignore encryption flag fail for session closed.");
            return;
        }
        Logger.debug(TAG, "Set ignore encryption flag is " + ignore);
        mSession.setPlainMode(ignore);
    }

    public void setNegAlgorithmId(int netAlgorithmId) {
        if (mSession == null) {
            Logger.error(TAG, "setNegAlgorithmId fail for session closed.");
            return;
        }
        Logger.debug(TAG, "AuthNeg: setting NegAlgorithmId " + netAlgorithmId);
        mSession.setAlgorithmId(netAlgorithmId);
    }

    /**
     * Returns false and logs for null or empty text or after closeSocket; otherwise it returns
     * NetSession.sendData's result.
     */
    public boolean sendRtspRequest(String msg) {
        String errMsg;
        if (TextUtils.isEmpty(msg)) {
            errMsg = "request string is null";
        } else {
            byte[] bytesMsg = msg.getBytes(StandardCharsets.UTF_8);
            if (mSession != null) {
                return mSession.sendData(bytesMsg);
            } else {
                errMsg = "sendRtspRequest session is null.";
            }
        }

        Logger.error(TAG, errMsg);
        return false;
    }

    public void cancelKeepAliveTimeout() {
        mHandler.removeMessages(ID_KEEP_ALIVE_TIMEOUT);
    }

    /**
     * Arms a one-shot 5000 ms timeout that reports onError unless cancelKeepAliveTimeout runs
     * first; each call queues another timeout message.
     */
    public void startKeepAliveTimeout() {
        mHandler.sendEmptyMessageDelayed(ID_KEEP_ALIVE_TIMEOUT, 5000L);
    }

    public void enableKeepAlive() {
        mKeepAliveEnabled = true;
        mHandler.sendEmptyMessageDelayed(ID_KEEP_ALIVE_MSG, mKeepAliveInterval);
    }

    /**
     * The session is closed and nulled first, so later sends fail at once; the timer messages are
     * then removed before quitSafely, so none of them reaches the listener after close.
     */
    public void closeSocket() {
        Logger.info(TAG, "closeSocket.");
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }

        Logger.debug(TAG, "removing message and stop thread is " + (mSenderThread != null));
        if (mSenderThread != null) {
            mHandler.removeMessages(ID_KEEP_ALIVE_MSG);
            mHandler.removeMessages(ID_KEEP_ALIVE_TIMEOUT);
            mHandler.removeMessages(ID_NEG_TIMEOUT_MSG);
            mSenderThread.quitSafely();
        }
    }

    private class TimeoutHandler extends Handler {
        TimeoutHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the sender thread, so timer callbacks reach the listener there, not on the
         * thread that called the public methods. A tick reports 5000 to onKeepAliveTick and
         * reschedules itself at 10000 ms.
         */
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "handleMessage id: " + msg.what);
            switch (msg.what) {
                case ID_KEEP_ALIVE_MSG:
                    mCtlListener.onKeepAliveTick(5000L);
                    Logger.debug(TAG, "on time keep alive.");
                    refreshKeepAlive(10000);
                    break;
                case ID_KEEP_ALIVE_TIMEOUT:
                    Logger.error(TAG, "KA timeout.");
                    mCtlListener.onError();
                    // Ends the tick chain; ticks start again only if enableKeepAlive is called or,
                    // with keep-alive enabled, parsable data arrives.
                    mHandler.removeMessages(ID_KEEP_ALIVE_MSG);
                    break;
                case ID_NEG_TIMEOUT_MSG:
                    Logger.error(TAG, "NEG timeout.");
                    mCtlListener.onError();
                    break;
                default:
                    break;
            }
        }
    }

}
