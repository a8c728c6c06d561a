/*
 * Shows a small notification in the top-right corner that does not take key focus and can close
 * itself after a delay. The constructor inflates the content view and sets up the window.
 * show(int) displays the dialog and queues a dismiss message. dismissDialog queues one with a
 * fixed delay. Both paths end in WeakHandler, which dismisses the dialog only if it is still
 * reachable and showing.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

    private NotificationDialog mDialog = this;
    private TextView mTvContent;

    /**
     * Created during construction, so it is bound to the Looper of the constructing thread, and
     * dismiss messages are handled there.
     */
    private WeakHandler mHandler =  new WeakHandler(this);

    /**
     * Applies only the theme. The layout and mTvContent are set by the public constructors, and
     * setContent needs them.
     */
    protected NotificationDialog( Context context, int themeResId) {
        super(context, themeResId);
    }

    public NotificationDialog(Context context) {
        this(context, R.style.NotificationDialogTheme);

        View layout = LayoutInflater.from(context).inflate(R.layout.dlna_dialog_notification, null);
        setContentView(layout);
        mTvContent = layout.findViewById(R.id.notification_content);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            dialogWindow.setAttributes(lp);
            dialogWindow.setWindowAnimations(R.style.DialogAnimStyle);
            // FLAG_NOT_FOCUSABLE sends key input to the window behind, so the notification does
            // not take focus away from it.
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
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
     * 显示Notification Dialog
     * @param delay 自动关闭delay时间，如果<=0则不关闭
     */
    public void show(int delay) {
        // Cancels any pending dismiss so each call restarts the timer. For example, show(5000)
        // followed one second later by show(2000) closes the dialog two seconds after the second
        // call. A delay of 0 keeps it open.
        if (mHandler.hasMessages(MSG_DISMISS)) {
            mHandler.removeMessages(MSG_DISMISS);
        }

        if (!isShowing()) {
            show();
        }

        if (delay > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS, delay);
        }
    }

    public void dismissDialog() {
        if (isShowing()) {
            // Queues a dismiss three seconds out without clearing earlier ones, so a shorter delay
            // still pending from show(int) fires first.
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS, 3000);
        }
    }

    private static class WeakHandler extends Handler {

        /**
         * Weak, so a queued dismiss does not hold the dialog in memory. If the dialog has been
         * collected, the message does nothing.
         */
        private final WeakReference<NotificationDialog> mDialog;

        WeakHandler(NotificationDialog dialog) {
            mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage( Message msg) {
            NotificationDialog notificationDialog = mDialog.get();

            if (notificationDialog != null ) {
                switch (msg.what) {
                    case MSG_DISMISS:
                        Log.d("hjy", "MSG_DISMISS: " + notificationDialog.isShowing());
                        if (notificationDialog.isShowing()) {
                            notificationDialog.dismiss();
                        }
                        break;
                }
            }
        }
    }

}
