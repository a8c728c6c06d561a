package com.synenia.castplay.dlna.player.base;

import android.content.Context;
import android.content.Intent;

import com.synenia.castplay.dlna.utils.CommonUtils;

/**
 * Sends the renderer's state (GENA events for the controllers) as a broadcast to the app's own
 * MediaEventReceiver, which hands it to the native engine. The command numbers are the event types
 * the engine expects: 256 duration, 257 position, 258 transport state, 259 volume. Times go as
 * "HH:MM:SS". The broadcast is addressed to this package, so the manifest receiver gets it.
 */
public class DLNAGenaEventBrocastFactory {
    public static final String RENDER_TO_CONTROL_POINTER_CMD_INTENT = "com.synenia.mydlna.tocontrolpointer.cmd.intent";
    public static final String GET_RENDER_TO_CONTROL_POINTER_CMD = "get_dlna_renderer_tocontrolpointer.cmd";
    public static final String GET_PARAM_MEDIA_DURATION = "get_param_media_duration";
    public static final String GET_PARAM_MEDIA_POSITION = "get_param_media_position";
    public static final String GET_PARAM_MEDIA_PLAYINGSTATE = "get_param_media_playingstate";
    public static final String GET_PARAM_MEDIA_VOLUME = "get_param_media_volume";

    public static final int MEDIA_RENDER_TO_CONTROL_POINTER_SET_MEDIA_DURATION = 256;
    public static final int MEDIA_RENDER_TO_CONTROL_POINTER_SET_MEDIA_POSITION = 257;
    public static final int MEDIA_RENDER_TO_CONTROL_POINTER_SET_MEDIA_PLAYINGSTATE = 258;
    public static final int MEDIA_RENDER_TO_CONTROL_POINTER_SET_MEDIA_VOLUME = 259;

    /**
     * These are UPnP AVTransport TransportState values and are sent as they stand.
     */
    public static final String PLAYING = "PLAYING";
    public static final String PAUSED_PLAYBACK = "PAUSED_PLAYBACK";
    public static final String STOPPED = "STOPPED";
    public static final String TRANSITIONING = "TRANSITIONING";

    public static void sendPlayStateEvent(Context context) {
        sendStateEvent(context, PLAYING);
    }

    public static void sendPauseStateEvent(Context context) {
        sendStateEvent(context, PAUSED_PLAYBACK);
    }

    public static void sendStopStateEvent(Context context) {
        sendStateEvent(context, STOPPED);
    }

    public static void sendTranstionEvent(Context context) {
        sendStateEvent(context, TRANSITIONING);
    }

    public static void sendDurationEvent(Context context, int duration) {
        send(context, MEDIA_RENDER_TO_CONTROL_POINTER_SET_MEDIA_DURATION, GET_PARAM_MEDIA_DURATION,
                CommonUtils.formatTimeFromMSInt(duration));
    }

    /** The current play position, sent once a second while playing. */
    public static void sendSeekEvent(Context context, int time) {
        send(context, MEDIA_RENDER_TO_CONTROL_POINTER_SET_MEDIA_POSITION, GET_PARAM_MEDIA_POSITION,
                CommonUtils.formatTimeFromMSInt(time));
    }

    public static void sendVolumeEvent(Context context, int volume) {
        send(context, MEDIA_RENDER_TO_CONTROL_POINTER_SET_MEDIA_VOLUME, GET_PARAM_MEDIA_VOLUME,
                String.valueOf(volume));
    }

    private static void sendStateEvent(Context context, String state) {
        send(context, MEDIA_RENDER_TO_CONTROL_POINTER_SET_MEDIA_PLAYINGSTATE, GET_PARAM_MEDIA_PLAYINGSTATE, state);
    }

    private static void send(Context context, int cmd, String key, String value) {
        Intent intent = new Intent(RENDER_TO_CONTROL_POINTER_CMD_INTENT);
        // An explicit package keeps the broadcast inside this app; other apps do not receive it.
        intent.setPackage(context.getPackageName());
        // The cmd is sent under one fixed key, while the value goes under a key that depends on
        // cmd. The receiver must read the key that matches the cmd.
        intent.putExtra(GET_RENDER_TO_CONTROL_POINTER_CMD, cmd);
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }
}
