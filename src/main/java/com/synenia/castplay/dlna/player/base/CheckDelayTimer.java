package com.synenia.castplay.dlna.player.base;

import android.content.Context;

/**
 * Ticks once a second so the player can check for a stall: the position given to isDelay is
 * compared with the one stored by the previous setPos.
 */
public class CheckDelayTimer extends AbstractTimer {
    /**
     * -1 means no position is stored yet, so no position of 0 or more reads as a stall before the
     * first setPos.
     */
    private int mLastPos = -1;

    public CheckDelayTimer(Context context) {
        // Ticks every 1000 ms.
        super(context, 1000);
    }

    /**
     * True when the position has not moved since the last setPos (playback stalled).
     */
    public boolean isDelay(int pos) {
        return pos == mLastPos;
    }

    public void setPos(int pos) {
        mLastPos = pos;
    }
}
