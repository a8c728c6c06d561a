/*
 * Holds one connected client's address, numeric client id and ClientMode, plus its per-connection
 * flags: lock, speaker, share, slide checking, talk, reverse mirroring, stopped and visible.
 * Fields marked @Expose and @SerializedName map to the named JSON keys for Gson. agreeResult is
 * transient and starts as ALWAYS_AGREE. setLock, setSpeaker and setShare are synchronized on the
 * instance, while the getters and the other setters are plain.
 */
package com.synenia.castscreen.screenshare.connectedmanager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.synenia.castscreen.screenshare.connectedmanager.enums.AgreeResult;
import com.synenia.castscreen.screenshare.player.ClientMode;

public class ConnectedUser {
    @Expose
    @SerializedName("name")
    public String name = "";
    @Expose
    @SerializedName("ip")
    public String ip;
    @Expose
    @SerializedName("client")
    public long client;
    @Expose
    @SerializedName("clientMode")
    public ClientMode clientMode;
    @Expose
    @SerializedName("slide")
    public boolean slide;
    /**
     * -1 means no slide type yet. ritialSlideType puts it back to -1.
     */
    @Expose
    @SerializedName("slideType")
    public int slideType = -1;
    @Expose
    @SerializedName("checking")
    public boolean checking = false;
    @Expose
    @SerializedName("isWirlessTalk")
    public boolean isWirlessTalk = false;
    @Expose
    @SerializedName("isLock")
    private boolean isLock = false;
    @Expose
    @SerializedName("speaker")
    public boolean speaker = false;
    @Expose
    @SerializedName("isShare")
    private boolean isShare = false;
    @Expose
    @SerializedName("isReverseMirroring")
    private boolean isReverseMirroring = false;
    /**
     * volatile, so a write from one thread is seen by reads on other threads.
     */
    @Expose
    @SerializedName("isStop")
    private volatile boolean isStop = false;

    /**
     * Marked transient and not exposed, so Gson leaves it out of the JSON. A user rebuilt from
     * JSON gets this ALWAYS_AGREE default.
     */
    private transient AgreeResult agreeResult= AgreeResult.ALWAYS_AGREE;

    @Expose
    @SerializedName("isVisible")
    private boolean isVisible = true;

    /**
     * Name and all other flags keep their field defaults. For example, the user is unlocked, not
     * the speaker and visible.
     */
    public ConnectedUser(String ip, long client, ClientMode clientMode, boolean slide) {
        this.ip = ip;
        this.client = client;
        this.clientMode = clientMode;
        this.slide = slide;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public long getClient() {
        return client;
    }

    public ClientMode getClientMode() {
        return clientMode;
    }

    public boolean isLock() {
        return isLock;
    }

    public synchronized void setLock(boolean lock) {
        isLock = lock;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public synchronized void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public boolean isSlide() {
        return slide;
    }

    public boolean isShare() {
        return isShare;
    }

    public synchronized void setShare(boolean share) {
        isShare = share;
    }

    public void setSlideType(int slideType) {
        this.slideType = slideType;
    }

    public int getSlideType() {
        return slideType;
    }

    /**
     * Resets the slide type to -1 and marks the user as checking, in one call.
     */
    public void ritialSlideType() {
        this.slideType = -1;
        checking = true;
    }

    public boolean isChecking() {
        return checking;
    }

    public void setChecking(boolean checking) {
        this.checking = checking;
    }

    public void setWirlessTalking(boolean isWirlessTalking) {
        isWirlessTalk = isWirlessTalking;
    }

    public boolean isWirlessTalk() {
        return isWirlessTalk;
    }

    public boolean isReverseMirroring() {
        return isReverseMirroring;
    }

    public void setReverseMirroring(boolean reverseMirroring) {
        isReverseMirroring = reverseMirroring;
    }

    public AgreeResult getAgreeResult() {
        return agreeResult;
    }

    public void setAgreeResult(AgreeResult agreeResult) {
        this.agreeResult = agreeResult;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }
}
