/*
 * Settings screen that lists info and switch rows, checks for a newer app version and reflects the
 * update service's download progress. On creation it builds the list, starts an async version
 * check and binds to UpdateService if that service is already running. The service reports state
 * changes through a listener, which updateDownloadState turns into text on the first info row. The
 * floating-window rows go through a listener that requests overlay permission when needed and then
 * tells FloatingService to open, close or change the window.
 */
package com.synenia.castscreen.screenshare.setting;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.BaseActivity;
import com.synenia.castscreen.screenshare.MyApplication;
import com.synenia.castscreen.screenshare.setting.adapter.SettingAdapter;
import com.synenia.castscreen.screenshare.setting.adapter.bean.SettingItem;
import com.synenia.castscreen.screenshare.setting.dialog.ScreenCodeDialog;
import com.synenia.castscreen.screenshare.setting.floating.FloatingService;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.TypeUtil;
import com.synenia.castscreen.screenshare.utils.UpdateUtils;
import com.synenia.castscreen.screenshare.utils.activate.CheckInfoUtils;
import com.synenia.castscreen.screenshare.utils.activate.UpdateInfo;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingActivity extends BaseActivity {

    /**
     * Keeps the code and checkbox from onOpenFloat so onActivityResult can finish or undo the
     * request after the overlay permission screen.
     */
    private String screenCode;
    private CheckBox checkFloating;
    private final static int REQUEST_CODE = 0;
    /**
     * Non-null only while bound; set in onServiceConnected and cleared on disconnect.
     */
    private UpdateService updateService;
    private UpdateServiceConnection updateServiceConnection = new UpdateServiceConnection();
    @BindView(R.id.ry_setting_list)
    RecyclerView rySettingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("tracer", "onCreate");
        super.onCreate(savedInstanceState);
        if (isPortrait) {
            setContentView(R.layout.activity_setting_port);
        } else {
            setContentView(R.layout.activity_setting_land);
        }
        ButterKnife.bind(this);
        MyApplication.getInstance().addActivity(this);
        initViews();
        setResult(Activity.RESULT_OK);
        new CheckInfoUtils().checkUpdateInfo().enqueue(getCallback());
        // Binding with flags 0 does not create the service, so binding here only happens when an
        // update is already in progress.
        if(isServiceRunning(UpdateService.class.getName()) && updateService == null){
            Intent intent = new Intent();
            intent.setClass(this, UpdateService.class);
            updateServiceConnection.isBind = bindService(intent, updateServiceConnection, 0);
            Log.d("tracer", "onCreate --- bindServer");
        }
    }

    private void initViews() {
        List<SettingItem> list = new ArrayList<>();
        String[] infos = getResources().getStringArray(R.array.settings_info);
        String[] switches = getResources().getStringArray(R.array.settings_switch);
        // Constant.INFO_LIST and Constant.SWITCH_LIST are indexed in step with the string arrays,
        // so each must be at least as long as its array. Rows from settings_info are tagged 1000
        // and rows from settings_switch 1001.
        for (int i = 0; i < infos.length; i++) {
            list.add(new SettingItem(infos[i], Constant.INFO_LIST[i], 1000));
        }
        for (int i = 0; i < switches.length; i++) {
            list.add(new SettingItem(switches[i], Constant.SWITCH_LIST[i], 1001));
        }
        SettingAdapter adapter = new SettingAdapter(this, list);
        adapter.setFloatListener(floatListener);
        adapter.setCheckListener(() -> {
            if (DeviceUtils.isNetworkConnected(SettingActivity.this)) {
                // Starts the update service only if it is not running yet, as a foreground service
                // from API 26 (O) on. It then binds to the service so progress reaches the list.
                if(!isServiceRunning(UpdateService.class.getName())){
                    Intent intent = new Intent(SettingActivity.this, UpdateService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        startForegroundService(intent);
                    }else{
                        startService(intent);
                    }

                    if (!updateServiceConnection.isBind) {
                        Intent intent1 = new Intent();
                        intent1.setClass(this, UpdateService.class);
                        updateServiceConnection.isBind = bindService(intent1, updateServiceConnection, 0);
                    }

                }
            } else {
                ToastUtils.showToast(this,getResources().getString(R.string.dialog_version_no_net));
            }
        });
        rySettingList.setLayoutManager(new LinearLayoutManager(this));
        rySettingList.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the install-limit result is RESULT_OK, the update starts and super is skipped. Any
        // other install-limit result just goes to super.
        if (requestCode == Constant.REQUEST_CODE_CHECK_INSTALL_LIMIT) {
            if (resultCode == Activity.RESULT_OK) {
                new UpdateUtils(this).update();
                return;
            }
        } else {
            // Any other result counts as the overlay permission request. Unless the permission is
            // now granted, it shows a toast and unchecks the saved checkbox.
            if (Build.VERSION.SDK_INT >= 23 && requestCode == REQUEST_CODE
                    && Settings.canDrawOverlays(this)) {
                setFloatingWindow(true, false, screenCode);
            } else {
                Toast.makeText(this, R.string.toast_no_floating_permission, Toast.LENGTH_SHORT).show();
                if (checkFloating != null) checkFloating.setChecked(false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private ScreenCodeDialog.IFloatListener floatListener = new ScreenCodeDialog.IFloatListener() {
        @Override
        public void onOpenFloat(String code, CheckBox checkBox) {
            screenCode = code;
            checkFloating = checkBox;
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(SettingActivity.this)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_CODE);
            } else {
                setFloatingWindow(true, false, code);
            }
        }

        @Override
        public void onCloseFloat() {
            setFloatingWindow(false, false, null);
        }

        @Override
        public void onChangeFloat(String code) {
            setFloatingWindow(true, true, code);
        }
    };

    /**
     * Sends the request to FloatingService as extras: (true, false, code) opens the window,
     * (false, false, null) closes it, and (true, true, code) changes its code.
     */
    private void setFloatingWindow(boolean isOpen, boolean isChange, String screenCode) {
        Intent serviceIntent = new Intent(SettingActivity.this, FloatingService.class);
        serviceIntent.putExtra("floatingOpen", isOpen);
        serviceIntent.putExtra("floatingChange", isChange);
        serviceIntent.putExtra("screenCode", screenCode);
        startService(serviceIntent);
    }

    @Override
    protected void onPause() {
        Log.d("tracer", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d("tracer", "onResume");
        super.onResume();
        // When the service reports state 2 on resume, the row is reset to the state 0 display.
        if(updateService != null && updateService.getCurrentState() == 2){
            updateDownloadState(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("tracer", "onDestroy");
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);

        // isBind guards against unbinding a connection that was never bound, which would throw.
        if(updateServiceConnection.isBind) {
            unbindService(updateServiceConnection);
            updateServiceConnection.isBind = false;
        }
    }

    private Callback<UpdateInfo> getCallback() {
        return new Callback<UpdateInfo>() {
            @Override
            public void onResponse(Call<UpdateInfo> call, Response<UpdateInfo> response) {
                UpdateInfo updateInfo = response.body();
                // Only code 0 responses are used. A numeric version above the installed code is
                // saved; otherwise the stored info is cleared. For example, "25" against installed
                // 24 is saved, while "24" or a non-numeric string clears it.
                if (updateInfo != null && updateInfo.getCode() == 0) {
                    Log.d("tracer", "updateInfo: " + updateInfo);
                    if (TypeUtil.isNumerix(updateInfo.getVersion()) && Integer.parseInt(updateInfo.getVersion()) > DeviceUtils.getVerCode(getBaseContext())) {
                        PreferenceUtils.getInstance(getBaseContext()).setLastVersionInfo(updateInfo);
                    }else{
                        PreferenceUtils.getInstance(getBaseContext()).setLastVersionInfo(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<UpdateInfo> call, Throwable t) {

            }
        };
    }

    /**
     * Updates the row whose title equals the first settings_info entry. Only views attached to the
     * layout manager are checked, so if that row is scrolled away nothing changes.
     */
    public void updateDownloadState(int state, int process) {
        Log.d("tracer", "state == " + state);
        runOnUiThread(() -> {
            @SuppressWarnings("ConstantConditions") RecyclerView.LayoutManager manager = rySettingList.getLayoutManager();
            for (int i = 0; i < manager.getChildCount(); i++) {
                View view = manager.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = rySettingList.getChildViewHolder(view);
                if (viewHolder instanceof SettingAdapter.InfoViewHolder) {
                    SettingAdapter.InfoViewHolder holder = (SettingAdapter.InfoViewHolder) viewHolder;
                    String updateString = getResources().getStringArray(R.array.settings_info)[0];
                    if (holder.getTextTitle().getText().toString().equals(updateString)) {
                        TextView infoText = holder.getTextInfo();
                        ImageView imgRight = holder.getImageRight();
                        // Any state outside 0, -1, 1 and 2 leaves the row unchanged.
                        switch (state) {
                            case 0:
                                infoText.setText(getString(R.string.new_version));
                                imgRight.setVisibility(View.VISIBLE);
                                infoText.setTextColor(getResources().getColor(R.color.colorSettingNewVersion));
                                break;

                            case -1:
                                infoText.setText(getString(R.string.new_version));
                                ToastUtils.showLongToast(SettingActivity.this,getString(R.string.str_poor_network));
                                imgRight.setVisibility(View.VISIBLE);
                                infoText.setTextColor(getResources().getColor(R.color.colorSettingNewVersion));
                                break;

                            case 1:
                                // The download progress is shown as a percentage, so a process
                                // value of 42 displays "42%".
                                infoText.setText(process + "%");
                                imgRight.setVisibility(View.GONE);
                                infoText.setTextColor(getResources().getColor(R.color.white));
                                break;

                            case 2:
                                infoText.setText(getString(R.string.installing));
                                imgRight.setVisibility(View.GONE);
                                infoText.setTextColor(getResources().getColor(R.color.white));
                        }
                        // Stops after the first matching row.
                        return;
                    }
                }
            }
        });
    }

    private class UpdateServiceConnection implements ServiceConnection {
        /**
         * Holds the return value of bindService, so the activity avoids binding twice and
         * onDestroy unbinds only when a bind succeeded.
         */
        boolean isBind = false;
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UpdateService.MyBinder binder = (UpdateService.MyBinder) service;
            updateService = binder.getService();
            updateService.setOnUpdateDownloadStateListener(new UpdateService.OnUpdateDownloadStateListener() {
                @Override
                public void onUpdateInfo(int state, int process) {
                    updateDownloadState(state, process);
                }
            });
            // Pushes the service's current state right away, so the row is correct even if no
            // progress event arrives after the bind.
            updateDownloadState(updateService.getCurrentState(), updateService.getCurrentProcess());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("tracer", "ServiceConnection--- onServiceDisconnected");
            updateService = null;
        }
    }
}
