/*
 * Stand-in for the host's screen-capture service behind MediaProjectionManager (system_server and the SystemUI
 * consent dialog), which Robolectric does not provide. createScreenCaptureIntent stays real: starting it is only
 * recorded, and whoever plays the user answers the request with RESULT_OK (consent) or RESULT_CANCELED (refusal).
 * getMediaProjection hands out a projection (ShadowMediaProjection) for a consent and null otherwise, as the platform
 * does.
 */
package com.synenia.castscreen.stubs.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    @RealObject
    private MediaProjectionManager realManager;

    /**
     * Any data passes; the platform takes the session binder from its extras.
     */
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        return new MediaProjection(context, null);
    }
}
