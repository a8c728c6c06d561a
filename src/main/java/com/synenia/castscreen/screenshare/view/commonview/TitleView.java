/*
 * Renders a title bar with a back control and a title text, taken from XML attributes or set
 * through setTextView. Clicking back finishes the hosting Activity.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

public class TitleView extends LinearLayout {

    private LinearLayout back;
    private TextView title;
    private LinearLayout screenView;
    private TextView screenName;

    public TitleView(Context context) {
        super(context);
        init(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.title_view, this, true);
        back = findViewById(R.id.title_img_back);
        title = findViewById(R.id.title_text_bar);
        // Not focusable, so key navigation skips the back control, but it still reacts to clicks.
        back.setFocusable(false);
        addListener(context);
        if (attrs != null) {
            // Styleable index 1 holds the title text, and index 0 holds a boolean that defaults to
            // false.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleView);
            String title = typedArray.getString(1);
            Boolean showScreenView = typedArray.getBoolean(0, false);

            this.title.setText(title);

            typedArray.recycle();
        }
    }


    public void setTextView(String text) {
        title.setText(text);
    }

    /**
     * Returns the stored device name as it is. Unlike SubheadView.getScreenName, it never
     * generates a name.
     */
    private String getScreenName() {
        PreferenceUtils preferenceUtils = PreferenceUtils.getInstance(getContext());
        return preferenceUtils.getDeviceName(getContext());
    }

    private void addListener(final Context mContext) {
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an Activity context can be finished. With any other context, such as a
                // wrapped one, the click does nothing.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        });
    }

    private void setScreenViewVisibility(boolean visibility) {
        // true makes the view VISIBLE. false makes it GONE, so it also gives up its layout space.
        int visibility1 = visibility ? VISIBLE : GONE;
        screenView.setVisibility(visibility1);
    }
}
