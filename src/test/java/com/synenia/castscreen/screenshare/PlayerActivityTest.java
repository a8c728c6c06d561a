/*
 * Drives PlayerFragment, hosted by PlayerActivity, through mirror, URL-video and audio modes, with
 * Robolectric shadows playing the decoder, the audio track and the media player. A fake video/avc
 * decoder records the configured size and each input size in decoded. An audio-data listener
 * records each PCM write's byte count in played, and the media player reports 60 s for the test
 * URL. The listener and codecs are registered through static calls, so tearDown removes them and
 * destroys the activity to keep them out of later tests.
 */
package com.synenia.castscreen.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** PlayerActivity hosts PlayerFragment; its public calls are driven as the AirFly feeder drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class PlayerActivityTest {
    /**
     * The same string is used to register the media info and to pass to videoSendUrl, so the 60 s
     * duration is found for this source.
     */
    static final String URL = "http://127.0.0.1:7000/movie.mp4";
    final List<Integer> decoded = new CopyOnWriteArrayList<>();
    final List<Integer> played = new CopyOnWriteArrayList<>();
    final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> played.add(data.length);
    ActivityController<PlayerActivity> activity;

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(pcm);
        ShadowMediaCodec.clearCodecs();
        // activity stays null if the test fails before the activity is built.
        if (activity != null) activity.pause().stop().destroy();
    }

    @Test
    public void playerFragmentPlaysWhatTheFeederSends() {
        // Input and output buffers of 64 KiB each; the codec only records, it produces no output
        // data.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) { decoded.add(in.remaining()); }
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Packs the size into one int as width*10000+height; for example, 640x480
                        // gives 6400480, so configuration and frame sizes share one list.
                        decoded.add(format.getInteger(MediaFormat.KEY_WIDTH) * 10000 + format.getInteger(MediaFormat.KEY_HEIGHT));
                    }
                }));
        ShadowAudioTrack.addAudioDataListener(pcm);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                android.net.Uri.parse(URL)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The fragment publishes its instance only once created, so null here shows that no
        // earlier test left one behind.
        assertNull(PlayerFragment.getInstance());
        activity = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerFragment player = PlayerFragment.getInstance();
        assertNotNull(player);

        // mirror: the resolution configures the decoder on the surface, frames reach it, audio the track
        player.modeMirror();
        player.mirrorVideoSendResolution(640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        // The third argument is the byte count passed on: 100 of the 1024-byte buffer reach the
        // decoder, and that count is returned.
        assertEquals(100, player.mirrorVideoSendFrame(ByteBuffer.allocateDirect(1024), 90000, 100));
        // The configure entry 6400480 comes first, then the single 100-byte frame.
        assertEquals(List.of(640 * 10000 + 480, 100), decoded);
        player.mirrorAudioSendFrame(ByteBuffer.allocate(256), 256);
        assertEquals(List.of(256), played);

        // URL video: starts at its fraction of the duration; play/pause, seek and position answer
        player.modeVideo();
        // Start fraction 0.25 of the 60000 ms duration gives the 15000 ms position checked below.
        player.videoSendUrl(URL, 0.25);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.videoGetInfoPlaying());
        assertEquals(60000, player.videoGetInfoDur());
        assertEquals(15000, player.videoGetInfoPos());
        player.videoSeek(30000);
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing after the seek keeps the position at the seek target, 30000 ms.
        player.videoPlay(false);
        assertFalse(player.videoGetInfoPlaying());
        assertEquals(30000, player.videoGetInfoPos());

        // audio only, then the volume as a fraction of the stream's steps
        player.modeAudio();
        player.audioSendFrame(ByteBuffer.allocate(128), 128);
        // played still holds the mirror write of 256, so audio mode writes through the same track
        // listener.
        assertEquals(List.of(256, 128), played);
        player.volumeSet(0.5f);
        AudioManager audio = activity.get().getSystemService(AudioManager.class);
        // Half the stream's steps with integer division; for example, a maximum of 15 expects 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.modeNone();
    }
}
