/*
 * Relays renderer state broadcasts to the native layer: it accepts one action, reads a command
 * number from an int extra, picks the string extra that goes with that command and hands the pair
 * to PlatinumJniProxy.responseGenaEventProxy. Commands 256 to 259 carry duration, position,
 * playing state and volume; any other command, including the default 0 when the extra is absent,
 * is ignored.
 */
package com.synenia.castplay.dlna.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synenia.castplay.dlna.jni.PlatinumJniProxy;

public class MediaEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared without regard to case, so a sender using different capitals
        // still matches.
        if ("com.synenia.mydlna.tocontrolpointer.cmd.intent"
                .equalsIgnoreCase(intent.getAction())) {
            int cmd = intent.getIntExtra("get_dlna_renderer_tocontrolpointer.cmd", 0);
            String value;
            switch (cmd) {
                case 256:
                    value = intent
                            .getStringExtra("get_param_media_duration");
                    PlatinumJniProxy.responseGenaEventProxy(
                            256,
                            value, null);
                    break;
                case 257:
                    value = intent
                            .getStringExtra("get_param_media_position");
                    PlatinumJniProxy.responseGenaEventProxy(
                            257,
                            value, null);
                    break;
                case 258:
                    value = intent
                            .getStringExtra("get_param_media_playingstate");
                    PlatinumJniProxy.responseGenaEventProxy(
                            258,
                            value, null);

                    // a stopped player also reports its position as reset
                    if (value.equalsIgnoreCase("STOPPED")) {
                        // Sent after the state event, so the native side gets STOPPED first and
                        // then a position of 00:00:00 under command 257.
                        PlatinumJniProxy
                                .responseGenaEventProxy(
                                        257,
                                        "00:00:00", null);
                    }
                    break;
                case 259:
                    value = intent
                            .getStringExtra("get_param_media_volume");
                    PlatinumJniProxy.responseGenaEventProxy(
                            259,
                            value, null);
                    break;
                default:
                    break;
            }
        }
    }
}
