/*
 * Shows the static layout opened by ShowActivity's user-agreement button, with no logic of its
 * own.
 */
package com.synenia.castscreen.screenshare;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.synenia.castscreen.R;

public class UserProtocolActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_protocol_acitvity);
    }
}
