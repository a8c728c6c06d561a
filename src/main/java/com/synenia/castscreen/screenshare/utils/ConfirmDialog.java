/*
 * Dialog whose title may be set before or after creation, and whose two buttons only forward to a
 * listener, doing nothing when none is set.
 */
package com.synenia.castscreen.screenshare.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.synenia.castscreen.R;

/**
 * A question with OK and Cancel; the listener decides what each does (and dismisses).
 * A plain Dialog, so a service context can show it as an overlay window.
 */
public class ConfirmDialog extends Dialog {

    public interface DialogListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Held so that a title set before onCreate is shown once the layout exists.
     */
    private CharSequence title;
    private TextView textTitle;
    private DialogListener listener;

    public ConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window rejects feature requests after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        textTitle = findViewById(R.id.text_confirm_title);
        textTitle.setText(title);
        findViewById(R.id.btn_confirm_ok).setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm();
            }
        });
        findViewById(R.id.btn_confirm_cancel).setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        // Before onCreate the view does not exist yet, so only the field is stored.
        if (textTitle != null) {
            textTitle.setText(title);
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
