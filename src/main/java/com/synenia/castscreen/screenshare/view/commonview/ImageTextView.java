/*
 * An image plus text label from one layout. The image's size and margins come from XML attributes
 * read as dp values and converted to pixels, along with an optional background drawable and the
 * text. Two setters change the image and text later.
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

public class ImageTextView extends LinearLayout {
    private LinearLayout mContainer;
    private ImageView mImageView;
    private TextView mTextView;

    public ImageTextView(Context context) {
        super(context);
        init(context, null);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.image_text_view, this, true);
        mContainer = findViewById(R.id.image_text_container);
        mImageView = findViewById(R.id.common_item_image);
        mTextView = findViewById(R.id.common_item_text);
        if (attrs != null) {
            TypedArray addView = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView);
            // Styleable indices: 0 height, 1 bottom margin, 2 left margin, 3 width, 4 background,
            // 5 text. Sizes are read as plain integers, not dimensions, so without size attributes
            // the image is 200 wide by 400 tall in dp with no margins. A background id of 0 means
            // none is set.
            int background = addView.getResourceId(4, 0);
            String text = addView.getString(5);

            // 尺寸以dp为单位, 下面换算为px
            int height = addView.getInt(0, 400);
            int width = addView.getInt(3, 200);
            int bottomMargin = addView.getInt(1, 0);
            int leftMargin = addView.getInt(2, 0);

            // These new params replace the image's params from the layout file. Only the left and
            // bottom margins are set; top and right are 0.
            LayoutParams llpImage = new LayoutParams(DestinyUtil.dp2px(context, width), DestinyUtil.dp2px(context, height));
            llpImage.setMargins(DestinyUtil.dp2px(context, leftMargin), 0, 0, DestinyUtil.dp2px(context, bottomMargin));
            mImageView.setLayoutParams(llpImage);
            if (background != 0) {
                mImageView.setBackground(context.getDrawable(background));
            }
            mTextView.setText(text);
            // Releases the TypedArray, so it must come after every read from it.
            addView.recycle();
        }
    }

    /**
     * Changes only the image content; any background set from the attribute stays.
     */
    public void setImageView(int resId) {
        mImageView.setImageResource(resId);
    }

    public void setTextView(String text) {
        mTextView.setText(text);
    }
}
