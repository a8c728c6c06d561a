/*
 * Process-wide settings store built on BasePreference: each setting has a key constant and a typed
 * getter and setter, with getters supplying defaults for unset keys. Some setters call
 * onPreferenceChange, which maps the key to a callback and invokes it on every registered
 * listener, synchronously on the caller's thread; the rest only store. The last known update info
 * is kept as a Gson JSON string under one key.
 */
package com.synenia.castscreen.screenshare.utils.preference;

import android.content.Context;

import com.google.gson.Gson;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.activate.UpdateInfo;

import java.util.ArrayList;
import java.util.List;

public class PreferenceUtils extends BasePreference {
    /**
     * These strings are the stored key names; renaming one makes previously saved values
     * unreachable.
     */
    private static final String lastVersionInfo = "versionInfo";
    private static final String airplayRunning = "airplayRunning";
    private static final String airplayActivated = "airplayActivated";
    private static final String dlnaRunning = "dlnaRunning";
    private static final String fullScreen = "full_screen";
    private static final String allowPrivacy = "allow_privacy";
    private static final String airPlaySupplier = "air_play_supplier";
    private static final String airPlayActivateCode = "air_play_activate_code";
    private static final String YoctoActivateUserdata = "yocto_activate_userdata";
    private static final String updateReminder = "update_reminder";
    private static final String airplayFullScreen = "airplay_full_screen";
    private static final String tvMode = "tv_mode";
    private static final String volume = "volume";
    private static final String ppt = "ppt";
    private static final String screenCodeSwitch = "screen_code_switch";
    private static final String screenCode = "screen_code";
    private static final String screenCodeFloating = "screen_code_floating";
    private static final String ball = "ball";
    private static final String thirdMode = "third_mode";
    private static final String controlBar = "control_bar";
    private static final String reverseControl = "reverse_control";
    private static final String deviceName = "deviceName";
    private static final String displayMode = "displayMode";
    private static final String screenCodeAlpha = "screen_code_alpha";

    private static final String wirelessPhotograph = "wirelessPhotograph";
    private static final String wirelessTalk = "wirelessTalk";
    private static final String mirrorSplitType = "mirrorSplitType";

    private volatile static PreferenceUtils instance;

    /**
     * Plain ArrayList with no locking; notification iterates it with a for-each loop, so listeners
     * should not be added or removed from inside a callback.
     */
    private List<IPreferenceCallback> preferenceCallbackList = new ArrayList<>();

    private PreferenceUtils(Context context) {
        super(context);
    }

    /**
     * Double-checked locking on the volatile instance; the first call creates it from the
     * application context.
     */
    public static PreferenceUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferenceUtils.class) {
                if (instance == null) {
                    instance = new PreferenceUtils(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Duplicates are filtered with List.contains, that is by equals, so registering the same
     * listener twice notifies it once.
     */
    public void addPreferenceChangeListener(IPreferenceCallback callback) {
        if (!preferenceCallbackList.contains(callback)) {
            preferenceCallbackList.add(callback);
        }
    }

    public void removePreferenceChangeListener(IPreferenceCallback callback) {
        preferenceCallbackList.remove(callback);
    }

    /**
     * Each listener receives the callback matching key; screenCode and screenCodeSwitch both map
     * to onScreenCodeChange, and keys with no case, such as the Yocto userdata key, notify nobody.
     * For ball, getBall is read after the write, and since apply has already updated memory it
     * reports the new value.
     */
    private void onPreferenceChange(String key) {
        for (IPreferenceCallback callback : preferenceCallbackList) {
            switch (key) {
                case airPlaySupplier:
                    callback.onAirPlaySupplierChanged();
                    break;
                case deviceName:
                    callback.onDeviceNameChange();
                    break;
                case screenCode:
                case screenCodeSwitch:
                    callback.onScreenCodeChange();
                    break;
                case wirelessPhotograph:
                    callback.onWirelessPhotographChange();
                    break;
                case wirelessTalk:
                    callback.onWirelessTalkChange();
                    break;
                case mirrorSplitType:
                    callback.onMirrorSplitTypeChange();
                    break;
                case ball:
                    callback.onMasterBallChange(getBall());
                    break;
                case airPlayActivateCode:
                    callback.onAirPlayActivate();
                    break;
                default:
                    break;
            }
        }
    }

    public void setAirPlaySupplier(String supplier) {
        setString(airPlaySupplier, supplier);
        onPreferenceChange(airPlaySupplier);
    }

    /**
     * Falls back to "ktc" when no supplier was ever stored.
     */
    public String getAirPlaySupplier() {
        String supplier = getString(airPlaySupplier);
        if (supplier == null) {
            return "ktc";
        }
        return supplier;
    }

    public void setAirPlayActivateCode(String activateCode) {
        setString(airPlayActivateCode, activateCode);
        onPreferenceChange(airPlayActivateCode);
    }

    public String getAirPlayActivateCode() {
        return getString(airPlayActivateCode);
    }
    /**
     * Calls onPreferenceChange, but this key has no case there, so no listener is notified.
     */
    public void setYoctoActivateUserdata(String activateCode) {
        setString(YoctoActivateUserdata, activateCode);
        onPreferenceChange(YoctoActivateUserdata);
    }

    public String getYoctoActivateUserdata() {
        return getString(YoctoActivateUserdata);
    }
    /**
     * The update reminder is stored without notifying listeners.
     */
    public void setUpdateReminder(boolean updateReminder1) {
        setBoolean(updateReminder, updateReminder1);

    }

    public boolean getUpdateReminder() {
        return getBoolean(updateReminder);
    }


    public void setScreenCode(String screenCode1) {
        setString(screenCode, screenCode1);
        onPreferenceChange(screenCode);
    }

    /**
     * An unset code reads as "000000".
     */
    public String getScreenCode() {
        String string = getString(screenCode);
        if (string == null) {
            return "000000";
        }
        return string;
    }

    /**
     * Notifies through the same onScreenCodeChange callback as setScreenCode.
     */
    public void setScreenCodeSwitch(boolean screenCodeSwitch1) {
        setBoolean(screenCodeSwitch, screenCodeSwitch1);
        onPreferenceChange(screenCodeSwitch);
    }

    public boolean getScreenCodeSwitch() {
        return getBoolean(screenCodeSwitch);
    }

    /**
     * Stored only; changing the floating flag raises no callback.
     */
    public void setScreenCodeFloating(boolean screenCodeFloating1) {
        setBoolean(screenCodeFloating, screenCodeFloating1);
    }

    public boolean getScreenCodeFloating() {
        return getBoolean(screenCodeFloating);
    }

    public void setAirplayFullScreen(boolean airplayFullScreen1) {
        setBoolean(airplayFullScreen, airplayFullScreen1);
    }

    public boolean getAirplayFullScreen() {
        return getBoolean(airplayFullScreen);
    }

    public void setTvMode(boolean tvMode1) {
        setBoolean(tvMode, tvMode1);
    }

    public boolean getTvMode() {
        return getBoolean(tvMode);
    }

    public void setVolume(boolean volume1) {
        setBoolean(volume, volume1);
    }

    /**
     * Volume, ppt and reverse control default to true when unset; every other boolean getter here
     * defaults to false.
     */
    public boolean getVolume() {
        return getBoolean(volume, true);
    }

    public void setPpt(boolean ppt1) {
        setBoolean(ppt, ppt1);
    }

    public boolean getPpt() {
        return getBoolean(ppt, true);
    }

    public void setBall(boolean ball1) {
        setBoolean(ball, ball1);
        onPreferenceChange(ball);
    }

    public boolean getBall() {
        return getBoolean(ball, false);
    }

    public void setThirdMode(boolean thirdMode1) {
        setBoolean(thirdMode, thirdMode1);
    }

    public boolean getThirdMode() {
        return getBoolean(thirdMode);
    }

    public void setControlBar(boolean controlBar1) {
        setBoolean(controlBar, controlBar1);
    }

    public boolean getControlBar() {
        return getBoolean(controlBar, false);
    }

    public void setReverseControl(boolean reverseControl1) {
        setBoolean(reverseControl, reverseControl1);
    }

    public boolean getReverseControl() {
        return getBoolean(reverseControl, true);
    }

    public void setDeviceName(String deviceName1) {
        setString(deviceName, deviceName1);
        onPreferenceChange(deviceName);
    }

    /**
     * Returns null when no name has been stored.
     */
    public String getDeviceName(Context context) {
        String name = getString(deviceName);
        return name;
    }

    public void setDisplayMode(int mode) {
        setInt(displayMode, mode);
    }

    /**
     * Zero, which is also what an unset key reads as, is mapped to 1, so setDisplayMode(0) reads
     * back as 1.
     */
    public int getDisplayMode() {
        int displayMode1 = getInt(displayMode);
        if (displayMode1 == 0) {
            displayMode1 = 1;
        }
        return displayMode1;
    }

    /**
     * Writes and notifies only on an actual change: if the stored value is already true,
     * setWirelessPhotograph(true) does nothing. setWirelessTalk and setMirrorSplitType follow the
     * same rule.
     */
    public void setWirelessPhotograph(boolean bln) {
        if (bln != getWirelessPhotograph()) {
            setBoolean(wirelessPhotograph, bln);
            onPreferenceChange(wirelessPhotograph);
        }
    }

    public boolean getWirelessPhotograph() {
        return getBoolean(wirelessPhotograph);
    }

    public void setWirelessTalk(boolean bln) {
        if (bln != getWirelessTalk()) {
            setBoolean(wirelessTalk, bln);
            onPreferenceChange(wirelessTalk);
        }
    }

    public boolean getWirelessTalk() {
        return getBoolean(wirelessTalk);
    }

    public void setMirrorSplitType(boolean bln) {

        if (bln != getMirrorSplitType()) {
            setBoolean(mirrorSplitType, bln);
            onPreferenceChange(mirrorSplitType);
        }
    }

    public boolean getMirrorSplitType() {
        return getBoolean(mirrorSplitType);
    }

    /**
     * Uses the stored update info only when it has a version; otherwise reports the installed
     * app's version from DeviceUtils. The check is on getVersion while the result is
     * getVersionName.
     */
    public String getLastVerName(Context context) {
        UpdateInfo info = getLastVersionInfo();
        if (info == null || info.getVersion() == null) {
            return DeviceUtils.getVerName(context);
        }
        return info.getVersionName();
    }

    /**
     * Parses the stored version string as a long, e.g. "42" gives 42; a non-numeric string makes
     * Long.parseLong throw NumberFormatException.
     */
    public long getLastVersionCode(Context context) {
        UpdateInfo info = getLastVersionInfo();
        if (info == null || info.getVersion() == null) {
            return DeviceUtils.getVerCode(context);
        }
        return Long.parseLong(info.getVersion());
    }

    /**
     * Serialises the whole UpdateInfo to JSON under one key; getLastVersionInfo reverses it with
     * Gson, returning null if nothing was saved.
     */
    public void setLastVersionInfo(UpdateInfo info) {
        setString(lastVersionInfo, new Gson().toJson(info));
    }

    public UpdateInfo getLastVersionInfo() {
        String json = getString(lastVersionInfo);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, UpdateInfo.class);
    }

    /**
     * The running and activated flags below are stored only and raise no callbacks.
     */
    public boolean getDlnaRunning() {
        return getBoolean(dlnaRunning);
    }

    public void setDlnaRunning(boolean bln) {
        setBoolean(dlnaRunning, bln);
    }

    public boolean getAirplayRunning() {
        return getBoolean(airplayRunning);
    }

    public void setAirplayRunning(boolean bln) {
        setBoolean(airplayRunning, bln);
    }

    public boolean getAirplayActivated() {
        return getBoolean(airplayActivated);
    }

    public void setAirplayActivated(boolean bln) {
        setBoolean(airplayActivated, bln);
    }

    /**
     * Writes the airplayFullScreen key, so setFullScreen/getFullScreen and
     * setAirplayFullScreen/getAirplayFullScreen share one stored value.
     */
    public void setFullScreen(boolean fullScreen1) {
        setBoolean(airplayFullScreen, fullScreen1);
    }

    public boolean getFullScreen() {
        return getBoolean(airplayFullScreen, false);
    }

    /**
     * Privacy consent reads as false, not allowed, until it is set.
     */
    public void setAllowPrivacy(boolean allowPrivacy1) {
        setBoolean(allowPrivacy, allowPrivacy1);
    }

    public boolean getAllowPrivacy() {
        return getBoolean(allowPrivacy, false);
    }

}
