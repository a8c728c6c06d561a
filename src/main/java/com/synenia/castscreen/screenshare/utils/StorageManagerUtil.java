package com.synenia.castscreen.screenshare.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * USB state of the pairing dongle (vendor 0x022B, product 0x3001).
 */
public class StorageManagerUtil {

    /**
     * True when more than one dongle is attached. An attach event's own dongle is already listed,
     * so true there means another one is busy pairing; after a detach, false ends the pairing.
     */
    public static boolean isHidConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }
        int count = 0;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == 0x022B && device.getProductId() == 0x3001) {
                count++;
            }
        }
        return count > 1;
    }
}
