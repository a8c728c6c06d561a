/*
 * Holds app-wide state: a static self-reference set in onCreate, a list of activities that
 * register and unregister themselves, a self-start flag and a lazily built video cache proxy. On
 * start it queues an update-info request and launches a background task. The request's callback
 * saves the reported info in preferences only when its version is numeric and newer than the
 * installed version code. The task passes Constant.getAirPlayDir() to DeviceUtils.isDirExists and
 * deletes the download file named for the installed version. getInstance and getProxy depend on
 * onCreate having run first.
 */
package com.synenia.castscreen.screenshare;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.danikula.videocache.HttpProxyCacheServer;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.TypeUtil;
import com.synenia.castscreen.screenshare.utils.activate.CheckInfoUtils;
import com.synenia.castscreen.screenshare.utils.activate.UpdateInfo;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyApplication extends Application {
    /**
     * Activities are appended in registration order, so the last element is the most recently
     * added one, which isTopActivity relies on.
     */
    private List<Activity> activityList = new LinkedList<>();
    private CheckInfoUtils checkInfoUtils;
    /**
     * Null until onCreate assigns it.
     */
    private static MyApplication instance;
    private String[] ignoreList = new String[]{
            "com.horion.writer", "com.ktc.ktcwritebroadp", "com.ktc.ktcbar", "com.ktc.ktcsetting"};

    private boolean selfStart = false;

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Duplicates are allowed: adding the same activity twice leaves two entries, and one
     * removeActivity call removes only the first.
     */
    public boolean addActivity(Activity activity) {
        LogUtils.d("Application", "add activity:" + activity.getClass().getName());
        return activityList.add(activity);
    }

    /**
     * The contains check only keeps absent activities from being logged as removed.
     */
    public void removeActivity(Activity activity) {
        if (activityList.contains(activity)) {
            activityList.remove(activity);
            LogUtils.d("Application", "remove activity:" + activity.getClass().getName());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        checkInfoUtils = new CheckInfoUtils();
        // The update check runs asynchronously; preferences change only once a response arrives,
        // and a failed request leaves them as they were.
        checkInfoUtils.checkUpdateInfo().enqueue(getCallback());
        new CheckBackGroundTask().execute();
    }

    /**
     * Matches the full class name exactly, unlike isTopActivity which accepts a substring; with an
     * empty list the result is false.
     */
    public boolean isActivityRunning(String ActivityClassName) {
        Iterator<Activity> it = activityList.iterator();
        boolean ret = false;
        while (it.hasNext()) {
            Activity activity = it.next();
            if (activity.getClass().getName().equals(ActivityClassName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    //当前Activity是否处在堆栈的顶部
    public boolean isTopActivity(String activityName) {
        // addActivity appends to the end, so the last added activity is the top one; the check is a
        // substring match on the class name.
        return activityList.size() > 0 && activityList.get(activityList.size() - 1).getClass().getName().contains(activityName);
    }

    private Callback<UpdateInfo> getCallback() {
        return new Callback<UpdateInfo>() {
            @Override
            public void onResponse(Call<UpdateInfo> call, Response<UpdateInfo> response) {
                UpdateInfo info = response.body();
                if (info != null) {
                    if (info.getCode() == 0) {
                        // For example, version "12" against installed code 11 is stored, while
                        // "11", "10" or a non-numeric string clears the stored info; a non-zero
                        // code or an empty body leaves it untouched.
                        if (TypeUtil.isNumerix(info.getVersion())
                                && Integer.parseInt(info.getVersion()) > DeviceUtils.getVerCode(getBaseContext())) {
                            PreferenceUtils.getInstance(getBaseContext()).setLastVersionInfo(info);
                        } else {
                            PreferenceUtils.getInstance(getBaseContext()).setLastVersionInfo(null);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UpdateInfo> call, Throwable t) {
            }
        };
    }

    public boolean isSelfStart() {
        return selfStart;
    }

    public void setSelfStart(boolean selfStart) {
        this.selfStart = selfStart;
    }

    class CheckBackGroundTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DeviceUtils.isDirExists(Constant.getAirPlayDir());
            // The name comes from the str_downloadFileName format filled with the current version
            // name, so only a download matching the installed version is deleted.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getBaseContext().getResources().getString(R.string.str_downloadFileName, DeviceUtils.getVerName(getBaseContext())));
            if (file.exists()) {
                file.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    private HttpProxyCacheServer proxy;

    public static HttpProxyCacheServer getProxy(Context context) {
        // The first caller's context builds the proxy and later contexts are ignored; every later
        // call returns the same server.
        return getInstance().proxy == null ? (getInstance().proxy = getInstance().newProxy(context)) : getInstance().proxy;
    }

    private HttpProxyCacheServer newProxy(Context context) {
        // 1024 * 1024 * 512 is 536,870,912 bytes, which still fits in an int.
        return new HttpProxyCacheServer.Builder(context)
                .maxCacheSize(1024 * 1024 * 512)       // 512 MB for cache
                .build();
    }
}
