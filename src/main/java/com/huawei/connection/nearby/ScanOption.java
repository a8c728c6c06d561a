package com.huawei.connection.nearby;

/**
 * How a module listens: scan mode (only 2 is supported) and the discovery protocol ("CoAP").
 */
public class ScanOption {
    public int scanMode;
    public String protocol;

    /**
     * Neither value is validated here.
     */
    public ScanOption(int scanMode, String protocol) {
        this.scanMode = scanMode;
        this.protocol = protocol;
    }
}
