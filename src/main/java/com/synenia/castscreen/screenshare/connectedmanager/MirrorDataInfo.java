package com.synenia.castscreen.screenshare.connectedmanager;

import java.util.Objects;

/**
 * A client's mirror request waiting for the user's consent: the raw resolution message of an
 * Android sender, or the address and size of an AirPlay sender. Two infos are equal when they
 * come from the same client, so a repeated request is not taken for a new one.
 */
public class MirrorDataInfo {
    private final long client;
    private byte[] data;
    private String ip;
    private int width;
    private int height;
    private final int shareType;

    public MirrorDataInfo(long client, byte[] data, int shareType) {
        this.client = client;
        this.data = data;
        this.shareType = shareType;
    }

    public MirrorDataInfo(long client, String ip, int width, int height, int shareType) {
        this.client = client;
        this.ip = ip;
        this.width = width;
        this.height = height;
        this.shareType = shareType;
    }

    public long getClient() {
        return client;
    }

    public byte[] getData() {
        return data;
    }

    public String getIp() {
        return ip;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MirrorDataInfo)) return false;
        return client == ((MirrorDataInfo) o).client;
    }

    @Override
    public int hashCode() {
        return Objects.hash(client);
    }
}
