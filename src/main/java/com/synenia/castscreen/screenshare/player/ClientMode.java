/*
 * Connection source types, each with a fixed integer id that can be mapped back to its constant.
 */
package com.synenia.castscreen.screenshare.player;

public enum ClientMode {
    None(0x00), Windows(0x01), Mac(0x02), Android_TV(0x03), TypeC(0x04),Android_Phone(0x05),
    AirPlay(0X06),Dlna(0X07),IOS(0X08);

    private int id;

    ClientMode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans the constants in order. An unknown id falls back to None instead of null or an
     * exception: fromValue(9) and fromValue(0) both give None.
     */
    public static ClientMode fromValue(int id) {
        for (ClientMode mode : ClientMode.values()) {
            if (mode.getId() == id) {
                return mode;
            }
        }

        return ClientMode.None;
    }

}
