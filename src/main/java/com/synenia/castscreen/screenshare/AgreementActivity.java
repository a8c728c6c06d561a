/*
 * Shows a privacy consent screen on first launch and forwards to MainActivity once consent has
 * been stored. onCreate reads the stored consent flag through PreferenceUtils. If the flag is set,
 * it opens MainActivity at once and closes itself; otherwise it fills in the notice text and waits
 * for a button. Accepting stores the flag so later launches skip this screen, declining only
 * closes it, and the two document buttons open their own screens on top.
 */
package com.synenia.castscreen.screenshare;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

public class AgreementActivity extends AppCompatActivity {

    @BindView(R.id.text_stat)
    TextView textStat;
    @BindView(R.id.btn_ok)
    Button btnOk;
    @BindView(R.id.btn_cancel)
    Button btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        ButterKnife.bind(this);

        if (PreferenceUtils.getInstance(getApplicationContext()).getAllowPrivacy()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            initView();
        }
    }

    private void initView() {
        // The 100 ms delay lets the focus request run after the layout is attached, so a remote or
        // keypad starts on the accept button.
        btnOk.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnOk.requestFocus();
            }
        }, 100);

        textStat.setText("　　为了更好的保障您的隐私权益，在您使用 Kshare投屏前，请您详细阅读<隐私协议>和 " +
                "<用户协议>的内容，以帮助您了解我们对用户个人信息的处理情况以及用户享有的相关 权利。在您使用我们的产品" +
                "或服务的过程中，我们会根据您使用我们产品或服务的具体 功能需要，申请或使用设备的相关权限，收集必要的用户信息，包括但不限于存储权限、 " +
                "网络权限、WiFi权限等。");
    }

    @OnClick({R.id.btn_ok, R.id.btn_cancel, R.id.btn_private, R.id.btn_User})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                // finish() does not end this method, so the flag is still written here; cancel
                // leaves it unset, and the notice appears again on the next launch.
                PreferenceUtils.getInstance(getApplicationContext()).setAllowPrivacy(true);
                break;
            case R.id.btn_User:
                 startActivity(new Intent(this, UserProtocolActivity.class));
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_private:
                 startActivity(new Intent(this, PrivateStatementActivity.class));
                break;
        }
    }
}
