package com.synenia.castscreen.screenshare.player.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog of the player window's back handling; FourPlayerActivity only keeps a field of this type.
 */
public class BackDialog extends Dialog {

    /**
     * Plain Dialog on the given context; nothing is added here.
     */
    public BackDialog(Context context) {
        super(context);
    }
}
