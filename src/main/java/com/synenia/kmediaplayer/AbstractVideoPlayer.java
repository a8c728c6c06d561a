/*
 * Defines the contract a playback engine adapter must meet. Subclasses implement the abstract
 * control and query methods. This base class only stores the event listeners, which subclasses
 * call when their engine reports events. The constructor keeps an application-level context and
 * then calls initPlayer. Because of that order, subclass setup runs before the subclass
 * constructor body and before subclass field initializers.
 */
package com.synenia.kmediaplayer;

import android.app.Application;
import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public abstract class AbstractVideoPlayer {
    /**
     * Holds the Application context, or null when the constructor got null. A subclass constructor
     * may overwrite it after initPlayer has run.
     */
    protected Context context;

    /**
     * Each listener starts null, and each setter replaces the previous one, so there is one
     * listener per event. Callers must check for null before invoking.
     */
    protected OnCompletionListener onCompletionListener;
    protected OnBufferingUpdateListener onBufferingUpdateListener;
    protected OnPreparedListener onPreparedListener;
    protected OnErrorListener onErrorListener;
    protected OnSeekCompleteListener onSeekCompleteListener;
    protected OnVideoSizeChangedListener onVideoSizeChangedListener;


    public AbstractVideoPlayer(Context context){
        // An Application is kept as is. Any other context is swapped for its application context,
        // so the player keeps no reference to the shorter-lived context passed in.
        if(context != null){
            if(context instanceof Application) {
                this.context = context;
            }else {
                this.context = context.getApplicationContext();
            }
        }
        // Runs before the subclass constructor body and before subclass field initializers.
        // initPlayer can therefore rely on this.context, but values it assigns to subclass fields
        // that have initializers would be overwritten afterwards.
        initPlayer();
    }

    /**
     * Builds the engine. It is called once per instance, from the constructor above.
     */
    public abstract void initPlayer();

    /**
     * headers may be null. ExoVideoPlayer's one-argument overload passes null here.
     */
    public abstract void setDataSource(String path, Map<String, String> headers);

    public abstract void setDataSource(String path) throws IOException;

    public abstract void setSurface(Surface surface);

    /**
     * Returns at once. Completion of preparation is reported later through OnPreparedListener.
     */
    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void reset();

    public abstract boolean isPlaying();

    public abstract void seekTo(long time);

    public abstract void release();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract void setSpeed(float speed);

    public abstract void setAudioStreamType(int audioStreamType);

    public abstract int getAudioSessionId();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();


    public void setOnCompletionListener(OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }


    public void setOnPreparedListener(OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.onErrorListener = listener;
    }


    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        this.onBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this.onSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        this.onVideoSizeChangedListener = listener;
    }

    public interface OnPreparedListener {
        void onPrepared(AbstractVideoPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(AbstractVideoPlayer player);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(AbstractVideoPlayer player, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(AbstractVideoPlayer player);
    }

    public interface OnVideoSizeChangedListener {
        /**
         * ExoVideoPlayer passes -1 for both sarNum and sarDen.
         */
        void onVideoSizeChanged(AbstractVideoPlayer player, int width, int height, int sarNum, int sarDen);
    }

    public interface OnErrorListener {
        /**
         * ExoVideoPlayer never reads the returned boolean.
         */
        boolean onError(AbstractVideoPlayer player, int what, int extra);
    }


}
