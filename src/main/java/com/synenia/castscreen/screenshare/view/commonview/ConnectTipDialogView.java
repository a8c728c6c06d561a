/*
 * A dialog shown as a system overlay that asks whether a mirroring client may connect: allow once,
 * allow always, or refuse. A 15-second countdown in the prompt closes it if nobody answers. The
 * pending client is held in mirrorDataInfo; replacing it with a different client interrupts the
 * previous one, through AirPlay or the Android receiver, and looks up the new device name. A click
 * records the choice on the matching ConnectedUser, closes the dialog, then reports the same
 * result to the optional listener.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.connectedmanager.MirrorDataInfo;
import com.synenia.castscreen.screenshare.connectedmanager.enums.AgreeResult;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;

import java.util.Objects;

public class ConnectTipDialogView extends Dialog implements View.OnClickListener {

    private int code = 0;
    private TextView connectTipText;
    private Button connectButton1;
    private Button connectButton2;
    private Button connectButton3;
    private Context mContext;
    private ConnectedUserManager connectedUserManager;
    private MirrorDataInfo mirrorDataInfo;
    /**
     * Counts 15 seconds in one-second ticks, and each tick rewrites the prompt with the whole
     * seconds left. For example, 14999 ms left shows 14.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(15000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String format;
            // With no known device name the generic string is used; otherwise the name is inserted
            // along with the seconds.
            if (TextUtils.isEmpty(deviceName)) {
                format = mContext.getString(R.string.connect_tip_dialog_text, (millisUntilFinished / 1000));
            } else {
                format = mContext.getString(R.string.connect_tip_dialog_name_text, deviceName, (millisUntilFinished / 1000));
            }
            connectTipText.setText(format);
        }

        @Override
        public void onFinish() {
            // On expiry the dialog closes without recording a result or calling the listener, so
            // the pending user keeps whatever agree state it already had.
            cancel();
            if (isShowing()) {
                dismiss();
            }
        }
    };
    private String deviceName;
    private OnClickListener listener;

    public ConnectTipDialogView(Context context) {
        super(context, R.style.TranslucentTheme);
        initData(context);
    }

    public ConnectTipDialogView(Context context, int theme) {
        super(context, R.style.TranslucentTheme);
        initData(context);
    }

    /**
     * Caches the manager singleton used for user lookups and allow lists. A tap outside cancels
     * the dialog, which goes through the overridden dismiss but not through onClick, so no result
     * is reported.
     */
    private void initData(Context context) {
        mContext = context;
        connectedUserManager = ConnectedUserManager.getInstance(mContext);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_tip_dialog_land);
        initView();
        DeviceUtils.hideNavigationBarStatusBar(getWindow().getDecorView());
        // From API 26 a window drawn over other apps needs TYPE_APPLICATION_OVERLAY; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= 26) {
            Objects.requireNonNull(getWindow()).setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            Objects.requireNonNull(getWindow()).setType(WindowManager.LayoutParams.TYPE_PHONE);
        }
    }

    /**
     * All three buttons share onClick, which tells them apart by view id.
     */
    private void initView() {
        connectTipText = findViewById(R.id.connect_tip_text);
        connectButton1 = findViewById(R.id.connect_tip_button_1);
        connectButton2 = findViewById(R.id.connect_tip_button_2);
        connectButton3 = findViewById(R.id.connect_tip_button_3);
        connectButton1.setOnClickListener(this);
        connectButton2.setOnClickListener(this);
        connectButton3.setOnClickListener(this);
    }

    /**
     * Only a non-null client that differs from the current one restarts the countdown. A null or
     * equal info changes nothing, because setMirrorDataInfo ignores those too.
     */
    public void refreshClient(MirrorDataInfo info) {
        if (info != null && !info.equals(mirrorDataInfo)) {
            restartTimer();
        }
        setMirrorDataInfo(info);
    }

    /**
     * Cancelling before starting resets a running countdown to the full 15 seconds instead of
     * letting it continue.
     */
    private void restartTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }

    @Override
    public void onClick(View view) {
        // The choice is stored only when the current client maps to a known ConnectedUser. Any id
        // other than the first two buttons counts as a refusal.
        if (mirrorDataInfo != null) {
            ConnectedUser connectedUser = connectedUserManager.getUserByClient(mirrorDataInfo.getClient());
            if (connectedUser != null) {
                switch (view.getId()) {
                    case R.id.connect_tip_button_1:
                        // Allow-once stores the user's IP as the single allowed address, while
                        // allow-always adds the IP to the manager's always-allow list.
                        ConnectedUserManager.getInstance(mContext).setSingleAllowUserIp(connectedUser.getIp());
                        connectedUser.setAgreeResult(AgreeResult.SINGLE_AGREE);
                        break;
                    case R.id.connect_tip_button_2:
                        connectedUser.setAgreeResult(AgreeResult.ALWAYS_AGREE);
                        connectedUserManager.addAlwaysAllowUser(connectedUser.getIp());
                        break;
                    default:
                        connectedUser.setAgreeResult(AgreeResult.CANCEL);
                        break;
                }
            }
        }

        // The dialog is dismissed before the listener is called, so by then the timer has stopped
        // and deviceName is cleared. The listener is told the result even when no user was found.
        if (isShowing()) {
            dismiss();
        }
        if (listener != null) {
            switch (view.getId()) {
                case R.id.connect_tip_button_1:
                    listener.onClick(AgreeResult.SINGLE_AGREE);
                    break;
                case R.id.connect_tip_button_2:
                    listener.onClick(AgreeResult.ALWAYS_AGREE);
                    break;
                default:
                    listener.onClick(AgreeResult.CANCEL);
                    break;
            }
        }
    }

    public MirrorDataInfo getMirrorDataInfo() {
        return mirrorDataInfo;
    }

    /**
     * A null or equal info is ignored. When a different client replaces an existing one, the
     * previous session is ended first: an AirPlay user's channel is shut down, and any other user
     * is sent an interrupt through AndroidReceiver. Then the new client is stored and its display
     * name fetched for the prompt.
     */
    public void setMirrorDataInfo(MirrorDataInfo mirrorDataInfo) {
        if (mirrorDataInfo != null && !mirrorDataInfo.equals(this.mirrorDataInfo)) {
            if (this.mirrorDataInfo != null) {
                ConnectedUser connectedUser = connectedUserManager.getUserByClient(this.mirrorDataInfo.getClient());
                if (connectedUser != null) {
                    if (connectedUser.getClientMode() == ClientMode.AirPlay) {
                        if (AirplayBuilder.build(mContext) != null) {
                            AirplayBuilder.build(mContext).channelShutDown(connectedUser);
                        }
                    } else {
                        Objects.requireNonNull(AndroidReceiver.getInstance(mContext)).sendInterruptInfo(this.mirrorDataInfo.getClient());
                    }
                }
            }
            this.mirrorDataInfo = mirrorDataInfo;
            deviceName = connectedUserManager.getConnectedName(mirrorDataInfo.getClient());
        }
    }

    /**
     * Drops the current client without interrupting it, so the next setMirrorDataInfo call treats
     * any info as new and notifies no one.
     */
    public void clearMirrorDataInfo() {
        this.mirrorDataInfo = null;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Each show resets the button texts, focuses the first button and restarts the countdown at 15
     * seconds. The buttons are found in onCreate, which super.show runs on first display, so these
     * calls must come after it.
     */
    @Override
    public void show() {
        super.show();
        connectButton1.setText(R.string.connect_tip_dialog_button1);
        connectButton2.setText(R.string.connect_tip_dialog_button2);
        connectButton3.setText(R.string.connect_tip_dialog_button3);
        connectButton1.requestFocus();
        restartTimer();
    }

    /**
     * Stops the countdown and clears the name but keeps mirrorDataInfo. A later refreshClient with
     * the same client therefore will not restart the timer, though show will.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        deviceName = "";
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onClick(AgreeResult value);
    }
}
