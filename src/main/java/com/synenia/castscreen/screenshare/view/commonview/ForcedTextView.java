/*
 * A TextView subclass with no added behavior: all four constructors pass their arguments straight
 * to TextView, so it can be used in layouts wherever a TextView can.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ForcedTextView extends TextView {
    public ForcedTextView(Context context) {
        super(context);
    }

    public ForcedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForcedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ForcedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
