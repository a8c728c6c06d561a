/*
 * Shows one client's mirrored screen and sends touch input back to that client. createView adds a
 * render view to the root layout on the UI thread, and the surface callbacks store its surface
 * holder. updateVideoResolution polls for that holder, builds and starts a decoder for the stated
 * resolution and codec type, then registers this object with the TCP module or with AirPlay so
 * that frames come back through onVideoData and onAudioData. Touches on the view are scaled to
 * source-video pixels and sent as 16-byte little-endian messages, and the view size is sent as
 * 8-byte messages. release reverses all of this: it marks the player not ready, destroys the
 * decoder and removes the view.
 */
package com.synenia.castscreen.screenshare.player.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.androidreceiver.socket.data.AACMediaFormat;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.player.BaseShareManager;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.player.IRenderView;
import com.synenia.castscreen.screenshare.player.SurfaceRenderView;
import com.synenia.castscreen.screenshare.player.TextureRenderView;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.NetWorkListenerUtils;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.TypeUtil;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.nio.ByteBuffer;

public class MirrorShareManager extends BaseShareManager implements IMediaDataReceiver {
    private static final String TAG = MirrorShareManager.class.getSimpleName();
    public static final int VIDEODATA_TYPE_H264 = 0;// h264视频数据类型
    public static final int VIDEODATA_TYPE_H265 = 1;// h265视频数据类型
    private int videoDataType = VIDEODATA_TYPE_H264;// 视频数据类型：目前有h264和h265两种

    private IRenderView mRenderView;
    private NetWorkListenerUtils netWorkListenerUtils;
    /**
     * Each callback ignores events from any render view other than the current one, because a
     * replaced view can still report late surface events.
     */
    IRenderView.IRenderCallback mSHCallback = new IRenderView.IRenderCallback() {
        @Override
        public void onSurfaceChanged(IRenderView.ISurfaceHolder holder, int format, int w, int h) {
            if (holder.getRenderView() != mRenderView) {
                LogUtils.e(TAG, "onSurfaceChanged: unmatched render callback\n");
                return;
            }
            // A zero width or height means there is nothing to draw yet, so no size is sent.
            if (w == 0 || h == 0) {
                return;
            }
            if (h264Player != null) {
                h264Player.updateVideoSurface();
            }
            // Sends the view's laid-out size, not the w and h surface arguments, since touch
            // scaling on the peer works in view pixels.
            sendVideoSize(holder.getRenderView().getView().getWidth(), holder.getRenderView().getView().getHeight());
        }

        @Override
        public void onSurfaceCreated(IRenderView.ISurfaceHolder holder, int width, int height) {
            if (holder.getRenderView() != mRenderView) {
                LogUtils.e(TAG, "onSurfaceCreated: unmatched render callback\n");

                return;
            }

            // updateVideoResolution waits for this holder to be set before it builds the decoder.
            mSurfaceHolder = holder;
        }


        @Override
        public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
            if (holder.getRenderView() != mRenderView) {
                LogUtils.e(TAG, "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }

            // Once this is null, a pending updateVideoResolution keeps waiting, or closes the
            // player when its wait ends.
            mSurfaceHolder = null;
        }
    };
    private IRenderView.ISurfaceHolder mSurfaceHolder;
    /**
     * Source video resolution from the last updateVideoResolution call; 0 means none yet, so any
     * nonzero first size passes the "unchanged" check.
     */
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    private IH264Player h264Player;
    private volatile boolean isAacAudio = false;
    /**
     * True while a finger is down and for 200 ms after it lifts; getViewWidth and getViewHeight
     * report 0 during that time.
     */
    private volatile boolean isTouchMoved = false;
    /**
     * Rotation applied to the view for camera streams; mirrorRotation replaces it.
     */
    private int rotation = 90;
    /**
     * 0 shows the view as is, 1 mirrors it horizontally.
     */
    private int cameraId = 0;
    private boolean isMediaCodecPlayer = false;
    private boolean isCamera = false;
    /**
     * True only after the decoder has started; it gates both incoming frames and outgoing touches.
     */
    private volatile boolean isInit = false;
    /**
     * Cleared by destroyMedia so that a running updateVideoResolution stops its surface wait and
     * skips its posted UI work.
     */
    private volatile boolean isContinue = true;
    /**
     * Counts the audio frames in the current unbroken run; sendAudioFrame resets it after a pause
     * of 300 ms or more.
     */
    private long playAudioFrameCount = 0;
    private long playAudioFrameTimestamp = 0;

    public MirrorShareManager(FrameLayout rootView, Context context, long client) {
        super(rootView, context, client);
    }

    public MirrorShareManager(FrameLayout rootView, Context context, long client, boolean outputSound) {
        super(rootView, context, client, outputSound);
    }

    @Override
    public void createView() {
        isCamera = ConnectedUserManager.getInstance(context).isWireless(client);
        // The null check stops repeated calls from adding a second view.
        if (mRenderView == null && context != null) {
            ((Activity) context).runOnUiThread(() -> {
                try {
                    setRenderView((isCamera || ConnectedUserManager.getInstance(context).getUserByClient(client).getClientMode() == ClientMode.IOS) ?
                            new TextureRenderView(context) :
                            new SurfaceRenderView(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void release() {
        // destroyMedia runs first, so the peer is told the player is not ready and the decoder is
        // stopped before its surface goes away.
        destroyMedia();
        setRenderView(null);
        // Clears the factory's hardware-decoder flag only if this manager's decoder was a
        // MediaCodecPlayer.
        if (isMediaCodecPlayer) {
            PlayerFactory.destroyMediaCodec();
        }
        // Resetting the size means the next updateVideoResolution with the same resolution is not
        // skipped as unchanged.
        mSurfaceWidth = 0;
        mSurfaceHeight = 0;
    }

    @Override
    public void mirrorRotation(final int flag) {
        // The view is updated on the UI thread only when the rotation actually changes.
        if (rotation != flag) {
            rotation = flag;
            if (mRenderView != null && context != null) {
                ((Activity) context).runOnUiThread(() -> {
                    mRenderView.setVideoRotation(rotation);
                    mRenderView.getView().requestLayout();
                });
            }
        }
    }

    @Override
    public void cameraSwitch(int cameraId) {
        if (context == null) {
            return;
        }
        ((Activity) context).runOnUiThread(() -> {
            // Flips horizontally with scaleX -1 for camera 1 and restores 1 for camera 0. Other
            // ids keep the current scale, and the player layout is refreshed in every case.
            if (this.cameraId != cameraId) {
                this.cameraId = cameraId;
                if (cameraId == 0) {
                    mRenderView.getView().setScaleX(1);
                } else if (cameraId == 1) {
                    mRenderView.getView().setScaleX(-1);
                }
            }
            FourPlayerActivity launcherActivity = FourPlayerActivity.getInstance(null);
            if (launcherActivity != null) {
                launcherActivity.refreshPlayerLayout();
            }
        });
    }

    @Override
    public void cameraDisable(final int nDisable) {
        if (context == null) {
            return;
        }
        ((Activity) context).runOnUiThread(() -> {
            // A value of 0 hides the view but keeps its layout space; any other value shows it.
            if (nDisable == 0) {
                mRenderView.getView().setVisibility(View.INVISIBLE);
            } else {
                mRenderView.getView().setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The network speed monitor is created once and reused across restarts. The method returns the
     * decoder's start result, or false if no decoder exists.
     */
    private boolean startMedia() {
        if (h264Player != null) {
            if (netWorkListenerUtils == null) {
                netWorkListenerUtils = new NetWorkListenerUtils(context, mClientMode, null);
            }
            netWorkListenerUtils.startShowNetSpeed();
            return h264Player.start();
        }
        return false;
    }

    private void destroyMedia() {
        // Cleared first so that any updateVideoResolution still waiting for a surface stops at
        // once.
        isContinue = false;
        // The not-ready notice is posted to the thread pool so the caller does not block on it.
        // AirPlay clients are told through AirplayBuilder and all other clients through the TCP
        // module.
        if (mClientMode != ClientMode.AirPlay) {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AndroidReceiver.getInstance(context).getTcpModule().setMediaPlayerReady(client, false, null);
                }
            });
        } else {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (AirplayBuilder.build(context) != null) {
                        AirplayBuilder.build(context).setMediaPlayerReady(client, false, null);
                    }
                }
            });
        }
        // isInit is cleared before the decoder is destroyed, so sendH264Frame and sendTouchData
        // stop using it.
        isInit = false;
        if (h264Player != null) {
            h264Player.destroy();
            // netWorkListenerUtils may be unset when the player was created but never started.
            if (netWorkListenerUtils != null) {
                netWorkListenerUtils.unbindShowNetSpeed();
            }
            h264Player = null;
        }
    }

    @Override
    public void updateAacMediaFormat(AACMediaFormat mediaFormat) {
        // Only marks the stream as AAC, so sendAudioFrame routes audio to the AAC decoder; the
        // format object itself is not read.
        isAacAudio = true;
    }

    /**
     * Sets up playback for a new resolution. It can block the caller for about 2 seconds while it
     * waits for the surface, then posts the view sizing to the UI thread, creates or reuses the
     * decoder, starts it and reports readiness.
     */
    @Override
    public void updateVideoResolution(final int surfaceWidth, final int surfaceHeight, int videoDataType, boolean isAacAudio, final long client) {
        // Re-arms the flag that destroyMedia clears, so that a new stream can start after a
        // teardown.
        isContinue = true;
        // A repeated resolution, such as 1920x1080 twice, returns here and keeps the running
        // decoder. Any change of codec type or audio flag in that call is then ignored.
        if (surfaceWidth == mSurfaceWidth && surfaceHeight == mSurfaceHeight) {
            return;
        }
        // Frames and touches are dropped while the decoder is being reconfigured.
        isInit = false;
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;
        isCamera = ConnectedUserManager.getInstance(context).isWireless(client);
        this.videoDataType = videoDataType;
        LogUtils.i("HQ", "updateVideoResolution isAacAudio=" + isAacAudio);
        ClientMode clientMode = ConnectedUserManager.getInstance(context).getConnectedMode(client);
        // AirPlay, Android_Phone and wireless clients take the caller's audio flag; every other
        // mode is treated as AAC.
        if (clientMode == ClientMode.AirPlay || clientMode == ClientMode.Android_Phone || ConnectedUserManager.getInstance(context).isWireless(client)) {
            this.isAacAudio = isAacAudio;
        } else {
            this.isAacAudio = true;
        }
        //等待画面初始化
        int yield = 200;
        // Waits up to 200 × 10 ms, about 2 s, for a valid surface. It stops early if the surface
        // becomes valid, the context is gone or isContinue is cleared.
        while (isContinue && ((mRenderView == null || mSurfaceHolder == null || !mSurfaceHolder.openSurface().isValid()) && context != null && yield > 0)) {
            yield--;
            SystemClock.sleep(10);
            LogUtils.d(TAG, "current client :" + client + ",Locked for mRenderView:" + (mRenderView == null) + ",mSurfaceHolder:" + (mSurfaceHolder == null));
            if (mSurfaceHolder != null) {
                LogUtils.d(TAG, "surfaceholder  isValid:" + !mSurfaceHolder.openSurface().isValid());
            }
        }
        ConnectedUser connectedUser = ConnectedUserManager.getInstance(context).getUserByClient(client);
        // If no valid surface exists after the wait, the else branch asks the receiver to close
        // this client's player, except for AirPlay.
        if (isContinue && mRenderView != null && mSurfaceHolder != null && mSurfaceHolder.openSurface().isValid() && context != null) {
            // If the user is unknown or no longer sharing, nothing is started or closed.
            if (isContinue && connectedUser != null && connectedUser.isShare() && context != null) {
                ((Activity) context).runOnUiThread(() -> {
                    if (isContinue && mRenderView != null) {
                        // In full-screen mode, an AirPlay or Android phone source that is taller
                        // than wide, such as 1080x2340, fills the whole root view on a portrait
                        // screen. All other cases use the source size.
                        if ((connectedUser.getClientMode() == ClientMode.AirPlay || connectedUser.getClientMode() == ClientMode.Android_Phone) && PreferenceUtils.getInstance(context).getFullScreen() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && mSurfaceWidth < mSurfaceHeight) {
                            mRenderView.setVideoSize(rootView.getWidth(), rootView.getHeight());
                        } else {
                            mRenderView.setVideoSize(mSurfaceWidth, mSurfaceHeight);
                        }
                        if (isCamera) {
                            mRenderView.setVideoRotation(rotation);
                        }
                    }
                });
                if (isContinue) {
                    // An existing decoder is reused, and only a new one is bound to the surface.
                    // The factory returns a MediaCodecPlayer for AirPlay and an FFMpegPlayer for
                    // every other mode.
                    if (h264Player == null) {
                        h264Player = PlayerFactory.createH264Player(ConnectedUserManager.getInstance(context).getConnectedMode(client), this.videoDataType);
                        // The surface can be destroyed after the earlier check. In that case the
                        // player is closed and the method returns, leaving the new decoder
                        // unstarted and isInit false.
                        if (mSurfaceHolder == null) {
                            if (connectedUser != null && connectedUser.getClientMode() != ClientMode.AirPlay) {
                                AndroidReceiver androidReceiver = AndroidReceiver.getInstance(context);
                                if (androidReceiver != null) {
                                    androidReceiver.closePlayerByClientId(client);
                                }
                            }
                            return;
                        }
                        h264Player.setVideoSurface(mSurfaceHolder.openSurface());
                    }
                    if (h264Player instanceof MediaCodecPlayer) {
                        isMediaCodecPlayer = true;
                    }
                    // The resolution is pushed even to a reused decoder, because only a changed
                    // size reaches this point.
                    h264Player.updateResolution(mSurfaceWidth, mSurfaceHeight);
                    isInit = startMedia();
                }
                // Only a decoder that started successfully gets this object registered as the
                // frame receiver.
                if (isInit) {
                    LogUtils.d(TAG, "set MediaPlayerReady");
                    // connectedUser is non-null here, as the sharing check above required it.
                    if (connectedUser.getClientMode() != ClientMode.AirPlay) {
                        AndroidReceiver.getInstance(context).getTcpModule().setMediaPlayerReady(client, true, this);
                    } else {
                        if (AirplayBuilder.build(context) != null) {
                            AirplayBuilder.build(context).setMediaPlayerReady(client, true, this);
                        }
                    }
                }
            }
        } else {
            if (connectedUser != null && connectedUser.getClientMode() != ClientMode.AirPlay) {
                AndroidReceiver androidReceiver = AndroidReceiver.getInstance(context);
                if (androidReceiver != null) {
                    androidReceiver.closePlayerByClientId(client);
                }
            }
        }
    }

    /**
     * Any old view is detached before the new one is added: its callback is removed, the holder
     * cleared and the view taken off rootView. Passing null only removes the view.
     */
    private void setRenderView(IRenderView renderView) {
        isTouchMoved = false;
        if (mRenderView != null) {
            View view = mRenderView.getView();
            mRenderView.removeRenderCallback(mSHCallback);
            mSurfaceHolder = null;
            mRenderView = null;
            rootView.removeView(view);
        }

        if (renderView == null)
            return;

        mRenderView = renderView;

        View renderUIView = mRenderView.getView();
        // The view is centered and wraps its content, so its size follows the video size set on
        // the render view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        renderUIView.setLayoutParams(lp);
        renderUIView.setOnTouchListener((v, event) -> {
            if(mtouchlistener != null) {
                mtouchlistener.onTouched();
            }
            // For DOWN, POINTER_DOWN and UP events, actionIndex is the pointer that changed. MOVE
            // events carry every pointer, so each one is sent.
            int actionIndex = event.getActionIndex();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    isTouchMoved = true;
                    sendTouchData(MessageType.MSG_TOUCH_SCREEN_DOWN,
                            (int) event.getX(actionIndex),
                            (int) event.getY(actionIndex),
                            actionIndex, event.getPointerId(actionIndex));
                    break;
                case MotionEvent.ACTION_MOVE:
                    isTouchMoved = true;
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        sendTouchData(MessageType.MSG_TOUCH_SCREEN_MOVE,
                                (int) event.getX(i),
                                (int) event.getY(i),
                                i, event.getPointerId(i));
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    isTouchMoved = true;
                    sendTouchData(MessageType.MSG_TOUCH_SCREEN_DOWN,
                            (int) event.getX(actionIndex),
                            (int) event.getY(actionIndex),
                            actionIndex, event.getPointerId(actionIndex));
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    sendTouchData(MessageType.MSG_TOUCH_SCREEN_UP,
                            (int) event.getX(actionIndex),
                            (int) event.getY(actionIndex),
                            actionIndex, event.getPointerId(actionIndex));
                    // The Handler uses the looper of the thread that delivers touches. Clearing
                    // the flag after 200 ms keeps getViewWidth and getViewHeight at 0 briefly
                    // after the lift.
                    new Handler().postDelayed(()->isTouchMoved = false, 200);
                    break;
            }
            // Returning true consumes every event, so the view keeps receiving the rest of each
            // gesture.
            return true;
        });
        rootView.addView(renderUIView);
        // The callback is registered only after the view is attached to rootView.
        mRenderView.addRenderCallback(mSHCallback);
    }

    @Override
    public void stop() {

    }

    @Override
    public int sendH264Frame(ByteBuffer byteBuffer, long presentationTimeUs, int size) {
        // Frames that arrive before the decoder starts are dropped and 0 is returned. Otherwise
        // the frame is counted for the speed display and the decoder's result is returned.
        if (h264Player != null && isInit) {
            netWorkListenerUtils.addPackage();
            return h264Player.sendVideoFrame(byteBuffer, presentationTimeUs, size);
        } else {
            LogUtils.d(TAG,"sendH264Frame h264 :" +  (h264Player != null)+",isInit:"+isInit);
            return 0;
        }
    }

    @Override
    public int sendAudioFrame(ByteBuffer byteBuffer, int size) {
        if (needOutputSound) {
            {// 如果距离上帧超过指定时间未播放音频，则重置计数
                long time = SystemClock.uptimeMillis();
                if (time - playAudioFrameTimestamp >= 300) {
                    playAudioFrameCount = 0;
                }
                playAudioFrameTimestamp = time;
                playAudioFrameCount++;
            }
            if (byteBuffer == null) {
                // A null buffer is still counted and reported as fully consumed.
                return size;
            }
            byte[] audioByte = new byte[size];
            // Copies size bytes from the buffer's position and advances it. A buffer with fewer
            // remaining bytes throws BufferUnderflowException.
            byteBuffer.get(audioByte);
            // Camera streams always go to PCM. The last argument is true for the first 29 frames
            // of each run.
            if (isAacAudio && !isCamera) {
                AudioManager.getInstance().displayAAC(audioByte, 0, size, playAudioFrameCount < 30);
            } else {
                AudioManager.getInstance().displayPCM(audioByte, 0, size);
            }
        }
        // Returns size even when sound is off, so the caller treats the data as consumed.
        return size;
    }

    public int getViewWidth() {
        // Returns 0 while a touch is in progress or no view exists.
        if(isTouchMoved) return 0;
        return mRenderView != null ? mRenderView.getView().getWidth():0;
    }

    public int getViewHeight() {
        if(isTouchMoved) return 0;
        return mRenderView != null ? mRenderView.getView().getHeight():0;
    }

    public void getViewLocation(int[] location) {
        if (mRenderView != null) {
            // Leaves the array unchanged when there is no view.
            mRenderView.getView().getLocationOnScreen(location);
        }
    }

    public void addGlobalLayoutListener() {
        // Adds a one-shot listener for Windows, Mac, TypeC, Android, iOS and AirPlay clients.
        // AirPlay and Android_Phone views get their video size reapplied by the same full-screen
        // rule as updateVideoResolution; the other modes send the laid-out view size to the peer.
        ClientMode mode = ConnectedUserManager.getInstance(context).getConnectedMode(client);
        if (mode == ClientMode.Windows || mode == ClientMode.Mac || mode == ClientMode.TypeC || Constant.isAndroidOrIos(mode) || mode == ClientMode.AirPlay) {
            if (mRenderView != null && mRenderView.getView() != null) {
                mRenderView.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mRenderView != null && mRenderView.getView() != null) {
                            if (ClientMode.AirPlay == mode || mode == ClientMode.Android_Phone) {
                                if (context == null) {
                                    return;
                                }
                                ((Activity) context).runOnUiThread(() -> {
                                    if (mRenderView != null) {
                                        if (PreferenceUtils.getInstance(context).getFullScreen() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && mSurfaceWidth < mSurfaceHeight) {
                                            mRenderView.setVideoSize(rootView.getWidth(), rootView.getHeight());
                                        } else {
                                            mRenderView.setVideoSize(mSurfaceWidth, mSurfaceHeight);
                                        }
                                        mRenderView.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                });
                            } else {
                                int viewWidth = mRenderView.getView().getWidth();
                                int viewHeight = mRenderView.getView().getHeight();
                                sendVideoSize(viewWidth, viewHeight);
                                mRenderView.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Scales view pixels to source pixels. Example: a 1920x1080 source in a 960x540 view gives
     * rates of 2, so a touch at (100,50) becomes (200,100). The rates stay 1 if any size is 0. A
     * touch is sent only in reverse-control mode, or when no FourPlayerActivity exists or it is
     * not split-screen. Negative raw coordinates are dropped.
     */
    private void sendTouchData(final int type, final int x, final int y, final int pointer, final int id) {
        // Touches are ignored until the decoder has started.
        if (mRenderView.getView() != null && isInit) {
            float widthRate = 1, heightRate = 1;
            if (mSurfaceWidth > 0 && mSurfaceHeight > 0 && mRenderView.getView() != null && mRenderView.getView().getWidth() > 0 && mRenderView.getView().getHeight() > 0) {
                widthRate = mSurfaceWidth * 1.0f / mRenderView.getView().getWidth();
                heightRate = mSurfaceHeight * 1.0f / mRenderView.getView().getHeight();
            }
            final int tempX = (int) (x * widthRate);
            final int tempY = (int) (y * heightRate);

            if (PreferenceUtils.getInstance(context).getReverseControl() || FourPlayerActivity.getInstance(null) == null || !FourPlayerActivity.getInstance(null).isSplitScreen()) {//正反控模式
                if (x >= 0 && y >= 0) {
                    // Packing and sending run on the thread pool, so the UI thread never writes to
                    // the socket.
                    ThreadPoolManager.getInstance().execute(() -> {
                        byte[] writeDataBuffer = new byte[16];
                        // 0 - 3 坐标X
                        TypeUtil.intToByteArrayLE(tempX, writeDataBuffer, 0);
                        // 4 - 7 坐标Y
                        TypeUtil.intToByteArrayLE(tempY, writeDataBuffer, 4);
                        // 8 - 11 手指编号
                        TypeUtil.intToByteArrayLE(pointer, writeDataBuffer, 8);
                        // 12 - 15 手指ID
                        TypeUtil.intToByteArrayLE(id, writeDataBuffer, 12);
                        AndroidReceiver.getInstance(context).getTcpModule().sendData(client, type, writeDataBuffer, 0, 16);
                    });
                }
            }
        }
    }

    /**
     * AirPlay is not in this list, so AirPlay clients never receive size messages.
     */
    private void sendVideoSize(final int width, final int height) {
        ClientMode clientMode = ConnectedUserManager.getInstance(context).getConnectedMode(client);
        if (clientMode == ClientMode.Windows || clientMode == ClientMode.Mac || clientMode == ClientMode.TypeC || Constant.isAndroidOrIos(clientMode)) {
            // Sends an 8-byte little-endian message, width then height, of type
            // MSG_TOUCH_SCREEN_RESOLUTION.
            ThreadPoolManager.getInstance().execute(() -> {
                byte[] writeDataBuffer = new byte[8];
                // 0 - 3 视频surface的宽度
                TypeUtil.intToByteArrayLE(width, writeDataBuffer, 0);
                // 4 - 7 视频surface的高度
                TypeUtil.intToByteArrayLE(height, writeDataBuffer, 4);
                AndroidReceiver.getInstance(context).getTcpModule().sendData(client, MessageType.MSG_TOUCH_SCREEN_RESOLUTION, writeDataBuffer, 0, 8);
            });
        }
    }

    @Override
    public void setOutputSound(boolean needOutputSound) {
        if (this.needOutputSound != needOutputSound) {
            // A zero timestamp makes the next audio frame start a new run, with its count reset.
            playAudioFrameTimestamp = 0;// 重置时间戳
        }
        super.setOutputSound(needOutputSound);
    }

    @Override
    public void onVideoData(long length, ByteBuffer byteBuffer, int size) {
        // The frame is stamped with the current wall-clock time in milliseconds.
        sendH264Frame(byteBuffer, System.currentTimeMillis(), size);
    }

    @Override
    public void onAudioData(long length, ByteBuffer byteBuffer, int size) {
        // Hands incoming audio straight to sendAudioFrame.
        sendAudioFrame(byteBuffer, size);
    }
}
