/*
 * Shows a dialog that cannot be cancelled by back or outside touch and moves through four states:
 * initial, downloading, install and failed. It downloads an update file into the public Downloads
 * folder and checks its SHA-1 before offering to install. Button clicks and progress from the
 * background thread both become Messages on the handler, which calls resetCurrentType to set the
 * title, button and progress bar. The download runs on the shared thread pool through
 * DownLoadRunnable, which calls load and then checkLoaclFile(false); isContinue is the shared flag
 * that ends its loop. On open, checkLoaclFile(true) finds an existing valid file and goes straight
 * to the install state.
 */
package com.synenia.castscreen.screenshare.utils.activate;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDialog extends AppCompatDialog {

    /**
     * Message.what codes for the handler; MSG_KEY names the Bundle int that carries either a
     * target state or a progress percentage.
     */
    private static final int MSG_CANCEL = 0;
    private static final int MSG_CONFIRM = 1;
    private static final int MSG_UPDATE = 2;
    private static final int MSG_UPDATE_PROCESS = 3;
    private static final String MSG_KEY = "type";

    /**
     * States kept in currentType; they decide what the confirm button does and which views show.
     */
    private static final int TYPE_RITIAL = 0;
    private static final int TYPE_DOWNLOADING = 1;
    private static final int TYPE_INSTALL = 2;
    private static final int TYPE_FAILED = 3;

    private Context context;
    TextView title;
    ProgressBar progressBar;
    Button cancel;
    Button confirm;
    /**
     * Volatile because the pool thread reads it inside load while stopDownload sets it from the
     * main thread.
     */
    private volatile boolean isContinue = true;
    private ThreadPoolManager threadPoolManager;
    private onUpdateListener mlistener;
    private DownLoadRunnable downLoadRunnable;

    private int currentType = TYPE_RITIAL;

    public UpdateDialog(Context context, onUpdateListener listener) {
        super(context, R.style.SettingDialog);
        this.context = context;
        this.mlistener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download_update);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        title = findViewById(R.id.tv_dialog_update_title);
        progressBar = findViewById(R.id.process_percent);
        cancel = findViewById(R.id.tv_dailog_cancel);
        confirm = findViewById(R.id.tv_dialog_confirm);
        // Clicks are posted through the handler so they are processed in the same queue as the
        // download messages.
        cancel.setOnClickListener(v -> {
            handler.sendEmptyMessage(MSG_CANCEL);
        });
        confirm.setOnClickListener(v -> {
            handler.sendEmptyMessage(MSG_CONFIRM);
        });
        threadPoolManager = ThreadPoolManager.getInstance();
        // true means a missing or invalid local file shows the initial state rather than failure;
        // with no saved version info nothing is posted.
        checkLoaclFile(true);
    }

    /**
     * Only TYPE_DOWNLOADING shows the progress bar; TYPE_FAILED leaves its visibility as it was.
     */
    private void resetCurrentType(int type) {
        currentType = type;
        switch (type) {
            case TYPE_RITIAL:
                title.setText(R.string.dialog_verison_download);
                confirm.setText(R.string.dialog_version_ok);
                confirm.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                break;
            case TYPE_INSTALL:
                title.setText(R.string.dialog_verison_install);
                progressBar.setVisibility(View.GONE);
                confirm.setText(R.string.dialog_version_ok);
                confirm.setEnabled(true);
                break;
            case TYPE_DOWNLOADING:
                title.setText(R.string.dialog_verison_downloading);
                confirm.setText(R.string.dialog_version_ok);
                confirm.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case TYPE_FAILED:
                title.setText(R.string.dialog_version_failed);
                confirm.setText(R.string.dialog_version_retry);
                confirm.setEnabled(true);
                break;
            default:
                break;
        }
    }

    private void startDownload() {
        // Stops a second runnable from starting while one is active.
        if (currentType == TYPE_DOWNLOADING) return;
        UpdateInfo info = PreferenceUtils.getInstance(context).getLastVersionInfo();
        if (info != null) {
            // The file name comes from the version name, so checkLoaclFile later looks for the
            // same file.
            downLoadRunnable = new DownLoadRunnable(info.getUrl(), context.getResources().getString(R.string.str_downloadFileName, info.getVersionName()));
            threadPoolManager.execute(downLoadRunnable);
            // Progress 0 switches the UI to downloading at once, before the worker reports
            // anything.
            senMsg(MSG_UPDATE_PROCESS, 0);
        } else {
            senMsg(MSG_UPDATE, TYPE_FAILED);
        }
    }

    /**
     * Sets the stop flag, removes the task from the pool in case it has not started, then closes
     * the dialog whether or not a task existed.
     */
    private void cancelDownload() {
        if (downLoadRunnable != null) {
            downLoadRunnable.stopDownload();
            threadPoolManager.remove(downLoadRunnable);
            downLoadRunnable = null;
        }
        UpdateDialog.this.dismiss();
    }

    /**
     * Runs on the pool thread. It streams the response into Downloads/destName in 1 MB reads and
     * posts a percentage after each chunk. It then revalidates the file with
     * checkLoaclFile(false), so a hash mismatch gives TYPE_FAILED and a match gives TYPE_INSTALL.
     * Any exception posts TYPE_FAILED.
     */
    private void load(String path, String destName) {
        URL url;
        try {
            url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            //获取到文件的大小
            conn.connect();
            // getContentLength returns -1 when the server sends no length.
            int fileSize = conn.getContentLength();
            InputStream is = conn.getInputStream();
            FileOutputStream fos = null;
            if (is != null) {
                File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), destName);
                DeviceUtils.isDirExists(destFile.getParent());
                fos = new FileOutputStream(destFile);
                byte[] buf = new byte[1024 * 1024];
                int ch;
                int current = 0;
                while ((ch = is.read(buf)) > 0) {
                    // On stop, the partial file is deleted and the loop ends; checkLoaclFile still
                    // runs afterwards and posts a state.
                    if (!isContinue) {
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        break;
                    }
                    current += ch;
                    fos.write(buf, 0, ch);
                    // Example: after 2,097,152 of 8,388,608 bytes, 2097152 * 100 / 8388608 = 25,
                    // which is sent as 25.
                    float pro = current * 1.0f * 100.0f / fileSize;
                    senMsg(MSG_UPDATE_PROCESS, (int) pro);
                }
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.flush();
                fos.close();
            }
            checkLoaclFile(false);
        } catch (Exception e) {
            e.printStackTrace();
            senMsg(MSG_UPDATE, TYPE_FAILED);
        }
    }

    private void updateProcess(int process) {
        progressBar.setProgress(process);
    }

    /**
     * Removes every queued message, including pending clicks, so that only this newest state or
     * progress value is handled.
     */
    private void senMsg(int type, int process) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt(MSG_KEY, process);
            message.setData(bundle);
            message.what = type;
            handler.sendMessage(message);
        }
    }

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
     * dialog; every view change happens in handleMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CANCEL:
                    // Cancel stops a download only while one is running; otherwise it just closes
                    // the dialog.
                    if (currentType == TYPE_DOWNLOADING) {
                        cancelDownload();
                    } else {
                        UpdateDialog.this.dismiss();
                    }
                    break;
                case MSG_CONFIRM:
                    switch (currentType) {
                        case TYPE_RITIAL:
                        case TYPE_FAILED:
                            startDownload();
                            break;
                        case TYPE_DOWNLOADING:
                            break;
                        // In the install state the listener does the install, then the dialog
                        // closes.
                        case TYPE_INSTALL:
                            if (mlistener != null) {
                                mlistener.onUpdate();
                            }
                            UpdateDialog.this.dismiss();
                            break;
                        default:
                            break;
                    }
                    break;
                case MSG_UPDATE:
                    resetCurrentType(msg.getData().getInt(MSG_KEY));
                    break;
                case MSG_UPDATE_PROCESS:
                    // The first progress message moves the state to downloading, which disables
                    // confirm while progress arrives.
                    if (currentType != TYPE_DOWNLOADING) {
                        resetCurrentType(TYPE_DOWNLOADING);
                    }
                    updateProcess(msg.getData().getInt(MSG_KEY));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Drops queued messages so none update the views after the dialog stops; the download task
        // itself is not stopped here.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called when the user confirms in the install state, just before the dialog is dismissed.
     */
    public interface onUpdateListener {
        void onUpdate();
    }

    /**
     * Inner class, so run can call the dialog's load and stopDownload can write the dialog's
     * isContinue flag.
     */
    public class DownLoadRunnable implements Runnable {
        private String path, destName;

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
     * flag is true when the dialog opens and false after a download. The file is kept only when
     * its SHA-1 is non-empty and contained in the saved sha1 string; otherwise it is deleted. A
     * missing or rejected file gives TYPE_RITIAL for true and TYPE_FAILED for false. Missing
     * version info posts failure only when flag is false.
     */
    private void checkLoaclFile(boolean flag) {
        try {
            UpdateInfo info = PreferenceUtils.getInstance(context).getLastVersionInfo();
            if (info != null) {
                File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getResources().getString(R.string.str_downloadFileName, info.getVersionName()));
                if (destFile.exists()) {
                    String code = FileValidateUtil.getFileSignature(destFile, FileValidateUtil.TypeEnum.SHA1);
                    // This is a contains match, so the digest may appear anywhere in the saved
                    // sha1 string.
                    if (code == null || code.length() <= 0 || !info.getSha1().contains(code)) {
                        destFile.delete();
                        senMsg(MSG_UPDATE, flag ? TYPE_RITIAL : TYPE_FAILED);
                    } else {
                        senMsg(MSG_UPDATE, TYPE_INSTALL);
                    }
                } else {
                    senMsg(MSG_UPDATE, flag ? TYPE_RITIAL : TYPE_FAILED);
                }
            } else if (!flag) {
                senMsg(MSG_UPDATE, TYPE_FAILED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            senMsg(MSG_UPDATE, TYPE_FAILED);
        }
    }

}
