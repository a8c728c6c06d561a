/*
 * Immutable: the address string is fixed at construction and only read back.
 */
package com.synenia.castscreen.screenshare.utils;

/**
 * One local IPv4 address (DeviceUtils.getAllAddress).
 */
public class AddressBean {
    private final String ip;

    public AddressBean(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}
