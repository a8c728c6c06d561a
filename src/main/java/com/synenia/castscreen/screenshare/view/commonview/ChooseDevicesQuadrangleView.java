/*
 * A focusable tile that inflates an image-and-label layout and fills it from XML attributes. On
 * focus change it swaps the inner background between focused and normal drawables and animates the
 * whole tile's scale. Touch events are logged but not consumed, so the normal click handling still
 * runs.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.LogUtils;

public class ChooseDevicesQuadrangleView extends LinearLayout implements View.OnTouchListener {
    private String TAG = "hyc";
    private TextView deviceName;
    private ImageView deviceImage;
    private Context mContext;
    private LinearLayout deviceView;
    public static final float SCALE_RESUCE_VALUE = .9f;

    public ChooseDevicesQuadrangleView(Context context) {
        super(context);
        init(context, null);
    }

    public ChooseDevicesQuadrangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ChooseDevicesQuadrangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ChooseDevicesQuadrangleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * All four constructors share this method. Inflating with attachToRoot true puts the layout
     * under this view, so the findViewById lookups search that inflated tree.
     */
    private void init(final Context context, AttributeSet attrs) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.choose_devices_quadrangle_view, this, true);
        deviceView = findViewById(R.id.device_view);
        deviceImage = (ImageView) findViewById(R.id.device_image);
        deviceName = (TextView) findViewById(R.id.device_name);


        setClickable(true);
        setOnTouchListener(this);
        setFocusable(true);
        // FOCUS_BEFORE_DESCENDANTS lets the tile take focus before its children, so onFocusChanged
        // fires on the tile itself and drives the highlight.
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // Attribute index 0 is the image, which falls back to device_iphone when it is absent;
        // index 1 is the label and may be null. Without attributes, the image and text from the
        // layout file stay as they are.
        if (attrs != null) {
            TypedArray addView = context.obtainStyledAttributes(attrs, R.styleable.ChooseDevicesQuadrangleView);
            int value = addView.getResourceId(0, R.drawable.device_iphone);
            String name = addView.getString(1);
            deviceImage.setImageResource(value);
            deviceName.setText(name);
        }


    }

    /**
     * Returning false leaves the event unconsumed, so the view's own press and click handling
     * still receive it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        LogUtils.d("hekh", "event.getAction =" + event.getAction());
        event.getAction();
        return false;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // A focused tile animates to 1.1 times its size and an unfocused one back to 1.0, over 100
        // ms. Because the target scale is absolute, repeated focus changes never compound.
        float scale = 1f;
        if (gainFocus) {
            deviceView.setBackground(mContext.getDrawable(R.drawable.device_background_focused));
            scale *= 1.1f;
        } else {
            deviceView.setBackground(mContext.getDrawable(R.drawable.device_background_normal));
        }
        animate().scaleX(scale).scaleY(scale).setDuration(100).start();
    }
}
