/*
 * Presents the cast options for phones and opens the matching device activity when a start button
 * is pressed. When Constant.needHwCast() is false the hwcast block is hidden, and in portrait only
 * the Android block is re-anchored so it fills the space. A single click listener serves both
 * buttons and picks the target activity by view id.
 */
package com.synenia.castscreen.screenshare.view.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.view.devices.HwcastActivity;
import com.synenia.castscreen.screenshare.view.devices.MiracastActivity;

public class PhoneFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone, container, false);
        if (!Constant.needHwCast()) {
            view.findViewById(R.id.ll_hwcast).setVisibility(View.GONE);
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The layout params are changed in place before the view is laid out. Dropping
                // ALIGN_PARENT_END and adding BELOW ll_iphone stacks the Android block under the
                // iPhone block instead of placing it at the row's end.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.findViewById(R.id.ll_android).getLayoutParams();
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
                lp.addRule(RelativeLayout.BELOW, R.id.ll_iphone);
            }
        }
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_start_mirror:
                        startActivity(new Intent(getActivity(), MiracastActivity.class));
                        break;

                    case R.id.btn_start_hwcast:
                        startActivity(new Intent(getActivity(), HwcastActivity.class));
                        break;
                    default:
                        break;
                }
            }
        };
        Button btn_start_mirror = (Button) view.findViewById(R.id.btn_start_mirror);
        // The hwcast button is looked up and wired even when its block is hidden; GONE only stops
        // it from showing and from receiving clicks.
        Button btn_start_hwcast = (Button) view.findViewById(R.id.btn_start_hwcast);
        btn_start_mirror.setOnClickListener(listener);
        btn_start_hwcast.setOnClickListener(listener);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
