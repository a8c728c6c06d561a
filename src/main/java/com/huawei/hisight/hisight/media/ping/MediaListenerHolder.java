/*
 * Keeps a media callback reference, logging an error when the constructor receives null but
 * storing the value anyway.
 */
package com.huawei.hisight.hisight.media.ping;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.media.MediaCallback;

/**
 * 持有媒体监听器，监听器为空时记录错误
 *
 */
public class MediaListenerHolder {
    private final MediaCallback mediaListener;

    public MediaListenerHolder(MediaCallback mediaListener) {
        if (mediaListener == null) {
            Logger.error("HiSight-M-JsonTools", "ERROR : MediaListener is null");
        }
        this.mediaListener = mediaListener;
    }
}
