/*
 * Provides device helpers: a per-installation identifier and the local IPv4 address. The
 * identifier is a random UUID written without dashes to an INSTALLATION file in the app's files
 * directory and cached in a static field. It is then hashed with SHA-256 into uppercase hex and
 * can be wrapped in a JSON object. getLocalIpAddress tries interface-name prefixes in a fixed
 * order and returns the first usable non-loopback IPv4 address. getInterfaceIp records the
 * interface name for getLastInterfaceName.
 */
package com.huawei.connection.nearby;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NearFieldUtils {

    private static final String TAG = "NearFieldUtils";

    private static final String BROADCAST_ADDR = "255.255.255.255";

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Written by getInterfaceIp whenever it meets a non-loopback IPv4 address, before checking
     * whether that address is usable.
     */
    private static String lastInterfaceName = "";

    private static String cachedAddress = "";

    /**
     * Holds the raw installation ID read from the file. Empty means it has not been loaded yet or
     * reading failed, so the next call tries again.
     */
    private static String cachedUdid = "";

    private static NearFieldUtils instance;

    /**
     *
     * @return NearFieldUtils
     */
    public static synchronized NearFieldUtils getInstance() {
        if (instance == null) {
            instance = new NearFieldUtils();
        }
        return instance;
    }

    private static String readFileUtf8(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // The whole file is read into one buffer sized from its length.
            byte[] buffer = new byte[(int) raf.length()];
            raf.readFully(buffer);
            return new String(buffer, Charset.forName("UTF-8"));
        } finally {
            try {
                raf.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException, close fd failed");
            }
        }
    }

    private static String toHexString(byte[] bytes) {
        // Null, empty or odd-length input returns null. A SHA-256 digest is 32 bytes, so it
        // passes.
        if (bytes == null || bytes.length == 0 || bytes.length % 2 != 0) {
            return null;
        }

        int length = bytes.length;
        char[] spChars = new char[length * 2];

        for (int i = 0; i < length; i++) {
            int value = bytes[i];
            // The mask undoes sign extension. For example, byte -85 becomes 171, which gives 'A'
            // (171>>>4=10) and 'B' (171&15=11).
            value &= 0xFF;
            int j = i * 2;
            spChars[j] = HEX_CHARS[value >>> 4];
            spChars[j + 1] = HEX_CHARS[value & 15];
        }
        return new String(spChars);
    }

    private boolean hasPrefix(String inputString, String prefix) {
        int inputLength = inputString.length();
        int prefixLength = prefix.length();
        if (inputLength < prefixLength) {
            return false;
        }
        return inputString.startsWith(prefix);
    }

    /**
     *
     * @return lastInterfaceName
     */
    public static String getLastInterfaceName() {
        return lastInterfaceName;
    }

    /**
     * Returns an empty string for null input or a missing algorithm. Otherwise it returns 64
     * uppercase hex characters from the 32-byte digest.
     */
    private String hashSha256(String inputString) {
        if (inputString != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(inputString.getBytes(Charset.forName("UTF-8")));
                return toHexString(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "NoSuchAlgorithmException, get encryptedSN failed.");
            }
        }
        return "";
    }

    private static void writeRandomUuid(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            String uuid = UUID.randomUUID().toString();
            // Dashes are stripped, so the file holds the UUID's 32 hex characters.
            out.write(uuid.replace("-", "").getBytes(Charset.forName("UTF-8")));
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException, close out failed");
            }
        }
    }

    /**
     * Synchronized on the class, so two threads cannot both create the file. A null context
     * returns whatever is cached, which may be empty.
     */
    private static synchronized String getInstallationId(Context context) {
        if (context == null) {
            return cachedUdid;
        }

        if (!"".equals(cachedUdid)) {
            return cachedUdid;
        }
        File installation = new File(context.getFilesDir(), "INSTALLATION");
        try {
            // The file persists across runs, so the ID stays the same until the app's data is
            // cleared.
            if (!installation.exists()) {
                writeRandomUuid(installation);
            }
            // If an IOException occurs, cachedUdid stays empty and the next call retries.
            cachedUdid = readFileUtf8(installation);
        } catch (IOException e) {
            Log.e(TAG, "IOException, get uuid failed");
        }
        return cachedUdid;
    }

    /**
     *
     * @param context context
     * @return udidJson
     */
    public String getUdidJson(Context context) {
        String udid = getEncryptedUdid(context);
        // An empty ID is returned as-is rather than wrapped in JSON.
        if ("".equals(udid)) {
            return udid;
        }
        JSONObject udidjson = new JSONObject();
        try {
            udidjson.put("UDID", udid);
            return udidjson.toString();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException, get UDID failed.");
            return udid;
        }
    }

    /**
     *
     * @param interfaceName interfaceName
     * @return  ip
     */
    public String getInterfaceIp(String interfaceName) {
        try {
            Enumeration<NetworkInterface> enumerationNi = NetworkInterface.getNetworkInterfaces();
            if (enumerationNi == null) {
                Log.e(TAG, "enumerationNi is null");
                return "";
            }
            while (enumerationNi.hasMoreElements()) {
                NetworkInterface networkInterface = enumerationNi.nextElement();
                String ifName = networkInterface.getDisplayName();
                // An interface without a display name ends the whole search with an empty result.
                if (ifName == null) {
                    Log.e(TAG, "network interfaceName is null");
                    return "";
                }
                // "others" selects interfaces whose names start with neither eth nor wlan. Any
                // other value is treated as a name prefix, so "eth" matches both eth0 and eth1.
                if ("others".equals(interfaceName)) {
                    if (hasPrefix(ifName, "eth")) {
                        continue;
                    }
                    if (hasPrefix(ifName, "wlan")) {
                        continue;
                    }
                } else {
                    if (!hasPrefix(ifName, interfaceName))
                        continue;

                    Log.d(TAG, "to get " + ifName + " ip address");
                }
                Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                if (enumIpAddr == null) {
                    Log.e(TAG, "enumIpAddr is null");
                    return "";
                }
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first non-loopback IPv4 address on a matching interface wins, and IPv6
                    // addresses are skipped.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        lastInterfaceName = ifName;
                        Log.d(TAG, "get " + lastInterfaceName + " IP succeed.");
                        String ipAddr = inetAddress.getHostAddress();
                        // An empty or broadcast address is skipped, and the search moves on to the
                        // next address.
                        if (ipAddr == null || "".equals(ipAddr) || BROADCAST_ADDR.equals(ipAddr)) {
                            Log.e(TAG, "inet ipAddr is null");
                            continue;
                        }
                        return ipAddr;
                    }
                }
            }
        } catch (SocketException exp) {
            Log.e(TAG, "get" + interfaceName + " IP address failed");
        }
        return "";
    }

    /**
     *
     * @param context context
     * @return udid
     */
    public String getEncryptedUdid(Context context) {
        String udid = getInstallationId(context);
        if (udid == null) {
            Log.e(TAG, "udid is null");
            return "";
        }
        if ("".equals(udid)) {
            return udid;
        }
        // Callers receive the hash, not the raw installation ID.
        return hashSha256(udid);
    }

    /**
     *
     * @return ip
     */
    public String getLocalIpAddress() {
        // Exact names are tried before broader prefixes: eth0, wlan0, then any eth*, any wlan*,
        // then all other interfaces. Each attempt enumerates the interfaces again.
        String result = getInterfaceIp("eth0");
        if (!"".equals(result)) {
            return result;
        }
        result = getInterfaceIp("wlan0");
        if (!"".equals(result)) {
            return result;
        }
        result = getInterfaceIp("eth");
        if (!"".equals(result)) {
            return result;
        }
        result = getInterfaceIp("wlan");
        if (!"".equals(result)) {
            return result;
        }
        result = getInterfaceIp("others");
        if (!"".equals(result)) {
            return result;
        }
        Log.d(TAG, "get Ip Address failed.");
        return "";
    }
}
