/*
 * Shows a one-time privacy and user-agreement notice before the main screen. A flag named isfer in
 * the private preferences file "is" defaults to true; onCreate checks it through
 * popPrivacyAgreement and, once it is false, jumps straight to MainActivity. Tapping OK sets the
 * flag to false, so later launches skip this screen. Cancel only closes it, so the notice comes
 * back next time. The two agreement buttons open their own full-text screens.
 */
package com.synenia.castscreen.screenshare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synenia.castscreen.R;

public class ShowActivity extends AppCompatActivity {
    @BindView(R.id.btn_cancel)
    Button btnCancel;
    @BindView(R.id.text_stat)
    TextView textStat;
    @BindView(R.id.btn_ok)
    Button btnOk;
    SharedPreferences sharedPreferences;

    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        ButterKnife.bind(this);
        // This must run before any click can arrive, because it is the only place the editor field
        // is assigned, and the OK handler writes through that editor.
        popPrivacyAgreement();
        // Focus is requested 100 ms later, after layout, so that OK starts out as the focused
        // button.
        btnOk.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnOk.requestFocus();
            }
        }, 100);
        textStat.setText("　　为了更好的保障您的隐私权益，在您使用 Kshare投屏前，请您详细阅读<隐私协议>和 <用户协议>的内容，以帮助您了解我们对用户个人信息的处理情况以及用户享有的相关 权利。在您使用我们的产品或服务的过程中，我们会根据您使用我们产品或服务的具体 功能需要，申请或使用设备的相关权限，收集必要的用户信息，包括但不限于存储权限、 网络权限、WiFi权限等。");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @OnClick({R.id.btn_cancel, R.id.btn_ok,R.id.btn_private,R.id.btn_User})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_ok:
                Intent intent=new Intent(this,MainActivity.class);
                startActivity(intent);
                finish();
                editor.putBoolean("isfer",false);
                editor.commit();
                break;
            case R.id.btn_private:
               startActivity(new Intent(ShowActivity.this,PrivateStatementActivity.class));
               break;
            case R.id.btn_User:
                startActivity(new Intent(ShowActivity.this,UserProtocolActivity.class));
                break;
        }
    }
    //检测递一次隐私协议弹窗是否展示
    private void popPrivacyAgreement() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("is",
                Context.MODE_PRIVATE);
        boolean isfer=sharedPreferences.getBoolean("isfer",true);
        editor = sharedPreferences.edit();
        if(!isfer){
            Intent intent=new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
        }


    }
}
