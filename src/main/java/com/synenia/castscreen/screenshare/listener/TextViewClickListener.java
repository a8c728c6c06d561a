package com.synenia.castscreen.screenshare.listener;

import android.view.View;

public abstract class TextViewClickListener implements View.OnClickListener {
    @Override
    public void onClick(View textView) {
        onClick(textView);
    }
}
