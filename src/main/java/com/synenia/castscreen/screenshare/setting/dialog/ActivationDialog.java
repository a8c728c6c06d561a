/*
 * Shows a read-only activation dialog: after the layout is inflated and its views bound, it fills
 * in the device MAC address and a label for the saved display mode, both read in initViews. The
 * close button only dismisses the dialog.
 */
package com.synenia.castscreen.screenshare.setting.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

/**
 * 激活向导
 *
 */
public class ActivationDialog extends AppCompatDialog {
    /**
     * Kept for resource lookups in initViews, which builds its strings after onCreate has run.
     */
    private Context context;
    private PreferenceUtils preferenceUtils;

    @BindView(R.id.text_activation_status)
    TextView textActivationStatus;
    @BindView(R.id.text_activation_number)
    TextView textActivationNumber;
    @BindView(R.id.text_activation_mac)
    TextView textActivationMac;
    @BindView(R.id.text_activation_screen_number)
    TextView textActivationScreenNumber;

    public ActivationDialog(Context context) {
        super(context, R.style.SettingDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activation);
        ButterKnife.bind(this);

        // Must be set before initViews, which reads the display mode through it.
        preferenceUtils = PreferenceUtils.getInstance(context);
        initViews();
    }

    private void initViews() {
        //当前MAC地址
        textActivationMac.setText(context.getResources()
                .getString(R.string.dialog_activation_mac, DeviceUtils.getMacFromHardware()));
        //获取同屏模式
        int mode = preferenceUtils.getDisplayMode();
        String screen = null;
        // Maps the saved mode to a label: 1 and 2 get their own strings, while 4 and any other
        // value, such as 0 or 3, fall to the four-screen label.
        switch (mode) {
            case 1:
                screen = context.getResources()
                        .getString(R.string.dialog_activation_screen_number_1);
                break;
            case 2:
                screen = context.getResources()
                        .getString(R.string.dialog_activation_screen_number_2);
                break;
            case 4:
            default:
                screen = context.getResources()
                        .getString(R.string.dialog_activation_screen_number_4);
                break;
        }
        // The chosen label is inserted into the dialog_activation_screen_number format string, so
        // the view shows the full sentence rather than the bare label.
        textActivationScreenNumber.setText(context.getResources()
                .getString(R.string.dialog_activation_screen_number, screen));
    }

    @OnClick(R.id.btn_close)
    public void onViewClicked() {
        dismiss();
    }
}
