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
        // Must run before any native method, including nativeInit in the constructor, so it sits
        // in a static block that runs when the class loads.
        System.loadLibrary("socket-lib");
    }

    private Context context;
    private JniBufferManager bufferManager = new JniBufferManager();

    /**
     * Handle to the native instance; every native call takes it, and destroy() sets it back to 0.
     */
    private long ptr;//native 创建的指针

    private IMessageProcessor messageProcessor;

    private IMultimediaProcessor multimediaProcessor;

    private ISpeakerControlProcessor speakerControlProcessor;


    private final LongSparseArray<IMediaDataReceiver> mapVideoReceiver = new LongSparseArray<>();//视频的接收
    private final ReentrantReadWriteLock lockVideoReceiver = new ReentrantReadWriteLock();

    public TcpModule() {
        ptr = nativeInit();
    }

    /**
     * The native instance is torn down before the buffers bound to it are dropped, and ptr is
     * zeroed last.
     */
    public void destroy() {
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
        // Null or empty text goes out as a message with null data and size 0, not as a zero-length
        // array.
        if (TextUtils.isEmpty(strData)) {
            return sendData(clientId, msgId, null, 0, 0);
        } else {
            byte[] data = strData.getBytes(StandardCharsets.UTF_8);
            return sendData(clientId, msgId, data, 0, data.length);
        }
    }

    /**
     * The payload is copied into this client's bound video buffer, and nativeSend gets null data.
     * The byte count is the buffer position after the put. 8194 is also the id handled as incoming
     * video below.
     */
    public int sendVideoData(long clientId, ByteBuffer data) {
        ByteBuffer buffer = bufferManager.getVideoBuffer(clientId, true);
        try {
            buffer.clear();
            buffer.put(data);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return nativeSend(ptr, clientId, 8194, null, 0, buffer.position());
    }

    /**
     * Audio works the same way through the bound audio buffer under id 8195.
     */
    public int sendAudioData(long clientId, ByteBuffer data) {
        ByteBuffer buffer = bufferManager.getAudioBuffer(clientId, true);
        try {
            buffer.clear();
            buffer.put(data);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return nativeSend(ptr, clientId, 8195, null, 0, buffer.position());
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
        // Writes to the receiver map happen under the write lock; the media callbacks read it
        // under the read lock. A null receiver removes this client's entry.
        lockVideoReceiver.writeLock().lock();
        if (videoReceiver == null) {
            mapVideoReceiver.delete(clientId);
        } else {
            mapVideoReceiver.put(clientId, videoReceiver);
        }
        lockVideoReceiver.writeLock().unlock();
        // The CPU policy flag is true while at least one client has a receiver registered.
        nativeCpuPolicySet(1, mapVideoReceiver.size() > 0);
        nativeSetMediaDecoderReady(ptr, clientId, bReady);
    }

    //停止镜像
    public void setMediaMirrorStop(long clientId) {
        LogUtils.d("HQ", "send tcp for stopMirror " + clientId);

        nativeSetMirrorMediaDecoderStop(ptr, clientId);
    }

    public void SetDefaultUdpSupport(boolean udpAudioSupport, boolean udpVideoSupport, boolean udpControlSupport) {
        nativeSetDefaultUdpSupport(ptr, udpAudioSupport, udpVideoSupport, udpControlSupport);
    }

    public void setUdpSupport(long clientId, boolean udpAudioSupport, boolean udpVideoSupport, boolean udpControlSupport) {
        nativeSetUdpSupport(ptr, clientId, udpAudioSupport, udpVideoSupport, udpControlSupport);
    }

    public void requestMirror(long clientId, int videoOrientation,
                              int videoRotation, int videoQuality, int audioQuality) {
        LogUtils.d("HQ", "send tcp for requestMirror " + clientId);

        // The four values are packed with the little-endian helper. requestVideoQuality sends the
        // same layout under id 8206.
        byte[] data = TypeUtil.intArrayToByteArrayLE(20, videoOrientation, videoRotation, videoQuality, audioQuality);
        sendData(clientId, 8200, data, 0, data.length);
    }

    public void requestVideoQuality(long clientId, int videoOrientation,
                                    int videoRotation, int videoQuality, int audioQuality) {
        byte[] data = TypeUtil.intArrayToByteArrayLE(20, videoOrientation, videoRotation, videoQuality, audioQuality);
        sendData(clientId, 8206, data, 0, data.length);
    }

    public void sendClientInfo(long clientId, String name) {
        // 11 is the same app version this side returns in the case 16 handshake reply.
        nativeSendClientInfo(ptr, clientId, Build.VERSION.BASE_OS, 11, name);
    }

    /**
     * 接收客户端发送过来的消息
     */
    public long onJniMessageReceived(long clientId, int msgId, Object data, long ptr, int size) {

        // If either processor is unset, every message is dropped. That includes the buffer release
        // on disconnect and the case 16 handshake reply.
        if (messageProcessor == null
                || multimediaProcessor == null)
            return 0;
        switch (msgId) {
            case 1:
                messageProcessor.onClientConnected(clientId, (String) data);
                break;

            case 2:
                // A non-null data is reported as true. The client's media buffers are freed only
                // after the processor has been told.
                messageProcessor.onClientDisconnect(clientId, data != null);
                bufferManager.freeVideoBuffer(clientId);
                bufferManager.freeAudioBuffer(clientId);
                break;

            case 3:
                messageProcessor.onClientName(clientId, (String) data);
                break;

            case 4:
                messageProcessor.onScreenCode(new String((byte[]) data));
                break;

            // ignored messages
            case 5:
            // Listed on purpose so these ids do not reach onDefaultProcessor.
            case 11:
                break;

            case 28678:
                messageProcessor.onVersionCode(clientId, new String((byte[]) data, StandardCharsets.UTF_8));
                break;

            case 8194:
                IMediaDataReceiver videoReceiver;
                // With false, no buffer is created, so a frame for a client that was never bound
                // is dropped.
                ByteBuffer buffer = bufferManager.getVideoBuffer(clientId, false);
                if (buffer != null) {
                    // The window covers exactly the size bytes of this frame, from offset 0.
                    buffer.position(0);
                    buffer.limit(size);
                    lockVideoReceiver.readLock().lock();
                    videoReceiver = mapVideoReceiver.get(clientId);
                    // The lock is released before the callback, so the receiver runs without
                    // holding it and setMediaPlayerReady is not blocked.
                    lockVideoReceiver.readLock().unlock();
                    if (videoReceiver != null) {
                        videoReceiver.onVideoData(clientId, buffer, size);
                    }
                }
                break;
            case 8195:
                IMediaDataReceiver mediaDataReceiver;
                ByteBuffer audioBuffer = bufferManager.getAudioBuffer(clientId, false);
                // Audio uses the same receiver map as video. With no receiver registered, frames
                // go to messageProcessor instead of being dropped.
                if (audioBuffer != null) {
                    audioBuffer.position(0);
                    audioBuffer.limit(size);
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

            case 8199:
                messageProcessor.onMirrorStop(clientId);
                break;

            case 8193:
            case 8203:
                messageProcessor.onMirrorVideoResolution(clientId, (byte[]) data);
                break;

            case 8202:
                messageProcessor.onMirrorRotation(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case 8192:
                messageProcessor.onMirrorAudioFormat(clientId, (byte[]) data, 0);
                break;

            case 8204:
                messageProcessor.onMirrorAacMediaFormat(clientId, (byte[]) data, 0);
                break;

            case 8:
                messageProcessor.onTvScreenStart(clientId);
                break;

            case 9:
                messageProcessor.onTvScreenStop(clientId);
                break;

            case 16391:
                messageProcessor.onTvScreenResolution(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4));
                break;

            case 16392:
                // The payload holds ints at offsets 0, 4, 8 and 12, at least 16 bytes. Move reads
                // 0, 4 and 12, and up reads only 12.
                messageProcessor.onTvScreenTouchDown(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4), TypeUtil.byteArrayToInt((byte[]) data, 8), TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case 16393:
                messageProcessor.onTvScreenTouchMove(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4), TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case 16394:
                messageProcessor.onTvScreenTouchUp(TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case 28672:
                messageProcessor.onTvScreenAnnotation(TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case 28674:
                messageProcessor.onTvScreenAnnotationDown(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4), TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case 28675:
                messageProcessor.onTvScreenAnnotationMove(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4), TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case 28676:
                messageProcessor.onTvScreenAnnotationUp(TypeUtil.byteArrayToInt((byte[]) data, 12));
                break;

            case 28673:
                messageProcessor.onTvScreenAnnotationClear();
                break;

            case 16398:
                messageProcessor.onAppList(clientId);
                break;

            case 16399:
                // new String without a charset uses the platform default, which is UTF-8 on
                // Android. Case 207 names UTF-8 explicitly.
                messageProcessor.onAppOpen(new String((byte[]) data));
                break;

            case 24576:
                messageProcessor.onWirelessTalkStart(clientId);
                break;

            case 24577:
                messageProcessor.onWirelessTalkStop(clientId);
                break;

            case 24578:
                messageProcessor.onWirelessTalkCameraSwitch(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case 24580:
                messageProcessor.onWirelessTalkCameraDisable(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case 12:
                messageProcessor.onAskSpeaker(clientId);
                break;

            case 8459:
                // This payload is read with the little-endian helper, unlike the byteArrayToInt
                // reads around it.
                messageProcessor.onPptPlayPause(clientId, TypeUtil.byteArrayToIntLE((byte[]) data, 0));
                break;

            case 16387:
                messageProcessor.onControllerMouseMove(TypeUtil.byteArrayToInt((byte[]) data, 0), TypeUtil.byteArrayToInt((byte[]) data, 4));
                break;

            case 16386:
                messageProcessor.onControllerMouseClick();
                break;

            case 16388:
                messageProcessor.onControllerMouseDragDown();
                break;

            case 16389:
                messageProcessor.onControllerMouseDragUp();
                break;

            case 16640:
                // All four ints are read little-endian, at offsets 0, 4, 8 and 12.
                messageProcessor.onControllerMouseAbs(clientId,
                        TypeUtil.byteArrayToIntLE((byte[]) data, 0),
                        TypeUtil.byteArrayToIntLE((byte[]) data, 4),
                        TypeUtil.byteArrayToIntLE((byte[]) data, 8),
                        TypeUtil.byteArrayToIntLE((byte[]) data, 12));
                break;

            case 16385:
                messageProcessor.onControllerKeyClick(TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case 16390:
                messageProcessor.onControllerInputText(new String((byte[]) data));
                break;

            // Handshake: the client info is parsed and reply id 17 is sent with app version 11 and
            // a minimum client version for OS types 1, 2 and 5. Any other OS type leaves the
            // minimum at whatever SocketServerInfo sets by default.
            case 16:
                SocketClientInfo clientInfo = new SocketClientInfo();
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
                sendData(clientId, 17, resultData, 0, resultData.length);
                break;

            case 28677:
                // Here data arrives as a String. Integer.parseInt throws NumberFormatException if
                // it is not a decimal int.
                messageProcessor.onClientMode(clientId, Integer.parseInt((String) data));
                break;

            case 16641:
                messageProcessor.onControllerMouseCursorBitmap(clientId, (byte[]) data);
                break;

            case 16397: // set volume
                messageProcessor.onSetVolume(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case 16395:
                messageProcessor.onApplyVolume(clientId);
                break;

            case 20480:
                messageProcessor.onScreenshot(clientId);
                break;

            case 4103:// 音箱修改无线拍照
                // Cases 4103 to 4114 act only when the sender is the client ConnectedUserManager
                // holds as speaker and a speaker processor is set. Otherwise they are dropped
                // without notice.
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    speakerControlProcessor.onWirelessPhotographChange(TypeUtil.byteArrayToInt((byte[]) data));
                }
                break;

            case 4104:// 音箱修改无线对讲
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    speakerControlProcessor.onWirelessTalkChange(TypeUtil.byteArrayToInt((byte[]) data));
                }
                break;

            case 4105:// 音箱修改无线两分屏
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    speakerControlProcessor.onMirrorSplitTypeChange(TypeUtil.byteArrayToInt((byte[]) data));
                }
                break;
            case 4112:// 音箱点击客户端名字
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    speakerControlProcessor.onSpeakerClickClientName(TypeUtil.byteArrayToLong((byte[]) data, 0));
                }
                break;
            case 4113:// 音箱设置锁定
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    // The payload is an 8-byte client id followed by an int at offset 8, where 1
                    // means lock and anything else means unlock.
                    long cid = TypeUtil.byteArrayToLong((byte[]) data, 0);
                    boolean lock = TypeUtil.byteArrayToInt((byte[]) data, 8) == 1;
                    speakerControlProcessor.onSpeakerSetClientLock(cid, lock);
                }
                break;
            case 4114:// 音箱设置发言人
                if (clientId == ConnectedUserManager.getInstance(context).getSpeakClient() && speakerControlProcessor != null) {

                    // Same layout as 4113; 1 at offset 8 makes that client the speaker.
                    long cid = TypeUtil.byteArrayToLong((byte[]) data, 0);
                    boolean speaker = TypeUtil.byteArrayToInt((byte[]) data, 8) == 1;
                    speakerControlProcessor.onSpeakerSetClientSpeaker(cid, speaker);
                }
                break;

            case 8450:
                multimediaProcessor.onStopPlay(clientId);
                break;

            case 8451:
                multimediaProcessor.onSwitchFiles(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case 8452:
                multimediaProcessor.onUpdateProgress(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case 8454:
                multimediaProcessor.onVolumeChange(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case 8453:
                multimediaProcessor.onPlayPause(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;

            case 8456:
                multimediaProcessor.onPhotoRotate(clientId, TypeUtil.byteArrayToInt((byte[]) data, 0));
                break;
            default:
                // Unlisted ids go to the processor unchanged, with the native pointer and size, so
                // new ids can be handled there without changing this switch.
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
    private native int nativeSend(long ptr, long clientId, int msgId, byte[] data, int offset, int size);
    private native boolean nativeBindMediaBuffer(long ptr, long clientId, Object videoBuffer, int videoSize, Object audioBuffer, int audioSize);
    private native void nativeCpuPolicySet(int cpuCores, boolean checkVideoReceiverSize);
    private native void nativeSetMediaDecoderReady(long ptr, long clientId, boolean bReady);
    private native void nativeSetMirrorMediaDecoderStop(long ptr, long clientId);
    private native void nativeSetDefaultUdpSupport(long ptr, boolean audioUdp, boolean videoUdp, boolean controlUdp);
    private native void nativeSendClientInfo(long ptr, long clientId, String osName,int clientVersion, String devName);

}
