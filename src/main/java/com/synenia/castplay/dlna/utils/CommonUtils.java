/*
 * Stateless static helpers for storage paths, device naming, a persisted random device id, time
 * formatting, parsing of seek targets such as "REL_TIME=00:01:30", aspect-fit video sizing,
 * running-service lookup and decoding of numeric character entities. parseSeekTime hands the value
 * after "=" to convertSeekRelTimeToMs, which checks every field with isNumeric before parsing it.
 * Both getFitSize overloads read the display size through getScreenWidth and getScreenHeight and
 * return a ViewSize. The only state kept is the id that create12BitUUID stores in
 * SharedPreferences.
 */
package com.synenia.castplay.dlna.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;
import com.synenia.kmediaplayer.AbstractVideoPlayer;

import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    public static boolean hasSDCard() {
        // True only for the exact MEDIA_MOUNTED state, so a read-only mount counts as no card.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static void setDeviceName(String newName){
    }


    // 获取存储卡的根目录
    public static String getRootFilePath() {
        // Both branches end the path with "/", so callers can append a file name directly.
        if (hasSDCard()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/";
        } else {
            return Environment.getDataDirectory().getAbsolutePath() + "/data/";
        }
    }

    public static String getDeviceName(Context ctx) {
        String deviceName = PreferenceUtils.getInstance(ctx).getDeviceName(ctx);
        // A null preference value falls back to the default name from resources.
        if (deviceName == null) {
            deviceName = ctx.getResources().getString(
                    R.string.default_device_name);
        }
        return deviceName;
    }

    public static String create12BitUUID(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("spn", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        // The empty default means no id has been stored yet; once one is saved, later calls return
        // it unchanged.
        if (uuid.equals("")) {
            Random r = new Random();
            for (int i = 0; i < 12; i++) {
                // Twelve random decimal digits plus "-dmr", for example "483920175634-dmr".
                uuid += r.nextInt(10);
            }
            uuid += "-dmr";

            SharedPreferences.Editor e = sp.edit();
            e.putString("uuid", uuid);
            e.apply();
        }
        return uuid;
    }

    // 将毫秒数转换成播放时间能识别的字符串
    public static String formatTimeFromMSInt(int ms) {
        String hour = "00";
        String minute = "00";
        String second = "00";
        // Worked example: 3,725,000 ms gives 1 hour with 125,000 left, then 2 minutes with 5,000
        // left, then 5 seconds, so "01:02:05"; leftover milliseconds under a second are dropped.
        if (ms >= 1000 * 60 * 60) {
            int KeyH = ms / (1000 * 60 * 60);
            hour = formatHunToStr(KeyH);
            ms = ms - (KeyH * 1000 * 60 * 60);
        }

        if (ms >= 1000 * 60) {
            int KeyH = ms / (1000 * 60);
            minute = formatHunToStr(KeyH);
            ms = ms - (KeyH * 1000 * 60);
        }

        if (ms >= 1000) {
            int key = ms / 1000;
            second = formatHunToStr(key);
        }
        return hour + ":" + minute + ":" + second;
    }

    // 格式化时间，为00格式
    private static String formatHunToStr(int toStr) {
        // Only the last two digits are kept, so 7 becomes "07" and 123 becomes "23".
        int KeyH = toStr % 100;
        String toS = (KeyH > 9) ? (KeyH + "") : ("0" + KeyH);
        return toS;
    }

    public static String formatTime(long duration) {
        int totalSeconds = (int) (duration / 1000);
        int second = totalSeconds % 60;
        int minute = (totalSeconds / 60);
        String stringTime = "";
        // Hours are shown only from 60 minutes up: 3,725,000 ms gives 62 minutes, which becomes
        // "01:02:05", while 125,000 ms gives "02:05".
        if (minute >= 60) {
            int hour = minute / 60;
            minute = minute % 60;
            stringTime = String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            stringTime = String.format("%02d:%02d", minute, second);
        }
        return stringTime;
    }

    public static ViewSize getFitSize(Context context, MediaPlayer mp) {
        int mVideoWidth = mp.getVideoWidth();
        int mVideoHeight = mp.getVideoHeight();
        double rateScale = mVideoWidth * 1.0 / mVideoHeight;
        int screenWidth = CommonUtils.getScreenWidth(context);
        int screenHeight = CommonUtils.getScreenHeight(context);
        double rate = 1.0;
        // The video is scaled to fill the screen along whichever side runs out first. For example,
        // a 1920x1080 video on a 1080x1920 screen has the wider ratio (1.78 against 0.5625), so
        // rate is 1080/1920 and the result is 1080x607.
        if (rateScale > (screenWidth * 1.0 / screenHeight)) {
            rate = screenWidth * 1.0 / mVideoWidth;
        } else {
            rate = screenHeight * 1.0 / mVideoHeight;
        }

        ViewSize vs = new ViewSize();
        vs.width = (int) (mVideoWidth * rate);
        vs.height = (int) (mVideoHeight * rate);
        return vs;
    }
    /**
     * Same fitting rule as the MediaPlayer overload, with the dimensions read from an
     * AbstractVideoPlayer.
     */
    public static ViewSize getFitSize(Context context, AbstractVideoPlayer mp) {
        int mVideoWidth = mp.getVideoWidth();
        int mVideoHeight = mp.getVideoHeight();
        double rateScale = mVideoWidth * 1.0 / mVideoHeight;
        int screenWidth = CommonUtils.getScreenWidth(context);
        int screenHeight = CommonUtils.getScreenHeight(context);
        double rate = 1.0;
        if (rateScale > (screenWidth * 1.0 / screenHeight)) {
            rate = screenWidth * 1.0 / mVideoWidth;
        } else {
            rate = screenHeight * 1.0 / mVideoHeight;
        }

        ViewSize vs = new ViewSize();
        vs.width = (int) (mVideoWidth * rate);
        vs.height = (int) (mVideoHeight * rate);
        return vs;
    }

    /**
     * Holds the fitted size; both fields stay 0 until getFitSize sets them.
     */
    static public class ViewSize {
        public int width = 0;
        public int height = 0;
    }

    public static int getScreenWidth(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getHeight();
    }

    // 解析跳转时间，以int表示，ms为单位
    public static int parseSeekTime(String target) throws Exception {
        int time = 0;
        String[] field = target.split("=");
        // Input without exactly one "=" yields 0 rather than an error.
        if (2 != field.length) {
            return 0;
        }

        String timeMod = field[0];
        String timeValue = field[1];
        // Only the REL_TIME mode is converted; any other mode name returns 0.
        if ("REL_TIME".equals(timeMod)) {
            time = convertSeekRelTimeToMs(timeValue);
        }
        return time;
    }

    // 将这种格式00:00:00的字符串转换成int的ms值
    // 目前传入的参数有可能为这样的 00:00:00.00
    public static int convertSeekRelTimeToMs(String seekRelTime) {
        String[] field = seekRelTime.split(":");
        // Anything other than exactly three colon-separated parts gives 0, as does any non-numeric
        // field below.
        if (3 != field.length) {
            return 0;
        }

        int hour = 0;
        int minute = 0;
        int second = 0;
        int msecond = 0;

        if (!isNumeric(field[0])) {
            return 0;
        }
        hour = Integer.parseInt(field[0]);

        if (!isNumeric(field[1])) {
            return 0;
        }
        minute = Integer.parseInt(field[1]);

        String[] f = field[2].split("\\.");

        // The fraction digits are added as a raw millisecond count, so "00:01:02.5" gives 62,005
        // and "00:01:02.500" gives 62,500.
        if (2 == f.length) {
            if (!isNumeric(f[0])) {
                return 0;
            }
            second = Integer.parseInt(f[0]);
            if (!isNumeric(f[1])) {
                return 0;
            }
            msecond = Integer.parseInt(f[1]);
        } else if (1 == f.length) {
            if (!isNumeric(f[0])) {
                return 0;
            }
            second = Integer.parseInt(f[0]);
        }

        int retMs = hour * 3600 * 1000 + minute * 60 * 1000 + second * 1000 + msecond;
        return retMs;
    }

    // 判断字符串是否非空且全为数字
    public static boolean isNumeric(String str) {
        // The explicit empty check is needed because "[0-9]*" matches an empty string.
        if ("".equals(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    // 判断某个服务是否已在运行
    public static boolean isServiceRunning(Context mContext, String serviceclassname) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 40 running services reported are compared by class name; an empty or null
        // list means not running.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(40);
        if (!(serviceList != null && serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            String name = serviceList.get(i).service.getClassName();
            Log.d("CommonUtils","name: " + name);
            if (name.equals(serviceclassname)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    // 将&#25991;&#20214;&#22841;，&#23456;&#20048;&#21517;，&#26377;&#25439;&#19979;&#36733;.mp3这样的东西变成中文
    public static String WebUnicodeToString(String unicode) {
        int len = unicode.length();

        // The pattern also matches a-f and A-F letters, but the digits are later parsed as
        // decimal, so an entity containing such letters makes Integer.parseInt throw
        // NumberFormatException.
        Pattern p = Pattern.compile("&#[a-f0-9A-F]{1,5};");
        Matcher m = p.matcher(unicode);

        StringBuilder retString = new StringBuilder();
        int start = 0;
        while (m.find()) {
            String intStr = m.group();
            // Strips the leading "&#" and the trailing ";", leaving only the digits.
            String chacString = intStr.substring(2, intStr.length() - 1);

            // Each entity's digits are parsed as a decimal code point, so "&#25991;" becomes the
            // single char 25991; a value above 65535 is narrowed by the char cast.
            int charNum = Integer.parseInt(chacString);
            String targetString = "" + (char) charNum;

            int ch = m.start();
            // Copies the plain text between the previous entity and this one before appending the
            // decoded char.
            retString.append(unicode.substring(start, ch));
            retString.append(targetString);
            start = ch + intStr.length();
        }
        // Appends whatever follows the last entity; with no entities at all, this returns the
        // whole input.
        retString.append(unicode.substring(start, len));
        return retString.toString();
    };
}
