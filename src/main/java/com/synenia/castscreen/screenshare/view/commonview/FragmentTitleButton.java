/*
 * A focusable tab title that inflates a text-plus-underline layout and takes its title from an XML
 * attribute. While focused, the root, text and underline are all marked selected, so their state
 * drawables highlight the current tab.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenia.castscreen.R;

public class FragmentTitleButton extends LinearLayout {
    private View mRoot;
    private TextView mTvTitle;
    private ImageView mIvUnderline;
    private Context mContext;

    public FragmentTitleButton(Context context) {
        super(context);
        init(context, null);
    }

    public FragmentTitleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FragmentTitleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        mRoot = LayoutInflater.from(context).inflate(R.layout.view_btn_fragment_title, this, true);
        mTvTitle = mRoot.findViewById(R.id.tv_title);
        mIvUnderline = mRoot.findViewById(R.id.iv_underline);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        // FOCUS_BLOCK_DESCENDANTS keeps focus on the button rather than its inner views, so the
        // text and underline change only through setSelect.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (attrs != null) {
            // Styleable index 0 is the title, and a missing attribute gives null text.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FragmentTitleButton);
            String title = typedArray.getString(0);
            mTvTitle.setText(title);
        }
        // inflate with attachToRoot true returns this view itself, so this listener fires on the
        // button's own focus changes and drives the selected state.
        mRoot.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setSelect(hasFocus);
            }
        });
    }

    /**
     * Can also be called from outside to mark a tab selected without focus. It does nothing while
     * mRoot is not yet set.
     */
    public void setSelect(boolean isSelect) {
        if (mRoot != null) {
            mRoot.setSelected(isSelect);
            mTvTitle.setSelected(isSelect);
            mIvUnderline.setSelected(isSelect);
        }
    }

}
