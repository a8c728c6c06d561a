/*
 * Runs the same activation exchange as ActivateDialog from any Context and without a dialog of its
 * own. The activateNew request runs synchronously through execute() and is handled by respond();
 * reactivate, chosen when an earlier code exists and at least five polling rounds have failed, is
 * enqueued and handled by getCallback(). Both save the supplier and, on code 0, the activation
 * code, then start and poll the AirPlay component until a success broadcast or a timeout. They
 * differ when the supplier needs the authentication app and it is missing: respond() goes on to
 * the result code, while the callback shows an install prompt and stops.
 */
package com.synenia.castscreen.screenshare.utils.activate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import com.synenia.castplay.dlna.utils.CommonUtils;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.utils.ConfirmDialog;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.UpdateUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivateUtils {

    /**
     * Result codes 1 and 10001 lead to the error-info toast; any other nonzero code goes to
     * showFailDialog.
     */
    private static final int MSG_ERROR_MAC = 1;
    private static final int MSG_ERROR_CUSTOM = 10001;
    private Context context;
    private String oldActivate;
    private PreferenceUtils preferenceUtils;
    /**
     * Failed polling rounds; raised by one after each timeout and compared with 5 in activate().
     */
    private int airPlayTestTime = 0;

    private Handler handler;

    public ActivateUtils(Context context, String oldActivate) {
        this.context = context;
        this.oldActivate = oldActivate;
        preferenceUtils = PreferenceUtils.getInstance(context);
        // Main-looper handler for the timeout branch of checkAirPlayActivate, whose loop runs on a
        // pool thread.
        handler = new Handler(Looper.getMainLooper());
    }


    /**
     * On the activateNew path this blocks until the reply arrives, so it must not be called on the
     * main thread, where Android rejects network access with NetworkOnMainThreadException.
     */
    public void activate() {
        CheckInfoUtils checkInfoUtils = new CheckInfoUtils();
        if (oldActivate != null && airPlayTestTime >= 5) {
            checkInfoUtils.reactivate(oldActivate).enqueue(getCallback());
        } else {
            Log.d("hjy", "activate");
            // 同步请求
            try {
                // A network failure throws IOException, which is only printed, so nothing else
                // happens on that path.
                Response<ActivateInfo> response = checkInfoUtils.activateNew().execute();
                respond(response);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void respond(Response<ActivateInfo> response) {
        // A null body, which Retrofit returns for unsuccessful HTTP statuses, skips all handling.
        ActivateInfo activateInfo = response.body();
        Log.d("hjy", "activateInfo: " + activateInfo);
        if (activateInfo != null) {
            // Stored even when null, unlike the callback, which keeps the previous supplier when
            // the reply has none.
            preferenceUtils.setAirPlaySupplier(activateInfo.getSupplier());
            if ("yocto".equals(activateInfo.getSupplier())) {
                // yocto 版本的电视，需要鉴权app，鉴权服务，先确定是否安装鉴权app或者是否开启鉴权服务
                boolean hasServiceInstalled = false;
                List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
                for (PackageInfo pack : packageInfos) {
                    if ("com.lanraro.android.sdm".equals(pack.packageName)) {
                        hasServiceInstalled = true;
                        break;
                    }
                }
                // Only the installed case is handled; without the authentication app this path
                // goes on to the result code.
                if (hasServiceInstalled) {
                    // 重新起一下鉴权服务，保证能够运行
                    if (!CommonUtils.isServiceRunning(context, "com.lanraro.android.sdm.service.SDMService")) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.lanraro.android.sdm", "com.lanraro.android.sdm.service.SDMService"));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent);
                        } else {
                            context.startService(intent);
                        }
                    }
                }
            }
            switch (activateInfo.getCode()) {
                case 0:         //激活成功
                    Log.d("yocto", "activateInfo.getAcode(): " + activateInfo.getAcode());
                    preferenceUtils.setAirPlayActivateCode(activateInfo.getAcode());
                    // Unlike ActivateDialog, polling starts only when build returns a component,
                    // so a null component ends this path after the code is saved.
                    if (AirplayBuilder.build(context) != null) {
                        AirplayBuilder.build(context).activate();
                        checkAirPlayActivate();
                    }
                    break;
                case MSG_ERROR_MAC:   //mac地址错误
                case MSG_ERROR_CUSTOM://厂商码错误
                    showErrorInfoDialog(null);
                    break;
                default:
                    showFailDialog(null);
                    break;
            }
        }
    }


    /**
     * Callback for the enqueued reactivate request; on Android, Retrofit delivers onResponse and
     * onFailure on the main thread.
     */
    private Callback<ActivateInfo> getCallback() {
        return new Callback<ActivateInfo>() {
            @Override
            public void onResponse(Call<ActivateInfo> call, Response<ActivateInfo> response) {
                ActivateInfo activateInfo = response.body();
                Log.d("hjy", "activateInfo: " + activateInfo);
                if (activateInfo != null) {
                    // A reply without a supplier leaves the stored supplier unchanged.
                    if (activateInfo.getSupplier() != null) {
                        preferenceUtils.setAirPlaySupplier(activateInfo.getSupplier());
                    }
                    if ("yocto".equals(activateInfo.getSupplier())) {
                        // yocto 版本的电视，需要鉴权app，鉴权服务，先确定是否安装鉴权app或者是否开启鉴权服务
                        boolean hasServiceInstalled = false;
                        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
                        for (PackageInfo pack : packageInfos) {
                            if ("com.lanraro.android.sdm".equals(pack.packageName)) {
                                hasServiceInstalled = true;
                                break;
                            }
                        }
                        // Missing authentication app: the install prompt is shown and the return
                        // skips the result-code switch, so no code is saved and no polling starts.
                        if (!hasServiceInstalled) {
                            // 未安装鉴权app，提示安装
                            ConfirmDialog confirmDialog = new ConfirmDialog(context);
                            confirmDialog.setTitle(context.getString(R.string.str_install_activate));
                            confirmDialog.setListener(new ConfirmDialog.DialogListener() {
                                @Override
                                public void onConfirm() {
                                    confirmDialog.dismiss();
                                    UpdateUtils updateUtils = new UpdateUtils(context);
                                    updateUtils.installActivateApp();
                                }

                                @Override
                                public void onCancel() {
                                    confirmDialog.dismiss();
                                }
                            });
                            // A dialog built on a non-activity Context has no window token; the
                            // system-alert window type lets it show, provided the app holds the
                            // overlay permission.
                            confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            confirmDialog.show();
                            return;
                        } else {
                            // 重新起一下鉴权服务，保证能够运行
                            if (!CommonUtils.isServiceRunning(context, "com.lanraro.android.sdm.service.SDMService")) {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.lanraro.android.sdm", "com.lanraro.android.sdm.service.SDMService"));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(intent);
                                } else {
                                    context.startService(intent);
                                }
                            }
                        }
                    }
                    switch (activateInfo.getCode()) {
                        case 0:         //激活成功
                            Log.d("yocto", "activateInfo.getAcode(): " + activateInfo.getAcode());
                            preferenceUtils.setAirPlayActivateCode(activateInfo.getAcode());
                            // As in respond(), polling starts only when a component was built.
                            if (AirplayBuilder.build(context) != null) {
                                AirplayBuilder.build(context).activate();
                                checkAirPlayActivate();
                            }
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
                // Network or parsing failures go to showFailDialog.
                showFailDialog(null);
            }
        };
    }

    private void showFailDialog(String code) {
    }

    /**
     * Shows only the error-info toast; nothing is dismissed here.
     */
    private void showErrorInfoDialog(String msg) {
        ToastUtils.showToast(context, context.getResources().getString(R.string.str_activate_error_info));
    }

    /**
     * Checks isActivate once a second on a pool thread; i runs from 30 down to 0, so 31 checks
     * over about 31 seconds. The first positive check sends the success broadcast and ends the
     * task.
     */
    private void checkAirPlayActivate() {
        ThreadPoolManager.getInstance().execute(() -> {
            for (int i = 30; i >= 0; i--) {
                if (AirplayBuilder.build(context) != null && AirplayBuilder.build(context).isActivate()) {
                    context.sendBroadcast(new Intent("com.android.action.kshare.activate_success"));
                    return;
                }
                SystemClock.sleep(1000);
            }
            // On timeout, on the main thread, the failure count goes up by one, the AirPlay
            // directory is checked through DeviceUtils.isDirExists, and the saved code is passed
            // to showFailDialog before it is cleared.
            handler.post(() -> {
                airPlayTestTime++;
                DeviceUtils.isDirExists(Constant.getAirPlayDir());
                showFailDialog(PreferenceUtils.getInstance(context).getAirPlayActivateCode());
                preferenceUtils.setAirPlayActivateCode(null);

            });
        });
    }

    /**
     * Must be called before activate() to affect its choice between reactivate and activateNew.
     */
    public void setAirPlayTestTime(int airPlayTestTime) {
        this.airPlayTestTime = airPlayTestTime;
    }


}
