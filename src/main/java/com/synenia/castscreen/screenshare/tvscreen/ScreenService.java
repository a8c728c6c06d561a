/*
 * Runs in the foreground, turns a granted screen-capture result into a MediaProjection, encodes
 * the screen and records microphone audio, and streams both to one client through TcpModule.
 * startScreen first tears down any earlier session, then on a pool thread sends the video
 * resolution, starts the encoder and starts audio. stopScreen tears everything down, tells the
 * client to stop and leaves the foreground. The lock object guards screenEncoder across the pool
 * task, startScreen and stopScreen, and an orientation change swaps the video size, restarts the
 * encoder and resends the resolution.
 */
package com.synenia.castscreen.screenshare.tvscreen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.MainActivity;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.androidreceiver.socket.TcpModule;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.encoder.ScreenEncoder;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.TypeUtil;

import java.nio.ByteBuffer;

public class ScreenService extends Service {
    private static final int FOREGROUND_ID = 1234;

    private ThreadPoolManager threadPoolManager;
    private TcpModule tcpModule;

    private MediaProjection mediaProjection;

    private int orientation; // 方向，for判断横竖屏变换


    /**
     * Client that receives video, audio and the stop message; replaced by each startScreen.
     */
    private long client;
    private ScreenEncoder screenEncoder;
    private Notification notification;


    private volatile AudioRecord mAudioRecord;
    private int bufferSizeInBytes = 0;
    private volatile boolean isRecording = false; // 读取录音线程的条件

    /**
     * Lock under which the pool task checks it still owns screenEncoder before starting it, and
     * under which stop paths tear it down.
     */
    private Object object = new Object();


    @Override
    public void onCreate() {
        Log.d("fangr" + getClass().getName(), "------- onCreate()");
        super.onCreate();

        showNotification();
        // Seeds orientation so the first configuration change can be compared.
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        threadPoolManager = ThreadPoolManager.getInstance();
        AndroidReceiver androidReceiver = AndroidReceiver.getInstance(null);
        tcpModule = androidReceiver.getTcpModule();

        // Entered before capture begins, since a service started with startForegroundService must
        // call startForeground promptly; the notification was built in onCreate.
        startForeground(FOREGROUND_ID, notification);

        // A null intent leaves the service in the foreground without capturing.
        if (intent != null) {
            Intent data = intent.getParcelableExtra("tvScreenData");
            long tvScreenClient = intent.getLongExtra("tvScreenClient", 0);
            Log.d("fangr", "tvScreenClient = " + tvScreenClient);

            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // RESULT_OK is passed because ScreenActivity starts this service only after an OK
            // consent result.
            startScreen(tvScreenClient, mediaProjectionManager, Activity.RESULT_OK, data);
        }

        // Not restarted by the system after being killed, so no start with a null intent follows.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopScreen();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(this, 1, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // PRIORITY_MAX matters only before Android 8.0; on newer versions the channel's
        // IMPORTANCE_LOW applies.
        notification = new NotificationCompat.Builder(this, "my_channel_01")
                .setContentTitle(getString(R.string.str_notification_title))
                .setContentText(getString(R.string.str_notification_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setShowWhen(false)
                .setChannelId("my_channel_01")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                //常驻通知栏
                .setOngoing(true)
                //点击后不消失
                .setAutoCancel(false)
                .build();

        //Android8.0 需要创建channel，并设置其特殊属性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same id the builder used; the channel is created before notify because on Android
            // 8.0+ a notification posted to a missing channel is not shown.
            String channelId = "my_channel_01";
            String channelName = "my_channel_name";
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(FOREGROUND_ID, notification);
    }



    private ScreenEncoder.IVideoEncoderData onEncoderData = new ScreenEncoder.IVideoEncoderData() {
        @Override
        public void onEncoderData(ByteBuffer byteBuffer, int length) {
            // 推视频数据
            tcpModule.sendVideoData(client, byteBuffer);
        }

        @Override
        public void onError() {
            // An encoder failure ends the whole session, including audio and the stop message to
            // the client.
            stopScreen();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Does nothing until an encoder with a video format exists.
        if (screenEncoder == null || screenEncoder.getVideoFormat() == null) {
            super.onConfigurationChanged(newConfig);
            return;
        }
        if (orientation == newConfig.orientation) {
            // 如果系统没有关闭屏幕方向自由切换，横竖屏每次切换都会调到这里，所以要自己判断。
            super.onConfigurationChanged(newConfig);
            return;
        }
        orientation = newConfig.orientation;
        ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(getApplicationContext());
        connectedUserManager.getUserByClient(client);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            // Landscape gives 1600x900 and any other orientation 900x1600, the same rule
            // startScreen uses.
            screenEncoder.getVideoFormat().setVideoSize(1600,900);
        } else {
            screenEncoder.getVideoFormat().setVideoSize(900,1600);
        }

        // 重新开启投屏
        screenEncoder.restartScreenRecord();

        // Resolution payload of 8 bytes: width written at offset 0 and height at offset 4, sent
        // after the restart so the client learns the new size.
        byte[] byteArray = new byte[8];
        TypeUtil.intToByteArray(screenEncoder.getVideoFormat().videoWidth, byteArray, 0);
        TypeUtil.intToByteArray(screenEncoder.getVideoFormat().videoHeight, byteArray, 4);
        tcpModule.sendData(client, MessageType.MSG_MIRROR_RESOLUTION, byteArray, 0, 8);

        super.onConfigurationChanged(newConfig);
    }

    /**
     * 开始投屏
     */
    public void startScreen(long client, MediaProjectionManager mediaProjectionManager, int resultCode, Intent data) {
        // Stored before the null check so the stopScreen below still addresses this client.
        this.client = client;
        if (mediaProjectionManager == null) {
            // 无法投屏.
            stopScreen();
            return;
        }

        ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(getApplicationContext());
        // 默认记录
        connectedUserManager.setTvScreenState(client, true);

        // Any earlier encoder, recorder and projection are stopped before new ones are taken.
        synchronized (object) {
            if (screenEncoder != null) {
                screenEncoder.stopRecord();
                screenEncoder = null;
            }
        }
        // Clearing isRecording here ends the previous read loop before a new recorder is created.
        stopAudioRecord();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        // Taken only after the old projection is stopped, so this service holds one projection at
        // a time.
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        screenEncoder = new ScreenEncoder(mediaProjection, onEncoderData);
        // Captured so the queued task can tell whether a later startScreen or a stopScreen has
        // replaced or cleared screenEncoder meanwhile.
        final ScreenEncoder encoder = screenEncoder;

        threadPoolManager.execute(() -> {
            synchronized (object) {
                // Stale task: a newer session owns the encoder or capture was stopped, so nothing
                // is started.
                if (screenEncoder != encoder) {
                    return;
                }
                connectedUserManager.getUserByClient(client);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
                    screenEncoder.getVideoFormat().setVideoSize(1600,900);
                } else {
                    screenEncoder.getVideoFormat().setVideoSize(900,1600);
                }

                byte[] byteArray = new byte[8];
                TypeUtil.intToByteArray(screenEncoder.getVideoFormat().videoWidth, byteArray, 0);
                TypeUtil.intToByteArray(screenEncoder.getVideoFormat().videoHeight, byteArray, 4);
                // Sent before startRecord, so the client has the size before any video frame
                // arrives.
                tcpModule.sendData(client, MessageType.MSG_MIRROR_RESOLUTION, byteArray, 0, 8);

                screenEncoder.startRecord();
                // Audio starts only after video recording has started, still under the lock.
                startAudioRecord();
            }
        });
    }

    /**
     * 停止投屏
     */
    private void stopScreen() {
        // Each resource is set to null after stopping, so a repeat call skips the teardown but
        // still sends the stop message and resets the state.
        synchronized (object) {
            if (screenEncoder != null) {
                screenEncoder.stopRecord(); // 停止录屏服务
                screenEncoder = null;
            }

            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        }

        stopAudioRecord();

        // 通知客户端停屏
        tcpModule.sendData(client, MessageType.MSG_TV_SCREEN_STOP, null, 0, 0);

        ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(getApplicationContext());
        connectedUserManager.setTvScreenState(client, false);

        // Passing true also removes the notification; this method does not stop the service
        // itself.
        stopForeground(true);
    }



    private void startAudioRecord() {
        // 音频源-麦克风
        final int audioSource = MediaRecorder.AudioSource.MIC;

        // 采样率
        final int rate = 44100;

        // 设置音频的录制的声道CHANNEL_IN_STEREO为双声道
        final int channel = AudioFormat.CHANNEL_IN_STEREO;

        // 音频数据格式:PCM 16位每个样本 保证设备支持
        final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        // 缓冲区字节大小
        bufferSizeInBytes = AudioRecord.getMinBufferSize(rate, channel, audioFormat);
        // 44100 Hz stereo 16-bit PCM is 44100 × 2 × 2 = 176400 bytes a second; each read fills one
        // buffer of the minimum size.
        mAudioRecord = new AudioRecord(audioSource, rate, channel, audioFormat, bufferSizeInBytes);

        mAudioRecord.startRecording();

        // Set after startRecording and before the reader is queued, so the loop does not exit on
        // its first check.
        isRecording = true; // 录音状态设置为true

        threadPoolManager.execute(this::startTakeAudioData);
    }

    private void stopAudioRecord() {
        // Cleared before the recorder is released so the reader loop exits; setting mAudioRecord
        // to null also fails the loop's identity check.
        isRecording = false; // 录音状态设置为false
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * 采集音频数据
     */
    private void startTakeAudioData() {
        // Sized from bufferSizeInBytes as set by the startAudioRecord that queued this loop.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSizeInBytes);
        // Snapshot of the recorder this loop owns; once a later session replaces mAudioRecord the
        // loop stops instead of reading the new one.
        AudioRecord record = mAudioRecord;
        int readSize;
        while (isRecording && record != null && record == mAudioRecord) {
            // 从缓冲区读取录制的音频数据
            readSize = record.read(byteBuffer, bufferSizeInBytes);
            // These two error codes skip the send and try the next read.
            if (readSize == AudioRecord.ERROR_INVALID_OPERATION ||
                    readSize == AudioRecord.ERROR_BAD_VALUE) {
                continue;
            }
            tcpModule.sendAudioData(client, byteBuffer);
            // Resets the buffer before the next read.
            byteBuffer.clear();
        }
    }


}
