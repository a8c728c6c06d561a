/*
 * Non-cancelable dialog that asks whether to accept requests from up to two clients at once, each
 * in its own pane with its own 15-second countdown. A pane ends by reporting CANCEL, OK or SLIDE
 * with its client id through IUpdateListener.agree, and then it hides itself. The end can come
 * from a button, a timeout or an outside cancel call, or the pane hides without reporting when the
 * lookup finds no user. The dialog dismisses itself once both panes are hidden, and onStop
 * disposes both timers and resets the manager's check state. Views are bound in onCreate, so
 * initClient and cancel need the dialog to be created first.
 */
package com.synenia.castscreen.screenshare.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class AgreeDialog extends AppCompatDialog {
    /**
     * Client ids shown in the first and second pane; each id is reported back with every outcome
     * of its pane.
     */
    private long firstClient, secClient;
    private IUpdateListener listener;

    /**
     * Only stores the first client; its pane is filled when onCreate runs.
     */
    public AgreeDialog(Context context, long client, IUpdateListener listener) {
        super(context, R.style.SettingDialog);
        this.listener = listener;
        this.context = context;
        this.firstClient = client;
    }

    @BindView(R.id.first_title_content)
    TextView firstTitle;

    @BindView(R.id.first_btn_cancel)
    Button firstCancel;

    @BindView(R.id.first_btn_next)
    Button firstSlide;

    @BindView(R.id.rl_first_dailog)
    ConstraintLayout firstView;

    @BindView(R.id.second_title_content)
    TextView secondTitle;

    @BindView(R.id.second_btn_cancel)
    Button secondCancel;

    @BindView(R.id.sec_btn_next)
    Button secSlide;

    @BindView(R.id.rl_second_dailog)
    ConstraintLayout secView;

    private Context context;

    /**
     * The label starts at 15 and interval emits 0 to 13, so it then reads 14 down to 1, one second
     * apart; take completes right after the 14th tick, so a pane times out about 14 seconds after
     * it opens.
     */
    private static final int COUNTDOWN = 14;
    /**
     * 取消操作
     */
    public static final int CANCEL = 0;
    /**
     * 投屏操作
     */
    public static final int OK = 1;
    /**
     * 滑动操作
     */
    public static final int SLIDE = 2;

    /**
     * Pane selectors passed to hideView.
     */
    private static final int FIRST_VIEW = 0;
    private static final int SEC_VIEW = 1;

    /**
     * Subscriptions of the first and second pane's countdowns; each is null when its countdown is
     * not running.
     */
    private Disposable mCountDownDisposable, mSecDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agree);
        // The back key and outside taps cannot close the dialog, so panes end only through the
        // buttons, timeouts, cancel calls or failed user lookups.
        setCancelable(false);
        // Must follow setContentView, because binding looks the views up in the window's content.
        ButterKnife.bind(this);
        // Fills the first pane from the client given to the constructor.
        initFirstViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disposing here keeps a countdown from firing a late CANCEL and hideView after the dialog
        // has stopped.
        resetDisPose();
        ConnectedUserManager.getInstance(context).resetChecking();
    }

    /**
     * Fills whichever pane is hidden, checking the first pane first; if both panes are showing,
     * the client is ignored.
     */
    public void initClient(long client) {
        if (firstView.getVisibility() == View.GONE) {
            this.firstClient = client;
            initFirstViews();
        } else if (secView.getVisibility() == View.GONE) {
            secClient = client;
            initSecViews();
        }

    }

    private void initFirstViews() {
        // The pane is shown before the lookup so that a missing user can hide it again through
        // hideView, which dismisses the dialog if the other pane is also gone.
        firstView.setVisibility(View.VISIBLE);
        ConnectedUserManager manager = ConnectedUserManager.getInstance(context);
        ConnectedUser user = manager.getUserByClient(firstClient);
        if (user != null) {
            // The slide button is offered only on dual-screen devices.
            if (ManufacturerTools.isDualScreen(context)) {
                firstSlide.setVisibility(View.VISIBLE);
            } else {
                firstSlide.setVisibility(View.GONE);
            }
            String name = user.getName();
            if (name != null && name.length() > 0) {
                String msg = String.format(context.getResources().getString(R.string.media_casting_dialog_service_text_with_name), name);
                firstTitle.setText(msg);
            } else {
                firstTitle.setText(context.getResources().getString(R.string.media_casting_dialog_service_text));
            }
            // Starts at 15, one above the first tick's 14.
            firstCancel.setText(context.getResources().getString(R.string.dialog_edit_cancel) + "(" + 15 + ")");
            ritialCountDown();
        } else {
            hideView(FIRST_VIEW);
        }
    }

    private void ritialCountDown() {
        // Ticks are produced on an io thread and observed on the main thread so that the button
        // text can be changed.
        Observable.interval(1, TimeUnit.SECONDS)
                .take(COUNTDOWN)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCountDownDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        firstCancel.setText(context.getResources().getString(R.string.dialog_edit_cancel) + "(" + (COUNTDOWN - aLong) + ")");
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // A timeout counts as a cancel for this pane's client.
                        listener.agree(CANCEL, firstClient);
                        hideView(FIRST_VIEW);
                    }
                });
    }

    /**
     * Like the first pane, this one is made visible before the user is looked up.
     */
    private void initSecViews() {
        secView.setVisibility(View.VISIBLE);
        ConnectedUserManager manager = ConnectedUserManager.getInstance(context);
        ConnectedUser user = manager.getUserByClient(secClient);
        if (user != null) {
            if (ManufacturerTools.isDualScreen(context)) {
                secSlide.setVisibility(View.VISIBLE);
            } else {
                secSlide.setVisibility(View.GONE);
            }
            String name = user.getName();
            if (name != null && name.length() > 0) {
                String msg = String.format(context.getResources().getString(R.string.media_casting_dialog_service_text_with_name), name);
                secondTitle.setText(msg);
            } else {
                secondTitle.setText(context.getResources().getString(R.string.media_casting_dialog_service_text));
            }
            secondCancel.setText(context.getResources().getString(R.string.dialog_edit_cancel) + "(" + 15 + ")");
            // Same countdown as the first pane, but tracked in mSecDisposable so that each pane
            // can be stopped on its own.
            Observable.interval(1, TimeUnit.SECONDS)
                    .take(COUNTDOWN)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mSecDisposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            secondCancel.setText(context.getResources().getString(R.string.dialog_edit_cancel) + "(" + (COUNTDOWN - aLong) + ")");
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {
                            listener.agree(CANCEL, secClient);
                            hideView(SEC_VIEW);
                        }
                    });
        } else {
            hideView(SEC_VIEW);
        }
    }

    /**
     * Hides one pane and stops its countdown; the dialog is dismissed only when both panes are
     * gone.
     */
    private void hideView(int type) {
        switch (type) {
            case FIRST_VIEW:
                firstView.setVisibility(View.GONE);
                resetFirstDisPose();
                break;
            case SEC_VIEW:
                secView.setVisibility(View.GONE);
                resetSecDisPose();
                break;
            default:
                resetSecDisPose();
                break;
        }
        if (firstView.getVisibility() == View.GONE && secView.getVisibility() == View.GONE) {
            dismiss();
        }
    }

    /**
     * Each reset does nothing when its subscription is already null, so repeated calls have no
     * further effect.
     */
    private void resetDisPose() {
        resetFirstDisPose();
        resetSecDisPose();
    }

    private void resetFirstDisPose() {
        if (mCountDownDisposable != null) {
            mCountDownDisposable.dispose();
            mCountDownDisposable = null;
        }
    }

    private void resetSecDisPose() {
        if (mSecDisposable != null) {
            mSecDisposable.dispose();
            mSecDisposable = null;
        }
    }

    /**
     * Tells the listener a client was cancelled, then hides its pane and stops its timer.
     */
    public void cancel(long client) {
        // The two checks are independent, so a client id held by both visible panes cancels both;
        // hidden panes are skipped, so nothing is reported for them.
        if (firstView.getVisibility() == View.VISIBLE && client == firstClient) {
            listener.agree(CANCEL, firstClient);
            hideView(FIRST_VIEW);
        }
        if (secView.getVisibility() == View.VISIBLE && client == secClient) {
            listener.agree(CANCEL, secClient);
            hideView(SEC_VIEW);
        }
    }

    /**
     * Bound to six buttons; each button reports its code for its own pane's client and then hides
     * that pane.
     */
    @OnClick({R.id.first_btn_cancel, R.id.first_btn_next, R.id.first_btn_ok, R.id.sec_btn_next, R.id.second_btn_cancel, R.id.second_btn_ok})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.first_btn_cancel:
                listener.agree(CANCEL, firstClient);
                hideView(FIRST_VIEW);
                break;
            case R.id.first_btn_next:
                listener.agree(SLIDE, firstClient);
                hideView(FIRST_VIEW);
                break;
            case R.id.first_btn_ok:
                listener.agree(OK, firstClient);
                hideView(FIRST_VIEW);
                break;
            case R.id.sec_btn_next:
                listener.agree(SLIDE, secClient);
                hideView(SEC_VIEW);
                break;
            case R.id.second_btn_cancel:
                listener.agree(CANCEL, secClient);
                hideView(SEC_VIEW);
                break;
            case R.id.second_btn_ok:
                listener.agree(OK, secClient);
                hideView(SEC_VIEW);
                break;
            default:
                break;
        }
    }

    /**
     * Receives CANCEL, OK or SLIDE together with the client that the choice applies to.
     */
    public interface IUpdateListener {
        void agree(int code, long client);
    }
}
