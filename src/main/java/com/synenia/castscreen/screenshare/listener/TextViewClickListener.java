/*
 * Passes clicks to a TextView-typed callback, so attaching it to another view type throws
 * ClassCastException.
 */
package com.synenia.castscreen.screenshare.listener;

import android.view.View;
import android.widget.TextView;

public abstract class TextViewClickListener implements View.OnClickListener {
    @Override
    public void onClick(View textView) {
        onClick((TextView) textView);
    }

    public abstract void onClick(TextView textView);
}
