package com.synenia.kmediaplayer.exo;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;

/**
 * Builds the ExoPlayer MediaSource for a path (http(s), file, content or asset URI). The media type
 * is inferred from the URI by DefaultMediaSourceFactory: progressive media always works; HLS/DASH
 * need their ExoPlayer modules on the class path.
 */
public class ExoMediaSourceHelper {
    private static volatile ExoMediaSourceHelper sInstance;
    private final Context mAppContext;
    private final String mUserAgent;

    private ExoMediaSourceHelper(Context context) {
        // Only the application context is kept, so this process-wide instance never holds an
        // Activity alive.
        mAppContext = context.getApplicationContext();
        // Built once from the package name and sent as User-Agent on every HTTP request.
        mUserAgent = Util.getUserAgent(mAppContext, mAppContext.getApplicationInfo().packageName);
    }

    /**
     * Double-checked locking on the volatile field. Only the first caller's context is used.
     */
    public static ExoMediaSourceHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ExoMediaSourceHelper.class) {
                if (sInstance == null) {
                    sInstance = new ExoMediaSourceHelper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * headers may be null; otherwise they are sent with every HTTP request of this source.
     */
    public MediaSource getMediaSource(String path, Map<String, String> headers) {
        // New factories on every call, so one source's headers never reach another source.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(mUserAgent)
                .setAllowCrossProtocolRedirects(true);
        if (headers != null) {
            httpFactory.setDefaultRequestProperties(headers);
        }
        // Handles file, content and asset URIs itself, and passes http(s) requests to httpFactory.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mAppContext, httpFactory);
        return new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(MediaItem.fromUri(path));
    }
}
