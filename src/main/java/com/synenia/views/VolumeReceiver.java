package com.synenia.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the system's "android.media.VOLUME_CHANGED_ACTION" (the toolbars register it) and tells
 * its callback, which then reads the music stream volume again.
 */
public class VolumeReceiver extends BroadcastReceiver {
    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private VolumeChangeCallback mVolumeChangeCallback;

    public interface VolumeChangeCallback {
        void onVolumeChange();
    }

    /**
     * Until a callback is set, or after it is set to null, broadcasts are ignored.
     */
    public void setVolumeChangeCallback(VolumeChangeCallback callback) {
        mVolumeChangeCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked because the receiver may be registered with a filter that lets
        // other actions through.
        if (VOLUME_CHANGED_ACTION.equals(intent.getAction()) && mVolumeChangeCallback != null) {
            mVolumeChangeCallback.onVolumeChange();
        }
    }
}
