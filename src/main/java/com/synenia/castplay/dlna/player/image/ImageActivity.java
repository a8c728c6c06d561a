/*
 * Shows one image per intent: the intent becomes a media model, its URL is loaded into the image
 * view with Glide, and a playing state is broadcast. The activity registers for remote commands in
 * onCreate. In onStop it clears the screen-on flag, unregisters, broadcasts a stopped state and
 * finishes, so it never lives on hidden.
 */
package com.synenia.castplay.dlna.player.image;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.synenia.castplay.dlna.model.DlnaMediaModel;
import com.synenia.castplay.dlna.model.DlnaMediaModelFactory;
import com.synenia.castplay.dlna.player.base.BaseActivity;
import com.synenia.castplay.dlna.player.base.DLNAGenaEventBrocastFactory;
import com.synenia.castplay.dlna.player.base.MediaControlBrocastFactory;
import com.synenia.castplay.dlna.utils.LogUtils;
import com.synenia.castscreen.R;

/**
 * Shows a DLNA-pushed image full screen. It reports PLAYING while shown and STOPPED when closed;
 * a remote stop closes it, a new image replaces the shown one.
 */
public class ImageActivity extends BaseActivity implements MediaControlBrocastFactory.IMediaControlListener {
    private static final LogUtils log = LogUtils.getInstance();

    private ImageView mImageView;
    private MediaControlBrocastFactory mMediaControlBorcastFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlna_image_player_layout);
        mImageView = findViewById(R.id.iv_image);
        mMediaControlBorcastFactory = new MediaControlBrocastFactory(this);
        mMediaControlBorcastFactory.register(this);
        // The launching intent takes the same path as later ones, so the first image and each
        // replacement all report playing.
        refreshIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        refreshIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pairs with the register in onCreate; the activity finishes right after, so it is never
        // shown again without its receiver.
        mMediaControlBorcastFactory.unregister();
        DLNAGenaEventBrocastFactory.sendStopStateEvent(this);
        finish();
    }

    private void refreshIntent(Intent intent) {
        DlnaMediaModel model = DlnaMediaModelFactory.createFromIntent(intent);
        log.d("show image " + model.getUrl());
        Glide.with(this).load(model.getUrl()).into(mImageView);
        DLNAGenaEventBrocastFactory.sendPlayStateEvent(this);
    }

    /**
     * Play, pause and seek have no meaning for a still image and are ignored.
     */
    @Override
    public void onPlayCommand() {
    }

    @Override
    public void onPauseCommand() {
    }

    @Override
    public void onStopCommand() {
        // Finishing a visible activity leads to onStop, which sends the stopped state, so no stop
        // event is sent here.
        finish();
    }

    @Override
    public void onSeekCommand(int time) {
    }
}
