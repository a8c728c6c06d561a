/*
 * Defines the callbacks a socket message dispatcher invokes. Only client connect and disconnect
 * must be implemented; every other method is a default no-op, so an implementer overrides just the
 * messages it handles. Methods tied to one sender take its client id, while the key, mouse-delta,
 * drag, touch and annotation callbacks carry none.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket;

import java.nio.ByteBuffer;

public interface IMessageProcessor {
    void onClientConnected(long clientId, String ip);

    void onClientDisconnect(long clientId, boolean connectFailure);

    default void onMirrorRotation(long clientId, int rotation) {
    }

    /**
     * The resolution arrives as raw bytes, and parsing them is left to the implementer.
     */
    default void onMirrorVideoResolution(long id, byte[] resolutionInfo) {
    }

    default void onMirrorStop(long clientId) {
    }

    default void onControllerKeyClick(int keycode) {
    }

    default void onControllerMouseClick() {
    }

    default void onControllerInputText(String text) {
    }

    default void onControllerMouseMove(int offsetX, int offsetY) {
    }

    default void onControllerMouseDragDown() {
    }

    default void onControllerMouseDragUp() {
    }

    default void onControllerMouseAbs(long clientId, int x, int y, int width, int height) {
    }

    default void onControllerMouseCursorBitmap(long clientId, byte[] bitmapData) {
    }

    default void onWirelessTalkStart(long clientId) {
    }

    default void onWirelessTalkStop(long clientId) {
    }

    default void onWirelessTalkCameraSwitch(long clientId, int fromTo) {
    }

    default void onWirelessTalkCameraDisable(long clientId, int flag) {
    }

    default void onTvScreenStart(long clientId) {
    }

    default void onTvScreenStop(long clientId) {
    }

    default void onTvScreenTouchDown(int touchId, int x, int y, int pressure) {
    }

    default void onTvScreenTouchMove(int touchId, int x, int y) {
    }

    default void onTvScreenTouchUp(int touchId) {
    }

    default void onTvScreenResolution(int width, int height) {
    }

    default void onAppOpen(String packageName) {
    }

    default void onVersionCode(long clientId, int flag) {
    }

    /**
     * Overload taking a version string instead of an int flag; overriding one does not override
     * the other.
     */
    default void onVersionCode(long clientId, String versionName) {
    }

    default void onScreenshot(long clientId) {
    }

    default void onTvScreenAnnotationClear() {
    }

    default void onTvScreenAnnotation(int screenHeight) {
    }

    default void onTvScreenAnnotationDown(int screenIndex, int x, int y) {
    }

    default void onTvScreenAnnotationMove(int screenIndex, int x, int y) {
    }

    default void onTvScreenAnnotationUp(int screenIndex) {
    }

    default void onAppList(long clientId) {
    }

    default void onAskSpeaker(long clientId) {
    }

    default void onClientName(long clientId, String name) {
    }

    default void onScreenCode(String screenCode) {
    }

    default void onSetVolume(long clientId, int volume) {
    }

    default void onApplyVolume(long clientId) {
    }

    default void onMirrorAudioFormat(long clientId, byte[] format, int length) {
    }

    default void onMirrorAacMediaFormat(long clientId, byte[] format, int length) {
    }

    /**
     * length gives the number of audio bytes in outBuffer for this frame.
     */
    default void onMirrorAudioFrame(long clientId, ByteBuffer outBuffer, int length) {
    }

    /**
     * length gives the number of video bytes in outBuffer for this frame.
     */
    default void onMirrorVideoFrame(long clientId, ByteBuffer outBuffer, int length) {
    }

    default void onClientMode(long clientId, int clientMode) {
    }

    default void onPptPlayPause(long clientId, int flag) {
    }

    /**
     * Generic hook carrying the message type with an untyped payload plus the ptr and size values
     * as given.
     */
    default void onDefaultProcessor(long clientId, int type, Object msg, long ptr, int size) {
    }
}
