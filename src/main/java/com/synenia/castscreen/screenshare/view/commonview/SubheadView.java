/*
 * Shows a header strip with the device screen name, a Wi-Fi status line and a tip text, and keeps
 * them current from system broadcasts. init inflates the layout and fills all three once. A
 * receiver registered on attach and removed on detach refreshes the name on a device-name-change
 * broadcast, and the Wi-Fi line on Wi-Fi, hotspot and supplicant changes. mType, set through
 * setPageType, chooses the Wi-Fi text: TYPE_NORMAL shows the network name or a not-connected
 * string, and TYPE_MIRACAST shows whether Wi-Fi is on or off. Registration and removal both use
 * mContext.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenia.castplay.dlna.utils.NetworkUtils;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.util.Random;

public class SubheadView extends LinearLayout {

    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_MIRACAST = 2;
    private TextView subheadScreenName, subheadWifiName, wifiConnectTip;
    private LinearLayout subheadView;
    private Context mContext;
    /**
     * Still TYPE_NORMAL while init runs inside a constructor, so the first Wi-Fi text is always in
     * normal mode. setPageType redraws it for another type.
     */
    private int mType = TYPE_NORMAL;

    private static final String SUPPLICANT_STATE_CHANGED_ACTION = "android.net.wifi.supplicant.STATE_CHANGE";

    /**
     * A receiver registered without a Handler runs on the main thread, so it can update views
     * directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("HYCWIFI","onReceive: " + intent.getAction());
            String action = intent.getAction();
            if (action == null || context == null) {
                return;
            }
            switch (action) {
                case "kgzn.intent.action.DEVICE_NAME_CHANGE":
                    subheadScreenName.setText(getScreenName());
                    break;
                case "android.net.wifi.WIFI_AP_STATE_CHANGED":
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                case SUPPLICANT_STATE_CHANGED_ACTION:
                    // The literals 1 and 2 equal TYPE_NORMAL and TYPE_MIRACAST. Unlike init and
                    // setPageType, normal mode here calls getWifiName without checking
                    // isConnectWifi first, so the text is whatever NetworkUtils returns.
                    if (1 == mType) {
                        subheadWifiName.setText(getWifiName(context));
                    } else if (2 == mType) {
                        if (NetworkUtils.isWifiEnable(context)) {
                            subheadWifiName.setText(R.string.str_wifi_opened);
                        } else {
                            subheadWifiName.setText(R.string.str_wifi_closed);
                        }
                    }
                    LogUtils.d("HYCWIFI","onReceive: 1111111" + getWifiName(context));
                    LogUtils.d("HYCWIFI","onReceive: 2222222" + getWifiName(context));
                    if(1 == mType){
                        subheadWifiName.setText(getWifiName(context));
                    } else if (2 == mType) {
                        if (NetworkUtils.isWifiEnable(context)) {
                            subheadWifiName.setText(R.string.str_wifi_opened);
                        } else {
                            subheadWifiName.setText(R.string.str_wifi_closed);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public SubheadView(Context context) {
        super(context);
        init(context, null);
    }

    public SubheadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SubheadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SubheadView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        // Attaches the inflated children to this view, so the findViewById calls below can find
        // them.
        LayoutInflater.from(context).inflate(R.layout.subhead_view, this, true);
        subheadScreenName = findViewById(R.id.subhead_screen_name);
        subheadWifiName = findViewById(R.id.subhead_wifi_name);
        wifiConnectTip = findViewById(R.id.connect_wifi_tip);
        subheadView = findViewById(R.id.subhead_View);
        subheadScreenName.setText(getScreenName());
        // The selected state lets these TextViews scroll as a marquee if the layout gives them
        // marquee ellipsizing.
        subheadWifiName.setSelected(true);
        wifiConnectTip.setSelected(true);
        subheadScreenName.setSelected(true);

        if (TYPE_NORMAL == mType) {
            if (isConnectWifi(context)) {
                subheadWifiName.setText(getWifiName(context));
            } else {
                subheadWifiName.setText(R.string.str_not_connect);
            }
        } else if (TYPE_MIRACAST == mType) {
            if (NetworkUtils.isWifiEnable(context)) {
                subheadWifiName.setText(R.string.str_wifi_opened);
            } else {
                subheadWifiName.setText(R.string.str_wifi_closed);
            }
        }

        // Index 0 of the SubheadView styleable is the tip text. If that attribute is absent,
        // getString returns null and the tip shows empty.
        if (attrs!=null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SubheadView);
            String wifiTip = typedArray.getString(0);
            wifiConnectTip.setText(wifiTip);
            typedArray.recycle();
        }
    }

    /**
     * Returns the stored device name, first creating and saving a random one when the stored name
     * is empty or null.
     */
    private String getScreenName() {
        PreferenceUtils preferenceUtils = PreferenceUtils.getInstance(getContext());
        if (TextUtils.isEmpty(preferenceUtils.getDeviceName(getContext()))) {
            // The first digit is 1 + nextInt(9), so it runs from 1 to 9 and the suffix always has
            // four digits. For example, nextInt(9)=2 followed by digits 4, 5 and 6 gives Cast3456.
            Random random = new Random();
         //屏幕名称为Cast开头+四位数
         preferenceUtils.setDeviceName("Cast"+(1000 * (1 + random.nextInt(9)) + random.nextInt(10) * 100 + random.nextInt(10) * 10 + random.nextInt(10)));
    }
        return preferenceUtils.getDeviceName(getContext());
    }

    private String getWifiName(Context context) {
        return NetworkUtils.getWifiName(context);
    }

    /**
     * True when any active network, Wi-Fi or not, reports itself available. False when there is no
     * active network.
     */
    private Boolean isConnectWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            return connectivityManager.getActiveNetworkInfo().isAvailable();
        }
        return false;
    }

    private void addReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction("kgzn.intent.action.DEVICE_NAME_CHANGE");
        // Registered with mContext, and it must be removed with the same context, which
        // onDetachedFromWindow does.
        context.registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addReceiver(mContext);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        mContext.unregisterReceiver(mReceiver);
    }

    public void setWifiConnectTip(String tip) {
        wifiConnectTip.setText(tip);
    }

    public void setWifiConnectTip(int textResId) {
        wifiConnectTip.setText(textResId);
    }

    public void setPageType(int type) {
        // Stored before the redraw, so later broadcasts also use the new type.
        mType = type;
        if (subheadWifiName != null) {
            if (TYPE_NORMAL == mType) {
                if (isConnectWifi(mContext)) {
                    subheadWifiName.setText(getWifiName(mContext));
                } else {
                    subheadWifiName.setText(R.string.str_not_connect);
                }
            } else if (TYPE_MIRACAST == mType) {
                if (NetworkUtils.isWifiEnable(mContext)) {
                    subheadWifiName.setText(R.string.str_wifi_opened);
                } else {
                    subheadWifiName.setText(R.string.str_wifi_closed);
                }
            }
        }
    }

}
