/*
 * Checks that a TextViewClickListener set as a plain click listener passes performClick through to
 * onClick(TextView) with the same view, under Robolectric with a bare Application.
 */
package com.synenia.castscreen.screenshare.listener;

import static org.junit.Assert.assertSame;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextViewClickListenerTest {
    @Test
    public void aClickReachesTheTextViewHandler() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener store the view it received.
        TextView[] clicked = new TextView[1];
        view.setOnClickListener(new TextViewClickListener() {
            @Override
            public void onClick(TextView textView) {
                clicked[0] = textView;
            }
        });
        view.performClick();
        assertSame(view, clicked[0]);
    }
}
