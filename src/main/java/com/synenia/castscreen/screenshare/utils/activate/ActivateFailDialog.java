/*
 * Offers a retry after failed activation: the OK button opens a new ActivateDialog carrying the
 * stored code and test count, and either button closes this dialog. Clicks reach onViewClicked
 * through the ButterKnife binding made in onCreate after the layout is set.
 */
package com.synenia.castscreen.screenshare.utils.activate;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.MainActivity;

public class ActivateFailDialog extends AppCompatDialog{
    private MainActivity activity;
    /**
     * Handed to the new ActivateDialog as its airPlayTestTime; stays 0 unless setXinDawnTestTime
     * is called.
     */
    private int xinDawnTestTime = 0;
    private String oldActivate;

    public ActivateFailDialog(MainActivity activity, String code) {
        super(activity, R.style.SettingDialog);
        this.activity = activity;
        this.oldActivate = code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activate_fail);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.btn_ok, R.id.btn_cancel})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                ActivateDialog activateDialog = new ActivateDialog(activity, oldActivate);
                // The count is set before show because the new dialog sends its request from its
                // onCreate.
                activateDialog.setAirPlayTestTime(xinDawnTestTime);
                activateDialog.show();
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    public void setXinDawnTestTime(int xinDawnTestTime) {
        this.xinDawnTestTime = xinDawnTestTime;
    }
}
