package com.synenia.castscreen.stubs.hid;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the USB HID pairing dongle (vendor 0x022B, product 0x3001), which cannot be had
 * here: a Robolectric shadow over the USB connection's claim, close and bulk transfers. It reads
 * the 4096-byte packets of HidManager's protocol ([0]=8, [1]=type, "HENGAI", body at 32) and
 * answers as the dongle does: host info (0), keep-alive (0x66) and host exit (4) are taken; file
 * chunks (0xca) are collected, and a whole file whose MD5 matches the one sent is taken at the
 * version sent (a mismatch fails the last chunk's transfer); a file-version query (0xcb) is
 * answered with the version of that file it holds (0 until a whole file was taken); the config (2)
 * is answered, after the time it takes to join the network, with a connect state (0x65, status 1
 * at 36) when it carries an IP address.
 * Replies are read from endpoint 0 (IN); a read with nothing to read waits out its timeout. A
 * detached device (no longer in UsbManager's list) or a closed connection fails every transfer.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowHidDongle {
    public static final int VENDOR_ID = 0x022B;
    public static final int PRODUCT_ID = 0x3001;
    /** Time the dongle takes to join the network before it reports the connect state. */
    public static final long JOIN_MILLIS = 500;

    /** Keep-alive packets (0x66) the dongles received. */
    public static final AtomicInteger keepAlives = new AtomicInteger();
    /** Types of the other packets the dongles received, in order. */
    public static final List<Integer> received = Collections.synchronizedList(new ArrayList<>());
    /** Versions of the files the dongles hold, by device name and file id. */
    private static final Map<String, Integer> fileVersions = Collections.synchronizedMap(new HashMap<>());
    /** Chunks of the files being written, by device name and file id. */
    private static final Map<String, byte[]> chunks = Collections.synchronizedMap(new HashMap<>());

    @RealObject
    private UsbDeviceConnection realConnection;
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    /** A dongle's descriptor: one HID interface (class 3/0/0), endpoint 0 IN, endpoint 1 OUT. */
    public static UsbDevice device(String name, int vendorId, int productId) {
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 128, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 4096, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "hid", 0, 100);
        configuration.setInterfaces(new Parcelable[]{hid});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "dongle", "pair", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    @Resetter
    public static void reset() {
        received.clear();
        keepAlives.set(0);
        fileVersions.clear();
        chunks.clear();
    }

    /**
     * Any interface is claimed while the device is attached, and force is ignored, where the
     * platform uses it to detach a kernel driver first.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return attached();
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    /**
     * No bounds check: the platform throws IllegalArgumentException when length exceeds the
     * buffer, while here the copy may throw instead.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (closed || !attached()) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            try {
                byte[] reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
                if (reply == null) {
                    return -1;
                }
                int n = Math.min(length, reply.length);
                System.arraycopy(reply, 0, buffer, 0, n);
                return n;
            } catch (InterruptedException e) {
                return -1;
            }
        }
        // An OUT transfer ends at once and reports all length bytes as sent; the timeout only
        // bounds reads, unlike the platform, where a write may wait.
        if (length < 32 || buffer[0] != 8 || !"HENGAI".equals(new String(buffer, 2, 6))) {
            return -1;
        }
        int type = buffer[1] & 0xFF;
        if (type == 0x66) {
            keepAlives.incrementAndGet();
        } else {
            received.add(type);
        }
        if (type == 0xcb) {
            Integer version = fileVersions.get(file(intLE(buffer, 32 + 8)));
            byte[] reply = packet(0xcb);
            putIntLE(reply, 44, version == null ? 0 : version);
            replies.add(reply);
        } else if (type == 0xca) {
            String file = file(intLE(buffer, 32 + 4));
            int total = intLE(buffer, 32 + 12);
            int offset = intLE(buffer, 32 + 32) * 4024;
            if (offset == 0) {
                chunks.put(file, new byte[total]);
            }
            byte[] content = chunks.get(file);
            System.arraycopy(buffer, 32 + 40, content, offset, intLE(buffer, 32 + 36));
            if (offset + intLE(buffer, 32 + 36) >= total) {
                chunks.remove(file);
                if (!Arrays.equals(md5(content), Arrays.copyOfRange(buffer, 32 + 16, 32 + 32))) {
                    return -1;
                }
                fileVersions.put(file, intLE(buffer, 32 + 8));
            }
        } else if (type == 2) {
            boolean hasIp = buffer[32 + 132] != 0;
            new Thread(() -> {
                try {
                    Thread.sleep(JOIN_MILLIS);
                } catch (InterruptedException ignored) {
                }
                byte[] reply = packet(0x65);
                putIntLE(reply, 36, hasIp ? 1 : 0);
                replies.add(reply);
            }).start();
        }
        return length;
    }

    private String file(int id) {
        return ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice").getDeviceName() + "/" + id;
    }

    private boolean attached() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        return device != null && manager.getDeviceList().containsKey(device.getDeviceName());
    }

    private static byte[] packet(int type) {
        byte[] reply = new byte[128];
        reply[0] = 8;
        reply[1] = (byte) type;
        System.arraycopy("HENGAI".getBytes(), 0, reply, 2, 6);
        return reply;
    }

    private static byte[] md5(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int intLE(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8
                | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    private static void putIntLE(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
