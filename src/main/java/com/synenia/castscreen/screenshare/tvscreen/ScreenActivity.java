/*
 * Hosts the system screen-capture consent prompt from a 1x1 window that takes neither touches nor
 * focus, then hands the granted result to ScreenService for the client given in tvScreenClient.
 * onResume schedules startScreen after 500 ms unless a request is already pending;
 * onActivityResult either starts the service or tells the client to stop, and every branch then
 * finishes the activity. While alive it also listens for a voice command that ends casting,
 * binding the voice service in onResume and releasing it in onDestroy.
 */
package com.synenia.castscreen.screenshare.tvscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.VoiceServiceManager;
import com.synenia.library.TvVoiceManager;

public class ScreenActivity extends AppCompatActivity {
    private static final String TAG = "ScreenActivity";

    /**
     * Created while the activity is constructed on the main thread, so the delayed startScreen
     * runs there.
     */
    private Handler mHandler = new Handler();
    private final Runnable startScreenRunnable = this::startScreen;
    private long tvScreenClient;

    /**
     * Set when the consent prompt is launched and cleared on every exit path, so the onResume that
     * follows the prompt does not ask again.
     */
    private boolean isStartScreen = false;

    private ConnectedUserManager connectedUserManager;


    private TvVoiceManager mTvVoiceManager;
    private VoiceServiceManager voiceServiceManager;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.i(TAG, "onCreate");
        if(savedInstanceState != null){
            LogUtils.i(TAG, "bundle = " + savedInstanceState.toString());
        }
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        /**
         * 设置窗口的重心是左上角
         */
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        // A 1x1 window at the origin that ignores touch and focus keeps this activity out of the
        // user's way while the prompt is open.
        WindowManager.LayoutParams lp = window.getAttributes();
        /**
         * 设置参数值
         */
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.x = 0;
        lp.y = 0;
        lp.height = 1;
        lp.width = 1;
        /**
         * 重新设置窗口的参数
         */
        window.setAttributes(lp);


        Intent data = getIntent();
        if (data != null) {
            // Falls back to 0 when the extra is absent.
            tvScreenClient = data.getLongExtra("tvScreenClient", 0);
        }


        connectedUserManager = ConnectedUserManager.getInstance(getApplicationContext());

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!isStartScreen){
            // Removing first keeps several resumes within the 500 ms from queuing startScreen more
            // than once.
            mHandler.removeCallbacks(startScreenRunnable);
            mHandler.postDelayed(startScreenRunnable, 500);
        }
        
        // Guarded by a null check, so the voice service is bound and the listener registered only
        // once per binding.
        rk3399VoiceRitial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        rk3399VoiceStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.i(TAG, "onActivityResult:requestCode = " + requestCode);
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == Constant.REQUEST_CODE_SCREEN_RECORD){
                // Granted, but the client is not in reverse-mirror mode: the activity finishes
                // without starting capture and without sending anything to the client.
                if (!connectedUserManager.isReverseMirror(tvScreenClient)) {
                    // 没反向连接的客户端才退出界面
                    isStartScreen = false;
                    finish(); //销毁
                    return;
                }
                // The consent result Intent goes to the service, which turns it into a
                // MediaProjection; on Android 8.0+ it is started as a foreground service, and
                // ScreenService calls startForeground when started.
                Intent intent = new Intent(ScreenActivity.this, ScreenService.class);
                intent.putExtra("tvScreenData", data);
                intent.putExtra("tvScreenClient", tvScreenClient);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
            else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else{
            // Any non-OK result for the capture request clears the client's state and sends it
            // MSG_TV_SCREEN_STOP; nothing is sent when AndroidReceiver.getInstance returns null.
            if (requestCode == Constant.REQUEST_CODE_SCREEN_RECORD) {
                AndroidReceiver androidReceiver = AndroidReceiver.getInstance(getApplicationContext());
                if (androidReceiver != null) {
                    // 用户主动取消
                    connectedUserManager.setTvScreenState(tvScreenClient, false);
                    androidReceiver.sendEmptyInfo(tvScreenClient, MessageType.MSG_TV_SCREEN_STOP);
                }
            }
        }

        // Reached by every branch except the early return above, which already finished.
        isStartScreen = false;
        finish();
    }

    /**
     * 开始投屏
     */
    private void startScreen(){
        isStartScreen = true;
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // 在这一步弹窗：允许将开始投射内容吗?
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), Constant.REQUEST_CODE_SCREEN_RECORD);
    }





    /**
     * Runs for every voice message but acts only when intentName followed directly by value equals
     * str_close_display; then it clears the client's state, sends MSG_TV_SCREEN_STOP, calls
     * reTvScreenStop and finishes. It returns false in every case.
     */
    private TvVoiceManager.OnVoiceMessageEventListener mOnVoiceMessageEventListener = (serviceName, tvVoiceMessageResponse) -> {
        String intentName = tvVoiceMessageResponse.getIntentName();
        String value = tvVoiceMessageResponse.getValue();
        LogUtils.d("voice", "intent: " + intentName +", value: " +value);



        String targetString = getResources().getString(R.string.str_close_display);
        if((intentName + value).equals(targetString)){
            AndroidReceiver androidReceiver = AndroidReceiver.getInstance(getApplicationContext());
            if (androidReceiver != null) {
                // 语音关闭推屏
                connectedUserManager.setTvScreenState(tvScreenClient, false);
                androidReceiver.sendEmptyInfo(tvScreenClient, MessageType.MSG_TV_SCREEN_STOP);
                androidReceiver.reTvScreenStop();
            }
            isStartScreen = false;
            finish();
        }
        return false;
    };


    private void rk3399VoiceRitial(){
        if (mTvVoiceManager == null) {
            mTvVoiceManager = TvVoiceManager.getInstance();
            mTvVoiceManager.bindServiceInvoked(this);
            mTvVoiceManager.registerOnVoiceMessageEventListener(mOnVoiceMessageEventListener);
        }
    }


    /**
     * Called from onDestroy; setting mTvVoiceManager to null lets a later rk3399VoiceRitial bind
     * again.
     */
    private void rk3399VoiceStop(){
        if (mTvVoiceManager != null) {
            mTvVoiceManager.unregisterOnVoiceMessageEventListener(mOnVoiceMessageEventListener);
            try {
                mTvVoiceManager.unbindService(this);
            } catch (IllegalArgumentException e) {
                // 没有语音服务时从未绑定
                LogUtils.d("voice", "unbind: " + e.getMessage());
            }
            mTvVoiceManager = null;
        }
    }


}
