package com.synenia.castplay.dlna.player.base;

import android.content.Context;
import android.os.Handler;

/**
 * Sends the message "what" to the handler every interval while running. The ticks are posted on
 * the handler itself, so they arrive on its thread; startTimer restarts a running timer.
 */
public abstract class AbstractTimer {
    protected Context mContext;
    protected Handler mHandler;
    protected int mMsgId;
    protected int mTimeInterval;
    private boolean isRunning = false;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Guards against a tick that runs after stopTimer or without a handler.
            if (!isRunning || mHandler == null) {
                return;
            }
            mHandler.sendEmptyMessage(mMsgId);
            mHandler.postDelayed(this, mTimeInterval);
        }
    };

    public AbstractTimer(Context context, int timeInterval) {
        mContext = context;
        mTimeInterval = timeInterval;
    }

    public void setHandler(Handler handler, int msgId) {
        // Removes pending ticks from the old handler before it is replaced.
        stopTimer();
        mHandler = handler;
        mMsgId = msgId;
    }

    public void startTimer() {
        // Does nothing until setHandler has been called.
        if (mHandler == null) {
            return;
        }
        stopTimer();
        isRunning = true;
        // The first message arrives one interval after the start, not at once.
        mHandler.postDelayed(mTick, mTimeInterval);
    }

    public void stopTimer() {
        isRunning = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mTick);
        }
    }
}
