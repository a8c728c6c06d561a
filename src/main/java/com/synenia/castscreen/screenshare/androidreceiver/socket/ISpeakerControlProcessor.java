/*
 * Optional callbacks for speaker-side settings and per-client lock or speaker changes; every
 * method defaults to a no-op.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket;

public interface ISpeakerControlProcessor {
    default void onMirrorSplitTypeChange(int splitType) {
    }

    default void onWirelessPhotographChange(int enable) {
    }

    default void onWirelessTalkChange(int enable) {
    }

    default void onSpeakerClickClientName(long clientId) {
    }

    default void onSpeakerSetClientLock(long clientId, boolean lockType) {
    }

    default void onSpeakerSetClientSpeaker(long clientId, boolean joinSpeaker) {
    }
}
