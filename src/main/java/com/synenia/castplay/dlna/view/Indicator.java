/*
 * Contract for a page indicator view: it supplies its view and layout params, receives the page
 * count and starting index, then follows the pager's scroll and selection callbacks.
 */
package com.synenia.castplay.dlna.view;

import android.view.View;
import android.widget.RelativeLayout;

public interface Indicator {

    View getView();

    RelativeLayout.LayoutParams getParams();

    void initIndicatorCount(int indicatorCount, int index);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageScrollStateChanged(int state);

    void onPageSelected(int position);

}
