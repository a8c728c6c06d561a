/*
 * Builds the fixed 4096-byte packets that the app writes out, each a 32-byte header followed by a
 * type-specific body laid out at fixed byte offsets. packing picks the body by packet type from a
 * private body builder filled with device, display, network and preference values, while
 * updatePacking wraps one chunk of a file update. Both then write the same header from the
 * instance's port byte, marker text and packet counters. Every multi-byte number goes through
 * intToByteArray, so integers are little-endian. The static helpers compare a peer's reported
 * version with the minimum each kind of peer needs.
 */
package com.synenia.castscreen.screenshare.utils.hid;

import android.content.Context;
import android.util.DisplayMetrics;

import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.TypeUtil;
import com.synenia.castscreen.screenshare.utils.WifiTools;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

public class HidPackage {
    /**
     * 输入数据包
     */
    public static final byte PACKTYPE_HOST = 0;             //主机信息
    public static final byte PACKTYPE_TCPDATA = 1;          //TCP数据
    public static final byte PACKTYPE_CFG = 2;              //配置信息
    public static final byte PACKTYPE_SHARE_CTRL = 3;       //分享控制
    public static final byte PACKTYPE_HOST_EXIT = 4;       //主机退出
    public static final byte PACKTYPE_LED_CTRL = 5;         //LED状态控制信息

    public static final byte PACKTYPE_CONNECTION_STATE = 0x65;  //连接状态信息
    public static final byte PACKTYPE_ECHO = 0x66;              //回应包
    public static final byte PACKTYPE_TVSHARECTRL = 0x67;       //TVShare控制包

    /**
     * 输出数据包
     */
    public static final byte PACKTYPE_MEDIA_VIDEO = 0x0b;
    public static final byte PACKTYPE_MEDIA_AUDIO = 0x0c;

    /**
     * 同步包
     */
    public static final byte PACKTYPE_HWINFO = 0x64;       //硬件信息给主机
    public static final byte PACKTYPE_QUERYFILE = (byte) 0xcb;    //查询固件实时版本
    public static final byte PACKTYPE_WRITEFILE = (byte) 0xca; //写文件
    public static final byte PACKTYPE_SENDTV = (byte) 0xc9; //调用下游屏显事件

    //udpate hid define
    public static final int WRITEFILE_NAME_g_hid_ko = 2;
    public static final int WRITEFILE_NAME_hid_app = 3;
    public static final int WRITEFILE_NAME_cdrom_img = 4;
    public static final int WRITEFILE_NAME_libcomposite_ko = 0x01;
    public static final int WRITEFILE_NAME_hid_conf = 5;
    public static final int WRITEFILE_NAME_Max = 6;
    public static final String HID_UPDATE_G_HID_KO = "g_hid.ko";
    public static final String HID_UPDATE_HID_App = "hid_app";
    public static final String HID_UPDATE_CDROM = "cdrom.img";
    public static final String HID_UPDATE_LIBCOMPOSITE_KO = "libcomposite.ko";
    public static final String HID_UPDATE_HID_Conf = "hid.conf";

    public static final int INPUT_LENGTH = 128;
    /**
     * Every packet built here is OUTPUT_LENGTH bytes and its body starts at PACKAGE_HEAD_LENGTH,
     * so a body can hold at most 4064 bytes.
     */
    public static final int OUTPUT_LENGTH = 4096;
    public static final int PACKAGE_HEAD_LENGTH = 32;
    //...Header  
    private byte port = 8; //协议头,标定包长度  
    private String head = "HENGAI"; //协议头标识符  
    /**
     * Only the low two bytes of each counter reach the header, at offsets 8, 10 and 12. No shown
     * code changes them, so every packet carries 0, 1 and 0.
     */
    private int packId = 0; //数据包编号  
    private int totalPackages = 1; //总包个数  
    private int curPackage = 0; //当前包编号  
    //...Body

    public byte[] packing(Context context, byte type) {
        return packing(context, type, 0);
    }

    /**
     * Any type other than host, config or file query gets an empty body, so the header's length
     * field is 0 and bytes 32 onward stay zero.
     */
    public byte[] packing(Context context, byte type, int cmdfile) {
        byte[] hostsBody = new byte[0];
        if (type == PACKTYPE_HOST) {
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            // The version code is cast to int before it fills the 4-byte appver slot.
            hostsBody = new HostInfo().setOstype(HostInfo.androidTv).setOsver(DeviceUtils.getVerName(context))
                    .setOsname(DeviceUtils.getDeviceName()).setAppver((int) DeviceUtils.getVerCode(context))
                    .setResWidth(display.widthPixels).setResHeight(display.heightPixels).createHostInfo();
        } else if (type == PACKTYPE_CFG) { //返回连接信息  
            WifiTools.getInstance(context);
            WifiApInfo info = new WifiApInfo().setIp(DeviceUtils.getWifiIpString(context))
                    .setMac(DeviceUtils.getMacFromHardware());
            // The PIN is copied only while the screen-code switch is on; otherwise its slot stays
            // zero.
            if (PreferenceUtils.getInstance(context).getScreenCodeSwitch()) {
                info.setPin(PreferenceUtils.getInstance(context).getScreenCode());
            }
            hostsBody = info.createWifiApInfo();
        }else if(type == PACKTYPE_QUERYFILE){
            FileVersionInfo info = new FileVersionInfo();
            info.setFileName(cmdfile);
            hostsBody = info.createFileVersionInfo();
        }
        // Header layout: byte 0 port, byte 1 type, bytes 2 to 7 marker, then 16-bit counters at 8,
        // 10 and 12, body length at 14 to 15, and bytes 16 to 31 left zero.
        byte[] msg = new byte[OUTPUT_LENGTH];
        msg[0] = port;
        msg[1] = type; //type  
        // The six ASCII characters of the marker fill bytes 2 to 7 exactly, ending where packId
        // starts.
        byte[] headBtyes = head.getBytes();
        System.arraycopy(headBtyes, 0, msg, 2, headBtyes.length); //head

        // Each value is little-endian and cut to 16 bits, e.g. 258 becomes 0x02 0x01.
        System.arraycopy(intToByteArray(packId), 0, msg, 8, 2);
        System.arraycopy(intToByteArray(totalPackages), 0, msg, 10, 2);
        System.arraycopy(intToByteArray(curPackage), 0, msg, 12, 2);

        // The body length is 176 for a host body, 197 for config and 36 for a file query.
        System.arraycopy(intToByteArray(hostsBody.length), 0, msg, 14, 2);
        System.arraycopy(hostsBody, 0, msg, PACKAGE_HEAD_LENGTH, hostsBody.length);
        return msg;
    }
    /**
     * Packs one file-update chunk as PACKTYPE_WRITEFILE. size is stored as the total file size,
     * and index and data_.length as the chunk position and length. data_ starts at body offset 40,
     * so it may be at most 4024 bytes or System.arraycopy throws.
     */
    public byte[] updatePacking(int fileName,int fileVersion,int size,byte[] md5,int index,byte[] data_){
        UpdateInfo info = new UpdateInfo();
        info.setFileName(fileName).setFileVersion(fileVersion).setTotalSize(size).setMd5(md5).setIndex(index)
                .setLength(data_.length).setData(data_);
        byte[] hostsBody = info.createUpdateInfo();
        byte[] msg = new byte[OUTPUT_LENGTH];
        msg[0] = port;
        msg[1] = PACKTYPE_WRITEFILE;
        byte[] headBtyes = head.getBytes();
        System.arraycopy(headBtyes, 0, msg, 2, headBtyes.length); //head

        System.arraycopy(intToByteArray(packId), 0, msg, 8, 2);
        System.arraycopy(intToByteArray(totalPackages), 0, msg, 10, 2);
        System.arraycopy(intToByteArray(curPackage), 0, msg, 12, 2);
        // This always writes 4064 (0x0FE0), the fixed body size, not the chunk length, which sits
        // inside the body at offset 36.
        System.arraycopy(intToByteArray(hostsBody.length), 0, msg, 14, 2);
        System.arraycopy(hostsBody, 0, msg, PACKAGE_HEAD_LENGTH,hostsBody.length);
        return msg;
    }

    /**
     * 判断是不是基本顶层的版本号
     */
    public static boolean isLastAndroidMobileVersion(int ver){
        // Returns true for 33 or more, e.g. 32 gives false and 33 gives true.
        int a = Integer.parseInt("33"); //支持投屏功能的安卓手机版本号
        return a <= ver;
    }
    /**
     * 判断是不是基本顶层的版本号
     */
    public static boolean isLastAndroidMobileVersion(String ver){
        int a = Integer.parseInt("33"); //支持投屏功能的安卓手机版本号
        // A non-numeric string makes parseInt throw NumberFormatException.
        int b = Integer.parseInt(ver);
        return a <= b;
    }
    public static boolean isLastPcVersion(int ver){
        byte[] lastver =getVersionBytes("1.0.29.0"); //支持投屏功能的windows版本号
        byte[] curver =intToByteArray(ver);
        return TypeUtil.byteArrayToInt(lastver) <= TypeUtil.byteArrayToInt(curver);
    }
    public static boolean isLastPcVersion(String ver) {
        byte[] lastver =getVersionBytes("1.0.29.0"); //支持投屏功能的windows版本号
        int a = TypeUtil.byteArrayToInt(lastver);
        // A PC sends its version dotted ("1.0.30.0"); it is packed the same way as the required one.
        int b = ver.contains(".") ? TypeUtil.byteArrayToInt(getVersionBytes(ver)) : Integer.parseInt(ver);
        return a <= b;
    }
    /**
     * Splits on dots and stores each part as one byte, e.g. "1.2" gives {1,2,0,0}. Null gives all
     * zeros, and more than four parts make the loop throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] getVersionBytes(String version){
        byte[]version_ = new byte[4];
        if(version != null){
            String[]strings = version.split("\\.");
            for(int i=0; i<strings.length;i++){
                // The cast keeps only the low 8 bits, so a part above 127 becomes negative, e.g.
                // 200 becomes -56.
                version_[i] = (byte) Integer.parseInt(strings[i]);
            }
        }
        return version_;
    }
    /**
     * Little-endian, lowest byte first, e.g. 197 gives {0xC5,0,0,0}.
     */
    private static byte[] intToByteArray(int a) {
        return new byte[]{
                (byte) (a & 0xFF),
                (byte) ((a >> 8) & 0xFF),
                (byte) ((a >> 16) & 0xFF),
                (byte) ((a >> 24) & 0xFF)
        };
    }

    /**
     * The 197-byte config body has these slots: length at 0, ssid at 4 to 67, pwd at 68 to 131, ip
     * at 132 to 163, port at 164 to 167, pin at 168 to 179 and mac at 180 to 196.
     */
    private class WifiApInfo {  
        private int version = 197; //包长度  
        private static final int size = 197;        //包Body大小  
        private String ssid = ""; //ssid;wifi名字  
        private String pwd = ""; //wifi_psk  ;wifi密码  
        private String ip ; //wifi_ipadress;wifi_ipadress;wifi IP地址  
        /**
         * This field hides the outer one-byte port; its value goes into the body as a 4-byte
         * integer.
         */
        private int port = 6666; //端口号  
        private String pin = "";        //密码串口  
        private String mac; //mac地址  

        WifiApInfo setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        WifiApInfo setPwd(String pwd) {
            this.pwd = pwd;
            return this;
        }

        WifiApInfo setIp(String ip) {
            this.ip = ip;
            return this;
        }

        WifiApInfo setPin(String pin) {
            this.pin = pin;
            return this;
        }
        WifiApInfo setMac(String mac) {
            this.mac = mac;
            return this;
        }
        /**
         * ip and mac must be set and not null. Each string must fit before the next slot, or it
         * overwrites that slot, or throws once it passes the end of the body. A 17-character MAC
         * such as "AA:BB:CC:DD:EE:FF" fills its slot exactly.
         */
        byte[] createWifiApInfo() {
            byte[] wifiBody = new byte[size];
            System.arraycopy(intToByteArray(version), 0, wifiBody, 0, intToByteArray(version).length); //包长度  
            System.arraycopy(ssid.getBytes(), 0, wifiBody, 4, ssid.getBytes().length); //ssid;wifi名字  
            System.arraycopy(pwd.getBytes(), 0, wifiBody, 68, pwd.getBytes().length); //wifi密码  
            System.arraycopy(ip.getBytes(), 0, wifiBody, 132, ip.getBytes().length); //wifi IP地址  
            System.arraycopy(intToByteArray(port), 0, wifiBody, 164, intToByteArray(port).length);  //端口号  
            System.arraycopy(pin.getBytes(), 0, wifiBody, 168, pin.getBytes().length);  //密码串口  
            System.arraycopy(mac.getBytes(), 0, wifiBody, 180, mac.getBytes().length);  //mac地址
            return wifiBody;
        }
    }

    /**
     * The 176-byte host body has these slots: length at 0, ostype at 4, osver at 8 to 39, osname
     * at 40 to 103, appver at 104, username at 108 to 171, then width and height as 16-bit values
     * at 172 and 174.
     */
    private class HostInfo {
        public static final int windows = 1;
        public static final int mac = 2;
        public static final int androidTv = 3;
        private int version = 176;  //包长度
        private static final int size = 176;        //包Body大小

        private int ostype; //windows:1 mac:2 androidTv:3  
        private String osver;  //操作系统版本号  
        private String osname;  //操作系统名字  
        private int appver; //电视精灵版本号  
        private String username = "Android"; //用户名  
        private int resWidth;
        private int resHeight;

        HostInfo setOstype(int ostype) {
            this.ostype = ostype;
            return this;
        }

        HostInfo setOsver(String osver) {
            this.osver = osver;
            return this;
        }

        HostInfo setOsname(String osname) {
            this.osname = osname;
            return this;
        }

        HostInfo setAppver(int appver) {
            this.appver = appver;
            return this;
        }

        HostInfo setResWidth(int width) {
            this.resWidth = width;
            return this;
        }

        HostInfo setResHeight(int height) {
            this.resHeight = height;
            return this;
        }

        byte[] createHostInfo() {
            byte[] hostinfoBody = new byte[size];
            System.arraycopy(intToByteArray(version), 0, hostinfoBody, 0, intToByteArray(version).length); //包长度

            System.arraycopy(intToByteArray(ostype), 0, hostinfoBody, 4, intToByteArray(ostype).length); //windows:1 mac:2 androidTv:3  
            // osver and osname must be set and not null. A string longer than its slot spills into
            // the next field, since the slot width is not checked.
            System.arraycopy(osver.getBytes(), 0, hostinfoBody, 8, osver.getBytes().length); //操作系统版本号  
            System.arraycopy(osname.getBytes(), 0, hostinfoBody, 40, osname.getBytes().length); //操作系统名字  
            System.arraycopy(intToByteArray(appver), 0, hostinfoBody, 104, intToByteArray(appver).length);  //电视精灵版本号
            System.arraycopy(username.getBytes(), 0, hostinfoBody, 108, username.getBytes().length);  //用户名

            // Only the low two bytes are kept, e.g. 1920 becomes 0x80 0x07, so sizes above 65535
            // wrap.
            System.arraycopy(intToByteArray(resWidth), 0, hostinfoBody, 172, 2);
            System.arraycopy(intToByteArray(resHeight), 0, hostinfoBody, 174, 2);

            return hostinfoBody;
        }
    }

    /**
     * 查询底层版本号的封装包形式
     */
    private class FileVersionInfo {
        /**
         * Only the file id is filled, at offsets 8 to 11. The other 32 bytes of the 36-byte body
         * stay zero.
         */
        private static final int size = 4+32;
        private int fileName;

        public void setFileName(int filename){
            this.fileName = filename;
        }

        byte[] createFileVersionInfo(){
            byte[] hostinfoBody = new byte[size];
            System.arraycopy(intToByteArray(fileName), 0, hostinfoBody, 8, 4);
            return hostinfoBody;
        }


    }
    /*******uudate hid interface*********/
    private class UpdateInfo {
        /**
         * 4064 equals OUTPUT_LENGTH minus PACKAGE_HEAD_LENGTH, so this body fills the packet to
         * its end. version repeats that size in the first four bytes.
         */
        private static final int size = 4064;
        private int version = size;//包长度
        private int fileName;
        private int fileVersion;
        private int totalSize;
        private byte[] md5;
        private int index;
        private int length;
        private byte[] data;

        public UpdateInfo setFileName(int fileName){
            this.fileName = fileName;
            return this;
        }

        public UpdateInfo setFileVersion(int fileVersion){
            this.fileVersion = fileVersion;
            return this;
        }

        public UpdateInfo setTotalSize(int totalSize){
            this.totalSize = totalSize;
            return this;
        }

        public UpdateInfo setMd5(byte[] md5){
            this.md5 = md5;
            return this;
        }

        public UpdateInfo setIndex(int index){
            this.index = index;
            return this;
        }

        public UpdateInfo setLength(int len){
            this.length = len;
            return this;
        }
        public UpdateInfo setData(byte[] data){
            this.data = data;
            return this;
        }
        byte[] createUpdateInfo(){
            byte[] result = new byte[size];
            System.arraycopy(intToByteArray(version), 0, result, 0, 4);
            System.arraycopy(intToByteArray(fileName), 0, result, 4, 4);
            System.arraycopy(intToByteArray(fileVersion), 0, result, 8, 4);
            System.arraycopy(intToByteArray(totalSize), 0, result, 12, 4);
            // The md5 slot covers offsets 16 to 31, so a 16-byte digest fills it exactly. Any
            // longer array has its bytes past 31 overwritten by index and length.
            System.arraycopy(md5, 0, result, 16, md5.length);
            System.arraycopy(intToByteArray(index), 0, result, 32, 4);
            System.arraycopy(intToByteArray(length), 0, result, 36, 4);
            // The data starts at offset 40, and bytes after it up to 4063 stay zero.
            System.arraycopy(data, 0, result, 40, data.length);
            return  result;
        }

    }
}
