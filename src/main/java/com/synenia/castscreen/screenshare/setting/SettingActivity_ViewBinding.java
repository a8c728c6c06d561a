/*
 * ButterKnife-style view binding for SettingActivity: the constructors look up the settings
 * RecyclerView and assign it to the activity field, and unbind clears it. unbind may run only once
 * per binding.
 */
package com.synenia.castscreen.screenshare.setting;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

public class SettingActivity_ViewBinding implements Unbinder {
    private SettingActivity target;

    public SettingActivity_ViewBinding(SettingActivity target) {
        // Uses the window's decor view as the search root, so the layout must already be set when
        // this runs.
        this(target, target.getWindow().getDecorView());
    }

    public SettingActivity_ViewBinding(SettingActivity target, View source) {
        this.target = target;

        target.rySettingList = Utils.findRequiredViewAsType(source, R.id.ry_setting_list, "field 'rySettingList'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        SettingActivity target = this.target;
        // Clearing target first makes a second unbind throw instead of silently nulling fields
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rySettingList = null;
    }
}
