/*
 * Shows the activity_private_statement layout and does nothing else; all of the screen's content
 * comes from that layout.
 */
package com.synenia.castscreen.screenshare;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.synenia.castscreen.R;

public class PrivateStatementActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_statement);
    }
}
