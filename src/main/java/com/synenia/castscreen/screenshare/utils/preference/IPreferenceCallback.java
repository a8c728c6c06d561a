/*
 * Listener for setting changes raised by PreferenceUtils; every method has an empty default body,
 * so implementers override only what they need.
 */
package com.synenia.castscreen.screenshare.utils.preference;

public interface IPreferenceCallback {
    default void onDeviceNameChange() {
    }

    default void onScreenCodeChange() {
    }

    default void onAirPlaySupplierChanged() {
    }

    default void onWirelessTalkChange() {
    }

    default void onWirelessPhotographChange() {
    }

    default void onMirrorSplitTypeChange(){
    }
    default void onMasterBallChange(boolean isOn){
    }
    default void onAirPlayActivate(){
    }

}
