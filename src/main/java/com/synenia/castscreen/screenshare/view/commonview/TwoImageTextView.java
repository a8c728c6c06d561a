/*
 * Lays out two images and a caption, sized from XML attributes. init inflates the layout and, only
 * when attributes are given, builds new layout params for both images and the text. Without
 * attributes, the sizes from the layout file stay. The setters then swap image resources or text
 * at run time without touching the sizes.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.DestinyUtil;

public class TwoImageTextView extends LinearLayout {
    private ImageView firstImageView;
    private ImageView secondImageView;
    private LinearLayout mContainer;
    private TextView mTextView;

    public TwoImageTextView(Context context) {
        super(context);
        init(context, null);
    }

    public TwoImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TwoImageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public TwoImageTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.two_image_text_view, this, true);

        mContainer = findViewById(R.id.two_image_text_container);
        firstImageView = findViewById(R.id.first_common_item_image);
        secondImageView = findViewById(R.id.second_common_item_image);
        mTextView = findViewById(R.id.two_common_item_text);
        // Styleable indices: 0 and 1 are the image resources, 2 is the text top margin, 3 the
        // height, 4 the caption, 5 the right margin of the first image, and 6 the width.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TwoImageTextView);
            int firstImageResId = typedArray.getResourceId(0, 0);
            int secondImageResId = typedArray.getResourceId(1, 0);
            // Numeric values are read as plain integers and passed through DestinyUtil.dp2px
            // before use. The defaults are 400 high, 200 wide, a text top margin of 20 and a right
            // margin of 100, so with no size attributes set each image gets 200 by 400 before
            // conversion.
            int containerHeight = typedArray.getInt(3, 400);
            int containerWidth = typedArray.getInt(6, 200);
            int textMarginTop = typedArray.getInt(2, 20);
            int firstImageMarginRight = typedArray.getInt(5, 100);
            String mCommonText = typedArray.getString(4);

            // Both images get the same width and height. Only the first image gets a right margin.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DestinyUtil.dp2px(context, containerWidth), DestinyUtil.dp2px(context, containerHeight));
            layoutParams.setMargins(0,0,DestinyUtil.dp2px(context, firstImageMarginRight),0);
            firstImageView.setLayoutParams(layoutParams);
            firstImageView.setImageResource(firstImageResId);

            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(DestinyUtil.dp2px(context, containerWidth), DestinyUtil.dp2px(context, containerHeight));
            secondImageView.setLayoutParams(layoutParams1);
            secondImageView.setImageResource(secondImageResId);

            // The caption keeps its wrap-content size, and only its top margin comes from the
            // attributes.
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams2.setMargins(0, DestinyUtil.dp2px(context, textMarginTop), 0, 0);
            mTextView.setLayoutParams(layoutParams2);
            mTextView.setText(mCommonText);
            // Recycled after all reads, since a TypedArray must not be used once it has been
            // recycled.
            typedArray.recycle();
        }
    }

    public void setFirstImageView(int firstImageResId) {
        firstImageView.setImageResource(firstImageResId);
    }

    public void setSecondImageView(int secondImageResId) {
        secondImageView.setImageResource(secondImageResId);
    }

    public void setTextView(String text) {
        mTextView.setText(text);
    }
}
