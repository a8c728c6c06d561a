package com.synenia.castplay.dlna.jni;

/**
 * The Java entry the native DLNA engine (platinum-jni) calls, from its own threads, for every
 * AVTransport / RenderingControl action a controller invokes. It hands the action on to the
 * ActionReflectionListener set by DlnaRenderService (RenderListener), in the argument order that
 * RenderListener uses.
 *
 * onActionReflection(cmd, value, data, senderIp):
 * SET_AV_URL (value = URI, data = DIDL-Lite metadata), PLAY (value = speed),
 * PAUSE, STOP, SEEK (value = target "H:MM:SS[.f]", data = unit), SET_MUTE (value = "0"/"1",
 * data = channel), SET_VOLUME (value = "0".."100", data = channel), GET_VOLUME (value = channel).
 * senderIp is the controller's address.
 */
public class PlatinumReflection {
    /**
     * The native engine passes these values as cmd; any other value is ignored by the switch
     * below.
     */
    public static final int MEDIA_RENDER_CTL_MSG_BASE = 0x100;
    public static final int MEDIA_RENDER_CTL_MSG_SET_AV_URL = MEDIA_RENDER_CTL_MSG_BASE + 1;
    public static final int MEDIA_RENDER_CTL_MSG_STOP = MEDIA_RENDER_CTL_MSG_BASE + 2;
    public static final int MEDIA_RENDER_CTL_MSG_PLAY = MEDIA_RENDER_CTL_MSG_BASE + 3;
    public static final int MEDIA_RENDER_CTL_MSG_PAUSE = MEDIA_RENDER_CTL_MSG_BASE + 4;
    public static final int MEDIA_RENDER_CTL_MSG_SEEK = MEDIA_RENDER_CTL_MSG_BASE + 5;
    public static final int MEDIA_RENDER_CTL_MSG_SET_VOLUME = MEDIA_RENDER_CTL_MSG_BASE + 6;
    public static final int MEDIA_RENDER_CTL_MSG_SET_MUTE = MEDIA_RENDER_CTL_MSG_BASE + 7;
    public static final int MEDIA_RENDER_CTL_MSG_GET_VOLUME = MEDIA_RENDER_CTL_MSG_BASE + 8;

    /**
     * Volatile because the service sets it on the main thread while native threads read it.
     */
    private static volatile ActionReflectionListener mListener;

    public static void setActionInvokeListener(ActionReflectionListener listener) {
        mListener = listener;
    }

    /**
     * Called by the native engine. SET_AV_URL runs on a fresh thread, because for an unknown
     * sender RenderListener opens a consent dialog on a Looper of the calling thread; the call
     * returns once that thread is done (the sender has been answered). The other actions run on
     * the calling thread.
     */
    public static void onActionReflection(int cmd, final String value, final String data, String senderIp) {
        // Read once into a local, so clearing the listener at the same time cannot leave a null
        // between the check and the call.
        final ActionReflectionListener listener = mListener;
        if (listener == null) {
            return;
        }
        // A null sender address is passed as "", so listeners never receive null.
        final String ip = senderIp != null ? senderIp : "";
        switch (cmd) {
            case MEDIA_RENDER_CTL_MSG_SET_AV_URL:
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRenderSetUrl(value, data, ip);
                    }
                }, "dlna-set-url");
                thread.start();
                try {
                    // The native thread blocks here until the listener is done with SET_AV_URL.
                    thread.join();
                } catch (InterruptedException e) {
                    // On interrupt, the flag is restored and the call returns without waiting; the
                    // set-url thread keeps running.
                    Thread.currentThread().interrupt();
                }
                break;
            case MEDIA_RENDER_CTL_MSG_PLAY:
                listener.onRenderSetPlay(value, data, ip);
                break;
            case MEDIA_RENDER_CTL_MSG_PAUSE:
                // The sender address is passed only for SET_AV_URL and PLAY.
                listener.onRenderSetPause(value, data);
                break;
            case MEDIA_RENDER_CTL_MSG_STOP:
                listener.onRenderSetStop(value, data);
                break;
            case MEDIA_RENDER_CTL_MSG_SEEK:
                listener.onRenderSetSeek(value, data);
                break;
            case MEDIA_RENDER_CTL_MSG_SET_MUTE:
                listener.onRenderSetMute(value, data);
                break;
            case MEDIA_RENDER_CTL_MSG_SET_VOLUME:
                listener.onRenderSetVolume(value, data);
                break;
            case MEDIA_RENDER_CTL_MSG_GET_VOLUME:
                listener.onRenderGetVolume(value, data);
                break;
            // Unknown commands are dropped.
            default:
                break;
        }
    }
}
