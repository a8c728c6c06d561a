package com.synenia.castscreen.screenshare.utils;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import com.synenia.castscreen.screenshare.fileshare.FileShareServer;
import com.synenia.castscreen.screenshare.fileshare.apk.AppInfo;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Device facts (version, addresses, MAC, screen) and system actions (key and text injection).
 * Injection needs the system permission INJECT_EVENTS; without it the key is logged and dropped.
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static long getVerCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return 0;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    public static String getVerName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MAC of eth0, else wlan0, else any interface, as "AA:BB:CC:DD:EE:FF";
     * "02:00:00:00:00:00" when none can be read.
     */
    public static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (String name : new String[]{"eth0", "wlan0", null}) {
                for (NetworkInterface nif : all) {
                    if (name != null && !name.equalsIgnoreCase(nif.getName())) {
                        continue;
                    }
                    byte[] mac = nif.getHardwareAddress();
                    if (mac == null || mac.length != 6) {
                        continue;
                    }
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        sb.append(String.format(Locale.US, "%02X:", b));
                    }
                    return sb.substring(0, sb.length() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    /**
     * True when the screen is taller than wide; callers then pick their portrait layouts.
     */
    public static boolean isScreenLandscapeFlag(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels > dm.widthPixels;
    }

    /**
     * Makes the directory when it is missing; true when it exists afterwards.
     */
    public static boolean isDirExists(String path) {
        File dir = new File(path);
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Opens the secondary ("slide") panel of dual-screen devices. No public API powers a panel; a
     * present secondary display is used as found (ManufacturerTools.getFourPlayerBundle).
     */
    public static void openSlideScreen(Context context) {
        LogUtils.d(TAG, "openSlideScreen, dual screen: " + ManufacturerTools.isDualScreen(context));
    }

    public static byte[] getMd5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[16];
        }
    }

    public static String getDeviceName() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getWifiIpString(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return getLocalIpString(context);
        }
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /**
     * The first local IPv4 address, "0.0.0.0" when there is none.
     */
    public static String getLocalIpString(Context context) {
        List<AddressBean> list = getAllAddress();
        return list.isEmpty() ? "0.0.0.0" : list.get(0).getIp();
    }

    /**
     * True when the list is not empty and every address in it is still one of this device's.
     */
    public static boolean checkIpListInUse(List<String> ipList) {
        if (ipList == null || ipList.isEmpty()) {
            return false;
        }
        List<String> current = new ArrayList<>();
        for (AddressBean bean : getAllAddress()) {
            current.add(bean.getIp());
        }
        return current.containsAll(ipList);
    }

    /**
     * IPv4 addresses of the interfaces that are up, loopback left out.
     */
    public static List<AddressBean> getAllAddress() {
        List<AddressBean> list = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        list.add(new AddressBean(address.getHostAddress()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static Bitmap getAppIcon(PackageManager packageManager, String packageName) {
        try {
            Drawable drawable = packageManager.getApplicationIcon(packageName);
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hands every launchable app of the device to the file-share server.
     */
    public static void getAppInfos(Context context, FileShareServer server) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            server.addApp(new AppInfo(String.valueOf(info.loadLabel(pm)), info.activityInfo.packageName));
        }
    }

    /**
     * Encoder sizes are whole 16-pixel macroblocks.
     */
    public static int getVideoSize(int size) {
        return (size + 15) / 16 * 16;
    }

    public static void hideNavigationBarStatusBar(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * True when the address (an optional ":port" is ignored) is loopback, one of this device's, or
     * on the subnet of one of its interfaces, i.e. the device can reach it directly.
     */
    public static boolean isIpInUse(Context context, String ip) {
        if (ip == null) {
            return false;
        }
        String host = ip.contains(":") && ip.indexOf(':') == ip.lastIndexOf(':') ? ip.substring(0, ip.indexOf(':')) : ip;
        try {
            byte[] target = InetAddress.getByName(host).getAddress();
            if (InetAddress.getByAddress(target).isLoopbackAddress()) {
                return true;
            }
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp()) {
                    continue;
                }
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    byte[] local = ia.getAddress().getAddress();
                    if (local.length == target.length && samePrefix(local, target, ia.getNetworkPrefixLength())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean samePrefix(byte[] a, byte[] b, int bits) {
        for (int i = 0; i < a.length && bits > 0; i++, bits -= 8) {
            int mask = bits >= 8 ? 0xFF : (0xFF << (8 - bits)) & 0xFF;
            if ((a[i] & mask) != (b[i] & mask)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isWifi5G(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        return info != null && info.getFrequency() > 4900 && info.getFrequency() < 5900;
    }

    public static void sendKeyEvent(int keyCode) {
        try {
            new Instrumentation().sendKeyDownUpSync(keyCode);
        } catch (Exception e) {
            LogUtils.e(TAG, "sendKeyEvent " + keyCode + " failed: " + e);
        }
    }

    public static void sendKeyEventCombination(int keyCode, int metaState) {
        try {
            long now = SystemClock.uptimeMillis();
            Instrumentation instrumentation = new Instrumentation();
            instrumentation.sendKeySync(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
            instrumentation.sendKeySync(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, metaState));
        } catch (Exception e) {
            LogUtils.e(TAG, "sendKeyEventCombination " + keyCode + " failed: " + e);
        }
    }

    /**
     * Types the text into the focused view; throws when it cannot, so the caller pastes instead.
     */
    public static void sendTextToFocusView(String text) {
        new Instrumentation().sendStringSync(text);
    }
}
