/*
 * Base for per-connection playback views. Each manager is bound to one connection id, and its
 * client mode is looked up once when the manager is built. Subclasses must build the view and
 * implement stop and release. Photo, camera, mirror, video and frame methods do nothing by
 * default, so subclasses override only what they support. Sound output is switched through the
 * shared AudioManager.
 */
package com.synenia.castscreen.screenshare.player;

import android.content.Context;
import android.widget.FrameLayout;

import com.synenia.castscreen.screenshare.androidreceiver.socket.data.AACMediaFormat;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.player.mirror.AudioManager;

import java.nio.ByteBuffer;

public abstract class BaseShareManager {

    protected FrameLayout rootView;
    protected Context context;
    protected ClientMode mClientMode;
    /**
     * Declared volatile so a change made by setOutputSound is seen by other threads that read it.
     */
    protected volatile boolean needOutputSound = false;
    protected boolean needSlide = false;
    protected onTouchListener mtouchlistener;
    /**
     * The connection id given to the constructor; it is also sent to AudioManager when sound
     * output changes.
     */
    public  long client;

    protected BaseShareManager(FrameLayout rootView, Context context, long connectedId) {
        this.rootView = rootView;
        this.context = context;
        this.client = connectedId;
        // Read once here, so later mode changes held by ConnectedUserManager are not reflected in
        // this manager.
        this.mClientMode = ConnectedUserManager.getInstance(context).getConnectedMode(connectedId);
    }

    protected BaseShareManager(FrameLayout rootView, Context context, long connectedId,boolean needSlide) {
        this.rootView = rootView;
        this.context = context;
        this.client = connectedId;
        this.needSlide = needSlide;
        this.mClientMode = ConnectedUserManager.getInstance(context).getConnectedMode(connectedId);
    }

    public abstract void createView();

    public void setOutputSound(boolean needOutputSound) {
        this.needOutputSound = needOutputSound;
        // Sends the new flag together with this manager's client id to the AudioManager singleton.
        AudioManager.getInstance().setCurrentOutputClient(needOutputSound,this.client);
    }

    public void setTouchListener(onTouchListener touchListener) {
        this.mtouchlistener = touchListener;
    }
    /**
     * The default bodies below ignore their arguments, so a call on a subclass that does not
     * override them has no effect.
     */
    public void requestPhotoList(String type, int from) {
    }

    public void showPhoto(String path) {

    }

    public void showPhoto(int index) {

    }

    public void rotatePhoto(int rotation) {
    }

    public void cameraSwitch(int hasSwitch) {
    }

    public void cameraDisable(int hasDisable) {
    }

    public void mirrorRotation(int rotation) {
    }


    public void setViewType(int viewType) {
    }

    public  void startPlay(String videoPath) {
    }

    public void startPlay(String videoPath,int style) {

    }

    public void reStartPlay(String videoPath) {

    }

    public void seekTo(int seek) {

    }


    public void resume() {

    }

    public void pause() {

    }

    public abstract void stop();

    public void onVolumeChanged() {
    }


    public abstract void release();


    public void updateVideoResolution(int width, int height, int orientation, boolean isPortrait, long client) {

    }

    /**
     * By default the frame is ignored and 0 is returned, whereas sendAudioFrame reports the whole
     * dataSize.
     */
    public int sendH264Frame(ByteBuffer data, long client, int length) {
        return 0;
    }

    public void updateAacMediaFormat(AACMediaFormat mediaFormat) {

    }

    public int sendAudioFrame(ByteBuffer byteBuffer, int dataSize) {
        return dataSize;
    }


    /**
     * Callback stored by setTouchListener for subclasses to call.
     */
    public interface onTouchListener {
        void onTouched();
    }
}
