package com.synenia.castplay.dlna.player.base;

import com.synenia.castplay.dlna.model.DlnaMediaModel;

/**
 * Track events of VideoPlayEngineImpl, each with the media being played.
 */
public interface PlayerEngineListener {
    /**
     * Called when playback starts after prepare and again on each resume from pause.
     */
    void onTrackPlay(DlnaMediaModel data);

    /**
     * Also called through exit().
     */
    void onTrackStop(DlnaMediaModel data);

    void onTrackPause(DlnaMediaModel data);

    /** Called right before the player starts preparing the media. */
    void onTrackPrepareSync(DlnaMediaModel data);

    /** Called once the media is prepared; the duration is known from here on. */
    void onTrackPrepareComplete(DlnaMediaModel data);

    void onTrackStreamError(DlnaMediaModel data);

    /** The track played to its end. */
    void onTrackPlayComplete(DlnaMediaModel data);
}
