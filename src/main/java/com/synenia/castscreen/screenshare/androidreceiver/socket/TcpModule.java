/*
 * Wraps a native socket library for a screen-share receiver that can both serve and connect. It
 * holds an opaque native handle from the constructor and passes it to every native call until
 * destroy zeroes it. Outgoing messages go through nativeSend, either as byte arrays or, for mirror
 * frames, by copying into per-client buffers from JniBufferManager that were first handed to
 * native in bindJniBuffer. Incoming messages enter onJniMessageReceived and are dispatched by id
 * to the message, multimedia or speaker-control processor, with media frames read back from those
 * same per-client buffers. A read-write lock guards the per-client receiver map, which
 * setMediaPlayerReady writes and the frame cases read.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.synenia.castscreen.screenshare.androidreceiver.socket.data.SocketClientInfo;
import com.synenia.castscreen.screenshare.androidreceiver.socket.data.SocketServerInfo;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.player.mirror.IMediaDataReceiver;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.TypeUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TcpModule {

    static {
        // Runs once when the class is initialised, so the native methods below are bound before
        // any constructor calls nativeInit; if loading fails, the class cannot be used at all.
        System.loadLibrary("socket-lib");
    }

    /**
     * Passed to ConnectedUserManager.getInstance in the speaker-control cases to find which client
     * is the current speaker.
     */
    private Context context;
    /**
     * Per-client video and audio buffers, shared by bindJniBuffer, the send helpers and the frame
     * cases; freed per client on disconnect and cleared entirely in destroy.
     */
    private JniBufferManager bufferManager = new JniBufferManager();

    /**
     * Opaque handle from nativeInit, given as the first argument to every native call except
     * nativeCpuPolicySet; it holds 0 after destroy.
     */
    private long ptr;//native 创建的指针

    /**
     * Required: while it or multimediaProcessor is null, onJniMessageReceived drops every message.
     */
    private IMessageProcessor messageProcessor;

    /**
     * Receives the play-file messages (stop, switch, progress, volume, play/pause, rotate); like
     * messageProcessor it must be set for any dispatch to happen.
     */
    private IMultimediaProcessor multimediaProcessor;

    /**
     * Optional: the speaker-control cases check it for null and skip the message if it is missing.
     */
    private ISpeakerControlProcessor speakerControlProcessor;


    /**
     * Keyed by client id and filled by setMediaPlayerReady; despite the name, it is also looked up
     * for audio frames.
     */
    private final LongSparseArray<IMediaDataReceiver> mapVideoReceiver = new LongSparseArray<>();//视频的接收
    private final ReentrantReadWriteLock lockVideoReceiver = new ReentrantReadWriteLock();

    public TcpModule() {
        ptr = nativeInit();
    }

    public void destroy() {
        // Native teardown runs first, while the Java buffers it may have been bound to are still
        // held; only then are the buffers cleared and the handle zeroed.
        nativeDestroy(ptr);
        bufferManager.clear();
        ptr = 0L;
    }

    public boolean startServer(int serverPort) {
        return nativeStartServer(ptr, serverPort);
    }

    public boolean stopServer() {
        return nativeStopServer(ptr);
    }

    public long connect(String ip, int serverPort) {
        return nativeConnect(ptr, ip, serverPort);
    }

    public boolean disconnect(long clientId) {
        return nativeDisconnect(ptr, clientId);
    }


    //开启jni 数据接收，当前会话标识， 是否开启录屏
    public boolean bindJniBuffer(long clientId, boolean bVideo, boolean bAudio) {
        // The buffers are fetched with the flag true, as the send helpers do, while the receive
        // path passes false and checks for null. Capacities are fixed: 2048*1024 = 2,097,152 bytes
        // for video and 256*1024 = 262,144 for audio, and a kind that was not requested is passed
        // as null with size 0.
        ByteBuffer videoBuffer = null, audioBuffer = null;
        if (bVideo) videoBuffer = bufferManager.getVideoBuffer(clientId, true);
        if (bAudio) audioBuffer = bufferManager.getAudioBuffer(clientId, true);
        return nativeBindMediaBuffer(ptr, clientId,
                videoBuffer, videoBuffer != null ? 2048 * 1024 : 0,
                audioBuffer, audioBuffer != null ? 256 * 1024 : 0);
    }

    public int sendData(long clientId, int msgId, byte[] data, int offset, int size) {
        return nativeSend(ptr, clientId, msgId, data, offset, size);
    }

    public int sendString(long clientId, int msgId, String strData) {
        // TextUtils.isEmpty covers both null and "", and either sends a message with no payload
        // (null array, size 0). Otherwise the text is UTF-8 encoded, so "é" goes out as 2 bytes.
        if (TextUtils.isEmpty(strData)) {
            return sendData(clientId, msgId, null, 0, 0);
        } else {
            byte[] data = strData.getBytes(StandardCharsets.UTF_8);
            return sendData(clientId, msgId, data, 0, data.length);
        }
    }

    public int sendVideoData(long clientId, ByteBuffer data) {
        // The frame is copied into the client's buffer and nativeSend gets no array, only the byte
        // count, so the payload travels through the buffer that bindJniBuffer handed to native.
        ByteBuffer buffer = bufferManager.getVideoBuffer(clientId, true);
        try {
            // clear resets the position to 0, so after put the position equals the frame length; a
            // 5000-byte frame gives position 5000 and a send size of 5000. put also advances the
            // caller's buffer to its limit.
            buffer.clear();
            buffer.put(data);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return nativeSend(ptr, clientId, MessageType.MSG_MIRROR_VIDEO_FRAME, null, 0, buffer.position());
    }

    public int sendAudioData(long clientId, ByteBuffer data) {
        // Same steps as sendVideoData, but using the client's audio buffer and the audio frame id.
        ByteBuffer buffer = bufferManager.getAudioBuffer(clientId, true);
        try {
            buffer.clear();
            buffer.put(data);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return nativeSend(ptr, clientId, MessageType.MSG_MIRROR_AUDIO_FRAME, null, 0, buffer.position());
    }

    //消息处理
    public void setMessageProcessor(IMessageProcessor messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    public void setMultimediaProcessor(IMultimediaProcessor multimediaProcessor) {
        this.multimediaProcessor = multimediaProcessor;
    }

    public void setSpeakerControlProcessor(ISpeakerControlProcessor controlProcessor) {
        this.speakerControlProcessor = controlProcessor;
    }

    /**
     * 设置播放器准备完成，可以收媒体数据的接口
     */
    public void setMediaPlayerReady(long clientId, boolean bReady, IMediaDataReceiver videoReceiver) {
        // Swapped under the write lock so the frame cases never read the map mid-update; a null
        // receiver removes the client's entry.
        lockVideoReceiver.writeLock().lock();
        if (videoReceiver == null) {
            mapVideoReceiver.delete(clientId);
        } else {
            mapVideoReceiver.put(clientId, videoReceiver);
        }
        lockVideoReceiver.writeLock().unlock();
        // Recomputed on every change: the flag is true while at least one client has a receiver.
        nativeCpuPolicySet(1, mapVideoReceiver.size() > 0);
        // The receiver is stored before native is told the decoder is ready, so the map already
        // holds it by then.
        nativeSetMediaDecoderReady(ptr, clientId, bReady);
    }

    //停止镜像
    public void setMediaMirrorStop(long clientId) {
        LogUtils.d("HQ", "send tcp for stopMirror " + clientId);

        nativeSetMirrorMediaDecoderStop(ptr, clientId);
    }

    public void SetDefaultUdpSupport(boolean udpAudioSupport, boolean udpVideoSupport, boolean udpControlSupport) {
        // Sets the UDP flags native applies by default, as opposed to setUdpSupport, which targets
        // one client.
        nativeSetDefaultUdpSupport(ptr, udpAudioSupport, udpVideoSupport, udpControlSupport);
    }

    public void setUdpSupport(long clientId, boolean udpAudioSupport, boolean udpVideoSupport, boolean udpControlSupport) {
        nativeSetUdpSupport(ptr, clientId, udpAudioSupport, udpVideoSupport, udpControlSupport);
    }

    public void requestMirror(long clientId, int videoOrientation,
                              int videoRotation, int videoQuality, int audioQuality) {
        LogUtils.d("HQ", "send tcp for requestMirror " + clientId);

        // The four values are packed by TypeUtil.intArrayToByteArrayLE in argument order and the
        // whole array is sent; the send result is discarded.
        byte[] data = TypeUtil.intArrayToByteArrayLE(20, videoOrientation, videoRotation, videoQuality, audioQuality);
        sendData(clientId, MessageType.MSG_REQUEST_MIRROR, data, 0, data.length);
    }

    public void requestVideoQuality(long clientId, int videoWidth,
                                    int videoHeight, int videoQuality, int audioQuality) {
        // Same packing as requestMirror, with width and height in the first two slots and a
        // different message id.
        byte[] data = TypeUtil.intArrayToByteArrayLE(20, videoWidth, videoHeight, videoQuality, audioQuality);
        sendData(clientId, MessageType.MSG_REQUEST_QUALITY, data, 0, data.length);
    }

    public void sendClientInfo(long clientId, String name) {
        // Sends the platform's Build.VERSION.BASE_OS and the fixed version 11, the same number
        // this class puts as appVersion in its MSG_SERVER_INFO reply.
        nativeSendClientInfo(ptr, clientId, Build.VERSION.BASE_OS, 11, name);
    }

    /**
     * 接收客户端发送过来的消息
     */
    public long onJniMessageReceived(long clientId, int msgId, Object data, long ptr, int size) {

        // speakerControlProcessor is not part of this check. Whatever the outcome, the method
        // returns 0.
        if (messageProcessor == null
                || multimediaProcessor == null)
            return 0;
        switch (msgId) {
            case MessageType.MSG_NEW_CLIENT:
                // The payload's runtime type depends on msgId: here it is a String, elsewhere a
                // byte[], and a mismatch throws ClassCastException.
                messageProcessor.onClientConnected(clientId, (String) data);
                break;

            case MessageType.MSG_DISCONNECT_CLIENT:
                // The boolean is simply whether data is non-null. Buffers are freed only after the
                // processor has been told, and a later frame case that gets null for this client
                // skips the frame.
                messageProcessor.onClientDisconnect(clientId, data != null);
                bufferManager.freeVideoBuffer(clientId);
                bufferManager.freeAudioBuffer(clientId);
                break;

            case MessageType.MSG_CLIENT_NAME:
                messageProcessor.onClientName(clientId, (String) data);
                break;

            case MessageType.MSG_SCREEN_CODE:
                // Decoded with the platform default charset, unlike the version string below,
                // which names UTF-8 explicitly.
                messageProcessor.onScreenCode(new String((byte[]) data));
                break;

            // ignored messages
            case MessageType.MSG_VERSION_CODE:
            // Listing these ids keeps them from falling through to onDefaultProcessor.
            case MessageType.MSG_CLIENT_MODE:
                break;

            case MessageType.MSG_VERSION_CODE_STRING:
                messageProcessor.onVersionCode(clientId, new String((byte[]) data, StandardCharsets.UTF_8));
                break;

            case MessageType.MSG_MIRROR_VIDEO_FRAME:
                IMediaDataReceiver videoReceiver;
                // Passing false means a client that never bound a video buffer gets null, and the
                // frame is skipped. Position 0 and limit size expose exactly the received bytes:
                // size 1200 gives bytes 0 to 1199. A size above capacity makes limit throw
                // IllegalArgumentException.
                ByteBuffer buffer = bufferManager.getVideoBuffer(clientId, false);
                if (buffer != null) {
                    buffer.position(0);
                    buffer.limit(size);
                    // The lock is held only for the lookup, and the callback runs outside it, so a
                    // slow receiver does not block setMediaPlayerReady.
                    lockVideoReceiver.readLock().lock();
                    videoReceiver = mapVideoReceiver.get(clientId);
                    lockVideoReceiver.readLock().unlock();
                    if (videoReceiver != null) {
                        videoReceiver.onVideoData(clientId, buffer, size);
                    }
                }
                break;
            case MessageType.MSG_MIRROR_AUDIO_FRAME:
                IMediaDataReceiver mediaDataReceiver;
                ByteBuffer audioBuffer = bufferManager.getAudioBuffer(clientId, false);
                if (audioBuffer != null) {
                    audioBuffer.position(0);
                    audioBuffer.limit(size);
                    // Audio uses the same receiver map. With no receiver registered, the frame
                    // still reaches messageProcessor.onMirrorAudioFrame instead of being dropped.
                    lockVideoReceiver.readLock().lock();
                    mediaDataReceiver = mapVideoReceiver.get(clientId);
                    lockVideoReceiver.readLock().unlock();
                    if (mediaDataReceiver != null) {
                        mediaDataReceiver.onAudioData(clientId, audioBuffer, size);
                    } else {
                        messageProcessor.onMirrorAudioFrame(clientId, audioBuffer, size);
                    }
                }
                break;

            case MessageType.MSG_MIRROR_STOP:
                messageProcessor.onMirrorStop(clientId);
                break;

            case MessageType.MSG_MIRROR_RESOLUTION:
            // Both resolution ids are handled alike: the raw bytes go to the processor unparsed.
            case MessageType.MSG_MIRROR_RESOLUTION2:
                messageProcessor.onMirrorVideoResolution(clientId, (byte[]) data);
                break;

            case MessageType.MSG_MIRROR_VIDEO_ROTATION:
                // Read with byteArrayToInt, while the PPT and absolute-mouse cases use
                // byteArrayToIntLE, so each message's byte order must match its sender.
                messageProcessor.onMirrorRotation(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case MessageType.MSG_MIRROR_AUDIOFORMAT:
                messageProcessor.onMirrorAudioFormat(clientId, (byte[]) data, 0);
                break;

            case MessageType.MSG_MIRROR_AAC_MEDIA_FORMAT:
                messageProcessor.onMirrorAacMediaFormat(clientId, (byte[]) data, 0);
                break;

            case MessageType.MSG_TV_SCREEN_START:
                messageProcessor.onTvScreenStart(clientId);
                break;

            case MessageType.MSG_TV_SCREEN_STOP:
                messageProcessor.onTvScreenStop(clientId);
                break;

            case MessageType.MSG_TOUCH_SCREEN_RESOLUTION:
                // Two ints, at offsets 0 and 4, so the payload needs at least 8 bytes.
                messageProcessor.onTvScreenResolution(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4));
                break;

            case MessageType.MSG_TOUCH_SCREEN_DOWN:
                // Four ints at offsets 0, 4, 8 and 12, so 16 bytes are needed. The move case reads
                // 0, 4 and 12, skipping 8, and the up case reads only offset 12.
                messageProcessor.onTvScreenTouchDown(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4), TypeUtil.byteArrayToInt((byte[]) data, 8), TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case MessageType.MSG_TOUCH_SCREEN_MOVE:
                messageProcessor.onTvScreenTouchMove(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4), TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case MessageType.MSG_TOUCH_SCREEN_UP:
                messageProcessor.onTvScreenTouchUp(TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case MessageType.MSG_TV_SCREEN_ANNOTATION:
                messageProcessor.onTvScreenAnnotation(TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case MessageType.MSG_TV_SCREEN_ANNOTATION_DOWN:
                // Same layout as the touch move case: offsets 0, 4 and 12, with 8 unused.
                messageProcessor.onTvScreenAnnotationDown(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4), TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case MessageType.MSG_TV_SCREEN_ANNOTATION_MOVE:
                messageProcessor.onTvScreenAnnotationMove(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4), TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case MessageType.MSG_TV_SCREEN_ANNOTATION_UP:
                messageProcessor.onTvScreenAnnotationUp(TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case MessageType.MSG_TV_SCREEN_ANNOTATION_CLEAR:
                messageProcessor.onTvScreenAnnotationClear();
                break;

            case MessageType.MSG_CONTROLLER_APP_LIST:
                messageProcessor.onAppList(clientId);
                break;

            case MessageType.MSG_CONTROLLER_APP_OPEN:
                messageProcessor.onAppOpen(new String((byte[]) data));
                break;

            case MessageType.MSG_WIRELESS_TALK_START:
                messageProcessor.onWirelessTalkStart(clientId);
                break;

            case MessageType.MSG_WIRELESS_TALK_STOP:
                messageProcessor.onWirelessTalkStop(clientId);
                break;

            case MessageType.MSG_WIRELESS_TALK_CAMERA_SWITCH:
                messageProcessor.onWirelessTalkCameraSwitch(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case MessageType.MSG_WIRELESS_TALK_CAMERA_DISABLE:
                messageProcessor.onWirelessTalkCameraDisable(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case MessageType.MSG_ASK_SPEAKER:
                messageProcessor.onAskSpeaker(clientId);
                break;

            case MessageType.MSG_PPT_PLAY:
                // One of the few cases that read little-endian.
                messageProcessor.onPptPlayPause(clientId, TypeUtil.byteArrayToIntLE((byte[]) data, 0));
                break;

            case MessageType.MSG_CONTROLLER_MOUSE_MOVE:
                messageProcessor.onControllerMouseMove(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4));
                break;

            case MessageType.MSG_CONTROLLER_MOUSE_CLICK:
                messageProcessor.onControllerMouseClick();
                break;

            case MessageType.MSG_CONTROLLER_MOUSE_DRAG_DOWN:
                messageProcessor.onControllerMouseDragDown();
                break;

            case MessageType.MSG_CONTROLLER_MOUSE_DRAG_UP:
                messageProcessor.onControllerMouseDragUp();
                break;

            case MessageType.MSG_CONTROLLER_MOUSE_ABS_POS:
                // Four little-endian ints at offsets 0, 4, 8 and 12, passed together with the
                // sender's id.
                messageProcessor.onControllerMouseAbs(clientId,
                        TypeUtil.byteArrayToIntLE((byte[]) data, 0),
                        TypeUtil.byteArrayToIntLE((byte[]) data, 4),
                        TypeUtil.byteArrayToIntLE((byte[]) data, 8),
                        TypeUtil.byteArrayToIntLE((byte[]) data, 12));
                break;

            case MessageType.MSG_CONTROLLER_KEY_CLICK:
                messageProcessor.onControllerKeyClick(TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case MessageType.MSG_CONTROLLER_INPUT_TEXT:
                messageProcessor.onControllerInputText(new String((byte[]) data));
                break;

            case MessageType.MSG_CLIENT_INFO:
                SocketClientInfo clientInfo = new SocketClientInfo();
                // Answered here instead of being forwarded: the client's info is parsed and a
                // server-info reply goes straight back to the same client. The minimum client
                // version is chosen by OS type, and any other OS type leaves it at whatever
                // SocketServerInfo holds by default.
                clientInfo.init((byte[]) data, size);
                SocketServerInfo serverInfo = new SocketServerInfo();
                serverInfo.setAppVersion(11);
                switch (clientInfo.getOsType()) {
                    case 1:
                        serverInfo.setMinClientVer(37);
                        break;
                    case 2:
                        serverInfo.setMinClientVer(7);
                        break;
                    case 5:
                        serverInfo.setMinClientVer(39);
                        break;
                }
                byte[] resultData = serverInfo.makeBytes();
                sendData(clientId, MessageType.MSG_SERVER_INFO, resultData, 0, resultData.length);
                break;

            case MessageType.MSG_CLIENT_MODE_TYPE:
                // The String must hold a decimal integer; anything else makes Integer.parseInt
                // throw NumberFormatException.
                messageProcessor.onClientMode(clientId, Integer.parseInt((String) data));
                break;

            case MessageType.MSG_CONTROLLER_MOUSE_CURSOR_ICON:
                messageProcessor.onControllerMouseCursorBitmap(clientId, (byte[]) data);
                break;

            case MessageType.MSG_CONTROLLER_VOLUME_NUMBER: // set volume
                messageProcessor.onSetVolume(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case MessageType.MSG_CONTROLLER_APPLY_VOLUME:
                messageProcessor.onApplyVolume(clientId);
                break;

            case MessageType.MSG_SCREENSHOT:
                messageProcessor.onScreenshot(clientId);
                break;

            case MessageType.MSG_WIRELESS_PHOTOGRAPH_CHANGE:// 音箱修改无线拍照
                // Each speaker case acts only when the sender is the client ConnectedUserManager
                // reports as speaker and a speakerControlProcessor is set; otherwise the message
                // is silently dropped.
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    speakerControlProcessor.onWirelessPhotographChange(TypeUtil.byteArrayToInt((byte[]) data));
                }
                break;

            case MessageType.MSG_WIRELESS_TALK_CHANGE:// 音箱修改无线对讲
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    speakerControlProcessor.onWirelessTalkChange(TypeUtil.byteArrayToInt((byte[]) data));
                }
                break;

            case MessageType.MSG_MIRROR_SPLIT_TYPE_CHANGE:// 音箱修改无线两分屏
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    speakerControlProcessor.onMirrorSplitTypeChange(TypeUtil.byteArrayToInt((byte[]) data));
                }
                break;
            case MessageType.MSG_SPEAKER_CLICK_CLIENT_NAME:// 音箱点击客户端名字
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    // The payload starts with a long at offset 0, the id of the client that was
                    // picked.
                    speakerControlProcessor.onSpeakerClickClientName(TypeUtil.byteArrayToLong((byte[]) data, 0));
                }
                break;
            case MessageType.MSG_SPEAKER_SET_CLIENT_LOCK:// 音箱设置锁定
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    // Layout: a target client id as a long at offset 0, then an int at offset 8
                    // where only 1 means true, so the payload needs 12 bytes.
                    long cid = TypeUtil.byteArrayToLong((byte[]) data, 0);
                    boolean lock = TypeUtil.byteArrayToInt((byte[]) data, 8) == 1;
                    speakerControlProcessor.onSpeakerSetClientLock(cid, lock);
                }
                break;
            case MessageType.MSG_SPEAKER_SET_CLIENT_SPEAKER:// 音箱设置发言人
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    long cid = TypeUtil.byteArrayToLong((byte[]) data, 0);
                    boolean speaker = TypeUtil.byteArrayToInt((byte[]) data, 8) == 1;
                    speakerControlProcessor.onSpeakerSetClientSpeaker(cid, speaker);
                }
                break;

            case MessageType.MSG_STOP_PLAYFILE:
                multimediaProcessor.onStopPlay(clientId);
                break;

            case MessageType.MSG_SWITCH_PLAYFILE:
                multimediaProcessor.onSwitchFiles(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            // A bare numeric id, routed to the multimedia processor as a progress update with one
            // int at offset 0.
            case 8452:
                multimediaProcessor.onUpdateProgress(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case MessageType.MSG_VOLUME_PLAYFILE:
                multimediaProcessor.onVolumeChange(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case MessageType.MSG_PLAY_PAUSE_PLAYFILE:
                multimediaProcessor.onPlayPause(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case MessageType.MSG_ROTATE_PLAYFILE:
                multimediaProcessor.onPhotoRotate(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;
            default:
                // Unlisted ids pass through raw. The ptr handed on is this method's parameter,
                // which shadows the field, not the native handle.
                messageProcessor.onDefaultProcessor(clientId, msgId, data, ptr, size);
                break;
        }

        return 0;
    }



    //----------------------native 触发----------------------------
    private native long nativeInit();
    private native void nativeDestroy(long ptr);
    private native boolean nativeStartServer(long ptr,int port);
    private native boolean nativeStopServer(long ptr);
    private native boolean nativeDisconnect(long ptr,long clientId);
    private native long nativeConnect(long ptr,String ip,int port);
    private native int nativeSetUdpSupport(long ptr, long clientId, boolean audioUdp, boolean videoUdp, boolean controlUdp);
    /**
     * Serves both byte-array sends (array, offset, size) and buffer-backed frame sends (null, 0,
     * byte count).
     */
    private native int nativeSend(long ptr, long clientId, int msgId, byte[] data, int offset, int size);
    private native boolean nativeBindMediaBuffer(long ptr, long clientId, Object videoBuffer, int videoSize, Object audioBuffer, int audioSize);
    /**
     * The only native call here that takes no handle.
     */
    private native void nativeCpuPolicySet(int cpuCores, boolean checkVideoReceiverSize);
    private native void nativeSetMediaDecoderReady(long ptr, long clientId, boolean bReady);
    private native void nativeSetMirrorMediaDecoderStop(long ptr, long clientId);
    private native void nativeSetDefaultUdpSupport(long ptr, boolean audioUdp, boolean videoUdp, boolean controlUdp);
    private native void nativeSendClientInfo(long ptr, long clientId, String osName,int clientVersion, String devName);

}
