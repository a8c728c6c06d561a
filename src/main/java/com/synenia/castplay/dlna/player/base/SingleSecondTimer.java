package com.synenia.castplay.dlna.player.base;

import android.content.Context;

/**
 * A timer that ticks once a second.
 */
public class SingleSecondTimer extends AbstractTimer {

    public SingleSecondTimer(Context context) {
        // A period of 1000 ms gives one tick per second.
        super(context, 1000);
    }
}
