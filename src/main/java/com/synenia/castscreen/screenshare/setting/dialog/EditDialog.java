/*
 * Serves as one text-entry dialog for two jobs, chosen by the type passed to the constructor: 4000
 * edits the stored device name and 4001 takes an activation code. initViews sets the title and
 * starting text for that type and caps input with MaxTextLengthFilter. OK runs doUpdate, which
 * saves and reports through IUpdateListener, and then dismisses; Cancel only dismisses.
 */
package com.synenia.castscreen.screenshare.setting.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.setting.MaxTextLengthFilter;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

/**
 * 屏幕名称设置
 *
 */
public class EditDialog extends AppCompatDialog {
    private Context context;
    private PreferenceUtils preferenceUtils;

    /**
     * Only 4000 and 4001 are handled; any other value leaves the layout's default title and an
     * empty field, and OK then only closes the dialog.
     */
    private int type;

    @BindView(R.id.text_edit_title)
    TextView textEditTitle;
    @BindView(R.id.edit_input)
    EditText editInput;

    @BindView(R.id.btn_cancel)
    Button btnCancel;
    @BindView(R.id.btn_ok)
    Button btnOk;

    /**
     * Optional; when null, a new name is still saved but nobody is told, and an activation attempt
     * has no effect.
     */
    private IUpdateListener listener;

    public EditDialog(Context context, int type) {
        super(context, R.style.SettingDialog);
        this.context = context;
        this.type = type;
        preferenceUtils = PreferenceUtils.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit);
        ButterKnife.bind(this);

        initViews();
    }

    private void initViews() {
        //初始化界面
        switch (type) {
            case 4000: //设备名称
                textEditTitle.setText(context.getResources()
                        .getString(R.string.dialog_edit_device_title));
                editInput.setText(preferenceUtils.getDeviceName(context));
                break;
            case 4001: //激活
                textEditTitle.setText(context.getResources()
                        .getString(R.string.dialog_edit_screen_title));
                editInput.setHint(R.string.dialog_edit_hint);
                break;
        }
        // The filter applies in both modes, with 15 passed to MaxTextLengthFilter, which decides
        // how length is counted.
        editInput.setFilters(new InputFilter[]{new MaxTextLengthFilter(context, 15)});
    }

    @OnClick({R.id.btn_cancel, R.id.btn_ok})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel: //取消按钮
                dismiss();
                break;
            case R.id.btn_ok:     //确定按钮
                doUpdate();
                // dismiss follows doUpdate even when doUpdate returns early, so an empty name
                // shows its toast and the dialog still closes.
                dismiss();
                break;
        }
    }

    private void doUpdate() {
        switch (type) {
            case 4000:
                // Trimmed first, so input made only of spaces counts as empty and is rejected.
                String name = editInput.getText().toString().trim();
                if (name.isEmpty() || name.length() == 0 || "".equals(name)) {
                    ToastUtils.showToast(context, context.getResources()
                            .getString(R.string.str_toast_unsave_empty));
                    return;
                }

                String old = preferenceUtils.getDeviceName(context);
                // An unchanged name is neither rewritten nor reported to the listener.
                if (name.equals(old)) return;
                //更新设备名称
                preferenceUtils.setDeviceName(name);

                if (listener != null) {
                    listener.updateName(name);
                }
                break;
            case 4001:
                // The trimmed code is compared with a fixed string: only an exact match reports
                // success along with the code, and anything else reports failure with an empty
                // string.
                String code = editInput.getText().toString().trim();
                if (listener != null) {
                    if ("578735334".equals(code)) {
                        listener.activate(true, code);
                    } else {
                        listener.activate(false, "");
                    }
                }
                break;
        }
    }

    public void setUpdateListener(IUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Both methods have empty defaults, so a caller implements only the callback its dialog type
     * needs.
     */
    public interface IUpdateListener {
        default void updateName(String name) {

        }
        default void activate(boolean success, String code) {

        }
    }
}
