/*
 * Pairs a USB-attached HID device with this receiver and drives the PairManager dialog with
 * progress values and a final tip. findInterface sets isPreparing and hands the work to a pool
 * thread, where openDevice and then assignEndpoint run in order. assignEndpoint sends a handshake
 * and starts a keep-alive sender. It then pushes newer asset files with hidUpdate, sends pairing
 * information and polls for the device's verdict. The success, failure and WLAN-failure results
 * call the matching hidPair method, which closes the dialog and clears isPreparing so
 * findInterface accepts a new request.
 */
package com.synenia.castscreen.screenshare.utils.hid;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.TypeUtil;
import com.synenia.castscreen.screenshare.utils.pair.PairManager;

import java.io.IOException;
import java.io.InputStream;

public class HidManager {
    private static final String TAG = "HidManager";
    private Context context;
    private UsbManager usbManager;
    private PairManager pairManager;

    /**
     * Set at the start of findInterface and cleared by a hidPair method. While it is set, further
     * findInterface calls only show a waiting toast.
     */
    private boolean isPreparing = false;
    /**
     * Set when the device reports a failed status near the end of the polling window. It selects
     * the WLAN-specific failure tip instead of the generic one.
     */
    private boolean isWLanCantConnected = false;

    /**
     * Parallel arrays: entry i pairs file type updateFileType[i] with asset updateFileName[i], and
     * assignEndpoint offers them to the device in this order.
     */
    private int[] updateFileType = {1,2,3,4,5};
    private String[] updateFileName = {"libcomposite.ko","g_hid.ko",
            "hid_app","cdrom.img","hid.conf"};

    public HidManager(Context context, UsbManager usbManager) {
        this.context = context;
        this.usbManager = usbManager;
        pairManager = PairManager.getInstance(context);
    }

    public boolean isPreparing() {
        return isPreparing;
    }

    /**
     * Only the first interface with HID class, subclass 0 and protocol 0 is used. The null check
     * runs on the worker after isPreparing is set, so in that case hidPairFail is what clears the
     * flag.
     */
    public void findInterface(UsbDevice usbDevice) {
        // A second request during a pairing only asks to wait; the running pairing keeps its dialog.
        if(isPreparing) {
            ToastUtils.showThreadShortToast(context,context.getResources()
                    .getString(R.string.str_toast_waiting));
            return;
        }
        // The flag is set on the calling thread before the task is queued, so a call made right
        // after this one sees it even if the worker has not started yet.
        isPreparing = true;
        ThreadPoolManager.getInstance().execute(()-> {
            if (usbDevice == null) {
                LogUtils.d(TAG, "empty usbdevice");
                hidPairFail();
                return;
            }
            boolean isFind = false;
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                //判断是否是HID设备
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                        && usbInterface.getInterfaceSubclass() == 0
                        && usbInterface.getInterfaceProtocol() == 0) {
                    pairManager.setProgress(10);//configure hid
                    openDevice(usbDevice, usbInterface);
                    isFind = true;
                    break;
                }
            }

            if(!isFind) {
                LogUtils.d(TAG,"usbdevice's subclass and protocol is wrong");
                hidPairFail();
            }
        });
    }

    /**
     * Opens the device and claims the interface with force set to true, which detaches any kernel
     * driver bound to it. If the claim fails, the connection is closed here; if it succeeds,
     * assignEndpoint uses the connection and closes it.
     */
    private void openDevice(UsbDevice usbDevice, UsbInterface usbInterface) {
        if (usbInterface != null) {
            //使用UsbDeviceConnection与usb设备进行通讯(双向)
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            if (connection == null) {
                LogUtils.d(TAG, "fail to open usbdevice");
                hidPairFail();
                return;
            }
            pairManager.setProgress(20);
            if (connection.claimInterface(usbInterface, true)) {
                //UsbDeviceConnection连接成功
                pairManager.setProgress(30);//configure hid..
                assignEndpoint(usbInterface, connection);//分配端点
            } else {
                LogUtils.d(TAG, "fail to connected hid");
                hidPairFail();
                connection.close();
            }
        } else {
            LogUtils.d(TAG, "empty usbInterface");
            hidPairFail();
        }
    }

    //分配端点，inPoint用于发送，outPoint用于接收
    private void assignEndpoint(UsbInterface usbInterface, UsbDeviceConnection connection){
        // Endpoint 1 is used only when the interface has at least two endpoints. With a single
        // endpoint, outPoint is set but inPoint stays null, and pairing fails at once.
        UsbEndpoint inPoint = null;
        UsbEndpoint outPoint = null;
        if (usbInterface.getEndpointCount() > 1) {
            inPoint = usbInterface.getEndpoint(1);
        }
        if (usbInterface.getEndpointCount() > 0) {
            outPoint = usbInterface.getEndpoint(0);
        }

        if(inPoint != null) {
            pairManager.setProgress(40);//configure wlan..
            //初始化数据包
            HidPackage hidPackage = new HidPackage();
            //发送握手包
            byte[] init = hidPackage
                    .packing(context, (byte) 0);
            // The handshake is packet type 0 with a 3 s timeout. bulkTransfer returns the byte
            // count or a negative value on failure, so any result of 0 or more counts as sent.
            int ret = connection.bulkTransfer(inPoint, init, init.length, 3000);
            if(ret >= 0) {
                pairManager.setProgress(50);
                //发送保活
                try {
                    // Keep-alive: a separate pool task sends packet type 102 every second on the
                    // same connection and endpoint while this thread keeps sending. It stops only
                    // when a transfer returns a negative value; nothing else ends the loop.
                    UsbEndpoint keepAlivePoint = inPoint;
                    ThreadPoolManager.getInstance().execute(() -> {
                        byte[] data;
                        while(true){
                            data = hidPackage.packing(context, (byte) 102);
                            if(connection.bulkTransfer(keepAlivePoint, data, data.length, 3000) < 0){
                                break;
                            }
                            SystemClock.sleep(1000);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    connection.close();
                    return;
                }

                //发起系统更新
                for(int i = 0; i < updateFileType.length; i++) {
                    hidUpdate(hidPackage, updateFileType[i], 234,
                            updateFileName[i], connection, inPoint, outPoint);
                }

                //发送配对信息
                byte[] pairInfo = hidPackage.packing(context, (byte) 2);
                // Pairing info is packet type 2. Without a reply endpoint the result cannot be
                // read, so that case is treated the same as a failed send.
                int result = connection.bulkTransfer(inPoint, pairInfo, pairInfo.length, 3000);
                if(result >= 0 && outPoint != null) {
                    pairManager.setProgress(70);
                    //接收回复
                    int pairTime = 30;//配对时限
                    boolean success = false;
                    byte[] bytes = new byte[128];
                    // The pre-decrement runs the loop for pairTime 29 down to 1, which is 29
                    // reads, and progress climbs from 71 to 99. Each read times out after 1.6 s,
                    // and a successful read is followed by a further 1.6 s sleep.
                    while (--pairTime >= 1) {
                        pairManager.setProgress(100 - pairTime);
                        int status = connection.bulkTransfer(
                                outPoint,bytes,128,1600);
                        if(status >= 0) {
                            // Only replies with 0x65 in byte 1 are examined. The status is the
                            // little-endian int in bytes 36 to 39, so the bytes 01 00 00 00 give
                            // 1, meaning connected.
                            if (bytes[1] == (byte)0x65) {
                                byte[] isSuccess = new byte[4];
                                System.arraycopy(bytes, 36, isSuccess, 0, 4);
                                int statusCode = TypeUtil.byteArrayToIntLE(isSuccess, 0);
                                if(statusCode == 1) {//连接成功
                                    hidPairSuccess();
                                    success = true;
                                    break;
                                } else {//连接失败
                                    // An unsuccessful status is ignored while pairTime is 5 or
                                    // more, so polling continues. From pairTime 4 down to 1 it
                                    // ends the loop as a WLAN failure; for example, a failed
                                    // status at pairTime 3 leads to hidPairFailByWlan.
                                    if(pairTime < 5) {
                                        isWLanCantConnected = true;
                                        break;
                                    }
                                }
                            }
                            SystemClock.sleep(1600);
                        }
                    }
                    // If no decisive reply arrives within the 29 reads, success stays false. The
                    // generic failure is shown unless a late failed status set the WLAN flag.
                    if(!success) {
                        LogUtils.d(TAG, "loading wifi connected info wrong, is wlan can not connect:"
                                +isWLanCantConnected);
                        if(isWLanCantConnected) {
                            hidPairFailByWlan();
                        } else {
                            hidPairFail();
                        }
                    }
                } else {
                    LogUtils.d(TAG, "fail to send info to hid");
                    hidPairFail();
                }
            } else {
                LogUtils.d(TAG, "fail to send info to hid");
                hidPairFail();
            }

            // Packet type 4 is sent after success and failure alike, with a 1 s timeout, and its
            // result is only logged.
            byte[] bye = hidPackage.packing(context, (byte) 4);
            int exitResult = connection.bulkTransfer(inPoint, bye, bye.length, 1000);
            LogUtils.d(TAG, "after pair "+exitResult);
        } else {
            LogUtils.d(TAG, "fail to getEnd point");
            hidPairFail();
        }
        connection.close();
    }

    /**
     * Queries the device's version of one file type with packet 0xcb and, if that version is below
     * UpdateFileVersion, uploads the matching asset in segments. Any failure, from the query send
     * to a segment transfer or an IO error, ends this file's update without telling the caller.
     */
    private void hidUpdate(HidPackage hidPackage, int UpdateFileType,
                           int UpdateFileVersion, String updateFileName,
                           UsbDeviceConnection connection, UsbEndpoint inEnd, UsbEndpoint outEnd) {
        //请求版本信息
        byte[] pairInfo = hidPackage.packing(context,
                (byte) 0xcb, UpdateFileType);
        int result = connection.bulkTransfer(inEnd, pairInfo, pairInfo.length, 3000);
        if(result >= 0 && outEnd != null) {
            //接收回复，最多尝试5次
            int queryTime = 5;
            byte[] buffer = new byte[128];
            // Reads up to 5 replies: queryTime counts 4, 3, 2, 1, 0 before each read, and the
            // method returns on the sixth pass. A read counts only if it returns more than 0 bytes
            // and byte 1 echoes 0xcb.
            do {
                if (--queryTime < 0) {
                    return;
                }
            } while (connection.bulkTransfer(outEnd,buffer,128,3000) <= 0
                    || buffer[1] != (byte)0xcb);

            //判断文件版本
            byte[] hisByte = new byte[4];
            // The device's version is the little-endian int in bytes 44 to 47 of the reply.
            System.arraycopy(buffer, 44, hisByte, 0, 4);
            int hisVer = TypeUtil.byteArrayToIntLE(hisByte, 0);
            LogUtils.i("HQ",("Query File type = " + UpdateFileType + ", name = " + updateFileName +
                    ", version = " + hisVer + ", updateFileVersion = " + UpdateFileVersion));
            //判断是否需要更新
            if ((hisVer < UpdateFileVersion)) {
                //读取更新内容
                AssetManager am = context.getAssets();
                InputStream inputStream = null;
                try {
                    inputStream = am.open(updateFileName);
                    // size comes from available(), and the whole asset is read with a single read
                    // call. Only ret > 0 is checked, so an empty asset sends nothing.
                    int size = inputStream.available();

                    byte[] bytes = new byte[size];
                    int ret = inputStream.read(bytes);
                    if (ret > 0) {
                        //更新文件长度
                        int updateFileLength = size;
                        //更新文件保护
                        byte[] md5Receive = DeviceUtils.getMd5(bytes);
                        int updateIndex = 0;//开始文件下标
                        int baseTransferCount = 4024;//每次发送的数据长度
                        boolean isOk;
                        int file_seg_data = baseTransferCount;//文件数据长度
                        // Splits the file into 4024-byte segments numbered from 0. For a
                        // 10000-byte file, offsets 0 and 4024 give full segments 0 and 1, and
                        // offset 8048 gives a final segment of 1952 bytes. The next offset, 12072,
                        // is past the end, so the loop breaks. A failed transfer stops the upload
                        // early.
                        do {
                            byte[] data;
                            int baseDataOffset = updateIndex * baseTransferCount;
                            if (baseDataOffset >= size) {
                                break;
                            }
                            // updateIndex is incremented here, so the segment number passed below
                            // is updateIndex - 1. The test asks whether this segment ends before
                            // the file does; if not, it is the last segment and takes only the
                            // remaining bytes.
                            if ((++updateIndex * baseTransferCount) < size) {
                                data = new byte[file_seg_data];
                                System.arraycopy(bytes, baseDataOffset, data, 0, file_seg_data);
                            } else {
                                int finalDataLength = updateFileLength - baseDataOffset;
                                data = new byte[finalDataLength];
                                System.arraycopy(bytes, baseDataOffset, data, 0, finalDataLength);
                            }
                            byte[] updateInfo = hidPackage.updatePacking(UpdateFileType,
                                    UpdateFileVersion,updateFileLength,md5Receive,
                                    updateIndex-1, data);
                            isOk = connection.bulkTransfer(inEnd, updateInfo, updateInfo.length, 3000) >= 0;
                        } while (isOk);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null)
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }
        }
    }

    /**
     * Generic failure: shows the failure tip, hides the progress bar and closes the dialog, then
     * clears isPreparing so findInterface accepts a new request.
     */
    private void hidPairFail() {
        pairManager.setTip(context.getString(R.string.dialog_pair_fail));
        pairManager.hideProgress();
        pairManager.dismiss();
        isPreparing = false;
    }

    /**
     * Sets progress to 100 before showing the success tip. Unlike the failure paths, it does not
     * hide the progress bar.
     */
    private void hidPairSuccess() {
        pairManager.setProgress(100);
        pairManager.setTip(context.getString(R.string.dialog_pair_success));
        pairManager.dismiss();
        isPreparing = false;
    }

    /**
     * Same as hidPairFail but with the tip for a failed WLAN connection. It is chosen when
     * isWLanCantConnected is set.
     */
    private void hidPairFailByWlan() {
        pairManager.setTip(context.getString(R.string.dialog_pair_fail_by_wlan));
        pairManager.hideProgress();
        pairManager.dismiss();
        isPreparing = false;
    }
}
