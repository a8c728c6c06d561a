/*
 * Downloads a file from a remote URL into the shared Downloads directory, then either opens it in
 * a viewer app or, for .jpg names, only saves it and shows a toast. downloadFile classifies the
 * name into fileType and starts an async request. The callback hands the result to a
 * confirmDownLoad overload, which copies the bytes on a pool thread and stores the saved location
 * in path. openFile then reads both fields to build a VIEW intent and reports the outcome to one
 * client through tcpModule under clientId. fileType and path are instance fields, so every
 * download made through one instance shares them.
 */
package com.synenia.castscreen.screenshare.utils.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.androidreceiver.socket.TcpModule;
import com.synenia.castscreen.screenshare.fileshare.FileShareClient;
import com.synenia.castscreen.screenshare.fileshare.FileShareIndex;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.ManufacturerTools;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class DownloadFileUtils {
    /**
     * Classes returned by getFileType. openFile maps the first five to MIME types, and TYPE_PHOTO
     * selects the save-only branch in downloadFile.
     */
    private static final int TYPE_DOC = 0;
    private static final int TYPE_XLS = 1;
    private static final int TYPE_PPT = 2;
    private static final int TYPE_PDF = 3;
    private static final int TYPE_TXT = 4;
    private static final int TYPE_PHOTO = 5;

    /**
     * Absolute path of the last file written by either confirmDownLoad overload. openFile builds
     * its Uri from it, so it must be set before openFile runs. It is not the path argument of
     * downloadFile, which is a URL.
     */
    private String path;
    /**
     * -1 marks an unrecognised name. It is set at the start of each downloadFile call and read
     * later by openFile on a pool thread.
     */
    private int fileType = -1;
    private Context context;
    private TcpModule tcpModule;
    private long clientId;

    public DownloadFileUtils(Context context, TcpModule tcpModule, long clientId){
        this.context = context;
        this.tcpModule = tcpModule;
        this.clientId = clientId;
    }

    /**
     * Same as the three-argument form with isSlide false, so the file opens with no slide screen
     * and no launch options.
     */
    public void downloadFile(String path, String filename) {
        downloadFile(path,filename,false);
    }

    /**
     * Builds and launches a VIEW intent for the file at path, choosing the MIME type from
     * fileType. It sends MSG_FILE_SHARE_SUCCESS_PLAYFILE once startActivity returns. If
     * startActivity throws, it shows a toast and sends MSG_FILE_SHARE_FAIL_PLAYFILE instead.
     */
    private void openFile(boolean isSlide){
        Intent intent = new Intent();
        //指定用Android系统的程序打开附件
        intent.addCategory("android.intent.category.DEFAULT");
        //文件是放在系统里，所以要指定行为 ACTION 为android.intent.action.VIEW
        intent.setAction(Intent.ACTION_VIEW);
        //指定intent的Flag
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //授予目标程序读取该Uri的权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Bundle bundle = null;
        // In slide mode the slide screen is opened first, and its bundle becomes the activity
        // options passed to startActivity.
        if(isSlide) {
            DeviceUtils.openSlideScreen(context);
            bundle = ManufacturerTools.getFourPlayerBundle(context);
        }

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            uri = Uri.fromFile(new File(path));
        } else {
            uri = Uri.fromFile(new File(path));
        }

        switch (fileType) {
            case TYPE_DOC:
                intent.setDataAndType(uri, "application/msword");
                break;
            case TYPE_XLS:
                intent.setDataAndType(uri,"application/vnd.ms-excel");
                break;
            case TYPE_PPT:
                intent.setDataAndType(uri,"application/vnd.ms-powerpoint");
                break;
            case TYPE_PDF:
                intent.setDataAndType(uri,"application/pdf");
                break;
            case TYPE_TXT:
                intent.setDataAndType(uri, "application/msword");
                break;
            // TYPE_PHOTO and unknown types get no data or type, so the intent has no Uri.
            default:
                break;
        }
        // Catching Exception also covers ActivityNotFoundException, so a type no app handles
        // reports failure instead of ending the pool task with an exception.
        try {
            if(bundle == null) {
                context.startActivity(intent);
            } else {
                context.startActivity(intent, bundle);
            }
            tcpModule.sendData(clientId,MessageType.MSG_FILE_SHARE_SUCCESS_PLAYFILE,null,0,0);
        } catch (Exception e) {
            ToastUtils.showThreadShortToast(context,context.getString(R.string.str_file_share_open_fail));
            tcpModule.sendData(clientId,MessageType.MSG_FILE_SHARE_FAIL_PLAYFILE,null,0,0);
            e.printStackTrace();
        }finally {
            // After the launch attempt, on success or failure, the relaxed policy is replaced with
            // one that detects everything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                builder.detectAll();
                StrictMode.setVmPolicy(builder.build());
            }
        }
    }

    /**
     * Matches by suffix, case-sensitively. "a.docx" gives TYPE_DOC, while "A.PDF" or "b.png" gives
     * -1 and still takes the document branch of downloadFile.
     */
    private int getFileType(String filename){
        int fileType;
        if(filename.endsWith(".doc") || filename.endsWith(".docx")){
            fileType = TYPE_DOC;
        } else if (filename.endsWith(".xls") || filename.endsWith(".xlsx")) {
            fileType = TYPE_XLS;
        } else if(filename.endsWith(".ppt") || filename.endsWith(".pptx")){
            fileType = TYPE_PPT;
        } else if(filename.endsWith(".pdf")){
            fileType = TYPE_PDF;
        } else if(filename.endsWith(".txt")) {
            fileType = TYPE_TXT;
        } else if(filename.endsWith(".jpg")) {
            fileType = TYPE_PHOTO;
        } else {
            fileType = -1;
        }
        return fileType;
    }

    /**
     * Returns dir/filename only if its canonical form stays inside dir; otherwise it throws
     * IOException. Both paths are canonicalised, so ".." segments and symlinks are resolved before
     * the comparison. With dir /sdcard/Download, "a.pdf" passes, but "../a.pdf" resolves to
     * /sdcard/a.pdf and fails. The separator is appended to the base so that a sibling such as
     * /sdcard/Download2/x does not pass on a bare prefix match.
     */
    private static File resolveInDirectory(File dir, String filename) throws IOException {
        File file = new File(dir, filename);
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + filename);
        }
        return file;
    }

    /**
     * fileType is fixed from filename before any request is made, because the callbacks and
     * openFile read it later. Here path is the URL to fetch; filename only supplies the local name
     * and the type.
     */
    public void downloadFile(String path, String filename, boolean isSlide) {
        fileType = getFileType(filename);

        // The time unit is milliseconds, so these are 6 and 10 seconds.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(6 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(6 * 1000, TimeUnit.MILLISECONDS)
                .build();

        //创建retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://empty")//填上一个地址
                .client(httpClient)//设置client
                .build();
        // 定义的下载接口
        if(fileType != TYPE_PHOTO) {
            // Retrofit needs a base URL at build time. The @Url parameter of DownloadApi supplies
            // path on each call, and an absolute URL there replaces the base entirely. The OkHttp
            // timeouts above apply only to this branch.
            DownloadApi api = retrofit.create(DownloadApi.class);

            // 开启异步请求
            api.download(path).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // An empty body ends the call and sends 8458 to the client, like onFailure.
                    if (response.body() == null) {
                        tcpModule.sendData(clientId, MessageType.MSG_FILE_SHARE_FAIL_PLAYFILE, null,0,0);
                        return;
                    }
                    // Retrofit leaves body() null for non-2xx responses, so the check above also
                    // rejects HTTP errors. The body is passed on unread and is consumed on a pool
                    // thread, which keeps the blocking copy off the callback thread.
                    confirmDownLoad(response, filename, isSlide);
                }

                // Network errors and timeouts only notify the client; this path shows no toast.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    tcpModule.sendData(clientId, MessageType.MSG_FILE_SHARE_FAIL_PLAYFILE, null,0,0);
                }
            });
        } else {
            // Photos take a separate route: the index request must succeed before the two-argument
            // confirmDownLoad fetches the bytes. An unsuccessful index response ends silently,
            // with no toast and no client message.
            FileShareClient.getInstance().getFileIndex(path).enqueue(new Callback<FileShareIndex>() {
                @Override
                public void onResponse(Call<FileShareIndex> call, Response<FileShareIndex> response) {
                    if(response.isSuccessful()) {
                        confirmDownLoad(filename,path);
                    }
                }

                @Override
                public void onFailure(Call<FileShareIndex> call, Throwable t) {
                    ToastUtils.showToast(context,context.getResources().getString(R.string.str_toast_share_photo_failed));
                }
            });
        }
    }

    // 定义一个网络请求接口
    private interface DownloadApi {
        @Streaming
        @GET
        Call<ResponseBody> download(@Url String url);
    }

    /**
     * Copies the streamed body into Downloads/filename in 4 KB reads, replacing any existing file,
     * then calls openFile. A name that escapes Downloads, a storage error or a broken stream all
     * reach the IOException branch and send MSG_FILE_SHARE_FAIL_PLAYFILE. After a complete copy,
     * openFile sends its own success or failure message.
     */
    private void confirmDownLoad(Response<ResponseBody> response, String filename, boolean isSlide) {
        ThreadPoolManager.getInstance().execute(() -> {
            File file = null;
            byte[] data = new byte[1024 * 4];
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                File downloadPath = Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DOWNLOADS);
                file = resolveInDirectory(downloadPath,filename);
                // Set before the copy so that openFile, which runs later on this same thread, sees
                // the new file's path.
                path = file.getAbsolutePath();
                // Only a regular file is deleted. A directory with that name is left in place, and
                // FileOutputStream then throws into the catch.
                if(file.exists()&&file.isFile()){
                    file.delete();
                }
                inputStream = response.body().byteStream();
                outputStream = new FileOutputStream(file);
                int len;
                while ((len = inputStream.read(data)) != -1){
                    outputStream.write(data,0,len);
                }
                // Flushed before openFile so the viewer reads the complete file. The streams
                // themselves close only in finally, after openFile has returned.
                outputStream.flush();
                openFile(isSlide);
            } catch (IOException e) {
                tcpModule.sendData(clientId,MessageType.MSG_FILE_SHARE_FAIL_PLAYFILE,null,0,0);
                e.printStackTrace();
            } finally {
                try {
                    if(inputStream != null) {
                        inputStream.close();
                    }
                    if(outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Photo variant: fetches basePath + "/0" through a plain URL stream, so the OkHttp timeouts do
     * not apply, and saves it under Downloads/filename the same way. The result is reported only
     * by toast: no TCP message is sent and the file is not opened.
     */
    private void confirmDownLoad(String filename, String basePath) {
        ThreadPoolManager.getInstance().execute(() -> {
            File file = null;
            byte[] data = new byte[1024 * 4];
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                File downloadPath = Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DOWNLOADS);
                file = resolveInDirectory(downloadPath,filename);
                path = file.getAbsolutePath();
                if(file.exists()&&file.isFile()){
                    file.delete();
                }
                // The index reply itself is not read; the content is always taken from the /0
                // entry under basePath.
                URL url = new URL(basePath + "/0");
                inputStream = url.openStream();
                outputStream = new FileOutputStream(file);
                int len;
                while ((len = inputStream.read(data)) != -1){
                    outputStream.write(data,0,len);
                }
                outputStream.flush();
                ToastUtils.showToast(context,context.getResources().getString(R.string.str_toast_share_photo_success));
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showToast(context,context.getResources().getString(R.string.str_toast_share_photo_failed));
            } finally {
                try {
                    if(inputStream != null) {
                        inputStream.close();
                    }
                    if(outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
