/*
 * Shows a full-screen now-playing screen for AirPlay audio with album art, song name, artist and
 * an exit-cast button. Each delivered intent, at creation or re-delivery, goes through
 * refreshIntent and supplies the sender ip, whether to shut the AirPlay channel down on stop, and
 * either a cover-image path or metadata turned into a DlnaMediaModel. The activity closes on a
 * finish broadcast, on the exit button, or whenever it stops, and stopping also shuts the channel
 * for the ip when allowed. Messages for loaded images and delayed exits go through a handler that
 * holds the activity only weakly.
 */
package com.synenia.castscreen.screenshare.airplay.xindawn;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenia.castplay.dlna.model.DlnaMediaModel;
import com.synenia.castplay.dlna.model.DlnaMediaModelFactory;
import com.synenia.castplay.dlna.player.base.BaseActivity;
import com.synenia.castplay.dlna.utils.LogUtils;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.views.MusicControlToolbarView;

import java.io.File;
import java.lang.ref.WeakReference;

public class MusicActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnTouchListener {

    private static final LogUtils log = LogUtils.getInstance();

    /*-------------------------------------------------    CONSTANT    ---------------------------------------------------------*/

    public static final String ACTION_FINISH_MUSIC = "finish_music";
    /**
     * Intent extra keys read in refreshIntent: sender ip, cover-image file path, and a boolean
     * saying whether stopping should shut the channel down.
     */
    public static final String EXTRA_IP = "ip";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_EXIT = "exit";

    /**
     * Message codes for WeakHandler, plus the delay in milliseconds used when an exit is
     * scheduled.
     */
    private static final int LOAD_DRAWABLE_COMPLETE = 6;
    private static final int EXIT_ACTIVITY = 3;
    private static final int EXIT_DELAY_TIME = 3000;

    /*-------------------------------------------------    VARIABLE    ---------------------------------------------------------*/

    public ImageView mIVAlbum;
    public TextView mTVSongName;
    public TextView mTVArtist;
    private Button mBtnExitCast;
    private View mBtnBorder;
    public ValueAnimator mAlbumRotateAnimator;


    private Drawable mAlbumImage;
    private Context mContext;
    private Handler mHandler;

    /**
     * Starts as an empty model so refreshIntent always has a previous model to compare new
     * metadata against.
     */
    private DlnaMediaModel mMediaInfo = new DlnaMediaModel();
    public TranslateAnimation mHideDownTransformation;
    public AlphaAnimation mAlphaHideTransformation;

    /**
     * Set in onDestroy; onLoadDrawableComplete checks it so an image arriving after destruction is
     * not applied.
     */
    private boolean isDestroy = false;
    public BroadcastReceiver mReceiver;
    private String ip;
    /**
     * Defaults to true, and refreshIntent also reads EXTRA_EXIT with true as the default, so the
     * channel is shut on stop unless an intent says otherwise.
     */
    private boolean needExitAirplay = true;

    /*-------------------------------------------------    LIFECYCLE    ---------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.e("onCreate");
        setContentView(R.layout.airplay_music_player_layout);
        setupsView();
        // Must run before refreshIntent, because refreshIntent calls removeExitMessage, which
        // needs mHandler to exist.
        initData();
        // Registered here and unregistered in onDestroy; these two calls must stay paired or
        // unregisterReceiver throws.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_FINISH_MUSIC.equals(intent.getAction())) {
                    MusicActivity.this.finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FINISH_MUSIC);
        registerReceiver(mReceiver, intentFilter);
        refreshIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        log.e("onNewIntent");
        refreshIntent(intent);
        // setIntent is not called, so getIntent keeps returning the first intent while the
        // displayed state follows the newest one.
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen stays awake only between onStart and onStop.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("", "" + ip + ", needExitAirplay: " + needExitAirplay);
        if (!TextUtils.isEmpty(ip) && needExitAirplay) {
            // Sends a shutdown only when an ip arrived and the last intent did not set EXTRA_EXIT
            // to false.
            AirplayBuilder.build(this).channelShutDown(ip);
        }
        // Finishing here means the screen never survives being backgrounded; onDestroy follows and
        // unregisters the receiver.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        log.e("onDestroy");
        unregisterReceiver(mReceiver);
        isDestroy = true;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DeviceUtils.hideNavigationBarStatusBar(getWindow().getDecorView());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        //被菜单键拦截
        switch (keyCode) {
            // A MENU release is consumed by returning true; a MENU press and every other key go to
            // the default dispatch.
            case KeyEvent.KEYCODE_MENU://物理菜单键；MENU,弹出菜单
                if (action == KeyEvent.ACTION_UP) {
                    return true;
                }
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /*-------------------------------------------------    INIT VIEW     ---------------------------------------------------------*/

    public void setupsView() {
        mContext = this;
        mTVSongName = (TextView) findViewById(R.id.tv_name);
        mTVArtist = (TextView) findViewById(R.id.tv_artist);
        mBtnExitCast = (Button) findViewById(R.id.btn_exit_cast);
        mBtnBorder = findViewById(R.id.btn_border);
        mIVAlbum = (ImageView) findViewById(R.id.iv_album);
        mHideDownTransformation = new TranslateAnimation(0.0F, 0.0F, 0.0F, 200.0F);
        mHideDownTransformation.setDuration(1000L);
        mAlphaHideTransformation = new AlphaAnimation(1.0F, 0.0F);
        mAlphaHideTransformation.setDuration(1000L);
        mIVAlbum.setImageResource(R.drawable.album_default);
        // Rotates the album image one full turn every 30 seconds at constant speed, repeating
        // forever, with a 2-second delay before the first start.
        mAlbumRotateAnimator = ValueAnimator.ofFloat(0f, 360f);
        mAlbumRotateAnimator.setDuration(30000L);
        mAlbumRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAlbumRotateAnimator.setInterpolator(new LinearInterpolator());
        mAlbumRotateAnimator.setStartDelay(2000);
        mAlbumRotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float degree = (float) animation.getAnimatedValue();
                mIVAlbum.setRotation(degree);
            }
        });
        // The touch listener only grabs focus on press and returns false, so the click listener
        // below still fires.
        mBtnExitCast.setOnTouchListener(this);
        mBtnExitCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtnExitCast.requestFocus();
                mBtnExitCast.requestFocusFromTouch();
                Log.d("", "" + ip);
                if (!TextUtils.isEmpty(ip)) {
                    // The click shuts the channel whenever an ip is known, regardless of
                    // needExitAirplay, and then closes the screen.
                    AirplayBuilder.build(MusicActivity.this).channelShutDown(ip);
                }
                finish();
            }
        });
        mBtnExitCast.setOnFocusChangeListener(this);
    }

    /*-------------------------------------------------    INIT DATA     ---------------------------------------------------------*/

    public void initData() {
        mHandler = new WeakHandler(this);
    }

    /*-------------------------------------------------    BUTTON CALLBACK     ---------------------------------------------------------*/

    /**
     * 停止按钮焦点监听
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.btn_exit_cast:
                // The focus border is drawn only while the exit button has focus and is removed
                // when focus leaves.
                mBtnBorder.setBackground(hasFocus ? mContext.getDrawable(R.drawable.border_exit_cast_btn) : null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.btn_exit_cast:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.requestFocus();
                    view.requestFocusFromTouch();
                }
                break;
        }
        return false;
    }

    /*-------------------------------------------------    HANDLER METHOD     ---------------------------------------------------------*/

    private static class WeakHandler extends Handler {
        private final WeakReference<MusicActivity> mActivity;

        WeakHandler(MusicActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case LOAD_DRAWABLE_COMPLETE: {
                    // A message without an object passes null, which onLoadDrawableComplete
                    // ignores.
                    Drawable drawable = msg.obj != null ? (Drawable) msg.obj : null;
                    activity.onLoadDrawableComplete(drawable);
                    break;
                }
                case EXIT_ACTIVITY:
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }

    public static Drawable createCircleImage(Drawable drawable) {
        // Only BitmapDrawable input works; any other Drawable type throws ClassCastException at
        // this cast.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // 取最短边做边长
        int length;
        // The side of the square output is the shorter side of the source, e.g. 300x200 gives
        // 200x200.
        if (bitmap.getWidth() < bitmap.getHeight()) {
            length = bitmap.getWidth();
        } else {
            length = bitmap.getHeight();
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // 创建一个bitmap
        Bitmap output = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        // 创建一个以bitmap为底层的canvas
        Canvas canvas = new Canvas(output);
        // 创建圆形
        canvas.drawCircle(length / 2, length / 2, length / 2, paint);
        // SRC_IN keeps source pixels only where the circle was already drawn, so the bitmap is
        // clipped to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Drawn at 0,0 without scaling, so the top-left square of the source is what shows, e.g.
        // the left 200x200 of a 300x200 image.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return new BitmapDrawable(output);
    }

    private void refreshIntent(Intent intent) {
        Log.d("", "refreshIntent");
        // Any pending delayed exit is cancelled first, so a fresh intent keeps the screen open.
        removeExitMessage();
        if (intent != null) {
            // Replaced on every intent; getStringExtra returns null when the extra is absent,
            // which disables the shutdown calls.
            ip = intent.getStringExtra(EXTRA_IP);
            needExitAirplay = intent.getBooleanExtra(EXTRA_EXIT, true);
            Log.d("", "" + ip + ", needExitAirplay: " + needExitAirplay);
            String path = intent.getStringExtra(EXTRA_PATH);
            if (!TextUtils.isEmpty(path)) {
                Log.d("", "path: " + path);
                File file = new File(path);
                // A path to a missing file loads nothing and leaves the current image in place.
                if (file.exists()) {
                    onLoadDrawableComplete(Drawable.createFromPath(path));
                }
                // The path branch returns without touching the song-name and artist text.
                return;
            } else {
                DlnaMediaModel fromMetaData = DlnaMediaModelFactory.createFromIntent(intent);
                Log.d("", "fromMetaData: " + fromMetaData);
                // same title and artist: nothing to refresh
                if (mMediaInfo != null && mMediaInfo.getTitle().equals(fromMetaData.getTitle()) && mMediaInfo.getArtist().equals(fromMetaData.getArtist())) {
                    return;
                }
                mMediaInfo = fromMetaData;
            }
        }
        // Also reached with a null intent, which redraws the views from the current model.
        updateMediaInfoView(mMediaInfo);
    }

    private void removeExitMessage() {
        // Removes only EXIT_ACTIVITY messages; pending LOAD_DRAWABLE_COMPLETE messages still run.
        mHandler.removeMessages(EXIT_ACTIVITY);
    }

    private void delayToExit() {
        log.e("delayToExit");
        removeExitMessage();
        mHandler.sendEmptyMessageDelayed(EXIT_ACTIVITY, EXIT_DELAY_TIME);
    }

    /**
     * Ignores null images and calls after destruction; otherwise shows the image clipped to a
     * circle by MusicControlToolbarView.
     */
    public void onLoadDrawableComplete(Drawable defaultImage) {
        if (isDestroy) {
            return;
        }
        if (defaultImage == null) {
            return;
        }
        mAlbumImage = MusicControlToolbarView.createCircleImage(defaultImage);
        mIVAlbum.setImageDrawable(mAlbumImage);
    }

    /**
     * Starting at 0 makes the first BACK press always fall outside the 2-second window, so it only
     * shows the toast.
     */
    private long backPressedTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK://返回键
                // Two BACK presses within 2000 ms pass the second one on to the default handling,
                // e.g. presses at 10000 and 11500 ms. A press at 12500 ms after one at 10000 ms
                // only shows the toast again and restarts the window. Both branches return true.
                if (System.currentTimeMillis() - backPressedTime < 2000) {
                    backPressedTime = System.currentTimeMillis();
                    super.onKeyDown(keyCode, event);
                    return true;
                } else {
                    ToastUtils.showShortToast(this, getString(R.string.str_exit_again));
                    backPressedTime = System.currentTimeMillis();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void updateMediaInfoView(DlnaMediaModel info) {
        Log.d("", "artist: " + info.getArtist());
        if (info.getArtist().contains("")) {
            String[] artistSplit = info.getArtist().split("");
            if (artistSplit.length == 2) {
                mTVSongName.setText(artistSplit[0]);
                mTVArtist.setText("- " + artistSplit[1] + " -");
            } else {
                mTVSongName.setText(info.getName());
                mTVArtist.setText("- " + info.getArtist() + " -");
            }
        } else {
            mTVSongName.setText(info.getName());
            mTVArtist.setText("- " + info.getArtist() + " -");
        }
    }

    public void startAlbumRotate() {
        // A started but paused animator resumes from its current angle; in every other case
        // start() runs, which begins the animation again, including its 2-second start delay.
        if (mAlbumRotateAnimator.isStarted() && mAlbumRotateAnimator.isPaused()) {
            Log.d("MusicDebug", "startAlbumRotate --- mObjectAnimator.resume()");
            mAlbumRotateAnimator.resume();
        } else {
            Log.d("MusicDebug", "startAlbumRotate --- mObjectAnimator.start()");
            mAlbumRotateAnimator.start();
        }
    }
}
