/*
 * Holds the screen-casting app's shared constants: customer and device keys, message and dialog
 * type codes, request codes, service base addresses and intent and package strings. A few static
 * getters return fixed choices from these constants. getCustom() feeds needKShare() and
 * needHwCast(), so changing its return value changes both flags together. convertIpToClientId
 * turns a peer's "ip:port" text into a numeric client id. The class keeps no mutable state.
 */
package com.synenia.castscreen.screenshare.utils;

import com.synenia.castscreen.screenshare.player.ClientMode;

public class Constant {
    //是不是tv  还是手机
    public static final String currentDeviceType = "tv";

    public static final int TYPE_INFO = 1000;
    public static final int TYPE_SWITCH = 1001;
    /**
     * Start-failure reasons are 0 and 1, not in the 1000s, so they live in a separate range from
     * the TYPE_ codes above.
     */
    public static final int TV_SCREEN_FAIL_OTHER = 0;//其他原因导致的启动失败
    public static final int TV_SCREEN_FAIL_OCCUPY = 1;

    // 内容提供商
    public static final String CUSTOM_KTC = "ktc";
    public static final String CUSTOM_KTCPLAY = "KTCPlay";
    public static final String CUSTOM_MPANEL = "MPanel";
    public static final String CUSTOM_HROION = "horion";
    public static final String CUSTOM_SHANGYONG = "shangyong";

    // 内容提供商，不同的设备
    public static final String DEVICE_COMMON_HORION = "horion";
    public static final String DEVICE_COMMON_KTC = "ktc";
    public static final String DEVICE_COMMON_RK = "rk";
    public static final String DEVICE_COMMON_SHANGYONG = "shangyong";

    public static final String DEVICE_ID_RK3399 = "3399";
    public static final String DEVICE_ID_9256 = "9256";
    public static final String DEVICE_ID_8386 = "8386";
    public static final String DEVICE_ID_9950 = "9950";

    //airPlay投屏默认支持的投屏软件
    public static final String AIRPLAY_SUPPLIER_KTC = CUSTOM_KTC;
    public static final String AIRPLAY_SUPPLIER_XINDAWN = "xindawn";
    public static final String AIRPLAY_SUPPLIER_XINDAWN_SINGLE = "xindawn_single";
    public static final String AIRPLAY_SUPPLIER_YOCTO = "yocto";

    /**
     * Always returns the MPanel key, which makes needKShare() true and needHwCast() false with the
     * code as it stands.
     */
    public static String getCustom() {
        return CUSTOM_MPANEL;
    }

    //默认AppId
    public static final String APP_ID = "APP_ID_KTCPLAY_3399_PLACEHOLDER";
    public static final String APP_ID_MPANEL_3399 = "APP_ID_MPANEL_3399_PLACEHOLDER";
    public static final String APP_ID_KTCPLAY_3399 = "APP_ID_KTCPLAY_3399_PLACEHOLDER";
    public static final String APP_ID_MPANEL_9256 = "APP_ID_MPANEL_9256_PLACEHOLDER";

    /**
     * Returns the MPanel 3399 id rather than APP_ID, so the field named as the default is not what
     * this getter yields.
     */
    public static String getAppId() {
        return APP_ID_MPANEL_3399;
    }

    /**
     * Resolves to the same string as CUSTOM_KTC, "ktc", through AIRPLAY_SUPPLIER_KTC.
     */
    public static String getAirPlaySupplier() {
        return AIRPLAY_SUPPLIER_KTC;
    }

    //airplay启动的默认路径
    public static String getAirPlayDir() {
        // The path has no leading slash, so callers receive it exactly as this relative string.
        return "sdcard/Android/data/";
    }



    /**
     * 是否是外网版本
     */
    public static boolean needKShare() {
        // A String switch compares with equals and is case-sensitive, so "KTCPlay" and "ktc" are
        // separate keys. CUSTOM_HROION has the same value, "horion", as DEVICE_COMMON_HORION.
        switch (getCustom()) {
            case CUSTOM_HROION:
            case CUSTOM_MPANEL:
            case CUSTOM_SHANGYONG:
                return true;
            // The KTC keys fall through into default on purpose; any unlisted key also yields
            // false.
            case CUSTOM_KTC:
            case CUSTOM_KTCPLAY:
            default:
                return false;

        }
    }

    public static boolean needHwCast() {
        // With getCustom() returning "MPanel", control reaches default and returns false. Horion
        // and both KTC keys return true.
        switch (getCustom()) {
            case CUSTOM_HROION:
            case CUSTOM_KTC:
            case CUSTOM_KTCPLAY:
                return true;
            default:
                return false;
        }
    }


    public static final boolean isOpenTvVoice = false;

    public static final int DIALOG_TYPE_DEVICE = 4000;
    public static final int DIALOG_TYPE_MULTI_SCREEN = 4001;

    public static boolean isAndroidOrIos(ClientMode clientMode) {
        // Returns false for null and for every mode other than the two named here.
        return clientMode != null && (clientMode == ClientMode.Android_Phone || clientMode == ClientMode.IOS);
    }

    // 去掉端口后把ip中的点去掉，转成数字作为clientId，无法转换时返回0
    public static long convertIpToClientId(String ip) {
        // Null or empty input skips the parsing and ends in the 0L return below.
        if (ip != null && ip.length() > 0) {
            int portIndex = ip.lastIndexOf(':');
            String address = ip.substring(0, portIndex == -1 ? ip.length() : portIndex);
            try {
                return Long.parseLong(address.replace(".", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // 0 serves as the single "could not convert" result for empty, null and unparsable input
        // alike.
        return 0L;
    }

    //信息，例如设备，版本
    public static final int INFO_VERSION = 2000;
    public static final int INFO_ACTIVATION = 2001;
    public static final int INFO_DEVICE = 2002;
    public static final int INFO_SCREEN_CODE = 2003;
    public static final int INFO_DISPLAY_MODE = 2004;
    public static final int INFO_ACTIVATION_STATE = 2005;

    //激活码
    public static final int INFO_ACTIVATION_CODE = 2006;

    //MAC地址
    public static final int INFO_MAC_ADDRESS = 2007;

    //switch
    public static final int SWITCH_TV_MODE = 3000;
    public static final int SWITCH_VOLUME = 3002;
    public static final int SWITCH_PPT = 3003;
    public static final int SWITCH_BALL = 3004;
    public static final int SWITCH_THIRD_MODE = 3005;
    public static final int SWITCH_AIRPLAY_FULL_SCREEN = 3001;
    public static final int SWITCH_CONTROL_BAR = 3006;
    public static final int SWITCH_REVERSE_CONTROL = 3007;
    //控制投屏窗口全屏还是正常的
    public static final int SWITCH_FULL_SCREEN = 3008;

    //文件传输、文件下载
    public static final int TYPE_VIDEO = 3000;
    public static final int TYPE_AUDIO = 3001;
    public static final int TYPE_PHOTO = 3002;
    public static final int TYPE_MIRROR = 3003;
    public static final int TYPE_FILE = 3004;
    public static final int TYPE_SAVE = 3005;

    public static final int REQUEST_CODE_SCREEN_RECORD = 5001;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 5002;
    //系统更新，安装应用、系统
    public static final int REQUEST_CODE_CHECK_INSTALL_LIMIT = 5003;

    /**
     * Holds four INFO_ codes in this fixed order; INFO_ACTIVATION, INFO_DEVICE, INFO_SCREEN_CODE
     * and INFO_DISPLAY_MODE are not included.
     */
    public static final int[] INFO_LIST = new int[]{INFO_VERSION, INFO_ACTIVATION_STATE, INFO_ACTIVATION_CODE, INFO_MAC_ADDRESS};
    /**
     * Holds a single entry, the full-screen switch.
     */
    public static final int[] SWITCH_LIST = new int[]{SWITCH_FULL_SCREEN};

    /**
     * Each value equals the number in its name (1, 2 or 4).
     */
    public static final int DISPLAY_MODE_ONE = 1;
    public static final int DISPLAY_MODE_TWO = 2;
    public static final int DISPLAY_MODE_FOUR = 4;

    public static final String ACTION_CHANGE_DEVICE_NAME = "kgzn.intent.action.DEVICE_NAME_CHANGE";

    //最大允许输入的字符数量
    public static final int MAX_LENGTH_NAME = 15;
    //投屏码的最大长度
    public static final int MAX_LENGTH_SCREENCODE = 6;

    public static final String SCREEN_CODE = "screenCode";
    //网络名称映射ip的正式地址
    public static final String BASE_URL_API = "https://cast-service.example/tongping/";
    //网络名称映射ip的测试地址
    public static final String BASE_URL_API_TEST = "http://192.168.1.8:8077/tongping/";
    public static final String TV_SCREEN = "tvScreen";
    public static final String TV_SCREEN_CLIENT = "tvScreenClient";
    public static final String TV_SCREEN_DATA = "tvScreenData";

    //包名
    public static final String MIRACAST_PKG = "com.rockchip.wfd";
    //service
    public static final String MIRACAST_CLASS = "com.rockchip.wfd.WifiDisplayService";
    //intent
    public static final String MIRACAST_INTENT = "com.rockchip.wfd.service";

    /**
     * Despite the name, the value is the colon-separated all-ones hardware address format, not an
     * IP.
     */
    public static final String FILTER_IP = "FF:FF:FF:FF:FF:FF";

    /**
     * The IPv4 unspecified address is used as the fallback value.
     */
    public static final String DEFAULT_IP = "0.0.0.0";
    public static final String SWITCH_SCREENCAST = "switch_screencast";

    //激活码盐
    public static final String ENCRYPT_SALT = "ENCRYPT_SALT_PLACEHOLDER";

    /**
     * Returns the production base, never BASE_URL_API_TEST.
     */
    public static String getBaseUrl() {
        return BASE_URL_API;
    }

    /**
     * 悬浮窗
     */
    public static final String FLOATING_OPEN = "floatingOpen";
    public static final String FLOATING_CHANGE = "floatingChange";


    public static final String EXCLUDE_QQ_MUSIC = "TMEMediaCache";
    public static final String QQ_MUSIC_LIVE_START = "RTDATA://";


}
