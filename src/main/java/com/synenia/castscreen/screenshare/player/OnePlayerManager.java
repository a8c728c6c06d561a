/*
 * Drives one player window of a multi-window receiver screen: it binds the window's views, tracks
 * which client id occupies it (0 meaning none) and builds the share manager (media, mirror or
 * photo) that renders that client into the content frame. Incoming H.264 and audio frames pass
 * through to the current share manager, while layout changes resize the window and ask the client,
 * over the AndroidReceiver TCP module, for a quality level scaled by how many windows are showing.
 * Call order matters: attachUI binds the views, initManagers supplies the Activity context that
 * most methods check or cast, and the client id must be set before setCurrentShareManager so the
 * new manager gets it. A per-window sound flag is pushed into each new share manager, and turning
 * sound on is delegated to FourPlayerActivity.refreshOutputSound. PPT remote buttons on both sides
 * send key codes to the client.
 */
package com.synenia.castscreen.screenshare.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.airplay.AirPlayReceiver;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.player.media.MediaShareManager;
import com.synenia.castscreen.screenshare.player.mirror.AudioManager;
import com.synenia.castscreen.screenshare.player.mirror.MirrorShareManager;
import com.synenia.castscreen.screenshare.player.photo.PhotoShareManager;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.TypeUtil;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;
import com.synenia.castscreen.screenshare.widget.StrokeTextView;

import java.nio.ByteBuffer;

public class OnePlayerManager {
    private static final String TAG = OnePlayerManager.class.getSimpleName();
    /**
     * Which side's PPT button group is active; a tap on the inactive side switches the mode
     * instead of sending a key.
     */
    private static final int PPT_MODE_LEFT = 0;
    private static final int PPT_MODE_RIGHT = 1;
    /**
     * Base for the quality request: the level sent is limitQuality minus the number of showing
     * windows, e.g. 6 - 2 = 4 with two windows. Static, so shared by every window.
     */
    private static int limitQuality = 6;

    @BindView(R.id.view_content_window)
    FrameLayout mContentView;
    @BindView(R.id.view_connected_title)
    View view_title;
    @BindView(R.id.view_media_icon)
    RelativeLayout mediaIcon;
    @BindView(R.id.view_media_controller)
    View mediaController;


    private Context context;
    View rootView;
    @BindView(R.id.btn_hide)
    ImageButton mHidButton;

    private IPlayerControlListener mPlayerControlListener;

    @BindView(R.id.tv_dev_name)
    StrokeTextView tvClientName;
    @BindView(R.id.iv_max)
    ImageView maxButton;
    @BindView(R.id.iv_min)
    ImageView minButton;
    @BindView(R.id.iv_volume)
    ImageView btn_volume;

    private int pptMode = PPT_MODE_LEFT;
    @BindView(R.id.group_left)
    Group groupLeftPpt;
    @BindView(R.id.btn_left_esc)
    ImageButton btnLeftEsc;
    @BindView(R.id.btn_left_next)
    ImageButton btnLeftNext;
    @BindView(R.id.btn_left_previous)
    ImageButton btnLeftPrevious;
    @BindView(R.id.group_right)
    Group groupRightPpt;
    @BindView(R.id.btn_right_esc)
    ImageButton btnRightEsc;
    @BindView(R.id.btn_right_next)
    ImageButton btnRightNext;
    @BindView(R.id.btn_right_previous)
    ImageButton btnRightPrevious;
    private Handler handler;
    /**
     * Whether the PPT groups are shown; lets onPptPlayPause ignore repeated requests for the state
     * it is already in.
     */
    private boolean isPptMode = false;
    /**
     * 0 means no client; isClientAttached and sendKeyCodeToClient rely on this.
     */
    private long clientId = 0;
    /**
     * Identifies this window to FourPlayerActivity.refreshOutputSound when sound routing changes.
     */
    private int windowId;
    private BaseShareManager mCurrentShareManager;
    /**
     * Kept across share manager changes, since setCurrentShareManager pushes it into each new
     * manager; cleared when the client is removed or replaced.
     */
    private boolean needOutputSound = false;
    /**
     * -1 until the first setCurrentShareManager; an unrecognised type is still recorded even
     * though no manager is built.
     */
    private int shareType = -1;

    public OnePlayerManager(int windowId) {
        this.windowId = windowId;
    }

    /**
     * Binds only once; a later call with another root is ignored, so the views stay bound to the
     * first root.
     */
    public void attachUI(View rootView) {
        if (this.rootView != null) {
            return;
        }
        this.rootView = rootView;
        ButterKnife.bind(this, rootView);
    }

    /**
     * The context must be an Activity, because several methods cast it to post work with
     * runOnUiThread.
     */
    public void initManagers(Context context) {
        this.context = context;
    }

    /**
     * After this, the methods that check context skip their UI and connection work.
     */
    public void destroy() {
        this.context = null;
    }

    public View getRootView() {
        return this.rootView;
    }

    public void setWindowId(int windowId) {
        this.windowId = windowId;
    }

    public int getWindowId() {
        return windowId;
    }
    public boolean isClientAttached() {
        return clientId != 0;
    }

    public boolean isClient(long clientId) {
        return this.clientId == clientId;
    }

    /**
     * Returns this so calls can chain, e.g. registerManager(id).setClientName(name). The
     * main-thread handler is created lazily, and the post hides the PPT controls for the new
     * client.
     */
    public OnePlayerManager registerManager(long clientId) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(() -> {
            onPptPlayPause(0);
        });


        this.clientId = clientId;

        if (context != null) {
            ConnectedUserManager.getInstance(context).startMirror(clientId);
        }

        LogUtils.d(TAG, clientId + " bind one display ");
        return this;
    }

    public long getClientId() {
        return this.clientId;
    }

    /**
     * Stops mirroring and audio for the current id before it is reset to 0 at the end, so the
     * order of steps matters. Touches views directly, so it must run on the UI thread after
     * attachUI.
     */
    public void unregisterManager() {
        LogUtils.d(TAG, clientId + " unregister one display ");
        if (context != null) {
            ConnectedUserManager.getInstance(context).stopMirror(clientId);
        }

        if (mCurrentShareManager != null) {
            mCurrentShareManager.release();
            mCurrentShareManager = null;
        }

        mContentView.removeAllViews();

        mediaIcon.setVisibility(View.GONE);
        mediaController.setVisibility(View.GONE);
        btn_volume.setImageResource(R.drawable.player_volume_off);
        btn_volume.setVisibility(View.GONE);
        maxButton.setVisibility(View.VISIBLE);
        minButton.setVisibility(View.GONE);
        needOutputSound = false;

        AudioManager.getInstance().audioStop(clientId);

        clientId = 0;
    }

    /**
     * Same teardown as unregisterManager but without stopping mirroring or audio; the window
     * switches straight to the new client id and the PPT controls are hidden.
     */
    public void registManager(long clientId) {
        LogUtils.d(TAG, this.clientId + " pause one display ");
        if (mCurrentShareManager != null) {
            mCurrentShareManager.release();
            mCurrentShareManager = null;
        }

        mContentView.removeAllViews();

        mediaIcon.setVisibility(View.GONE);
        mediaController.setVisibility(View.GONE);
        btn_volume.setImageResource(R.drawable.player_volume_off);
        btn_volume.setVisibility(View.GONE);
        maxButton.setVisibility(View.VISIBLE);
        minButton.setVisibility(View.GONE);
        needOutputSound = false;

        onPptPlayPause(0);
        this.clientId = clientId;
    }


    /**
     * The text is set on the UI thread; any exception, such as a failed cast of the context, is
     * printed and swallowed, and this is still returned.
     */
    public OnePlayerManager setClientName(String clientName) {
        try {
            if (context != null) {
                ((Activity) context).runOnUiThread(() -> {
                    if (tvClientName != null) {
                        tvClientName.setText(clientName);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public void setPlayerControlListener(IPlayerControlListener listener) {
        mPlayerControlListener = listener;
    }

    public void setCurrentShareManager(int shareType) {
        setCurrentShareManager(shareType, false);
    }

    /**
     * Video and audio share MediaShareManager with an audio-only flag, mirror gets
     * MirrorShareManager, and photo and save get PhotoShareManager. The volume button is shown
     * only for media and mirror. Uses the current clientId and context, so the client must be
     * registered first.
     */
    public void setCurrentShareManager(int shareType, boolean forceLandscape) {
        LogUtils.i(TAG, "setCurrentShareManager:" + shareType);
        mCurrentShareManager = null;
        this.shareType = shareType;
        switch (shareType) {
            case Constant.TYPE_VIDEO:
            case Constant.TYPE_AUDIO:
                MediaShareManager mediaShareManager = new MediaShareManager(mContentView, context, clientId, shareType == Constant.TYPE_AUDIO, forceLandscape);
                mCurrentShareManager = mediaShareManager;
                if (context != null) {
                    ((Activity) context).runOnUiThread(() -> {
                        btn_volume.setVisibility(View.VISIBLE);
                    });
                }
                break;
            case Constant.TYPE_MIRROR:
                mCurrentShareManager = new MirrorShareManager(mContentView, context, clientId, forceLandscape);
                ((MirrorShareManager) mCurrentShareManager).setTouchListener(() -> {
                    resetSounds();
                });
                if (context != null) {
                    ((Activity) context).runOnUiThread(() -> {
                        btn_volume.setVisibility(View.VISIBLE);
                    });
                }

                break;
            case Constant.TYPE_PHOTO:
            case Constant.TYPE_SAVE:
                mCurrentShareManager = new PhotoShareManager(mContentView, context, clientId, forceLandscape);
                break;
        }

        // The new manager inherits the window's current sound setting.
        if (mCurrentShareManager != null) {
            mCurrentShareManager.setOutputSound(needOutputSound);
        }

    }

    public int getShareType() {
        return shareType;
    }

    public BaseShareManager getCurrentShareManager() {
        return mCurrentShareManager;
    }

    /**
     * Closes through the receiver that owns the connection, then stops mirroring; exceptions are
     * printed so the close button does not crash the screen.
     */
    public void closePlayer() {
        try {
            closePreId(clientId);
            if (context != null) {
                ConnectedUserManager.getInstance(context).stopMirror(clientId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The connection mode selects the receiver: AirPlay clients close through AirPlayReceiver,
     * every other mode through AndroidReceiver. A null receiver is skipped.
     */
    public void closePreId(long clientId) {
        ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(context);
        switch (connectedUserManager.getConnectedMode(clientId)) {
            case AirPlay:
                AirPlayReceiver airPlayReceiver = AirplayBuilder.build(context);
                if (airPlayReceiver != null) {
                    airPlayReceiver.closePlayerByClientId(clientId);
                }
                break;
            default:
                AndroidReceiver receiver = AndroidReceiver.getInstance(context);
                if (receiver != null) {
                    receiver.closePlayerByClientId(clientId);
                }
                break;

        }
    }

    /**
     * A tap anywhere on the player moves sound output to this window.
     */
    @OnClick(R.id.view_player_layout)
    void onPlayerClick(View view) {
        resetSounds();
    }

    @OnClick(R.id.iv_close)
    void onButtonClose(View view) {
        closePlayer();
    }

    /**
     * Swaps to the min button and asks the listener to enlarge this client; onButtonMin reverses
     * both.
     */
    @OnClick(R.id.iv_max)
    void onButtonMax(View view) {
        maxButton.setVisibility(View.GONE);
        minButton.setVisibility(View.VISIBLE);
        if (mPlayerControlListener != null) {
            mPlayerControlListener.maxPlayer(clientId);
        }
    }

    @OnClick(R.id.iv_min)
    void onButtonMin(View view) {
        maxButton.setVisibility(View.VISIBLE);
        minButton.setVisibility(View.GONE);
        if (mPlayerControlListener != null) {
            mPlayerControlListener.reSetCommonPlayer(clientId);
        }
    }

    @OnClick(R.id.iv_volume)
    void onButtonVolume(View view) {
        if (needOutputSound) {
            needOutputSound = false;
            mCurrentShareManager.setOutputSound(false);
            AudioManager.getInstance().audioStop(clientId);
            btn_volume.setImageResource(R.drawable.player_volume_off);
        } else {
            FourPlayerActivity activity = FourPlayerActivity.getInstance(null);
            if (activity != null) {
                activity.refreshOutputSound(windowId);
            }
        }
    }

    @OnClick({R.id.btn_left_previous, R.id.btn_left_next, R.id.btn_left_esc, R.id.btn_right_previous, R.id.btn_right_esc, R.id.btn_right_next, R.id.btn_hide})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_hide:
                reflashHideButton();
                break;
            case R.id.btn_left_previous:
                if (pptMode == PPT_MODE_RIGHT) {
                    pptMode = PPT_MODE_LEFT;
                    changePptMode();
                } else {
                    sendPptButton(0xEF5B);
                }
                break;
            case R.id.btn_left_next:
                if (pptMode == PPT_MODE_RIGHT) {
                    pptMode = PPT_MODE_LEFT;
                    changePptMode();
                } else {
                    sendPptButton(0xEF5C);
                }
                break;
            case R.id.btn_left_esc:
                if (pptMode == PPT_MODE_RIGHT) {
                    pptMode = PPT_MODE_LEFT;
                    changePptMode();
                } else {
                    sendPptButton(0xEF5E);
                }
                break;
            case R.id.btn_right_previous:
                if (pptMode == PPT_MODE_LEFT) {
                    pptMode = PPT_MODE_RIGHT;
                    changePptMode();
                } else {
                    sendPptButton(0xEF5B);
                }
                break;
            case R.id.btn_right_next:
                if (pptMode == PPT_MODE_LEFT) {
                    pptMode = PPT_MODE_RIGHT;
                    changePptMode();
                } else {
                    sendPptButton(0xEF5C);
                }
                break;
            case R.id.btn_right_esc:
                if (pptMode == PPT_MODE_LEFT) {
                    pptMode = PPT_MODE_RIGHT;
                    changePptMode();
                } else {
                    sendPptButton(0xEF5E);
                }
                break;
        }
    }

    /**
     * Runs on the pool thread and writes the code as 4 little-endian bytes, e.g. 0xEF5C becomes 5C
     * EF 00 00, sent as MSG_CONTROLLER_KEY_CLICK. clientId is read when the task runs, not when it
     * is queued.
     */
    private void sendPptButton(int keyCode) {
        ThreadPoolManager.getInstance().execute(() -> {
            AndroidReceiver receiver = AndroidReceiver.getInstance(null);
            if (receiver != null) {
                byte data[] = new byte[4];
                TypeUtil.intToByteArrayLE(keyCode, data, 0);
                receiver.getTcpModule().sendData(clientId, MessageType.MSG_CONTROLLER_KEY_CLICK, data, 0, 4);
            }
        });
    }

    /**
     * Drops the key while no client is attached.
     */
    public void sendKeyCodeToClient(int keyCode) {
        if (isClientAttached()) {
            sendPptButton(keyCode);
        }
    }

    /**
     * 1 shows the PPT groups and 0 hides them; other values do nothing, and everything is skipped
     * while the PPT preference is off. Showing also refreshes the button images for the current
     * pptMode.
     */
    public void onPptPlayPause(int playPause) {
        if (!PreferenceUtils.getInstance(context).getPpt()){
            return;
        }
        if (context != null) {
            ((Activity) context).runOnUiThread(() -> {
                if (isPptMode && playPause == 0) {
                    isPptMode = false;
                    groupLeftPpt.setVisibility(View.GONE);
                    groupRightPpt.setVisibility(View.GONE);
                } else if (!isPptMode && playPause == 1) {
                    isPptMode = true;
                    groupLeftPpt.setVisibility(View.VISIBLE);
                    groupRightPpt.setVisibility(View.VISIBLE);
                    changePptMode();
                }
            });
        }

    }

    /**
     * Only swaps images: the active side gets the selector drawables and the other side the
     * disabled ones.
     */
    private void changePptMode() {
        switch (pptMode) {
            case PPT_MODE_LEFT:
                btnLeftEsc.setImageResource(R.drawable.selector_esc);
                btnLeftNext.setImageResource(R.drawable.selector_next);
                btnLeftPrevious.setImageResource(R.drawable.selector_previous);
                btnRightEsc.setImageResource(R.drawable.image_esc_disable);
                btnRightNext.setImageResource(R.drawable.image_next_diisable);
                btnRightPrevious.setImageResource(R.drawable.image_previous_disable);
                break;
            case PPT_MODE_RIGHT:
                btnLeftEsc.setImageResource(R.drawable.image_esc_disable);
                btnLeftNext.setImageResource(R.drawable.image_next_diisable);
                btnLeftPrevious.setImageResource(R.drawable.image_previous_disable);
                btnRightEsc.setImageResource(R.drawable.selector_esc);
                btnRightNext.setImageResource(R.drawable.selector_next);
                btnRightPrevious.setImageResource(R.drawable.selector_previous);
                break;
        }
    }

    /**
     * Same as the two-argument form with preCamera false.
     */
    public void setOutputSound(boolean needOutPutSound) {
        setOutputSound(needOutPutSound, false);
    }

    public boolean isNeedOutputSound() {
        return this.needOutputSound;
    }

    /**
     * Stores the flag, forwards it to the current manager and updates the icon. Unlike the
     * volume-off button it does not stop AudioManager. Touches btn_volume directly, so it must run
     * on the UI thread.
     */
    public void setOutputSound(boolean needOutputSound, boolean preCamera) {
        this.needOutputSound = needOutputSound;
        if (mCurrentShareManager != null) {
            mCurrentShareManager.setOutputSound(needOutputSound);
        }
        if (needOutputSound) {
            btn_volume.setImageResource(R.drawable.player_volume_on);
        } else {
            btn_volume.setImageResource(R.drawable.player_volume_off);
        }
    }

    /**
     * Returns the manager's result, or 0 when no manager is set.
     */
    public int sendAudioFrame(ByteBuffer dataBuf, int length) {
        if (mCurrentShareManager != null) {
            return mCurrentShareManager.sendAudioFrame(dataBuf, length);
        }


        return 0;
    }


    public void changeLayoutParams(int videoWidth, int videoHeight, int firstRule, int secondRule) {
        changeLayoutParams(videoWidth, videoHeight, firstRule, secondRule, false);
    }

    /**
     * Applies the overlay mode, then sizes the root view to the given width and height with two
     * RelativeLayout rules, so the root's parent must be a RelativeLayout. The quality request
     * runs on the pool thread.
     */
    public void changeLayoutParams(final int videoWidth, final int videoHeight, final int firstRule, final int secondRule, boolean preCamera) {
        setTransform(preCamera);
        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        linearParams.addRule(firstRule);
        linearParams.addRule(secondRule);
        rootView.setLayoutParams(linearParams);
        if (context != null) {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AndroidReceiver receiver = AndroidReceiver.getInstance(context);
                    int showSize = ConnectedUserManager.getInstance(context).getShowingSize();
                    if (receiver != null) {
                        receiver.getTcpModule().requestVideoQuality(clientId, videoWidth, videoHeight, limitQuality - showSize, 0);
                    }
                }
            });
        }
    }

    public void notifyLayoutChange(int width, int height) {
        notifyLayoutChange(width, height, false);
    }

    /**
     * Like changeLayoutParams but leaves the layout params alone and only applies the overlay mode
     * and the quality request.
     */
    public void notifyLayoutChange(final int width, final int height, boolean preCamera) {
        setTransform(preCamera);
        if (context != null) {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AndroidReceiver receiver = AndroidReceiver.getInstance(context);
                    int showSize = ConnectedUserManager.getInstance(context).getShowingSize();
                    if (receiver != null) {
                        receiver.getTcpModule().requestVideoQuality(clientId, width, height, limitQuality - showSize, 0);
                    }
                }
            });

        }
    }

    /**
     * An itemCount of 0 means no client. Mirroring is started in every case. The title shows only
     * when the control bar preference is on and there are items, and the window at index 0 among
     * several gets its max button reset.
     */
    public void setTitle(int itemCount, int index) {
        boolean haveClinet = itemCount != 0;
        ConnectedUserManager.getInstance(context).startMirror(clientId);
        if (view_title != null) {
            if (PreferenceUtils.getInstance(context).getControlBar() && haveClinet){
                view_title.setVisibility(View.VISIBLE);
                if (index == 0 && itemCount > 1) {
                    maxButton.setVisibility(View.VISIBLE);
                    minButton.setVisibility(View.GONE);
                }
            }else {
                view_title.setVisibility(View.GONE);
            }
        }

        // A window with no client and no sound asks the activity to reassign sound output.
        if (!haveClinet && !needOutputSound) {
            FourPlayerActivity activity = FourPlayerActivity.getInstance(null);
            if (activity != null) {
                activity.refreshOutputSound(windowId);
            }
        }
    }

    /**
     * Only mirror managers take a global layout listener; other types are skipped.
     */
    public void addGlobalLayoutListener() {
        if (mCurrentShareManager instanceof MirrorShareManager) {
            ((MirrorShareManager) mCurrentShareManager).addGlobalLayoutListener();
        }
    }

    /**
     * Delegates the check to ConnectedUserManager for the given id.
     */
    private boolean isSlideClient(long clientId) {
        return ConnectedUserManager.getInstance(context).isSlideClient(clientId);
    }

    /**
     * Lets the activity give sound output to this window.
     */
    private void resetSounds() {
        FourPlayerActivity activity = FourPlayerActivity.getInstance(null);
        if (activity != null) {
            activity.refreshOutputSound(windowId);
        }
    }

    /**
     * H.264 frames go only to a mirror manager; any other type returns 0.
     */
    public int sendH264Frame(ByteBuffer dataBuf, long presentationTimeUs, int length) {
        if (mCurrentShareManager instanceof MirrorShareManager) {
            return mCurrentShareManager.sendH264Frame(dataBuf, presentationTimeUs, length);
        }
        return 0;
    }


    /**
     * true lets the content fill the space under the title, so the title floats over the video
     * with a float background, a hide button when the control bar is enabled, and a black stroked
     * name. false puts the content below the title, with the item background, no hide button and a
     * white name. Nothing changes if views are unbound or context is null.
     */
    public void setTransform(boolean isTransForm) {
        if (mContentView == null || view_title == null || mHidButton == null || context == null) {
            return;
        }
        if (isTransForm) {
            ((RelativeLayout.LayoutParams) (mContentView.getLayoutParams())).removeRule(RelativeLayout.BELOW);
            view_title.setBackgroundColor(context.getResources().getColor(R.color.colorFloatBg));
            if (PreferenceUtils.getInstance(context).getControlBar()){
                mHidButton.setVisibility(View.VISIBLE);
                Bitmap hideBt = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_hide);
                mHidButton.setImageBitmap(hideBt);
            }else {
                mHidButton.setVisibility(View.GONE);
            }

            tvClientName.setTextColor(context.getResources().getColor(R.color.colorBlack));
            tvClientName.setStrokeStyle(true);
        } else {
            ((RelativeLayout.LayoutParams) (mContentView.getLayoutParams())).addRule(RelativeLayout.BELOW, view_title.getId());
            view_title.setBackgroundColor(context.getResources().getColor(R.color.colorItemBg));
            mHidButton.setVisibility(View.GONE);
            tvClientName.setTextColor(context.getResources().getColor(R.color.colorWhite));
            tvClientName.setStrokeStyle(false);
        }
    }




    /**
     * Toggles the title bar, showing icon_show while it is hidden and icon_hide while it is
     * visible; nothing happens when context is null.
     */
    private void reflashHideButton() {
        if (context != null) {
            if (view_title.getVisibility() == View.VISIBLE) {
                view_title.setVisibility(View.GONE);
                Bitmap hideBt = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_show);
                mHidButton.setImageBitmap(hideBt);
            } else {
                view_title.setVisibility(View.VISIBLE);
                Bitmap hideBt = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_hide);
                mHidButton.setImageBitmap(hideBt);
            }
        }
    }
}
