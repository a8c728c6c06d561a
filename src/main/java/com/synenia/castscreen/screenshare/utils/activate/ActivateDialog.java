/*
 * Shows a non-cancelable dialog that, once created, asks the server to activate this device,
 * stores the returned supplier and activation code in preferences, and then polls the AirPlay
 * component until it reports itself active. The request is reactivate when an earlier code exists
 * and at least five polling rounds have failed, and activateNew otherwise. When the reply names
 * the supplier that needs the authentication app and that app is missing, an install prompt
 * replaces this dialog and activation stops. Each outcome ends in a toast and dismissal, or in a
 * success broadcast plus a notice to the owning activity.
 */
package com.synenia.castscreen.screenshare.utils.activate;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatDialog;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.MainActivity;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.utils.ConfirmDialog;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.UpdateUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 激活弹窗
 */
public class ActivateDialog extends AppCompatDialog {

    /**
     * Result codes 1 and 10001 lead to the error-info toast; code 0 is success and any other code
     * gets the generic failure toast.
     */
    private static final int MSG_ERROR_MAC = 1;
    private static final int MSG_ERROR_CUSTOM = 10001;
    private MainActivity activity;
    private String oldActivate;
    private PreferenceUtils preferenceUtils;
    /**
     * Failed polling rounds so far, set through setAirPlayTestTime before show and raised by one
     * after each timeout; at 5 or more, with an earlier code, activate() sends reactivate.
     */
    private int airPlayTestTime = 0;

    private Handler handler;

    public ActivateDialog(MainActivity activity, String oldActivate) {
        super(activity, R.style.SettingDialog);
        this.activity = activity;
        this.oldActivate = oldActivate;
        preferenceUtils = PreferenceUtils.getInstance(activity);
        // Main-looper handler that runs the timeout handling of checkAirPlayActivate, whose loop
        // runs on a pool thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activate);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Creating the dialog sends the request, so the test count must be set before show.
        activate();
    }

    private void activate() {
        CheckInfoUtils checkInfoUtils = new CheckInfoUtils();
        // Example: code "abc" with airPlayTestTime 5 sends reactivate; the same code with 4, or a
        // null code, sends activateNew. Both requests are enqueued and share one callback.
        if (oldActivate != null && airPlayTestTime >= 5) {
            checkInfoUtils.reactivate(oldActivate).enqueue(getCallback());
        } else {
            checkInfoUtils.activateNew().enqueue(getCallback());
        }
    }

    private Callback<ActivateInfo> getCallback() {
        return new Callback<ActivateInfo>() {
            @Override
            public void onResponse(Call<ActivateInfo> call, Response<ActivateInfo> response) {
                // A null body, which Retrofit returns for unsuccessful HTTP statuses, skips all
                // handling below.
                ActivateInfo activateInfo = response.body();
                Log.d("hjy", "activateInfo: " + activateInfo);
                if (activateInfo != null) {
                    preferenceUtils.setAirPlaySupplier(activateInfo.getSupplier());
                    if ("yocto".equals(activateInfo.getSupplier())) {
                        // yocto 版本的电视，需要鉴权app，鉴权服务，先确定是否安装鉴权app或者是否开启鉴权服务
                        boolean hasServiceInstalled = false;
                        List<PackageInfo> packageInfos = activity.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
                        for (PackageInfo pack : packageInfos) {
                            if ("com.lanraro.android.sdm".equals(pack.packageName)) {
                                hasServiceInstalled = true;
                                break;
                            }
                        }
                        // Missing authentication app: the return skips the result-code switch, so
                        // nothing is saved and no polling starts.
                        if (!hasServiceInstalled) {
                            // 未安装鉴权app，提示安装
                            dismiss();
                            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                            confirmDialog.setTitle(activity.getString(R.string.str_install_activate));
                            confirmDialog.setListener(new ConfirmDialog.DialogListener() {
                                @Override
                                public void onConfirm() {
                                    confirmDialog.dismiss();
                                    UpdateUtils updateUtils = new UpdateUtils(activity);
                                    updateUtils.installActivateApp();
                                }

                                @Override
                                public void onCancel() {
                                    confirmDialog.dismiss();
                                }
                            });
                            confirmDialog.show();
                            return;
                        } else {
                            // 重新起一下鉴权服务，保证能够运行
                            if (!activity.isServiceRunning("com.lanraro.android.sdm.service.SDMService")) {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.lanraro.android.sdm", "com.lanraro.android.sdm.service.SDMService"));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    activity.startForegroundService(intent);
                                } else {
                                    activity.startService(intent);
                                }
                            }
                        }
                    }
                    switch (activateInfo.getCode()) {
                        case 0:         //激活成功
                            // On success the code is saved before the AirPlay component is told to
                            // activate, and the dialog stays open until polling ends.
                            Log.d("yocto", "activateInfo.getAcode(): " + activateInfo.getAcode());
                            preferenceUtils.setAirPlayActivateCode(activateInfo.getAcode());
                            // If build returns null, activate is skipped but polling still starts,
                            // and with no component it can only time out.
                            if (AirplayBuilder.build(activity) != null)
                            AirplayBuilder.build(activity).activate();
                            checkAirPlayActivate();
                            break;
                        case MSG_ERROR_MAC://mac地址错误
                        case MSG_ERROR_CUSTOM:   //厂商码错误
                            showErrorInfoDialog(null);
                            break;
                        default:
                            showFailDialog(null);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<ActivateInfo> call, Throwable t) {
                showFailDialog(null);
            }
        };
    }

    private void showFailDialog(String code) {
        ToastUtils.showToast(activity, activity.getResources().getString(R.string.str_activate_fail));
        dismiss();
    }

    private void showErrorInfoDialog(String msg) {
        ToastUtils.showToast(activity, activity.getResources().getString(R.string.str_activate_error_info));
        dismiss();
    }

    /**
     * Checks isActivate once a second on a pool thread; i runs from 30 down to 0, so 31 checks
     * over about 31 seconds. The first positive check notifies the activity, sends the success
     * broadcast, closes the dialog and ends the task.
     */
    private void checkAirPlayActivate() {
        ThreadPoolManager.getInstance().execute(() -> {
            for (int i = 30; i >= 0; i--) {
                if (AirplayBuilder.build(activity) != null && AirplayBuilder.build(activity).isActivate()) {
                    activity.notifyActivate();
                    activity.sendBroadcast(new Intent("com.android.action.kshare.activate_success"));
                    dismiss();
                    return;
                }
                SystemClock.sleep(1000);
            }
            // Timeout handling runs on the main thread: the failure count goes up by one, the
            // AirPlay directory is checked through DeviceUtils.isDirExists, the failure toast is
            // shown, and the saved code is cleared only after it has been read for showFailDialog.
            handler.post(() -> {
                airPlayTestTime++;
                DeviceUtils.isDirExists(Constant.getAirPlayDir());
                showFailDialog(PreferenceUtils.getInstance(activity).getAirPlayActivateCode());
                preferenceUtils.setAirPlayActivateCode(null);

            });
        });
    }

    /**
     * ActivateFailDialog calls this before show so the next request can switch to reactivate.
     */
    public void setAirPlayTestTime(int airPlayTestTime) {
        this.airPlayTestTime = airPlayTestTime;
    }


}
