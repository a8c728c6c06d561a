/*
 * Downloads an update APK, named from the stored last-version info, into the public Downloads
 * folder, checks its SHA-1 and opens the system installer, all from a foreground service.
 * onStartCommand calls checkLoaclFile(true), which either installs a valid existing file or starts
 * a download. A finished download calls checkLoaclFile(false), so a second bad check ends in
 * failure rather than another download. State and progress are kept in fields that bound clients
 * read through MyBinder or receive through a single listener. Failure and a launched install both
 * end with stopSelf.
 */
package com.synenia.castscreen.screenshare.setting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.activate.FileValidateUtil;
import com.synenia.castscreen.screenshare.utils.activate.UpdateInfo;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateService extends Service {
    /**
     * The same id is used for notify and startForeground, so the foreground service takes over the
     * notification already posted.
     */
    private static final int FOREGROUND_ID = 1250;

    public static final String UPDATE_PROCESS = "process";

    public static final int UPDATE_STATE_FAILED = -1;
    public static final int UPDATE_STATE_INIT = 0;
    public static final int UPDATE_STATE_DOWNLOADING = 1;
    public static final int UPDATE_STATE_INSTALLING = 2;

    /**
     * Last percent set by updateProcess; updateFailed does not reset it.
     */
    private int currentProcess;
    private int currentState;
    /**
     * Volatile because stopDownload may write it on one thread while the OkHttp callback thread
     * reads it in the copy loop.
     */
    private volatile boolean isContinue = true;
    private Notification notification;
    private IBinder myBinder = new MyBinder();
    private DownLoadRunnable downLoadRunnable;
    private ThreadPoolManager threadPoolManager;

    private OnUpdateDownloadStateListener onUpdateDownloadStateListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification is built once here so that onStartCommand has it ready for
        // startForeground.
        if (notification == null) {
            showNotification();
        }
        threadPoolManager = ThreadPoolManager.getInstance();
    }

    /**
     * 显示通知
     */
    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, SettingActivity.class);
        // Tapping opens SettingActivity; FLAG_UPDATE_CURRENT reuses a pending intent with request
        // code 1, and FLAG_IMMUTABLE is required for PendingIntents on recent Android.
        PendingIntent activity = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification = new NotificationCompat.Builder(this, "my_channel_01")
                .setContentTitle(getString(R.string.str_notification_title))
                .setContentText(getString(R.string.str_notification_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(activity)
                .setShowWhen(false)
                .setChannelId("my_channel_01")
                /*设置通知的优先级*/
                .setPriority(2)
                /*设置为ture，表示它是一个正在进行的通知，通常用于显示后台服务的状态 handler.set设置*/
                .setOngoing(false)
                /*点击通知后通知是否消失,true 会在点击通知消息后自动消失*/
                .setAutoCancel(false)
                .build();
        // Channels exist only from Android O; the channel id must match the builder's
        // "my_channel_01" for the notification to show there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_01",
                    "my_channel_name", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(FOREGROUND_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("updlog", "UpdateService onStartCommand... ");
        //设置 service 为一个前台服务
        startForeground(FOREGROUND_ID, notification);
        //下载任务
        checkLoaclFile(true);
        // startForeground runs before the check so the service is already foreground when a
        // download starts; super's default return value is kept.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d("updlog", "UpdateService onDestroy...");
        super.onDestroy();
    }

    /**
     * Returned from onBind; bound clients call getService to read state or set the listener
     * directly.
     */
    public class MyBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    public int getCurrentProcess() {
        return currentProcess;
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * 检查本地是否有下载过的文件
     *
     * @param downloadAgain 如果之前下载了且校验失败后，是否再次开启下载；true:需要,false：不需要
     */
    private void checkLoaclFile(boolean downloadAgain) {
        // Example paths: a stored version whose file matches its SHA-1 goes to startInstall; a
        // mismatched file is deleted, then downloaded again (true) or reported failed (false); a
        // missing file takes the same choice. Any exception reports failure.
        try {
            UpdateInfo info = PreferenceUtils.getInstance(this).getLastVersionInfo();
            if (info != null) {
                //有待安装包
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        , getResources().getString(R.string.str_downloadFileName, info.getVersionName()));
                if (file.exists()) {
                    //文件存在，校验了错误判断下载是否完成
                    String fileSign = FileValidateUtil.getFileSignature(file, FileValidateUtil.TypeEnum.SHA1);
                    // The computed signature passes if it appears anywhere in the stored SHA-1
                    // text; null or empty is rejected first, so an empty string cannot match
                    // through contains.
                    if (fileSign != null && fileSign.length() > 0 && info.getSha1().contains(fileSign)) {
                        //文件下载完成，开始安装应用
                        startInstall();
                    } else {
                        //文件错误，删除文件
                        file.delete();
                        if (downloadAgain) {
                            startDownload();
                        } else {
                            updateFailed();
                        }
                    }
                } else {
                    //文件不存在，开启下载
                    if (downloadAgain) {
                        startDownload();
                    } else {
                        updateFailed();
                    }
                }
            } else {
                //无待安装包
                if (!downloadAgain) {
                    updateFailed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateFailed();
        }
    }

    /**
     * 开始下载任务
     */
    private void startDownload() {
        // Progress and DOWNLOADING state are set before the version is read, so listeners see the
        // start even if failure follows at once.
        updateProcess(0);
        UpdateInfo info = PreferenceUtils.getInstance(this).getLastVersionInfo();
        if (info != null) {
            downLoadRunnable = new DownLoadRunnable(info.getUrl()
                    , getResources().getString(R.string.str_downloadFileName, info.getVersionName()));
            // The runnable only enqueues the OkHttp call, so the pool thread returns at once and
            // the copy runs on OkHttp's callback thread.
            threadPoolManager.execute(downLoadRunnable);
        } else {
            //无待下载的版本信息
            updateFailed();
        }
    }

    /**
     * 取消下载任务
     */
    private void cancelDownload() {
        // Sets the shared stop flag, which the copy loop checks before each buffer, then removes
        // the runnable from the pool.
        if (downLoadRunnable != null) {
            downLoadRunnable.stopDownload();
            threadPoolManager.remove(downLoadRunnable);
            downLoadRunnable = null;
        }
    }

    private void load(String path, String destName) {
        // A new client is made per call; path is the URL from UpdateInfo and destName is the file
        // name inside public Downloads.
        Request request = new Request.Builder().url(path).build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        //异步
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                updateFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                long total = 0;
                try {
                    is = response.body().byteStream();
                    long contentLength = response.body().contentLength();//总长度
                    File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), destName);
                    DeviceUtils.isDirExists(downloadDir.getParent());
                    fos = new FileOutputStream(downloadDir);
                    while ((len = is.read(buf)) != -1) {
                        if (isContinue) {
                            fos.write(buf, 0, len);
                            total += len;
                            Log.d("updlog", "apk downloading : " + total);
                            // Float math avoids integer division: 512000 of 1024000 bytes gives
                            // 0.5 × 100 = 50, where long division would stay 0 until the end.
                            int process = (int) (total * 1.0f / contentLength * 100);
                            updateProcess(process);
                        } else {
                            // On stop the partial file is deleted and the loop ends; the check
                            // that follows then finds no file and, given false, reports failure.
                            if (downloadDir.exists()) {
                                downloadDir.delete();
                            }
                            break;
                        }
                    }
                    // checkLoaclFile(false) verifies the SHA-1 and installs, or deletes and fails
                    // without downloading again.
                    fos.flush();
                    checkLoaclFile(false);
                } catch (Exception e) {
                    // Any exception during the copy or the check reports failure; the finally
                    // block still closes both streams.
                    updateFailed();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 开始安装应用
     */
    private void startInstall() {
        // INSTALLING is reported before the file lookup; if the info or file is missing, nothing
        // further happens here.
        updateDownloadState(UPDATE_STATE_INSTALLING, 0);
        UpdateInfo info = PreferenceUtils.getInstance(this).getLastVersionInfo();
        if (info != null) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    , getResources().getString(R.string.str_downloadFileName, info.getVersionName()));
            if (file.exists()) {
                try {
                    Uri apkUri;
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From Android N, file URIs cannot be handed to other apps, so the APK
                        // goes through FileProvider with the package name as authority, which must
                        // match a declared provider; the installer gets read permission.
                        apkUri = FileProvider.getUriForFile(this, getPackageName(), file);
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    } else {
                        apkUri = Uri.fromFile(file);
                        intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                    }
                    Log.d("updlog", "install --- apkUri: " + apkUri);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    startActivity(intent);
                    // The state returns to INIT once the installer activity is started; stopSelf
                    // runs whether or not starting it threw.
                    updateDownloadState(UPDATE_STATE_INIT, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopSelf();

            }
        }
    }

    /**
     * 更新下载的状态
     *
     * @param state   下载状态
     * @param process 下载进度
     */
    private void updateDownloadState(int state, int process) {
        // currentState is set before the listener is called, so a listener reading getCurrentState
        // sees the new value; calls may arrive on OkHttp or pool threads.
        currentState = state;
        if (onUpdateDownloadStateListener != null) {
            onUpdateDownloadStateListener.onUpdateInfo(state, process);
        }

    }

    /**
     * 更新下载的进程
     *
     * @param newProcess 下载进度
     */
    private void updateProcess(int newProcess) {
        // Every progress update also sets the state to DOWNLOADING.
        this.currentProcess = newProcess;
        updateDownloadState(UPDATE_STATE_DOWNLOADING, newProcess);
    }

    /**
     * 更新出失败
     */
    private void updateFailed() {
        // The listener gets process 0, but currentProcess keeps its last value.
        updateDownloadState(UPDATE_STATE_FAILED, 0);
        stopSelf();
    }

    /**
     * Holds the URL and file name for the pool; stopDownload flips the service-wide flag, so it
     * stops whichever download this service is running.
     */
    public class DownLoadRunnable implements Runnable {

        private String path;
        private String destName;

        public DownLoadRunnable(String path, String destName) {
            this.path = path;
            this.destName = destName;
        }

        @Override
        public void run() {
            load(path, destName);
        }

        public void stopDownload() {
            isContinue = false;
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one and null removes it.
     */
    public void setOnUpdateDownloadStateListener(OnUpdateDownloadStateListener onUpdateDownloadStateListener) {
        this.onUpdateDownloadStateListener = onUpdateDownloadStateListener;
    }

    /**
     * state is one of the UPDATE_STATE_ values; process is the percent during DOWNLOADING and 0
     * for the other states.
     */
    public interface OnUpdateDownloadStateListener {
        void onUpdateInfo(int state, int process);
    }
}
