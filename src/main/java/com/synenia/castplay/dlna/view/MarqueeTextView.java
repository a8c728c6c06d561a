/*
 * TextView that always reports itself as focused and selected, which TextView's marquee
 * ellipsizing checks, so scrolling text keeps moving without real focus. Focus-loss events from
 * the view and the window are dropped before they reach TextView, while focus gains pass through.
 */
package com.synenia.castplay.dlna.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        super(context);
    }
    public MarqueeTextView(Context context, AttributeSet attrs){
        super(context,attrs);
    }
    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public boolean isSelected(){
        return true;
    }
}
