/*
 * Runs the main screen: a four-page pager switched by header buttons, the start of the background
 * cast services, and a tip dialog tied to a system setting. onCreate requests permissions, and a
 * grant starts the services. It also gives the device a random name if none is stored, builds the
 * pages, and watches the "switch_screencast" system setting. onStart posts a show message to a
 * weak handler, which shows the tip only while the setting is not 1, the activity is not paused
 * and no tip is already up. onStop, or a change of the setting to 1, posts the dismiss message
 * instead.
 */
package com.synenia.castscreen.screenshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synenia.castplay.dlna.main.DlnaRenderService;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.adapter.FragmentPageAdapter;
import com.synenia.castscreen.screenshare.setting.SettingActivity;
import com.synenia.castscreen.screenshare.setting.floating.FloatingService;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.InfoDialog;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.UpdateUtils;
import com.synenia.castscreen.screenshare.utils.WifiTools;
import com.synenia.castscreen.screenshare.utils.activate.UpdateDialog;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;
import com.synenia.castscreen.screenshare.view.commonview.FragmentTitleButton;
import com.synenia.castscreen.screenshare.view.commonview.FragmentTitleButtonContainer;
import com.synenia.castscreen.screenshare.view.commonview.NoScrollViewPager;
import com.synenia.castscreen.screenshare.view.commonview.OpenCastTipDialogView;
import com.synenia.castscreen.screenshare.view.fragment.AppFragment;
import com.synenia.castscreen.screenshare.view.fragment.ComputerFragment;
import com.synenia.castscreen.screenshare.view.fragment.PhoneFragment;
import com.synenia.castscreen.screenshare.view.fragment.VideoFragment;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends BaseActivity {

    private String TAG = MainActivity.class.getSimpleName();
    @BindView(R.id.btn_vide)
    FragmentTitleButton btnVideo;
    @BindView(R.id.btn_app)
    FragmentTitleButton btnApp;
    @BindView(R.id.btn_phone)
    FragmentTitleButton btnPhone;
    @BindView(R.id.btn_pc)
    FragmentTitleButton btnPc;
    @BindView(R.id.ll_header)
    FragmentTitleButtonContainer headerContainer;
    @BindView(R.id.setting)
    ImageView setting;
    @BindView(R.id.vp)
    NoScrollViewPager vp;

    private Context context;
    private ArrayList<Fragment> fragmentList;
    private PreferenceUtils preferenceUtils;
    private WifiTools wifiTools;

    public static final String KEY_UUID = "uuid";
    public static final String SHARE_PREFERENCE_NAME = "spn";
    public static final int REQUEST_CODE_ANDROID_PHONE_ACTIVITY = 1;
    public static final int REQUEST_CODE_WINDOWS_COMPUTER_ACTIVITY = 2;

    private UpdateDialog updateDialog;

    //标记是否挂起
    private volatile boolean isPause = false;
    /**
     * Set from the result of the phone or computer screen; once it is true, onStart stops posting
     * the show message for the rest of this activity's life.
     */
    private boolean dismissCastDialog = false;
    public static final int MSG_SHOW_DIALOG = 1000;
    public static final int MSG_DISMISS_DIALOG = 1001;
    /**
     * Created at the end of onCreate; onStart and onStop post to it, so it must exist before they
     * run.
     */
    private WeakHandler mHandler;
    private OpenCastTipDialogView mOpenCastTipDialogView;
    /**
     * Counts clicks on the phone header button over the activity's life; reaching six opens the
     * info dialog and resets the count.
     */
    private int titleClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Adds this activity to the application's activity list; onDestroy removes it again.
        MyApplication.getInstance().addActivity(this);

        context = this;

        // The services start only from the permission callback, and only when the whole set is
        // granted.
        getPermission();

        preferenceUtils = PreferenceUtils.getInstance(getApplicationContext());
        wifiTools = WifiTools.getInstance(getApplicationContext());

        // A name is created only when none is stored, so it stays the same across launches.
        if (TextUtils.isEmpty(preferenceUtils.getDeviceName(this))) {

            context.getResources().getString(R.string.default_device_name);
            Random random = new Random();

            int[] another;
            int thou;
            int hund;
            int deca;

            // Builds a four-digit suffix from 1000 to 9999, where the first digit is 1 to 9 and
            // the others are 0 to 9. For example, draws of 2, 4, 7 and 5 give 3000 + 400 + 70 + 5
            // = 3475, which makes the name "Cast3475".
            thou = (random.nextInt(9) + 1) * 1000;
            hund = random.nextInt(10) * 100;
            deca = random.nextInt(10) * 10;

            another = new int[1];
            another[0] = random.nextInt(10);

            String suffix = "" + (thou + hund + deca + another[0]);

            String deviceName = "Cast" + suffix;

            preferenceUtils.setDeviceName(deviceName);
        }
        initViews();

        // With notifyForDescendants set to false, only this exact setting URI is watched; the
        // observer is unregistered in onDestroy.
        getContentResolver().registerContentObserver(Settings.System.getUriFor("switch_screencast"),
                false, mObserver);

        // This handler must be assigned before onStart, which posts to it right after onCreate
        // returns.
        mHandler = new WeakHandler(this);
    }

    private void startServices(){
        // Each service is started only when isServiceRunning reports it absent, so a repeated
        // grant does not start a second copy.
        if (!isServiceRunning(ScreenShareService.class.getName())) {
            Intent iService = new Intent(this, ScreenShareService.class);
            // From API 26, a start from the background must use startForegroundService, and the
            // service must then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(iService);
            } else {
                startService(iService);
            }
        }

        if(!isServiceRunning(DlnaRenderService.class.getName())){
            Log.d("fangr", "isServiceRunning(DlnaRenderService.class.getName()) == false");
            Intent iService = new Intent(MainActivity.this, DlnaRenderService.class);
            // The DLNA render service reads this extra to start its engine.
            iService.putExtra("com.synenia.dlna.action_name", "com.synenia.dlna.start_engine");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(iService);
            } else {
                startService(iService);
            }
        }
    }

    private void initViews() {
        // The order of pages fixes the indices used below: 0 is phone, 1 is computer, 2 is app and
        // 3 is video.
        fragmentList = new ArrayList<>();
        fragmentList.add(new PhoneFragment());
        fragmentList.add(new ComputerFragment());
        fragmentList.add(new AppFragment());
        fragmentList.add(new VideoFragment());
        FragmentManager fm = getSupportFragmentManager();
        FragmentPageAdapter adapter = new FragmentPageAdapter(fm, fragmentList);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps exactly one header button selected for the page being shown. A position
                // outside 0 to 3 changes no button but is still passed to the container.
                switch (position) {
                    case 0:
                        btnPhone.setSelect(true);
                        btnPc.setSelect(false);
                        btnApp.setSelect(false);
                        btnVideo.setSelect(false);
                        break;
                    case 1:
                        btnPhone.setSelect(false);
                        btnPc.setSelect(true);
                        btnApp.setSelect(false);
                        btnVideo.setSelect(false);
                        break;
                    case 2:
                        btnPhone.setSelect(false);
                        btnPc.setSelect(false);
                        btnApp.setSelect(true);
                        btnVideo.setSelect(false);
                        break;
                    case 3:
                        btnPhone.setSelect(false);
                        btnPc.setSelect(false);
                        btnApp.setSelect(false);
                        btnVideo.setSelect(true);
                        break;
                }

                headerContainer.setFocusedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Opens on the app page, index 2, which matches the focus and selection given to btnApp
        // below.
        vp.setCurrentItem(2);
        View.OnFocusChangeListener focusChange = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus moves onto a header button, for example with a remote's arrow keys,
                // the pager switches to that button's page; losing focus does nothing.
                if (hasFocus) {
                    switch (v.getId()) {
                        case R.id.btn_phone:
                            vp.setCurrentItem(0);
                            headerContainer.setFocusedIndex(0);
                            break;
                        case R.id.btn_pc:
                            vp.setCurrentItem(1);
                            headerContainer.setFocusedIndex(1);
                            break;
                            case R.id.btn_app:
                            vp.setCurrentItem(2);
                            headerContainer.setFocusedIndex(2);
                            break;
                        case R.id.btn_vide:
                            vp.setCurrentItem(3);
                            headerContainer.setFocusedIndex(3);
                            break;
                    }
                }
            }
        };
        btnPhone.setOnFocusChangeListener(focusChange);
        btnPc.setOnFocusChangeListener(focusChange);
        btnApp.setOnFocusChangeListener(focusChange);
        btnVideo.setOnFocusChangeListener(focusChange);

        btnApp.requestFocus();
        btnApp.setSelect(true);

        btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleClickTime++;
                // The count never resets with time, so six clicks spread over any period open the
                // info dialog.
                if (titleClickTime >= 6) {
                    showInfo();
                    titleClickTime = 0;
                }
            }
        });
        setting.setOnClickListener(view -> {
            startActivity(new Intent(MainActivity.this, SettingActivity.class));
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped once the phone or computer screen has asked for the tip to stay hidden.
        if (!dismissCastDialog) {
            mHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
        }
    }

    // 动态申请权限
    @SuppressLint("CheckResult")
    private void getPermission() {
        RxPermissions rxPermission = new RxPermissions(MainActivity.this);

        // RxPermissions emits a single value, which is true only when every permission listed here
        // is granted.
        rxPermission.request(Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE).subscribe(granted -> {
            if (granted) {
                startServices();
            }
        });
    }

    protected void onResume() {
        super.onResume();
        LogUtils.d(TAG, "onResume");
        isPause = false;

        // Checked again on each resume; once hidden, the app button is not made visible again by
        // this code.
        if (!Constant.needKShare()) {
            btnApp.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Removing any pending show message first keeps the tip from appearing after the activity
        // is hidden; the dismiss message then closes a tip that is already open.
        mHandler.removeMessages(MSG_SHOW_DIALOG);
        mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "MainActivity onDestroy");
        // Stops the floating service together with this screen.
        stopService(new Intent(MainActivity.this, FloatingService.class));
        if (updateDialog != null) {
            // The dialog is dismissed only while it is showing.
            if (updateDialog.isShowing()) {
                updateDialog.dismiss();
                updateDialog = null;
            }
        }
        getContentResolver().unregisterContentObserver(mObserver);
        MyApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // After an OK result from the install-permission check, the update runs.
                case Constant.REQUEST_CODE_CHECK_INSTALL_LIMIT:
                    UpdateUtils um1 = new UpdateUtils(MainActivity.this);
                    um1.update();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            switch (requestCode) {
                // For a non-OK storage result, if the write permission is still missing, a toast
                // is shown and the method returns before the switch below.
                case Constant.REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                    if (this.
                            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.showShortToast(this, getString(R.string.str_write_external_storage_fail));
                        return;
                    }
                    break;
            }
        }
        // Runs for both outcomes, but only an OK result from the phone or computer screen reads
        // the flag, and that path expects the result intent to carry extras.
        switch (requestCode) {
            case REQUEST_CODE_WINDOWS_COMPUTER_ACTIVITY:
            case REQUEST_CODE_ANDROID_PHONE_ACTIVITY: {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    dismissCastDialog = bundle.getBoolean("dismissCastDialog");
                }
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        //标记线程挂起
        isPause = true;
        LogUtils.d("hjy", "pause");
        super.onPause();
    }

    /**
     * The Handler is made on the main thread, so onChange runs there. An unset setting reads as 1,
     * which closes the tip.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            int key = Settings.System.getInt(getContentResolver(), "switch_screencast", 1);
            Log.d("hjy", "value: " + key);
            if (key == 1) {
                mHandler.removeMessages(MSG_SHOW_DIALOG);
                mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
            }
        }
    };

    private static class WeakHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding a destroyed activity in memory;
         * messages that arrive after it is collected are dropped.
         */
        private final WeakReference<MainActivity> wActivity;

        WeakHandler(MainActivity activity) {
            wActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = wActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_SHOW_DIALOG:
                        int key = Settings.System.getInt(activity.getContentResolver(),
                                "switch_screencast", 1);
                        Log.d("hjy", "value1: " + key);
                        if (key != 1) {
                            // Returns early so that a second tip is not stacked over one already
                            // showing.
                            if (activity.mOpenCastTipDialogView != null &&
                                    activity.mOpenCastTipDialogView.isShowing()) {
                                break;
                            }
                            Log.d("hjy", "isPause: " + activity.isPause);
                            // Set in onPause and cleared in onResume, so a show message handled
                            // while paused is dropped.
                            if (activity.isPause) {
                                break;
                            }
                            activity.mOpenCastTipDialogView = new OpenCastTipDialogView(activity);
                            activity.mOpenCastTipDialogView.show();
                        }
                        break;
                    case MSG_DISMISS_DIALOG:
                        if (activity.mOpenCastTipDialogView != null && activity.mOpenCastTipDialogView.isShowing()) {
                            activity.mOpenCastTipDialogView.dismiss();
                        }
                        // Cleared even when the tip was not showing, so the next show message
                        // builds a fresh dialog.
                        activity.mOpenCastTipDialogView = null;
                        break;
                }
            }
        }
    }

    private void showInfo(){
        new InfoDialog(this).show();
    }

    public void notifyActivate(){

    }
}
