package com.synenia.castscreen.screenshare.player.media;

/**
 * Callbacks from the video view that let the manager report player state back to the sending side.
 */
public interface IMediaViewControlListener {

    void onPrepared();

    /**
     * DLNA/AirPlay ->play
     */
    void onResume();
    /**
     * DLNA/AirPlay ->pause
     */
    void onPause();
    /**
     * DLNA/AirPlay ->stop
     */
    void onStop();

}
