/*
 * Callbacks to close, reset or maximize the player for a given connection id.
 */
package com.synenia.castscreen.screenshare.player;

public interface IPlayerControlListener {
    void closePlayer(long connectedID);

    void reSetCommonPlayer(long connectedID);

    void maxPlayer(long connectedID);
}
