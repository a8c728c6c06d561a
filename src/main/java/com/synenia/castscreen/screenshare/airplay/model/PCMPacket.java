package com.synenia.castscreen.screenshare.airplay.model;

public class PCMPacket {
    public short[] data;//pcm audio data
    public long pts;//pts of audio frame
}
