/*
 * Dialog that fills a version line from DeviceUtils when it is created and closes on its OK
 * button.
 */
package com.synenia.castscreen.screenshare.setting.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;

/**
 * 版本信息: shows the installed version name and code.
 */
public class VersionDialog extends AppCompatDialog {

    public VersionDialog(Context context) {
        // Themed with the SettingDialog style.
        super(context, R.style.SettingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_version);
        TextView textVersion = findViewById(R.id.text_version_info);
        // The format string receives the version name first and the version code second.
        textVersion.setText(getContext().getString(R.string.str_version_info,
                DeviceUtils.getVerName(getContext()), DeviceUtils.getVerCode(getContext())));
        // OK only dismisses; nothing else happens.
        findViewById(R.id.btn_version_ok).setOnClickListener(v -> dismiss());
    }
}
