/*
 * Builds a fragment that shows a QR code and a web address for pairing a phone app with this
 * device. onCreateView inflates the layout, renders the QR bitmap from createQrCode and fills the
 * address text from the app id. The QR payload is an upload URL that carries the app id, the
 * encoded device name, every local address reported by DeviceUtils and a fixed port.
 */
package com.synenia.castscreen.screenshare.view.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.AddressBean;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.QRCodeUtil;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.util.List;

public class AppFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app, container, false);
        ImageView iv_qr = (ImageView) view.findViewById(R.id.iv_qr);
        iv_qr.setImageBitmap(createQrCode());
        TextView tv_website = (TextView) view.findViewById(R.id.tv_website);
        tv_website.setText(getString(R.string.str_website, "https://screen.example/" + Constant.getAppId()));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private Bitmap createQrCode() {
        StringBuilder url = new StringBuilder();
        url.append(Constant.getBaseUrl());
        url.append("getUpload");
        url.append("?app_id=");
        url.append(Constant.getAppId());
        url.append("&devicename=");
        // The device name is URL encoded before it is appended.
        url.append(Uri.encode(PreferenceUtils.getInstance(getContext()).getDeviceName(getContext())));
        List<AddressBean> addressList = DeviceUtils.getAllAddress();
        StringBuilder ipList = new StringBuilder();
        for (AddressBean address : addressList) {
            ipList.append(address.getIp());
            ipList.append(":");
        }
        // With no addresses the iplist parameter is left out entirely rather than sent empty.
        if (ipList.length() > 0) {
            url.append("&iplist=");
            url.append(ipList.substring(0, ipList.length() - 1));
        }
        url.append("&port=");
        url.append(6666);
        Log.d("lmw", "qrcode: " + url.toString());
        // The bitmap is square, and both sides come from the dp150 dimension in pixels.
        return QRCodeUtil.createQRCodeBitmap(url.toString(), getResources().getDimensionPixelOffset(R.dimen.dp150), getResources().getDimensionPixelOffset(R.dimen.dp150));
    }
}
