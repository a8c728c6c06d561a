package com.synenia.castscreen.screenshare;

import androidx.fragment.app.Fragment;

import com.synenia.castscreen.R;

/**
 * Full-screen host of the single AirPlay player (PlayerFragment), started by AirFlyReceiver.
 */
public class PlayerActivity extends SingleFragmentActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_player;
    }

    @Override
    protected Fragment createFragment() {
        return new PlayerFragment();
    }
}
