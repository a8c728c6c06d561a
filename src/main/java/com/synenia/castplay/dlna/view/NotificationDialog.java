/*
 * Non-focusable dialog pinned to the top-right corner that shows one line of text and can close
 * itself after a delay. show(int) posts a delayed dismiss message to a static handler holding only
 * a weak reference, so a pending message does not keep the dialog reachable. dismiss() clears any
 * pending message before closing.
 */
package com.synenia.castplay.dlna.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.synenia.castscreen.R;

import java.lang.ref.WeakReference;

public class NotificationDialog extends Dialog {

    private static final int MSG_DISMISS = 1;

    private TextView mTvContent;
    private NotificationDialog mDialog = this;
    /**
     * Created at field initialization, so it binds to the Looper of the constructing thread;
     * constructing on a thread without a Looper throws.
     */
    private WeakHandler mHandler = new WeakHandler(this);

    /**
     * This constructor does not inflate the layout, so mTvContent stays null and setContent would
     * throw.
     */
    protected NotificationDialog(Context context, int theme) {
        super(context, theme);
    }

    public NotificationDialog(Context context) {
        this(context, R.style.NotificationDialogTheme);
        final View view = LayoutInflater.from(context).inflate(R.layout.dlna_dialog_notification, null);
        setContentView(view);
        mTvContent = (TextView) view.findViewById(R.id.notification_content);
        Window window = getWindow();
        if (null != window) {
            final WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.DialogAnimStyle);
            // FLAG_NOT_FOCUSABLE keeps key input and focus with the window behind the dialog.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public NotificationDialog(Context context, String content) {
        this(context);
        mTvContent.setText(content);
    }

    public void setContent(String content) {
        mTvContent.setText(content);
    }

    /**
     * showtime is in milliseconds: 3000 closes the dialog after three seconds unless it is
     * dismissed earlier.
     */
    public void show(int showtime) {
        this.show();
        this.mHandler.sendEmptyMessageDelayed(MSG_DISMISS, showtime);
    }

    @Override
    public void dismiss() {
        // Clearing the timer keeps an old delayed message from closing the dialog early after a
        // later show().
        if (this.mHandler.hasMessages(MSG_DISMISS)) {
            this.mHandler.removeMessages(MSG_DISMISS);
        }
        super.dismiss();
    }

    private static class WeakHandler extends Handler{

        private final WeakReference<NotificationDialog> mDialog;

        WeakHandler(NotificationDialog activity) {
            mDialog = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NotificationDialog dialog = mDialog.get();
            // A message that arrives after the dialog was collected or already closed is ignored.
            if (null != dialog && msg.what == MSG_DISMISS && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

}
