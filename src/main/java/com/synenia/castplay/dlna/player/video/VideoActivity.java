/*
 * Plays a video pushed to the device over DLNA in a full-screen activity, drawing frames onto a
 * SurfaceView and showing a toolbar for play, pause, seek, volume and speed. The launching or
 * newer intent is turned into a media model and handed to VideoPlayEngineImpl once the surface
 * exists. Engine callbacks in VideoPlayEngineListener then drive the UI and broadcast play, pause,
 * stop, duration and position events. Two SingleSecondTimer instances and a CheckDelayTimer post
 * messages to one WeakHandler, which refreshes position, download speed and the buffering
 * indicator; the same handler runs toolbar auto-hide, debounced key seeks and exit. Remote
 * commands from MediaControlBrocastFactory reuse the play, pause, stop and seek methods of the
 * on-screen controls, and leaving the foreground stops everything and finishes the activity.
 */
package com.synenia.castplay.dlna.player.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synenia.castplay.dlna.model.DlnaMediaModel;
import com.synenia.castplay.dlna.model.DlnaMediaModelFactory;
import com.synenia.castplay.dlna.player.base.AbstractTimer;
import com.synenia.castplay.dlna.player.base.BaseActivity;
import com.synenia.castplay.dlna.player.base.CheckDelayTimer;
import com.synenia.castplay.dlna.player.base.DLNAGenaEventBrocastFactory;
import com.synenia.castplay.dlna.player.base.MediaControlBrocastFactory;
import com.synenia.castplay.dlna.player.base.PlayerEngineListener;
import com.synenia.castplay.dlna.player.base.SingleSecondTimer;
import com.synenia.castplay.dlna.player.base.VideoPlayEngineImpl;
import com.synenia.castplay.dlna.utils.CommonUtils;
import com.synenia.castplay.dlna.utils.LogUtils;
import com.synenia.castplay.dlna.utils.NetworkUtils;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.MyApplication;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.kmediaplayer.AbstractVideoPlayer;
import com.synenia.views.VideoControlToolbarView;

import java.lang.ref.WeakReference;

/**
 * Implements the engine's buffering, seek-complete, error and video-size callbacks and the remote
 * command listener; initData registers all of them.
 */
public class VideoActivity extends BaseActivity implements MediaControlBrocastFactory.IMediaControlListener, AbstractVideoPlayer.OnBufferingUpdateListener, AbstractVideoPlayer.OnSeekCompleteListener, AbstractVideoPlayer.OnErrorListener, AbstractVideoPlayer.OnVideoSizeChangedListener {
    private Context mContext;
    private Toast mToastCanNotSeek; // 直播无法调整进度提示

    /**
     * Message codes handled by WeakHandler. initData binds the timers to REFRESH_CURPOS,
     * REFRESH_SPEED and CHECK_DELAY, while HIDE_TOOL, EXIT_ACTIVITY and SEEK_TO are posted by this
     * class itself.
     */
    private static final int REFRESH_CURPOS = 1;
    private static final int HIDE_TOOL = 2;
    private static final int EXIT_ACTIVITY = 3;
    private static final int REFRESH_SPEED = 4;
    private static final int CHECK_DELAY = 5;
    private static final int EXIT_DELAY_TIME = 2000;
    /**
     * Milliseconds the toolbar stays visible after the last show or touch release before HIDE_TOOL
     * hides it.
     */
    private static final int HIDE_DELAY_TIME = 1500;
    private static final int START_PLAY_POS_TIMER = 6;
    private static final int SEEK_TO = 7;

    private UIManager mUIManager;

    private AbstractTimer mPlayPosTimer;
    private AbstractTimer mNetWorkTimer;
    private CheckDelayTimer mCheckDelayTimer;
    /**
     * Every delayed UI action and every timer tick goes through this handler, so removeMessages on
     * a code cancels the pending action of that kind.
     */
    private Handler mHandler;

    /**
     * Starts as an empty model, so refreshIntent and updateMediaInfoView have a value even when no
     * intent is given; each non-null intent replaces it.
     */
    private DlnaMediaModel mMediaInfo = new DlnaMediaModel();

    /**
     * Set and cleared by the SurfaceHolder callbacks in UIManager. refreshIntent plays at once
     * only while it is true and otherwise waits one second.
     */
    private boolean isSurfaceCreate = false;

    /**
     * Set in onStop; the delayed playback runnable checks it so a media queued before teardown is
     * not started.
     */
    private boolean isDestroy = false;

    private VideoPlayEngineImpl mPlayerEngineImpl;
    private VideoPlayEngineListener mPlayEngineListener;
    private MediaControlBrocastFactory mMediaControlBorcastFactory;
    /**
     * Wall-clock time of the last onTrackPlay, used by onSeekCommand to drop small seeks right
     * after start.
     */
    private long mediaPlayerFirstTime;
    /**
     * Mirrors the last play, pause or stop request or engine play callback; checkDelay only shows
     * the buffering view while this is true.
     */
    private boolean isPlaying = false;

    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Set in onTrackPrepareComplete when the engine reports a zero duration; seek then does
     * nothing.
     */
    private boolean isLiveStreaming; // 是否正在直播视频

    private boolean isPortrait = false;

    /***
     *
     * 按两次返回键退出
     */
    private long backPressedTime = 0;

    private static final LogUtils log = LogUtils.getInstance();

    private boolean isSeekComplete = false; // 是否完成 seek


    /**
     * Order matters: the layout must be set before UIManager looks up views, and UIManager must
     * exist before initData passes its surface holder to the engine. On recreation the saved
     * intent is replayed instead of the launching one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.e("onCreate");
        // 判断屏幕宽高比
        isPortrait = DeviceUtils.isScreenLandscapeFlag(this);
        if (isPortrait) {
            setContentView(R.layout.dlna_video_player_layout_portrait);
        } else {
            setContentView(R.layout.dlna_video_player_layout_land);
        }
        setupsView();
        initData();

        if (savedInstanceState != null) {
            Intent intent = savedInstanceState.getParcelable("mediaInfoIntent");
            refreshIntent(intent);
        } else {
            refreshIntent(getIntent());
        }
    }

    /**
     * Reuses the running player for a new cast: refreshIntent cancels any pending exit and
     * restarts playback with the new model.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        log.e("onNewIntent");
        refreshIntent(intent); // 具体刷新在这里处理
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApplication.getInstance().addActivity(this);
        // 不休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Tears everything down rather than pausing. isDestroy blocks any delayed playMedia, the
     * timers stop posting, the broadcast receiver is unregistered and the engine exits. finish
     * then ends the activity, so it never resumes from the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.getInstance().removeActivity(this);
        // 视频Activity停止时，允许休眠
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isDestroy = true;
        mUIManager.unInit();
        mCheckDelayTimer.stopTimer();
        mNetWorkTimer.stopTimer();
        mMediaControlBorcastFactory.unregister();
        mPlayPosTimer.stopTimer();
        // 停止播放
        mPlayerEngineImpl.exit();
        finish();
    }

    @Override
    protected void onDestroy() {
        log.e("onDestroy");
        super.onDestroy();
    }

    /**
     * Saves the intent from getIntent so onCreate can rebuild the media model through
     * refreshIntent after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mediaInfoIntent", getIntent());
    }

    /**
     * Handles rotation without recreation. The surface is refit using the new real display
     * metrics, and the toolbar's top margin is changed in place on its existing layout params.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUIManager.updateSurfaceViewSize();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mUIManager.mVideoControlToolbarView.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.dp212), 0, 0);
        } else {
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.dp69), 0, 0);
        }
    }

    /**
     * Hides the system bars again each time the window regains focus, since they may reappear
     * while focus is lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            DeviceUtils.hideNavigationBarStatusBar(getWindow().getDecorView());
        }
    }

    /**
     * Must run after setContentView and before initData, because building UIManager looks up all
     * views and creates the surface whose holder initData hands to the engine.
     */
    public void setupsView() {
        mContext = this;
        mUIManager = new UIManager();
    }

    /**
     * Each timer only delivers its message code to mHandler, and WeakHandler maps the code to
     * refreshCurPos, refreshSpeed or checkDelay. The speed and delay timers start here and run
     * until onStop. The position timer is started by onTrackPlay and after a debounced seek, and
     * stopped on pause, stop, prepare and stream error.
     */
    public void initData() {
        mPlayPosTimer = new SingleSecondTimer(this);
        mHandler = new WeakHandler(this);
        mPlayPosTimer.setHandler(mHandler, REFRESH_CURPOS);
        mNetWorkTimer = new SingleSecondTimer(this);
        mNetWorkTimer.setHandler(mHandler, REFRESH_SPEED);
        mCheckDelayTimer = new CheckDelayTimer(this);
        mCheckDelayTimer.setHandler(mHandler, CHECK_DELAY);

        mPlayerEngineImpl = new VideoPlayEngineImpl(this, mUIManager.holder);
        mPlayerEngineImpl.setOnBuffUpdateListener(this);
        //设置快进完成监听器
        mPlayerEngineImpl.setOnSeekCompleteListener(this);
        //设置视频尺寸监听器
        mPlayerEngineImpl.setOnVideoSizeChangedListener(this);
        mPlayEngineListener = new VideoPlayEngineListener();
        mPlayerEngineImpl.setPlayerListener(mPlayEngineListener);
        mPlayerEngineImpl.setOnErrorListener(this);

        mMediaControlBorcastFactory = new MediaControlBrocastFactory(mContext);
        mMediaControlBorcastFactory.register(this);

        mNetWorkTimer.startTimer();
        mCheckDelayTimer.startTimer();
    }

    /**
     * Replaces the surface view and rebinds the engine to the new holder; otherwise the engine
     * would keep the previous holder.
     */
    public void createSurfaceView() {
        mUIManager.createSurfaceView();
        //再次重建的时候会重新创建 surface，所以需要再次绑定
        if (mPlayerEngineImpl != null) {
            mPlayerEngineImpl.setHolder(mUIManager.holder);
        }
    }

    /**
     * Loads a model from the intent, resets the toolbar to zero time and starts playback, keeping
     * the current model when the intent is null. Playback starts at once only if the surface
     * already exists; otherwise it is started one second later whether or not the surface exists
     * by then. The prepare view stays up until the engine reports playing.
     */
    private void refreshIntent(Intent intent) {
        // 优先取消掉上一次的退出
        removeExitMessage();
        if (intent != null) {
            mMediaInfo = DlnaMediaModelFactory.createFromIntent(intent);
        }
        mUIManager.updateMediaInfoView(mMediaInfo);

        if (isSurfaceCreate) {
            mPlayerEngineImpl.playMedia(mMediaInfo);
        } else {
            delayToPlayMedia(mMediaInfo);
        }
        mUIManager.showPrepareLoadView(true);
        mUIManager.showLoadView(false);
        mUIManager.showControlView(false);
    }

    /**
     * Runs before any child view sees the touch. On the first pointer's ACTION_UP, a hidden
     * toolbar is shown and the event consumed, so the tap does not reach the controls underneath;
     * when already shown, the lift restarts the 1.5 s hide countdown. Any other action, such as a
     * press or move, cancels the pending hide so the toolbar stays up during a drag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int pointCount = event.getAction(); // 触摸动作
        int actionIndex = event.getActionIndex(); // 触摸点1、点2...
        event.getActionMasked();
        // 当触摸点action为up时才隐藏
        if (actionIndex == 0 && pointCount == MotionEvent.ACTION_UP) {
            if (!mUIManager.isControlViewShow()) {
                mUIManager.showControlView(true);
                return true;
            }
            delayToHideControlPanel();
        } else {
            mHandler.removeMessages(HIDE_TOOL);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Only reached for touches that no child consumed: an up shows a hidden toolbar and hides a
     * visible one at once.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!mUIManager.isControlViewShow()) {
                mUIManager.showControlView(true);
                return true;
            }
            mUIManager.showControlView(false);
        }
        return super.onTouchEvent(event);
    }

    /**
     * The parameter shadows the field, so the model captured here is played even if a newer intent
     * replaces mMediaInfo within the second. Skipped when onStop has run in the meantime.
     */
    private void delayToPlayMedia(final DlnaMediaModel mMediaInfo) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroy) {
                    mPlayerEngineImpl.playMedia(mMediaInfo);
                } else {
                    log.e("activity destroy...so don't playMedia...");
                }
            }
        }, 1000);
    }

    private void removeHideMessage() {
        mHandler.removeMessages(HIDE_TOOL);
    }

    /**
     * Cancels any earlier HIDE_TOOL first, so repeated calls push the hide back to 1500 ms after
     * the latest call rather than stacking.
     */
    private void delayToHideControlPanel() {
        removeHideMessage();
        mHandler.sendEmptyMessageDelayed(HIDE_TOOL, HIDE_DELAY_TIME); // 超过隐藏时间后再次隐藏
    }

    private void removeExitMessage() {
        mHandler.removeMessages(EXIT_ACTIVITY);
    }

    /**
     * Posted with zero delay rather than calling finish directly, so the exit runs after the
     * current callback returns, and a refreshIntent handled first can still cancel it.
     */
    private void delayToExit() {
        removeExitMessage();
        mHandler.sendEmptyMessageDelayed(EXIT_ACTIVITY, 0);
    }

    /**
     * isPlaying is set from the request; onTrackPlay sets it again when playback actually starts.
     */
    public void play() {
        mPlayerEngineImpl.play();
        isPlaying = true;
    }

    public void pause() {
        mPlayerEngineImpl.pause();
        isPlaying = false;
    }

    public void stop() {
        mPlayerEngineImpl.stop();
        isPlaying = false;
    }

    /**
     * Called on each REFRESH_CURPOS tick. The seekbar update is skipped while the user holds the
     * bar, but the position is still passed to sendSeekEvent.
     */
    public void refreshCurPos() {
        int currentPosition = mPlayerEngineImpl.getCurPosition();
        mUIManager.setSeekbarProgress(currentPosition);
        // 一秒钟发一次
        DLNAGenaEventBrocastFactory.sendSeekEvent(mContext, currentPosition);
    }

    // 获取网络速度后显示下载速度
    public void refreshSpeed() {
        // Reads the system download speed only while the prepare or buffering view is visible, the
        // only places the value is shown.
        if (mUIManager.isLoadViewShow()) {
            float speed = NetworkUtils.getSysNetworkDownloadSpeed();
            mUIManager.setSpeed(speed);
        }
    }

    /**
     * Runs on each CHECK_DELAY tick. isDelay is asked about the current position before setPos
     * records it for the next tick. The buffering view appears only when a delay is reported while
     * playback is expected, and is hidden otherwise, e.g. when paused.
     */
    public void checkDelay() {
        int pos = mPlayerEngineImpl.getCurPosition();
        if (mCheckDelayTimer.isDelay(pos) && isPlaying) {
            mUIManager.showLoadView(true);
        } else {
            mUIManager.showLoadView(false);
        }
        mCheckDelayTimer.setPos(pos);
    }

    /**
     * Live streams, detected by zero duration, cannot seek, so the call is dropped. Otherwise
     * isSeekComplete is cleared until onSeekComplete sets it again, and the seekbar jumps ahead of
     * the next position tick; progress uses the same units as the engine duration, which is the
     * seekbar max.
     */
    public void seek(int progress) {
        if (isLiveStreaming) {
            return;
        }
        isSeekComplete = false;
        mPlayerEngineImpl.skipTo(progress);
        mUIManager.setSeekbarProgress(progress);
    }

    /**
     * 更新视频缓冲进度
     *
     */
    @Override
    public void onBufferingUpdate(AbstractVideoPlayer mp, int percent) {
        int duration = mPlayerEngineImpl.getDuration();
        int endProgress = duration * percent / 100;
    }


    /**
     * 实现快进完成监听
     *
     */
    @Override
    public void onSeekComplete(AbstractVideoPlayer mp) {
        this.isSeekComplete = true;
        log.e("onSeekComplete ...");
    }

    /**
     * 调整视频呈现大小
     */
    @Override
    public void onVideoSizeChanged(AbstractVideoPlayer mp, int width, int height, int sar_num, int sar_den) {
        // Zero or negative sizes are ignored, so updateSurfaceViewSize never divides by zero;
        // valid sizes are stored and the surface refit.
        if (width > 0 && height > 0) {
            mVideoWidth = width;
            mVideoHeight = height;
            mUIManager.updateSurfaceViewSize();
        } else {
            Log.d("vplayer", "invalid video width(" + width + ") or height(" + height + ")");
        }
    }

    @Override
    public boolean onError(AbstractVideoPlayer mp, int what, int extra) {
        mUIManager.showPlayErrorTip();
        log.e("onError what = "+what +", extra = "+extra);
        return false;
    }

    /**
     * Remote commands received through MediaControlBrocastFactory follow the same paths as the
     * on-screen buttons.
     */
    @Override
    public void onPlayCommand() {
        Log.d("vplayer", "onPlayCommand()");
        play();
    }

    @Override
    public void onPauseCommand() {
        pause();
    }

    @Override
    public void onStopCommand() {
        stop();
    }

    /**
     * Drops small seek targets that arrive in the first four seconds after playback started. For
     * example, a seek_time of 1500 two seconds after onTrackPlay is dropped, while 30000 at that
     * moment, or 1500 six seconds later, is applied. Before the first onTrackPlay
     * mediaPlayerFirstTime is 0, so the guard does not apply.
     */
    @Override
    public void onSeekCommand(int seek_time) {
        Log.d("vplayer", "onSeekCommand ---- time == " + seek_time);
        if (System.currentTimeMillis() - mediaPlayerFirstTime < 4 * 1000) {
            // 开始播放 4 秒内忽略 4 秒以内的进度调整
            if (seek_time < 4 * 1000) {
                return;
            }
        }
        seek(seek_time);
    }

    /**
     * Holds the player screen's views and the SurfaceHolder callbacks; as an inner class it reads
     * the activity's fields and handler directly.
     */
    class UIManager implements View.OnClickListener, SurfaceHolder.Callback {
        public View mPrepareView;
        public TextView mTVPrepareSpeed;

        public View mLoadView;
        public TextView mTVLoadSpeed;

        public View mBlackMask;

        public VideoControlToolbarView mVideoControlToolbarView;

        public TextView mTVTitle;
        public ImageButton mBtnPlay;
        public ImageButton mBtnPause;

        private TranslateAnimation mHideUpTransformation;
        private TranslateAnimation mHideDownTransformation;
        private AlphaAnimation mAlphaHideTransformation;

        private SeekBar.OnSeekBarChangeListener mSeekBarPlaybackChangeListener;
        private SeekBar.OnSeekBarChangeListener mSeekBarVolumeChangeListener;

        /**
         * Replaced on each createSurfaceView; the engine must be given the current one.
         */
        private SurfaceHolder holder = null;

        /**
         * True while a finger is on the playback seekbar; position ticks then leave the bar alone,
         * and key-style seeks are not scheduled.
         */
        private boolean isSeekbarTouch = false;

        private FrameLayout mSurfaceViewContainer;
        private SurfaceView mSurfaceView;

        public UIManager() {

            initView();
        }

        /**
         * Views come from whichever layout onCreate chose, so both layouts must supply these ids.
         * The surface is created here, before initData reads holder.
         */
        public void initView() {
            mPrepareView = findViewById(R.id.prepare_panel);
            mTVPrepareSpeed = findViewById(R.id.tv_prepare_speed);

            mLoadView = findViewById(R.id.loading_panel);
            mTVLoadSpeed = findViewById(R.id.tv_speed);

            mBlackMask = findViewById(R.id.black_mask);

            mVideoControlToolbarView = findViewById(R.id.view_control_toolbar);
            mTVTitle = mVideoControlToolbarView.getTVTitle();
            mBtnPlay = mVideoControlToolbarView.getBtnPlay();
            mBtnPause = mVideoControlToolbarView.getBtnPause();
            mBtnPlay.setOnClickListener(this);
            mBtnPause.setOnClickListener(this);
            setSeekbarListener();

            mSurfaceViewContainer = findViewById(R.id.surface_view_container);
            createSurfaceView();

            mHideDownTransformation = new TranslateAnimation(0, 0, 0, 200F);
            mHideDownTransformation.setDuration(1000L);

            mAlphaHideTransformation = new AlphaAnimation(1.0f, 0.0f);
            mAlphaHideTransformation.setDuration(1000L);

            mHideUpTransformation = new TranslateAnimation(0, 0, 0, -(87 + 37));
            mHideUpTransformation.setDuration(1000L);
        }

        /**
         * Clears the container first so only one surface view exists. The view fills the container
         * until a video size is known, after which updateSurfaceViewSize replaces its layout
         * params.
         */
        public void createSurfaceView() {
            mSurfaceViewContainer.removeAllViews();
            mSurfaceView = new SurfaceView(VideoActivity.this);
            FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            surfaceViewLayoutParams.gravity = Gravity.CENTER;
            mSurfaceView.setLayoutParams(surfaceViewLayoutParams);
            mSurfaceViewContainer.addView(mSurfaceView);
            holder = mSurfaceView.getHolder();
            holder.addCallback(this);
            //必须要加
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }


        public void showPrepareLoadView(boolean visable) {
            if (visable) {
                mPrepareView.setVisibility(View.VISIBLE);
            } else {
                mPrepareView.setVisibility(View.GONE);
            }
        }

        /**
         * Showing also hides the prepare view and starts the auto-hide countdown; hiding does
         * nothing unless the toolbar is currently shown.
         */
        public void showControlView(boolean visable) {
            if (visable) {
                mVideoControlToolbarView.setVisibility(View.VISIBLE);
                mBlackMask.setVisibility(View.VISIBLE);
                mPrepareView.setVisibility(View.GONE); //隐藏load画面
                delayToHideControlPanel();
            } else {
                if (mVideoControlToolbarView.isShown()) {
                    mVideoControlToolbarView.setVisibility(View.GONE);
                    mBlackMask.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shows the toolbar with no countdown and cancels any pending one, so it stays visible;
         * onTrackPause uses this.
         */
        public void showControlView() {
            removeHideMessage();
            mVideoControlToolbarView.setVisibility(View.VISIBLE);
            mBlackMask.setVisibility(View.VISIBLE);

        }

        /**
         * The fade starts just before the view is set GONE. Hiding only runs when the view is
         * shown, so repeated calls from checkDelay do not restart the fade.
         */
        public void showLoadView(boolean visable) {
            if (visable) {
                mLoadView.setVisibility(View.VISIBLE);
            } else {
                if (mLoadView.isShown()) {
                    mLoadView.startAnimation(mAlphaHideTransformation);
                    mLoadView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            isSurfaceCreate = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            isSurfaceCreate = false;
        }

        /**
         * Dispatches by view id; only the two toolbar buttons register this listener.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_pause:
                    pause();
                    break;
                case R.id.btn_play:
                    play();
                    break;
            }
        }

        /**
         * true shows the play button and false the pause button; focus moves to the visible one so
         * D-pad center acts on it.
         */
        public void showPlay(boolean play) {
            if (play) {
                mBtnPlay.setVisibility(View.VISIBLE);
                mBtnPause.setVisibility(View.GONE);

                mBtnPlay.requestFocus();
            } else {
                mBtnPlay.setVisibility(View.GONE);
                mBtnPause.setVisibility(View.VISIBLE);

                mBtnPause.requestFocus();
            }
        }

        /**
         * Decides by which button is on screen, so it follows the last showPlay state rather than
         * isPlaying.
         */
        public void togglePlayPause() {
            if (mBtnPlay.isShown()) {
                play();
            } else {
                pause();
            }
        }

        public void unInit() {
        }

        /**
         * Skipped while the user is dragging, so periodic ticks do not fight the finger.
         */
        public void setSeekbarProgress(int value) {
            if (!isSeekbarTouch) {
                mVideoControlToolbarView.setProgress(value);
            }
        }

        public void setSeekbarMax(int value) {
            mVideoControlToolbarView.setMax(value);
        }

        public void setcurTime(int value) {
            String formatTime = CommonUtils.formatTime(value);
            mVideoControlToolbarView.setCurrentTime(formatTime);
        }

        public void setTotalTime(int value) {
            String formatTime = CommonUtils.formatTime(value);
            mVideoControlToolbarView.setTotalTime(formatTime);
        }

        /**
         * Resets to a blank timeline. Max 100 holds until onTrackPrepareComplete sets the duration
         * as max.
         */
        public void updateMediaInfoView(DlnaMediaModel mediaInfo) {
            setcurTime(0);
            setTotalTime(0);
            setSeekbarMax(100);
            setSeekbarProgress(0);
            mTVTitle.setText(mediaInfo.getTitle());
        }

        /**
         * Truncates to whole KB, e.g. 123.9 becomes 123KB/ followed by the localized second
         * string, and writes it to both the prepare and buffering labels.
         */
        public void setSpeed(float value) {
            String showSpeed = (int) value + "KB/" + getResources().getString(R.string.second);
            mTVPrepareSpeed.setText(showSpeed);
            mTVLoadSpeed.setText(showSpeed);
        }


        /**
         * Two seek paths exist. Touch drags set isSeekbarTouch, so onProgressChanged only updates
         * the time label and the seek happens once in onStopTrackingTouch. Other user changes,
         * such as D-pad steps, stop the position timer and post SEEK_TO after 700 ms, replacing
         * any earlier one, so a burst of key presses ends in one seek.
         */
        public void setSeekbarListener() {
            mSeekBarPlaybackChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && !isSeekbarTouch) {
                        mUIManager.showControlView(true);
                        mPlayPosTimer.stopTimer(); // 关闭计时器
                        Message message = mHandler.obtainMessage();
                        message.arg1 = progress;
                        message.what = SEEK_TO;
                        mHandler.removeMessages(SEEK_TO);
                        mHandler.sendMessageDelayed(message, 700);
                    }
                    // The time label follows every progress change, timer updates included,
                    // because progress and total time share units.
                    mUIManager.setcurTime(progress);

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    isSeekbarTouch = true; // seekbar被触摸时 权限交由seekbar操作
                    // On live streams this warns at once that dragging has no effect, since seek
                    // ignores the release.
                    showSeekBarCanNotSeekTips();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    isSeekbarTouch = false;
                    seek(seekBar.getProgress());
                    mUIManager.showControlView(true);
                }
            };
            mVideoControlToolbarView.setOnSeekBarPlaybackChangeListener(mSeekBarPlaybackChangeListener);

            // Volume bar changes by the user only restart the toolbar's hide countdown here.
            mSeekBarVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        mUIManager.showControlView(true);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };

            mVideoControlToolbarView.setOnSeekBarVolumeChangeListener(mSeekBarVolumeChangeListener);

            // Forwards the toolbar's playback speed choice straight to the engine.
            mVideoControlToolbarView.setOnChangeSpeedListener((curSpeed) -> {
                mPlayerEngineImpl.setSpeed(curSpeed);
            });
        }

        public boolean isControlViewShow() {
            return mVideoControlToolbarView.getVisibility() == View.VISIBLE;
        }

        /**
         * True when either the buffering or the prepare view is up, the two labels refreshSpeed
         * writes to.
         */
        public boolean isLoadViewShow() {
            return mLoadView.getVisibility() == View.VISIBLE || mPrepareView.getVisibility() == View.VISIBLE;
        }

        public void showPlayErrorTip() {
            Toast.makeText(VideoActivity.this, getString(R.string.toast_video_play_fail), Toast.LENGTH_LONG).show();
        }

        /**
         * Fits the video into the real screen size, keeping its aspect ratio: it tries full screen
         * height first and switches to full width if the width would overflow. On 1920x1080, a
         * 720x1280 video gives 1080*720/1280 = 607, so 607x1080. A 1920x800 video gives 2592 >
         * 1920, so height 1920*800/1920 = 800, giving 1920x800. Does nothing until
         * onVideoSizeChanged stores a positive size.
         */
        public void updateSurfaceViewSize() {
            // Get the dimensions of the video
            int width = mVideoWidth;
            int height = mVideoHeight;

            if (width > 0 && height > 0) {
                // Get the width of the screen
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                int finallWidth = screenHeight * width / height;

                if (finallWidth > screenWidth) {
                    height = screenWidth * height / width;
                    width = screenWidth;
                } else {
                    width = finallWidth;
                    height = screenHeight;
                }

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.gravity = Gravity.CENTER;
                mSurfaceView.setLayoutParams(lp);
            } else {
                Log.d("vplayer", "mVideoWidth <= 0 || mVideoHeight <= 0");
            }
        }
    }

    /**
     * Holds the activity weakly so queued or delayed messages do not keep a finished activity
     * alive; messages arriving after it is collected are dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<VideoActivity> mActivity;

        WeakHandler(VideoActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case REFRESH_CURPOS:
                    activity.refreshCurPos();
                    break;
                case HIDE_TOOL:
                    // Auto-hide is skipped while paused, so the controls stay up for resuming.
                    if (!activity.mPlayerEngineImpl.isPause()) {
                        activity.mUIManager.showControlView(false);
                    }
                    break;
                case REFRESH_SPEED:
                    activity.refreshSpeed();
                    break;
                case EXIT_ACTIVITY:
                    activity.finish();
                    break;
                case CHECK_DELAY:
                    activity.checkDelay();
                    break;
                case START_PLAY_POS_TIMER:
                    activity.mPlayPosTimer.startTimer();
                    break;
                case SEEK_TO:
                    // Second half of the key debounce in setSeekbarListener: seeks to the stored
                    // progress and restarts the position timer that was stopped when the keys were
                    // pressed.
                    int progress = msg.arg1;
                    activity.seek(progress);
                    Log.d("vplayer", "SEEK_TO progress == " + progress);
                    activity.mPlayPosTimer.startTimer();
                    break;
                default:
                    break;
            }
        }
    }

    /***
     * 识别按键 按两次返回键退出
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Center, left/right and back are handled in the switch below; other keys only reveal the
        // toolbar through the check that follows, then take default handling.
        Log.d("vplayer", "onKeyDown --- keyCode : " + keyCode + ", event = " + event);

        // Back, volume, centre and left/right keys are excluded because they handle the toolbar
        // themselves or should not reveal it.
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
            mUIManager.showControlView(true);
        }

        switch (keyCode) {
            // Center first reveals a hidden toolbar; once shown, it presses whichever of play or
            // pause is visible. The key is consumed in both cases.
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if (!mUIManager.isControlViewShow()) {
                    mUIManager.showControlView(true);
                } else {
                    if (mUIManager.mBtnPlay.getVisibility() == View.VISIBLE) {
                        play();
                    } else if (mUIManager.mBtnPause.getVisibility() == View.VISIBLE) {
                        pause();
                    }
                }
                return true;
            }
            // When the toolbar was hidden, focus goes to the playback seekbar before it appears,
            // so the seekbar receives the following presses. The key is not consumed and falls
            // through to default handling.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (!mUIManager.isControlViewShow()) {
                    mUIManager.mVideoControlToolbarView.giveFocusToPlaybackSeekbar();
                }
                mUIManager.showControlView(true);
                if(mUIManager.mVideoControlToolbarView.getSeekBarPlayback().hasFocus()){
                    showSeekBarCanNotSeekTips();
                }
                break;
            }
            // Back first hides a visible toolbar without recording the time. Otherwise a press
            // within 2000 ms of the last recorded one goes to default handling, and a slower press
            // only shows the exit hint and records its time. Presses at 0 s and 1.5 s exit; at 0 s
            // and 2.5 s the second only shows the hint again.
            case KeyEvent.KEYCODE_BACK: {
                if (mUIManager.isControlViewShow()) { // 返回键隐藏控制面板
                    mUIManager.showControlView(false);
                    return true;
                }
                if ((System.currentTimeMillis() - backPressedTime) < 2000) {
                    backPressedTime = System.currentTimeMillis();
                    super.onKeyDown(keyCode, event);
                    return true;
                }
                ToastUtils.showShortToast(this, getString(R.string.str_exit_again));
                backPressedTime = System.currentTimeMillis();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 是否直播状态下，seekbar 为不可调节状态
     */
    public void showSeekBarCanNotSeekTips() {
        // One Toast is created lazily and reused, so repeated presses replace its text and show it
        // again rather than creating new toasts.
        if (isLiveStreaming) {
            if (mToastCanNotSeek != null) {
                mToastCanNotSeek.setText(R.string.toast_can_not_seek_progress);
            } else {
                mToastCanNotSeek = Toast.makeText(mContext, R.string.toast_can_not_seek_progress, Toast.LENGTH_SHORT);
            }
            mToastCanNotSeek.show();
        }
    }

    /**
     * Turns engine play-state changes into UI updates and DLNA state broadcasts; registered in
     * initData.
     */
    private class VideoPlayEngineListener implements PlayerEngineListener {
        /**
         * Playback has started: the time is recorded for the seek guard, position ticks start, the
         * pause button is shown, and both toolbar and prepare view are hidden.
         */
        @Override
        public void onTrackPlay(DlnaMediaModel data) {
            mediaPlayerFirstTime = System.currentTimeMillis(); //获取视频第一次播放时间
            mPlayPosTimer.startTimer();
            DLNAGenaEventBrocastFactory.sendPlayStateEvent(mContext);
            mUIManager.showPlay(false);
            mUIManager.showControlView(false);
            mUIManager.mPrepareView.setVisibility(View.GONE);
            isPlaying = true;
        }

        /**
         * On stop the UI is reset to a blank timeline and an exit is posted, so the activity
         * closes unless a new intent is handled first and cancels it.
         */
        @Override
        public void onTrackStop(DlnaMediaModel data) {
            mPlayPosTimer.stopTimer();

            DLNAGenaEventBrocastFactory.sendStopStateEvent(mContext);
            mUIManager.showPlay(true);
            mUIManager.updateMediaInfoView(mMediaInfo);

            mUIManager.showControlView(false);
            mUIManager.showLoadView(false);
            isSeekComplete = true;
            delayToExit();
        }

        /**
         * Paused: position ticks stop and the toolbar stays visible without auto-hide, through the
         * no-argument showControlView.
         */
        @Override
        public void onTrackPause(DlnaMediaModel data) {
            mPlayPosTimer.stopTimer();

            DLNAGenaEventBrocastFactory.sendPauseStateEvent(mContext);
            mUIManager.showPlay(true);
            mUIManager.showControlView();
        }

        @Override
        public void onTrackPrepareSync(DlnaMediaModel data) {
            mPlayPosTimer.stopTimer();
            DLNAGenaEventBrocastFactory.sendTranstionEvent(mContext);

        }

        /**
         * A zero duration marks the stream as live, so seeking is refused and the toolbar speed is
         * set to -1.0 instead of 1.0. Otherwise the duration becomes the seekbar max, so progress
         * and position share units.
         */
        @Override
        public void onTrackPrepareComplete(DlnaMediaModel data) {
            mPlayPosTimer.stopTimer();

            int totalMillSecond = mPlayerEngineImpl.getDuration();

            isLiveStreaming = totalMillSecond == 0; // 是否正在直播视频
            mUIManager.mVideoControlToolbarView.setSpeed(isLiveStreaming ? -1.0F : 1.0F);


            DLNAGenaEventBrocastFactory.sendDurationEvent(mContext, totalMillSecond);
            mUIManager.setSeekbarMax(totalMillSecond);
            mUIManager.setTotalTime(totalMillSecond);
        }

        /**
         * A stream error stops position ticks and the engine and shows the failure toast; the
         * activity itself stays open here.
         */
        @Override
        public void onTrackStreamError(DlnaMediaModel data) {
            log.e("onTrackStreamError");
            mPlayPosTimer.stopTimer();
            mPlayerEngineImpl.stop();
            mUIManager.showPlayErrorTip();
        }

        /**
         * Completion only stops the engine; it does not finish the activity itself.
         */
        @Override
        public void onTrackPlayComplete(DlnaMediaModel track) {
            log.e("onTrackPlayComplete");
            mPlayerEngineImpl.stop();

        }
    }
}
