/*
 * Manages a six-digit screen code: it shows the saved code and lets the user type a new one,
 * generate a random one, turn the code feature on or off, and toggle a floating display of the
 * code. The code, the on/off switch and the floating flag all live in the preference helper; each
 * change is written there first and then passed to IFloatListener. textInput shows the current
 * code and editScreenCode is the editable field, with the edit and change buttons swapping
 * visibility to move between viewing and editing. setViewsEnable applies the on/off state to the
 * controls.
 */
package com.synenia.castscreen.screenshare.setting.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.setting.MaxTextLengthFilter;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.security.SecureRandom;

/**
 * 屏幕码设置
 *
 */
public class ScreenCodeDialog extends AppCompatDialog {
    private Context context;
    private PreferenceUtils preferenceUtils;

    @BindView(R.id.btn_switch)
    Button btnSwitch;
    @BindView(R.id.text_input)
    TextView textInput;
    @BindView(R.id.edit_input)
    EditText editScreenCode;

    @BindView(R.id.btn_edit)
    ImageButton btnEdit;
    @BindView(R.id.btn_refresh)
    ImageButton btnRefresh;
    @BindView(R.id.btn_change)
    ImageButton btnChange;
    @BindView(R.id.check_floating)
    CheckBox checkFloating;
    @BindView(R.id.text_screen_code_info)
    TextView textScreenCodeInfo;
    @BindView(R.id.text_screen_code_floating)
    TextView textScreenCodeFloating;

    /**
     * Optional; every use checks for null, so without it changes are only saved.
     */
    private IFloatListener listener;

    public ScreenCodeDialog(Context context) {
        super(context, R.style.SettingDialog);
        this.context = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_screen_code);
        ButterKnife.bind(this);

        // Set before initViews, which reads the code and switch state; the click and check
        // handlers rely on it as well.
        preferenceUtils = PreferenceUtils.getInstance(context);

        initViews();
    }

    private void initViews() {
        textInput.setText(preferenceUtils.getScreenCode());
        // Caps input at six characters; the meaning of the boolean argument belongs to
        // MaxTextLengthFilter.
        editScreenCode.setFilters(new InputFilter[]{new MaxTextLengthFilter(context, 6, true)});
        boolean isEnable = preferenceUtils.getScreenCodeSwitch();
        setViewsEnable(isEnable);
    }

    @OnClick({R.id.btn_cancel, R.id.btn_change, R.id.btn_edit, R.id.btn_refresh, R.id.btn_switch})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_change:
                // Rejects anything that is not exactly six digits, such as 12345 or 12a456, with a
                // toast and leaves the dialog in edit state.
                if (editScreenCode.getText().length() != 6 || !TextUtils.isDigitsOnly(editScreenCode.getText())) {
                    ToastUtils.showShortToast(context, context.getString(R.string.toast_screen_code_length_error));
                    return;
                }
                //保存屏幕码
                preferenceUtils.setScreenCode(editScreenCode.getText().toString());

                if (listener != null) {
                    // The listener is told only after the new code has been saved.
                    listener.onChangeFloat(editScreenCode.getText().toString());
                }

                // Returns to view state: the saved code shows in textInput, the field is locked,
                // and the edit button replaces the change button.
                textInput.setText(preferenceUtils.getScreenCode());
                textInput.setVisibility(View.VISIBLE);
                editScreenCode.setEnabled(false);
                btnEdit.setVisibility(View.VISIBLE);
                btnChange.setVisibility(View.GONE);
                break;
            case R.id.btn_edit:
                // Enters edit state with the saved code prefilled and the cursor placed at its
                // end.
                editScreenCode.setText(preferenceUtils.getScreenCode());
                editScreenCode.setSelection(editScreenCode.getText().length());
                textInput.setVisibility(View.GONE);
                editScreenCode.setEnabled(true);
                btnEdit.setVisibility(View.GONE);
                btnChange.setVisibility(View.VISIBLE);
                break;
            // nextInt(900000) yields 0 to 899999, so the code spans 100000 to 999999 and always
            // has six digits. It is saved and reported at once, without pressing change.
            case R.id.btn_refresh:
                //六位随机屏幕码 (100000-999999)
                String code = String.valueOf(100000 + new SecureRandom().nextInt(900000));
                //如果动态密码处与编辑状态，则直接更新编辑框内容
                if (textInput.getVisibility() == View.VISIBLE) {
                    // In view state, leftover text in the field is cleared and textInput takes the
                    // code; in edit state the field gets it with the cursor at the end.
                    if (editScreenCode.getVisibility() == View.VISIBLE) {
                        editScreenCode.setText("");
                    }
                    textInput.setText(code);
                } else {
                    editScreenCode.setText(code);
                    editScreenCode.setSelection(code.length());
                }
                preferenceUtils.setScreenCode(code);
                if (listener != null) {
                    listener.onChangeFloat(code);
                }
                break;
            case R.id.btn_switch:
                // Turning the feature off first resets to view state: the field is emptied and
                // locked, and the saved code is shown.
                boolean isEnable = preferenceUtils.getScreenCodeSwitch();
                if (isEnable) {
                    editScreenCode.setText("");
                    editScreenCode.setEnabled(false);
                    textInput.setText(preferenceUtils.getScreenCode());
                    textInput.setVisibility(View.VISIBLE);
                }
                // The flag is flipped before setViewsEnable, so the stored switch matches what the
                // controls show.
                preferenceUtils.setScreenCodeSwitch(!isEnable);
                setViewsEnable(!isEnable);
                break;
        }
    }

    @OnCheckedChanged(R.id.check_floating)
    public void onFloatingChanged(CompoundButton buttonView, boolean isChecked) {
        // Stored before the listener is told.
        preferenceUtils.setScreenCodeFloating(isChecked);

        if (listener != null) {
            if (isChecked) {
                // The checkbox itself is passed along with the code, so the listener can act on
                // it.
                listener.onOpenFloat(preferenceUtils.getScreenCode(), checkFloating);
            } else {
                listener.onCloseFloat();
            }
        }
    }

    /**
     * Applies the on/off state: the edit, refresh and info views follow it, and the switch
     * button's label shows the opposite action.
     */
    private void setViewsEnable(boolean isEnable) {
        btnEdit.setEnabled(isEnable);
        btnRefresh.setEnabled(isEnable);
        textScreenCodeInfo.setEnabled(isEnable);
        textScreenCodeFloating.setEnabled(isEnable);
        if (isEnable) {
            btnSwitch.setText(context.getString(R.string.dialog_screen_code_close));
            // Since check_floating is bound to onFloatingChanged, setChecked runs that handler
            // whenever the value changes, which stores it again and opens or closes the float
            // through the listener.
            checkFloating.setChecked(preferenceUtils.getScreenCodeFloating());
            checkFloating.setEnabled(true);
        } else {
            btnSwitch.setText(context.getString(R.string.dialog_screen_code_open));
            // A GONE edit button means edit state was active, so it is left and the change button
            // hidden.
            if (btnEdit.getVisibility() == View.GONE) {
                btnEdit.setVisibility(View.VISIBLE);
                btnChange.setVisibility(View.GONE);
            }
            // If the box was checked, this fires onFloatingChanged(false), which saves floating as
            // false and calls onCloseFloat; switching back on then reads false and leaves the box
            // unchecked.
            checkFloating.setChecked(false);
            checkFloating.setEnabled(false);
        }
    }

    public void setFloatListener(IFloatListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for code and floating-display changes; all three have no default and must be
     * implemented.
     */
    public interface IFloatListener {
        void onChangeFloat(String code);
        void onOpenFloat(String code, CheckBox checkBox);
        void onCloseFloat();
    }
}
