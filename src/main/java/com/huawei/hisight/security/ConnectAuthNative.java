package com.huawei.hisight.security;

import java.util.List;

/**
 * 此类是HiChain在Java层组网的入口类
 */
public class ConnectAuthNative {

    /**
     * Only the static native entry points are used, so no instance is ever created.
     */
    private ConnectAuthNative() {
    }

    /**
     * native Algo组件初始化
     */
    public static native void nativeSetup();

    /**
     * native Algo组件反初始化
     */
    public static native void nativeDestroy();

    /**
     * 获取HiChain单实例
     *
     * @param sessionId  int
     * @param authLabel String
     */
    public static native void nativeGetHiChainInstance(int sessionId, String authLabel);

    /**
     * 传入NETWORK_ID
     *
     * @param networkId String
     */
    public static native void nativeTransmitDeviceId(String networkId);

    /**
     * 传入AUTH_ID、GROUP_ID和备用参数
     *
     * @param groupId     String
     * @param authId      String
     * @param staticStore String
     */
    public static native void nativeTransmitHiChainParams(String groupId, String authId, String staticStore);

    /**
     * 处理接收到的数据
     *
     * @param data byte[]
     */
    public static native void nativeHandleReceivedData(byte[] data);

    /**
     * 删除认证关系
     *
     * @param deviceName String
     * @return int
     */
    public static native int nativeDeleteTrustPeer(String deviceName);

    /**
     * 设备是否受信任
     *
     * @param deviceName String
     * @return int
     */
    public static native int nativeIsTrustPeer(String deviceName);

    /**
     * 获取设备列表
     *
     * @return List
     */
    public static native List<String> nativeListTrustPeers();

    /**
     * 清除设备PIN码
     */
    public static native void nativeClearPin();
}
