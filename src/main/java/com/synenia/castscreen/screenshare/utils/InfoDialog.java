package com.synenia.castscreen.screenshare.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.util.List;

/**
 * The hidden service page: app version, device, MAC, addresses and screen size. A click closes it.
 */
public class InfoDialog extends Dialog {

    public InfoDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_info);
        Context context = getContext();
        StringBuilder ips = new StringBuilder();
        List<AddressBean> addresses = DeviceUtils.getAllAddress();
        for (AddressBean address : addresses) {
            ips.append(ips.length() > 0 ? ", " : "").append(address.getIp());
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        TextView textInfo = findViewById(R.id.text_info_content);
        textInfo.setText(context.getString(R.string.dialog_info_content,
                DeviceUtils.getVerName(context), DeviceUtils.getVerCode(context),
                PreferenceUtils.getInstance(context).getDeviceName(context), DeviceUtils.getDeviceName(),
                DeviceUtils.getMacFromHardware(), ips.toString(), dm.widthPixels + "x" + dm.heightPixels));
        textInfo.setOnClickListener(v -> dismiss());
    }
}
