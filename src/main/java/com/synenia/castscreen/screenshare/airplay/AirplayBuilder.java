/*
 * Picks the AirPlay receiver implementation from the supplier name stored in preferences:
 * "xindawn" gives the multi-channel receiver, "xindawn_single" the single-channel one, and "yocto"
 * its own receiver. Each returns that class's getInstance.
 */
package com.synenia.castscreen.screenshare.airplay;

import android.content.Context;
import android.util.Log;

import com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnReceiver;
import com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnSingleReceiver;
import com.synenia.castscreen.screenshare.airplay.yocto.YoctoReceiver;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

public class AirplayBuilder {

    public static AirPlayReceiver build(Context context) {

        PreferenceUtils preferenceUtils = PreferenceUtils.getInstance(context);
        Log.d("hjy", "build supplier: " + preferenceUtils.getAirPlaySupplier());

        switch (preferenceUtils.getAirPlaySupplier()) {

            case "xindawn":
                return XinDawnReceiver.getInstance(context); //多路投射模式，也就是我们常说的投射模式
            case "xindawn_single":
                return XinDawnSingleReceiver.getInstance(context);//单路模式

            case "yocto":
                return YoctoReceiver.getInstance(context);
            default:
                // An unrecognized supplier name yields null, so callers must check for it before
                // use.
                return null;
        }

    }
}
