/*
 * Builds a Retrofit client for the activation server and returns one Call per endpoint: activate,
 * activateNew, reactivate and getversion. Each is a GET with its arguments as query parameters,
 * and Gson turns the reply into ActivateInfo or UpdateInfo. Nothing is sent until the caller runs
 * execute() or enqueue() on the returned Call, and each instance builds its own client.
 */
package com.synenia.castscreen.screenshare.utils.activate;

import android.util.Log;

import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CheckInfoUtils {

    private static final String TAG = CheckInfoUtils.class.getCanonicalName();

    private CheckApi checkApi;

    public CheckInfoUtils() {
        // These evaluate to 6000 seconds for connect and read and 10000 seconds for write.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(100 * 60, TimeUnit.SECONDS)
                .writeTimeout(100 * 100, TimeUnit.SECONDS)
                .readTimeout(100 * 60, TimeUnit.SECONDS)
                .addInterceptor(getOkHttpInterceptor())
                .build();

        // Retrofit requires the base URL to end with "/", and the endpoint paths are resolved
        // relative to it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.getBaseUrl())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        checkApi = retrofit.create(CheckApi.class);
    }

    private HttpLoggingInterceptor getOkHttpInterceptor() {

        // BODY level logs request and reply lines, headers and bodies through LogUtils.d under
        // this class's tag.
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor((message) -> LogUtils.d(TAG, "Http Message:" + message));
        loggingInterceptor.setLevel(level);
        return loggingInterceptor;
    }

    public Call<ActivateInfo> activate() {
        Log.d("hjy", "mac: " + DeviceUtils.getMacFromHardware());
        // Sends the MAC together with the custom, appId and supplier values from Constant.
        return checkApi.activate(DeviceUtils.getMacFromHardware(), Constant.getCustom(), Constant.getAppId(), Constant.getAirPlaySupplier());
    }

    public Call<ActivateInfo> activateNew() {
        Log.d("hjy", "mac: " + DeviceUtils.getMacFromHardware());

        // token = SHA1(SHA1(appId + 盐值) + mac)
        String temp = Constant.getAppId() + "TOKEN_SALT_PLACEHOLDER";
        String token = null;
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            messageDigest.update(temp.getBytes());
            temp = StringUtil.bytes2Hex(messageDigest.digest());
            // digest() on the line above reset the MessageDigest, so this update starts a fresh
            // hash over the first hash's hex string followed by the MAC.
            messageDigest.update((temp + DeviceUtils.getMacFromHardware()).getBytes());
            token = StringUtil.bytes2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return checkApi.activateNew(DeviceUtils.getMacFromHardware(), Constant.getAppId(), token);
    }

    public Call<ActivateInfo> reactivate(String activateCode) {
        return checkApi.reactivate(DeviceUtils.getMacFromHardware(), activateCode, Constant.getCustom(), Constant.getAppId());
    }

    public Call<UpdateInfo> checkUpdateInfo() {
        // Asks for version data with the app id and the fixed apptype "tv".
        return checkApi.getversion(Constant.getAppId(), "tv");
    }

    /**
     * Each method maps its arguments onto the named query parameters of a GET path relative to the
     * base URL.
     */
    private interface CheckApi {
        @GET("activate?")
        Call<ActivateInfo> activate(@Query("mac") String mac, @Query("custom") String custom, @Query("appId") String appId, @Query("supplier") String supplier);

        @GET("reactivate?")
        Call<ActivateInfo> reactivate(@Query("mac") String mac, @Query("acode") String acode, @Query("custom") String custom, @Query("appId") String appId);

        @GET("getversion?")
        Call<UpdateInfo> getversion(@Query("app_id") String appId, @Query("apptype") String appType);

        @GET("activateNew?")
        Call<ActivateInfo> activateNew(@Query("mac") String mac, @Query("appId") String appId, @Query("token") String token);

    }
}
