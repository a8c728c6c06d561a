/*
 * Asks the user to turn on screen casting and, on confirm, writes 1 to the system setting
 * switch_screencast. The layout is built in onCreate on the first show. After that, show registers
 * a global focus listener that pulls focus back when it would leave the dialog, and dismiss
 * unregisters it. Every click on either button closes the dialog.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.synenia.castscreen.R;

public class OpenCastTipDialogView extends Dialog implements View.OnClickListener, ViewTreeObserver.OnGlobalFocusChangeListener {
    private Context mContext;
    private Button mBtnOpenCast, mBtnCancel;

    public OpenCastTipDialogView(Context context) {
        super(context);
        this.mContext = context;
        // Touches outside the dialog do not close it, while the back key still cancels it as
        // usual.
        setCanceledOnTouchOutside(false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_open_cast);
        initView();

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Posted so that focus is requested after the view is laid out. requestFocusFromTouch also
        // takes focus when the device is in touch mode.
        mBtnOpenCast.post(()-> {
            mBtnOpenCast.requestFocus();
            mBtnOpenCast.requestFocusFromTouch();
        });
    }

    @Override
    public void show() {
        super.show();
        // Must come after super.show(), because the first show runs onCreate, which assigns
        // mBtnOpenCast.
        mBtnOpenCast.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mBtnOpenCast.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
    }

    private void initView() {
        mBtnOpenCast = findViewById(R.id.btn_open_cast);
        mBtnCancel = findViewById(R.id.btn_cancel_open_cast);

        mBtnCancel.setOnClickListener(this);
        mBtnOpenCast.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_open_cast:
                mBtnOpenCast.setTextColor(mContext.getResources().getColor(R.color.white));
                // Writes to Settings.System need the app to hold permission to modify system
                // settings; without it this call throws a SecurityException.
                Settings.System.putInt(mContext.getContentResolver(), "switch_screencast", 1);
                break;
            case R.id.btn_cancel_open_cast:
                mBtnCancel.setTextColor(mContext.getResources().getColor(R.color.white));
                break;
            default:
                break;

        }
        // Each click, including the default case, ends here.
        dismiss();
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // keep focus inside the dialog when it would otherwise be lost
        if (newFocus == null) {
            oldFocus.requestFocus();
            oldFocus.requestFocusFromTouch();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("hjy", "OpenCastTipDialogView hasFocus: " + hasFocus);
    }
}
