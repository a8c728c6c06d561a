package com.synenia.castscreen.screenshare.airplay.model;

public class NALPacket {


    public NALPacket() {
        this.nalData = null;
        this.nalType = 0;
        this.pts = 0;
    }

    public int height, width;
    public byte[] nalData;//nal data
    public int nalType;//nal type
    public long pts;//frame pts
}
