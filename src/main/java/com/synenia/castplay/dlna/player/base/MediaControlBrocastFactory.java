/*
 * Carries play, pause, stop and seek commands as broadcasts limited to this app's package. A
 * sender calls one of the static send methods, which address the intent to the caller's package.
 * An instance registered with a listener turns each matching action back into one listener call.
 * Each instance holds at most one receiver at a time, and that receiver stays registered until
 * unregister is called.
 */
package com.synenia.castplay.dlna.player.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * In-app command bus from the DLNA actions (RenderListener) to the open player: the static send
 * methods broadcast a command to this package; a player registers an IMediaControlListener, whose
 * methods run on the main thread.
 */
public class MediaControlBrocastFactory {
    /**
     * These action strings are the intents sent, the filter entries and the switch labels matched
     * on receipt, so changing one changes sender and receiver together.
     */
    public static final String MEDIA_SERVER_CMD_PLAY = "com.synenia.dlna.control.play_command";
    public static final String MEDIA_SERVER_CMD_PAUSE = "com.synenia.dlna.control.pause_command";
    public static final String MEDIA_SERVER_CMD_STOP = "com.synenia.dlna.control.stop_command";
    public static final String MEDIA_SERVER_CMD_SEEK = "com.synenia.dlna.control.seek_command";
    /**
     * Extra key for the seek position; a seek intent without it reaches the listener as position
     * 0.
     */
    public static final String PARAM_CMD_SEEK_VALUE = "get_param_seek_value";

    public interface IMediaControlListener {
        void onPlayCommand();

        void onPauseCommand();

        void onStopCommand();

        /** @param time target position in ms */
        void onSeekCommand(int time);
    }

    private final Context mContext;
    /**
     * Null while nothing is registered, which lets unregister skip the platform call.
     */
    private MediaControlReceiver mReceiver;

    public MediaControlBrocastFactory(Context context) {
        mContext = context;
    }

    public void register(IMediaControlListener listener) {
        // Dropping the old receiver first makes a second register swap listeners instead of
        // leaving two receivers that would each deliver every command.
        unregister();
        mReceiver = new MediaControlReceiver(listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MEDIA_SERVER_CMD_PLAY);
        filter.addAction(MEDIA_SERVER_CMD_PAUSE);
        filter.addAction(MEDIA_SERVER_CMD_STOP);
        filter.addAction(MEDIA_SERVER_CMD_SEEK);
        // From Android 13 a runtime receiver must say whether other apps may reach it; not
        // exported limits it to this app's broadcasts, matching the package set in send.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    public void unregister() {
        if (mReceiver != null) {
            // Clearing the field makes a repeated unregister a no-op; the platform throws
            // IllegalArgumentException for a receiver that is not registered.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public static void sendPlayBrocast(Context context) {
        send(context, new Intent(MEDIA_SERVER_CMD_PLAY));
    }

    public static void sendPauseBrocast(Context context) {
        send(context, new Intent(MEDIA_SERVER_CMD_PAUSE));
    }

    public static void sendStopBorocast(Context context) {
        send(context, new Intent(MEDIA_SERVER_CMD_STOP));
    }

    public static void sendSeekBrocast(Context context, int seekPos) {
        Intent intent = new Intent(MEDIA_SERVER_CMD_SEEK);
        intent.putExtra(PARAM_CMD_SEEK_VALUE, seekPos);
        send(context, intent);
    }

    private static void send(Context context, Intent intent) {
        // The package makes the broadcast go only to receivers of this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static class MediaControlReceiver extends BroadcastReceiver {
        private final IMediaControlListener mListener;

        MediaControlReceiver(IMediaControlListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A receiver built with a null listener ignores every command.
            if (mListener == null || action == null) {
                return;
            }
            switch (action) {
                case MEDIA_SERVER_CMD_PLAY:
                    mListener.onPlayCommand();
                    break;
                case MEDIA_SERVER_CMD_PAUSE:
                    mListener.onPauseCommand();
                    break;
                case MEDIA_SERVER_CMD_STOP:
                    mListener.onStopCommand();
                    break;
                case MEDIA_SERVER_CMD_SEEK:
                    // For example, sendSeekBrocast(ctx, 30000) arrives here as
                    // onSeekCommand(30000).
                    mListener.onSeekCommand(intent.getIntExtra(PARAM_CMD_SEEK_VALUE, 0));
                    break;
            }
        }
    }
}
