/*
 * Lets the user pick how many screens are shown together, 1, 2 or 4, with one radio button each.
 * On open the saved mode checks the matching button; OK writes the checked button's mode back
 * through the preference helper and dismisses, while Cancel dismisses without saving.
 */
package com.synenia.castscreen.screenshare.setting.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

/**
 * 多屏同显模式设置
 *
 */
public class DisplayModeDialog extends AppCompatDialog {
    private PreferenceUtils preferenceUtils;

    @BindView(R.id.radio_display_mode)
    RadioGroup radioDisplayMode;
    @BindView(R.id.radio_display_mode_one)
    RadioButton radioOne;
    @BindView(R.id.radio_display_mode_two)
    RadioButton radioTwo;
    @BindView(R.id.radio_display_mode_four)
    RadioButton radioFour;

    public DisplayModeDialog(Context context) {
        super(context, R.style.SettingDialog);
        // Fetched in the constructor, so it is ready before onCreate calls initViews.
        preferenceUtils = PreferenceUtils.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_display_mode);
        ButterKnife.bind(this);

        initViews();
    }

    private void initViews() {
        //获取当前多屏同显模式
        int checked = preferenceUtils.getDisplayMode();
        // There is no default branch: a saved mode other than 1, 2 or 4 leaves every button
        // unchecked.
        switch (checked) {
            case 1:
                radioOne.setChecked(true);
                break;
            case 2:
                radioTwo.setChecked(true);
                break;
            case 4:
                radioFour.setChecked(true);
                break;
        }
    }

    @OnClick({R.id.btn_cancel, R.id.btn_ok})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:
                updateDisplayMode();
                // Saving comes before dismiss, so the choice is stored even though the dialog
                // closes straight away.
                dismiss();
                break;
        }
    }

    //更新多屏同显模式
    private void updateDisplayMode() {
        int checked = radioDisplayMode.getCheckedRadioButtonId();
        // getCheckedRadioButtonId returns -1 when nothing is checked, which matches no case and
        // leaves the saved mode unchanged; for example, opening with mode 3 and pressing OK
        // without choosing saves nothing.
        switch (checked) {
            case R.id.radio_display_mode_one:
                preferenceUtils.setDisplayMode(1);
                break;
            case R.id.radio_display_mode_two:
                preferenceUtils.setDisplayMode(2);
                break;
            case R.id.radio_display_mode_four:
                preferenceUtils.setDisplayMode(4);
                break;
        }
    }
}
