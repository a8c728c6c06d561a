/*
 * Routes audio for one output client: AAC frames go to the AacDecoderManager singleton and PCM to
 * PCMAudioTrackManager. audioStop silences both only when the stopping id matches the one
 * registered through setCurrentOutputClient.
 */
package com.synenia.castscreen.screenshare.player.mirror;

public class AudioManager {
    private volatile static AudioManager instance;

    public static AudioManager getInstance() {
        if (instance == null) {
            synchronized (AudioManager.class) {
                if (instance == null) {
                    instance = new AudioManager();
                }
            }
        }
        return instance;
    }

    /**
     * -1 means no client owns output; volatile so a change is visible to whichever thread calls
     * audioStop next.
     */
    private volatile long currentClient = -1;

    public void displayAAC(byte[] buffer, int offset, int length, boolean mute) {
        AacDecoderManager.getInstance().decode(buffer, offset, length, mute);
    }

    public void displayPCM(byte[] buffer, int offset, int length) {
        PCMAudioTrackManager.getInstance().decode(buffer, offset, length);
    }

    public void audioStop(long id) {
        if (id == currentClient) {
            currentClient = -1;
            AacDecoderManager.getInstance().setVolumeOff();
            PCMAudioTrackManager.getInstance().setVolumeOff();
        }
    }

    /**
     * With set true the id always takes over. With set false the owner is cleared only if it still
     * matches, so a stale client cannot unset a newer one.
     */
    public void setCurrentOutputClient(boolean set, long id) {
        if (set) {
            currentClient = id;
        } else {
            if (currentClient == id) {
                currentClient = -1;
            }
        }
    }
}
