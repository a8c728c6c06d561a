/*
 * Callbacks for per-client file playback control; only onStopPlay must be implemented, and the
 * rest default to no-ops.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket;

public interface IMultimediaProcessor {
    void onStopPlay(long clientId);

    default void onVolumeChange(long clientId, int volume) {
    }

    default void onSwitchFiles(long clientId, int direction) {
    }

    default void onPhotoRotate(long clientId, int rotation) {
    }

    default void onPlayPause(long clientId, int status) {
    }

    default void onUpdateProgress(long clientId, int playPosition) {
    }
}
