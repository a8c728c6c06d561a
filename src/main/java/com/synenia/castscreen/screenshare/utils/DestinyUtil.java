package com.synenia.castscreen.screenshare.utils;

import android.content.Context;

/**
 * Density conversion for views that size themselves in code.
 */
public class DestinyUtil {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
