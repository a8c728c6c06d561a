/*
 * Static helpers that read the device's network state from Android system services: which link is
 * up, the Wi-Fi name, a local IPv4 address, the MAC address and a rough download rate. Ethernet
 * takes priority over Wi-Fi in both the type check and the name lookup. The only shared state is
 * the three static fields used by the download-rate sampler, which each call reads and then
 * overwrites, so all callers share one sampling window.
 */
package com.synenia.castplay.dlna.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.synenia.castscreen.R;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {

    /**
     * Previous sample of the download-rate sampler: wall-clock time in ms, the last computed rate
     * in bytes per ms, and the total received byte count; all start at zero.
     */
    private static long m_lSysNetworkSpeedLastTs = 0L;
    private static float m_fSysNetowrkLastSpeed = 0;
    private static long m_lSystNetworkLastBytes = 0;

    /**
     * Returns 0 when neither Ethernet nor Wi-Fi is connected, 1 when Ethernet is connected (even
     * if Wi-Fi is connected too), and 2 when only Wi-Fi is connected.
     */
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ethernetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((ethernetInfo == null || !ethernetInfo.isConnected()) && (wifiInfo == null || !wifiInfo.isConnected())) {
            return 0;
        } else if (ethernetInfo != null && ethernetInfo.isConnected()) {
            return 1;
        } else if (wifiInfo != null && wifiInfo.isConnected()) {
            return 2;
        }
        return 0;
    }

    /**
     * A connected Ethernet link yields the Ethernet name resource; otherwise the SSID comes from
     * WifiManager, and both a disabled radio and an unknown SSID yield the not-connected string.
     */
    public static String getWifiName(Context context) {
        String name = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ethernetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Log.d("HYCGetWifiName", "getWifiName: "+wifiInfo);
        Log.d("HYCGetWifiName", "getWifiName: "+(wifiInfo != null && wifiInfo.isConnected()));
        if (ethernetInfo != null && ethernetInfo.isConnected()) {
            return context.getResources().getString(R.string.name_ethernet);
        } else {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                WifiInfo wifiInfo1 = wm.getConnectionInfo();
                name = wifiInfo1.getSSID();
                // Android reports this placeholder when the SSID is not available, so it is shown
                // as not connected rather than as a network name.
                if(name.equals("<unknown ssid>")){
                    name=context.getResources().getString(R.string.str_not_connect);
                }else {
                    name = removeDoubleQuotes(name);
                }
                return name;
            } else {
                return  context.getResources().getString(R.string.str_not_connect);
            }
        }
    }

    /**
     * Strips one pair of quotes only when both the first and last characters are '"': for
     * "\"Home\"" (6 chars), lengthMinusOne is 5 and substring(1, 5) gives "Home". Null is returned
     * as null, and strings of length 0 or 1 come back unchanged, so a lone quote is not cut.
     */
    private static String removeDoubleQuotes(String string) {
        if (string == null)
            return null;
        final int lengthMinusOne = string.length() - 1;
        if (lengthMinusOne < 1)
            return string;
        if (string.charAt(0) == '"' && string.charAt(lengthMinusOne) == '"') {
            string = string.substring(1, lengthMinusOne);
        }
        return string;
    }

    public static String getIp(Context context) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String ip = inetAddress.getHostAddress();
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "0.0.0.0";
    }

    public static String[] resolutionIP(String ipstr){
        return ipstr.split("\\.");
    }

    /**
     * The lowest byte becomes the first octet: 0x0100A8C0 gives 192.168.0.1. Masking each shifted
     * value with 0xFF keeps octets in 0 to 255 even when the sign bit is set.
     */
    public static String intIP2StringIP(int ip) {

        return (ip & 0xFF) + "." +

                ((ip >> 8) & 0xFF) + "." +

                ((ip >> 16) & 0xFF) + "." +

                (ip >> 24 & 0xFF);
    }

    /**
     * check connection of network.
     * @return true if network is available
     */
    public static boolean isNetworkConnected(Context context) {
        // True if any network of any type is in the CONNECTED state; a null manager or null list
        // gives false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != manager) {
            NetworkInfo[] networkinfos = manager.getAllNetworkInfo();
            if (null != networkinfos) {
                for (int i = 0; i < networkinfos.length; i++) {
                    if (networkinfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isWifiEnable(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        }
        return false;
    }

    public static void setWifiEnable(Context context, boolean isEnable) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(isEnable);
    }

    /**
     * The lock is already acquired when returned, so the caller owns it and must release it for
     * Wi-Fi multicast reception to stop.
     */
    public static WifiManager.MulticastLock getWifiMulticastLock(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock mLock = wifiManager.createMulticastLock("MediaRender");
        if (mLock != null) {
            mLock.acquire();
        }
        return mLock;
    }


    /**
     * Returns the Wi-Fi MAC unless it is null or the all-zero string; otherwise it runs "busybox
     * ifconfig" and reads the MAC that follows the first "HWaddr " in the output. Any exception
     * yields the all-zero string.
     */
    public static String getLocalMacAddress(Context context) {
        // Prefer the Wi-Fi MAC, otherwise parse the output of "busybox ifconfig"
        String mac = getWifiMacAddress(context);
        if (mac != null && !mac.equals("00:00:00:00:00:00")) {
            return mac;
        }
        mac = "00:00:00:00:00:00";

        String cmd = "busybox ifconfig";
        String str = "HWaddr ";
        try {
            Process pp = new ProcessBuilder(cmd.split(" ")).start();
            InputStream is = pp.getInputStream();
            byte[] buff = new byte[1024];
            StringBuilder stringBuilder = new StringBuilder();
            while (is.read(buff) > 0) {
                stringBuilder.append(new String(buff));
            }
            int index = stringBuilder.substring(0).indexOf(str);
            // Seventeen characters is the length of a colon-separated MAC such as
            // aa:bb:cc:dd:ee:ff. If fewer remain, substring throws and the catch returns the
            // all-zero string.
            if (index > 0) {
                index += str.length();
                mac = stringBuilder.substring(index).substring(0, 17);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "00:00:00:00:00:00";
        }
        return mac;
    }

    private static String getWifiMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * Returns the bytes received per millisecond since the previous call: 50,000 new bytes over
     * 500 ms gives 100.0. When time is 0 or negative, the previous rate is returned unchanged, but
     * the baseline is still moved forward.
     */
    public static float getSysNetworkDownloadSpeed() {

        long tmp_ts = System.currentTimeMillis();
        long bytes = TrafficStats.getTotalRxBytes();
        long time = tmp_ts - m_lSysNetworkSpeedLastTs;
        long tmp_bs = bytes - m_lSystNetworkLastBytes;
        if (time > 0)
            m_fSysNetowrkLastSpeed = tmp_bs * 1.0f / time;

        m_lSysNetworkSpeedLastTs = tmp_ts;
        m_lSystNetworkLastBytes = bytes;

        return m_fSysNetowrkLastSpeed;
    }

}
