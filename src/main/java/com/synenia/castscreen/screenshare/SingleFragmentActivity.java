/*
 * Base for screens that host a single fragment. The subclass supplies a layout containing
 * R.id.fragmentContainer and the fragment to show. onCreate hides the navigation and status bars
 * before adding the fragment.
 */
package com.synenia.castscreen.screenshare;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;

public abstract class SingleFragmentActivity extends FragmentActivity {

    protected abstract int getLayoutId();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        DeviceUtils.hideNavigationBarStatusBar(getWindow().getDecorView());

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        // After a recreation the fragment manager has already restored the fragment into the
        // container, so a new one is added only on first creation.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit();
        }
    }
    protected abstract Fragment createFragment();

}
