/*
 * Gives other modules one entry point to the native HiChain library behind ConnectAuthNative, as a
 * lazily created singleton. Creating it loads the native library. Every getInstance call then
 * reads the current auth mode from ConnectionManager and runs native setup if no instance is
 * active. Setup runs in a fixed order: nativeSetup, then the sink id, then a HiChain instance with
 * a random session id and a service type derived from the mode. destroyAuth, called from
 * ConnectAuthCallBack after a result, clears this state so the next getInstance rebuilds it, and
 * updateHiChainInstance rebuilds it when the mode changes.
 */
package com.huawei.hisight.security;

import android.text.TextUtils;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.device.ConnectionManager;

import java.security.SecureRandom;
import java.util.List;

/**
 * 基于HiChain实现设备组网(PIN码方式)
 * 目的是给其它模块能够通过接口来访问HiChain组网，可避免HiChain修改时需要修改多个地方
 */

public class HiChainAuthControl {
    private static final String TAG = "Hisight-HiChainAuthControl";

    private static final String NATIVE_LIB = "ConnectAuthNative";

    private static final int AUTH_UNKNOWN = -1;

    private static final int TRUST_CODE = 1;

    private static final int DELETE_SUCCESS_CODE = 0;

    private static HiChainAuthControl sInstance;

    /**
     * True from a completed setupAuthIfNeeded until destroyAuth; it keeps native setup from being
     * repeated.
     */
    private boolean hasInitializedHiChainInstance;

    /**
     * The mode the current native instance was built with; AUTH_UNKNOWN when none is active.
     */
    private int mCurrentAuthMode = AUTH_UNKNOWN;

    private HiChainAuthControl() {
        Logger.debug(TAG, "start HiChainAuthControl");
        // The constructor runs at most once through getInstance, so the library is loaded once,
        // before any native method is called.
        System.loadLibrary(NATIVE_LIB);
        hasInitializedHiChainInstance = false;
    }

    // auth mode 2 is the PIN code mode
    private String authModeToServiceType(final int authMode) {
        // Every mode other than 2 maps to "generic".
        return authMode == 2 ? "pwd" : "generic";
    }

    public static synchronized HiChainAuthControl getInstance() {
        if (sInstance == null) {
            sInstance = new HiChainAuthControl();
        }
        // This runs on every call, not just the first, so after destroyAuth the next getInstance
        // sets up a fresh native instance.
        int authMode = ConnectionManager.getInstance().getAuthMode();
        sInstance.setupAuthIfNeeded(authMode);
        return sInstance;
    }

    private int getSessionId() {
        // A fresh random int for each setup, which may be negative.
        return new SecureRandom().nextInt();
    }

    private void setupAuthIfNeeded(final int authMode) {
        if (hasInitializedHiChainInstance) {
            return;
        }
        Logger.debug(TAG, "setupAuthIfNeeded, HiChainInstance hasn't been initialized");
        // nativeSetup comes first, and the device id is sent before the HiChain instance is
        // requested.
        ConnectAuthNative.nativeSetup();
        ConnectAuthNative.nativeTransmitDeviceId(ConnectionManager.getInstance()
            .getSinkId());
        ConnectAuthNative.nativeGetHiChainInstance(getSessionId(), authModeToServiceType(authMode));
        mCurrentAuthMode = authMode;
        hasInitializedHiChainInstance = true;
    }

    /**
     * 清除PIN码
     */
    public void clearPinCode() {
        ConnectAuthNative.nativeClearPin();
    }

    /**
     * 删除设备
     *
     * @param authId SinkId
     * @return 成功返回true，失败返回false
     */
    public boolean deleteTrustPeer(final String authId) {
        if (TextUtils.isEmpty(authId)) {
            Logger.warn(TAG, "deleteTrustPeer failed, authId is null");
            return false;
        }
        // Only native return code 0 counts as success; any other value gives false.
        return ConnectAuthNative.nativeDeleteTrustPeer(authId) == DELETE_SUCCESS_CODE;
    }

    void destroyAuth() {
        Logger.debug(TAG, "destroyAuth");
        ConnectAuthNative.nativeDestroy();
        mCurrentAuthMode = AUTH_UNKNOWN;
        hasInitializedHiChainInstance = false;
    }

    /**
     * 获取设备列表
     *
     * @return list
     */
    public List<String> getTrustPeerLists() {
        return ConnectAuthNative.nativeListTrustPeers();
    }

    /**
     * 判定设备是否受信任
     *
     * @param authId String
     * @return 信任返回true，不信任返回false
     */
    public boolean isTrustPeer(final String authId) {
        if (TextUtils.isEmpty(authId)) {
            Logger.warn(TAG, "isTrustPeer false, authId is null");
            return false;
        }
        // Only native code 1 means trusted; every other value, including errors, gives false.
        return ConnectAuthNative.nativeIsTrustPeer(authId) == TRUST_CODE;
    }

    /**
     * 接收数据
     *
     * @param data        byte数组
     * @param authId      String
     * @param groupId     String
     * @param staticStore String
     */
    public void receiveData(final byte[] data, final String authId, final String groupId, final String staticStore) {
        // staticStore is not checked and may be passed on as null.
        if (authId == null || groupId == null || data == null) {
            Logger.warn(TAG, "receiveData param is invalid.");
            return;
        }
        // The parameters are pushed before the data, so the native side handles the data with
        // them.
        ConnectAuthNative.nativeTransmitHiChainParams(authId, groupId, staticStore);
        Logger.debug(TAG, "receiveData len: " + data.length);
        ConnectAuthNative.nativeHandleReceivedData(data);
    }

    /**
     * 若组网方式变化，更新HiChain实例
     *
     * @param authMode 认证方式
     */
    public void updateHiChainInstance(final int authMode) {
        // For example, an instance built with mode 2 ("pwd") and updated with mode 1 is destroyed
        // and rebuilt as "generic". With the same mode, setupAuthIfNeeded returns early if an
        // instance is active.
        if (mCurrentAuthMode != authMode) {
            destroyAuth();
        }
        setupAuthIfNeeded(authMode);
    }
}
