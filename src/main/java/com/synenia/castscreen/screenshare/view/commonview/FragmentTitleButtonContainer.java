/*
 * A row of FragmentTitleButton tabs that remembers the chosen tab: when the container itself gains
 * focus, it passes focus to the tab at focusedIndex. The tab list and starting index are filled in
 * a posted runnable, after the children have been added.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentTitleButtonContainer extends LinearLayout {
    private List<View> children;
    private int focusedIndex;

    public FragmentTitleButtonContainer(Context context) {
        super(context);
        init(context, null);
    }

    public FragmentTitleButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FragmentTitleButtonContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Focusable by key navigation only, so the container can take focus and forward it without
        // grabbing focus on touch.
        setFocusable(true);
        setFocusableInTouchMode(false);
        setClickable(false);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                Log.d("hjy", "b: " + b);
                // Before the posted runnable has run, children is null and nothing is forwarded.
                // focusedIndex must be below the tab count, or get throws.
                if (b) {
                    if (children != null && children.size() > 0) {
                        children.get(focusedIndex).requestFocus();
                    }
                }
            }
        });

        // Posting defers the scan until the child views are in place. Children that are not
        // FragmentTitleButton are skipped, so indices count tabs only.
        post(new Runnable() {
            @Override
            public void run() {
                children = new ArrayList<>();
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i) instanceof FragmentTitleButton) {
                        children.add(getChildAt(i));
                    }
                }

                // If a child already has focus, its position among the tabs is found by view id;
                // for example, focus on the third tab gives 2. If no child has focus the first tab
                // is used, and if the focused child is not a tab the index keeps its old value.
                View focusView = getFocusedChild();
                if (focusView != null) {
                    for (int i = 0; i < children.size(); i++) {
                        if (focusView.getId() == children.get(i).getId()) {
                            focusedIndex = i;
                        }
                    }
                } else {
                    focusedIndex = 0;
                }
            }
        });
    }

    /**
     * Sets which tab receives focus the next time the container gains it. There is no range check.
     */
    public void setFocusedIndex(int focusedIndex) {
        this.focusedIndex = focusedIndex;
    }
}
