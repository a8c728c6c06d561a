/*
 * Plays what a casting sender delivers on one SurfaceView in one of three ways: PCM audio through
 * an AudioTrack, mirrored H.264 frames through a MediaCodec decoder that renders to the view's
 * surface, or a URL video through MediaPlayer. The modeAudio, modeVideo and modeMirror methods
 * each tear down all three players through modeNone first. Mirroring has a fixed order:
 * mirrorVideoSendResolution builds the decoder once a surface exists, mirrorVideoSendFrame blocks
 * until that decoder is published, and a MirrorVideoFramePull thread renders decoded output until
 * mediaCodecStop sets its flag and joins it. Size changes go through a Handler that resizes the
 * surface.
 */
package com.synenia.castscreen.screenshare;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.synenia.castscreen.R;

import java.nio.ByteBuffer;

public class PlayerFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String TAG = "PlayerFragment";

    /**
     * Set in onCreate and cleared in onDestroy, so callers get null once the fragment is gone.
     */
    private static PlayerFragment instance;
    public static PlayerFragment getInstance() {return instance;}

    private Unbinder unbinder;
    @BindView(R.id.sv_airplay)SurfaceView svAirplay;

    /**
     * Last known video size, written by mirrorVideoSendResolution or the prepared callback and
     * read by decoder setup and MSG_RESOLUTION.
     */
    private int resolutionW;
    private int resolutionH;

    private MediaPlayer mediaPlayer;
    private AudioTrack audioTrack;
    private MediaCodec mediaCodec;
    private Surface sf;

    /**
     * Fraction of the duration to seek to once prepared; 0.25 of a 200,000 ms video seeks to
     * 50,000 ms.
     */
    private double videoStartPos = 0.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        unbinder = ButterKnife.bind(this, view);

        svAirplay.getHolder().addCallback(this);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Once sf is set, a mediaCodecStart waiting for it can go on; it is not cleared when the
        // surface is destroyed, which is why isValid is checked as well.
        sf = svAirplay.getHolder().getSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

/* ########################################################################## */

    public void volumeSet(float v) {
        AudioManager aMngr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Scales the fraction to the stream maximum and truncates: v 0.5 with a maximum of 15
        // gives level 7.
        int vNew = Float.valueOf(v * Integer.valueOf(aMngr.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).intValue()).intValue();
        aMngr.setStreamVolume(AudioManager.STREAM_MUSIC, vNew, AudioManager.FLAG_SHOW_UI);
    }

    private void audioTrackStart() {
        // The track is fixed at 44,100 Hz 16-bit stereo PCM, so incoming frames must already be in
        // that format; its buffer is twice the minimum size.
        final int musicLength = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, musicLength * 2, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    private void audioTrackStop()
    {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    private void mediaCodecStart()
    {
        try {
            MediaCodec codec = MediaCodec.createDecoderByType("video/avc");
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", resolutionW, resolutionH);
            // Polls every 10 ms for the surface, blocking the caller; since surfaceCreated only
            // sets sf, a caller on the thread that delivers that callback would wait until the
            // activity is destroyed.
            while (sf == null && !getActivity().isDestroyed())
                Thread.sleep(10);
            // Without a usable surface the decoder is released and mediaCodec stays null, so a
            // later resolution call can try again.
            if (sf == null || !sf.isValid()) {
                codec.release();
                return;
            }
            codec.configure(mediaFormat, sf, null, 0);
            codec.start();

            try {
                // mediaCodec is still null during this pause, so senders in mirrorVideoSendFrame
                // keep waiting.
                Thread.sleep(400);
            } catch(Exception e) {
                e.printStackTrace();
            }

            mediaCodec = codec;
            mvThread = new MirrorVideoFramePull();
            // Cleared before the start, so a stop requested right after cannot be undone by the new thread.
            mvThreadStopping = false;
            mvThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void mediaCodecStop()
    {
        // The puller is stopped and joined before the codec is stopped, so it never dequeues from
        // a released codec.
        if (mvThread != null) {
            mvThreadStopping = true;
            try {
                mvThread.join();
                mvThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
    }

    private void mediaPlayerStart(String url, double startPos)
    {
        videoStartPos = startPos;

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(getContext(), Uri.parse(url));
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                resolutionW = mp.getVideoWidth();
                resolutionH = mp.getVideoHeight();
                mHandler.sendEmptyMessage(MSG_RESOLUTION);
                // The seek target is duration times the fraction stored in videoStartPos.
                mp.seekTo((int) (mp.getDuration() * videoStartPos));
                mp.setDisplay(svAirplay.getHolder());
                mp.start();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void mediaPlayerStop()
    {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void modeNone() {
        // Acts only when something is running; each stop method still checks its own player for
        // null.
        if (audioTrack != null || mediaCodec != null || mediaPlayer != null) {
            audioTrackStop();
            mediaCodecStop();
            mediaPlayerStop();
        }
    }

    public void modeAudio() {
        modeNone();
        audioTrackStart();
    }

    /**
     * Only clears the players; the MediaPlayer is created later by videoSendUrl.
     */
    public void modeVideo() {
        modeNone();
    }

    public void modeMirror() {
        modeNone();
        audioTrackStart();
    }

/* ########################################################################## */

    public void mirrorVideoSendResolution(int width, int height) {
        resolutionW = width;
        resolutionH = height;
        mHandler.sendEmptyMessage(MSG_RESOLUTION);
        // The decoder is built once, so later resolution changes only resize the surface while the
        // codec keeps its configured size.
        if (mediaCodec == null)
            mediaCodecStart();
    }

    public int mirrorVideoSendFrame(ByteBuffer byteBuffer, int pts, int len) {
        // Blocks the sender, polling every 10 ms, until the decoder exists; if the activity is
        // destroyed first the frame is dropped but len is still returned.
        while (mediaCodec == null && !getActivity().isDestroyed()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mediaCodec == null)
            return len;
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        // Waits up to 200,000 microseconds for a free input buffer; if none frees up, the frame is
        // dropped.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(200000);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // clear and then limit(len) make the copied data the first len bytes from position 0,
            // whatever position the caller left.
            byteBuffer.clear();
            byteBuffer.limit(len);
            inputBuffer.put(byteBuffer); // 放入输入队列
            // The timestamp is pts times 100 divided by 9, multiplying first so the integer
            // division loses less: 9000 becomes 100,000.
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, len, pts*100/9, 0);// 释放输入缓冲
        }

        return len;
    }

    public int mirrorAudioSendFrame(ByteBuffer byteBuffer, int len) {
        // Reads from the backing array starting at index 0, so the buffer must be array-backed
        // with the data at its start; frames are dropped while no track exists.
        if (audioTrack != null)
            audioTrack.write(byteBuffer.array(), 0, len);

        return len;
    }

/* ########################################################################## */

    public int audioSendFrame(ByteBuffer byteBuffer, int len) {
        if (audioTrack != null)
            audioTrack.write(byteBuffer.array(), 0, len);

        return len;
    }

    public void audioFlush() {
        // Drops audio queued but not yet played.
        if (audioTrack != null)
            audioTrack.flush();
    }

/* ########################################################################## */

    public void videoSendUrl(String url, double startPos) {
        mediaPlayerStart(url, startPos);
    }

    /**
     * Starts or pauses only when the current state differs, and does nothing before a player
     * exists.
     */
    public void videoPlay(boolean b) {
        if (mediaPlayer != null) {
            if (b) {
                if (!mediaPlayer.isPlaying())
                    mediaPlayer.start();
            } else {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.pause();
            }
        }
    }

    public void videoSeek(int pos) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(pos);
        }
    }

    public boolean videoGetInfoPlaying() {
        if (mediaPlayer != null)
            return mediaPlayer.isPlaying();
        else
            return false;
    }

    /**
     * Position and duration read 0 while no player exists.
     */
    public long videoGetInfoPos() {
        if (mediaPlayer != null)
            return mediaPlayer.getCurrentPosition();
        else
            return 0;
    }

    public long videoGetInfoDur() {
        if (mediaPlayer != null)
            return mediaPlayer.getDuration();
        else
            return 0;
    }

/* ########################################################################## */

    private final int MSG_QUIT = 1;
    private final int MSG_RESOLUTION = 2;

    /**
     * Uses the looper of the thread that creates the fragment, so surface resizing runs there
     * rather than on whichever thread sends MSG_RESOLUTION.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUIT: {
                    getActivity().onBackPressed();
                    break;
                }
                case MSG_RESOLUTION: {
                    // Fit the surface to the screen while keeping the video aspect ratio
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    float ratioDisplay = (float)dm.widthPixels / dm.heightPixels;
                    float ratioVideo = (float)resolutionW / resolutionH;
                    int pixelW = 0, pixelH = 0;
                    // On a 1920x1080 display (ratio 1.777), a 2000x800 video (2.5) gets 1920x768,
                    // and a 720x1280 video (0.5625) gets 607x1080.
                    if (ratioVideo > ratioDisplay) {
                        pixelW = dm.widthPixels;
                        pixelH = (int) (dm.widthPixels / ratioVideo);
                    } else {
                        pixelW = (int) (ratioVideo * dm.heightPixels);
                        pixelH = dm.heightPixels;
                    }
                    svAirplay.getHolder().setFixedSize(pixelW, pixelH);
                    break;
                }
            }

            super.handleMessage(msg);
        }
    };

/* ########################################################################## */

    private MirrorVideoFramePull mvThread = null;
    /**
     * volatile so the puller thread sees the stop request set by mediaCodecStop.
     */
    private volatile boolean mvThreadStopping = false;
    public class MirrorVideoFramePull extends Thread {
        public void run() {
            // Each output wait lasts at most 100,000 microseconds, which bounds how long
            // mediaCodecStop's join takes after the flag is set.
            while (!mvThreadStopping && mediaCodec != null) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 100000);
                // Timeouts, format changes and other negative codes are skipped; only real buffer
                // indexes are released with render set to true.
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    continue;
                } else if (outputBufferIndex < 0) {
                    continue;
                } else {
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, true);//显示
                }
            }
        }
    }
}
