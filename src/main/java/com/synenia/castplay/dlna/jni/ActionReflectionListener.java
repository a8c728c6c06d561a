/*
 * Declares the callbacks through which renderer control actions reach the app: setting the play
 * URI, play, pause, stop, seek, mute, and querying or setting volume, each tagged with an instance
 * id.
 */
package com.synenia.castplay.dlna.jni;

/**
 * Every argument arrives as a string, so speed, seek target, mute flag and volume must be parsed
 * by the implementer; onRenderSetVolume alone carries no instance id.
 */
public interface ActionReflectionListener {


    /**
     * 设置播放URI
     * **/
    void onRenderSetUrl(String instanceId, String currentUri, String currentUriMetaData);

    /**
     * set play action.
     * **/
    void onRenderSetPlay(String instanceId, String speed, String err);


    /**
     * set pause action.
     * **/
    void onRenderSetPause(String instanceId, String err);

    /**
     * set stop action.
     * **/
    void onRenderSetStop(String instanceId, String err);

    /**
     * 定位到指定时间点
     * **/
    void onRenderSetSeek(String instanceId, String target);

    /**
     * 静音
     * **/
    void onRenderSetMute(String instanceId, String desiredMute);


    /**
     * 查询当前音量
     * **/
    void onRenderGetVolume(String instanceId, String err);

    /**
     * 设置音量
     * **/
    void onRenderSetVolume(String desiredVolume, String channel);

}
