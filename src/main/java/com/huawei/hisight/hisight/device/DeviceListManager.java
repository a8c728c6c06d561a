/*
 * Keeps a singleton list of trusted projection devices and persists it as a JSON array encrypted
 * with AES-GCM under an Android Keystore key; the IV is saved in a separate secure file. init must
 * run first: it fetches or creates the key, then reads, decrypts and parses the stored list.
 * addTrustedDevice and removeDevicesByAuthMode change the list and rewrite both files, keeping
 * HiChainAuthControl's trust peers in step. When loading or encrypting fails, clearAllDevices
 * wipes the list, both files and the peers of auth modes 1 and 2.
 */
package com.huawei.hisight.hisight.device;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.security.ConnectAuthCallBack;
import com.huawei.hisight.security.HiChainAuthControl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListManager {
    private static final String TAG = "Hisight-DeviceListManager";

    private static final String KEY_ALIAS = "com.huawei.hisight.hisight.connection.DeviceListManager";

    private static final String KEY_DEVICELIST_FILE = "device_list";

    private static final String IV_FILE = "device_list_iv";

    private static final String KEY_AUTHTIME = "authTime";

    private static final String KEY_DEVICEID = "deviceId";

    private static final String KEY_DEVICENAME = "deviceName";

    private static final String KEY_AUTH_MODE = "authMode";

    private static DeviceListManager instance;

    /**
     * Ordered newest auth time first after each upsert, so the last element is always the oldest
     * eviction candidate.
     */
    private ArrayList<ProjectionDevice> deviceList = new ArrayList<>();

    /**
     * Set by init; while it is null, isEncryptionAvailable(false) is false, and data is read and
     * written unencrypted.
     */
    private SecretKey secretKey;

    /**
     * Shared between encryptData2, which replaces it with the fresh IV of each encryption, and
     * decryptData2, which needs the IV that was saved together with the ciphertext.
     */
    private byte[] iv;

    /**
     * Only this accessor is synchronized; the list methods themselves take no lock.
     */
    public static synchronized DeviceListManager getInstance() {
        if (instance == null) {
            Logger.info(TAG, "init DeviceListManager.");
            instance = new DeviceListManager();
        }
        return instance;
    }

    /**
     * A missing or mistyped field discards the whole record by returning null, and loadDeviceList
     * then skips it.
     */
    private ProjectionDevice convertFromJson(JSONObject jsonObject) {
        ProjectionDevice device = new ProjectionDevice("", "", 7);
        try {
            device.setRemoteDeviceId(jsonObject.getString(KEY_DEVICEID));
            device.setRemoteName(jsonObject.getString(KEY_DEVICENAME));
            device.setAuthTime(jsonObject.getLong(KEY_AUTHTIME));
            device.setAuthMode(jsonObject.getInt(KEY_AUTH_MODE));
        } catch (JSONException e) {
            Logger.error(TAG, "convertProjectionDeviceByJson get json data exception.");
            return null;
        }
        return device;
    }

    /**
     * init passes true because it asks before any key exists; every other caller passes false,
     * which also requires secretKey. For example, on API 23 or later with no key, init(true) gives
     * true but encryptData2(false) gives false.
     */
    private boolean isEncryptionAvailable(boolean isKeyNull) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (isKeyNull || secretKey != null)) {
            return true;
        }
        return false;
    }

    private byte[] decryptData2(byte[] encryptData) {
        if (isEncryptionAvailable(false)) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Uses a 128-bit authentication tag. If iv or the data does not match, doFinal
                // throws, and the method returns null.
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
                byte[] decryptData = cipher.doFinal(encryptData);
                return decryptData;
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
                Logger.error(TAG, "decryptData() failed:" + e.getLocalizedMessage());
                return null;
            }
        }
        // When encryption is unavailable, the bytes pass through unchanged.
        return encryptData;
    }

    /**
     * The peer store is switched to the given auth mode to enumerate and delete its peers. It is
     * then switched back to ConnectionManager's current mode, so later calls act on the active
     * mode.
     */
    private void clearHiChainPeers(int authMode) {
        HiChainAuthControl.getInstance().updateHiChainInstance(authMode);
        List<String> list = HiChainAuthControl.getInstance().getTrustPeerLists();
        if (list != null) {
            for (String peerDeviceId : list) {
                HiChainAuthControl.getInstance().deleteTrustPeer(peerDeviceId);
            }
        }
        HiChainAuthControl.getInstance().updateHiChainInstance(ConnectionManager.getInstance().getAuthMode());
    }

    private void upsertDevice(ProjectionDevice device) {
        if (!deviceList.isEmpty()) {
            boolean isRecordExists = false;
            for (ProjectionDevice d : deviceList) {
                // A record is identified by device id together with auth mode, so the same device
                // under two modes makes two entries.
                if (device.getDeviceId().equals(d.getDeviceId()) && device.getAuthMode() == d.getAuthMode()) {
                    // Keeps the later auth time (existing 100, incoming 200 gives 200); the stored
                    // name is not updated.
                    d.setAuthTime(d.getAuthTime() > device.getAuthTime() ? d.getAuthTime() : device.getAuthTime());
                    isRecordExists = true;
                    break;
                }
            }
            if (!isRecordExists) {
                deviceList.add(device);
            }
        } else {
            deviceList.add(device);
        }
        // Sorting newest first makes the removal below take the oldest record.
        sortDevicesByAuthTime();
        List<String> list = HiChainAuthControl.getInstance().getTrustPeerLists();
        if (list == null) {
            Logger.error(TAG, "hichain list is null");
            return;
        }
        Logger.debug(TAG, "trusted list size: " + deviceList.size() + ", hichain list size: " + list.size());
        // While the peer store reports more than 15 peers, the oldest local record is removed and
        // its peer deleted. If no local records are left, everything is cleared. The list is
        // re-queried on each pass, and a null result ends the loop.
        while (list.size() > 15) {
            if (deviceList.size() > 0) {
                deleteHiChainDevice(deviceList.remove(deviceList.size() - 1));
            } else {
                clearAllDevices();
            }
            list = HiChainAuthControl.getInstance().getTrustPeerLists();
            if (list == null) {
                break;
            }
        }
    }

    private byte[] encryptData2(byte[] data) {
        if (isEncryptionAvailable(false)) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                // Encrypt-mode init lets the cipher create a new IV. It is kept in the field so
                // saveDeviceList can write it next to the ciphertext.
                iv = cipher.getIV();
                byte[] encryptedData = cipher.doFinal(data);
                return encryptedData;
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException e) {
                Logger.error(TAG, "encryptData() failed :" + e.getLocalizedMessage());
                return null;
            }
        }
        return data;
    }

    private void deleteHiChainDevice(ProjectionDevice device) {
        if (device == null) {
            Logger.warn(TAG, "deleteHichainDevice, device is null");
            return;
        }
        HiChainAuthControl.getInstance().updateHiChainInstance(device.getAuthMode());
        HiChainAuthControl.getInstance().deleteTrustPeer(device.getDeviceId());
        HiChainAuthControl.getInstance().updateHiChainInstance(ConnectionManager.getInstance().getAuthMode());
    }

    private byte[] serializeDeviceList() {
        JSONArray jsonArray = new JSONArray();
        for (ProjectionDevice device : deviceList) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_DEVICEID, device.getDeviceId());
                jsonObject.put(KEY_DEVICENAME, device.getDeviceName());
                jsonObject.put(KEY_AUTHTIME, device.getAuthTime());
                jsonObject.put(KEY_AUTH_MODE, device.getAuthMode());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Logger.error(TAG, "convertJsonFromProjectionDevice get json data exception.");
            }
        }
        return jsonArray.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void loadDeviceList() {
        byte[] encryptedData = ConnectAuthCallBack.readSecureFile(KEY_DEVICELIST_FILE);
        // A missing or empty list file is treated as corruption, so the trust peers are wiped as
        // well, not only the in-memory list.
        if (encryptedData == null || encryptedData.length == 0) {
            Logger.warn(TAG, "deviceRecords is empty");
            clearAllDevices();
            return;
        }
        iv = ConnectAuthCallBack.readSecureFile(IV_FILE);
        // An IV is needed only when decryption will actually happen; stored plaintext loads
        // without one.
        if (isEncryptionAvailable(false) && (iv == null || iv.length == 0)) {
            Logger.warn(TAG, "iv is empty");
            clearAllDevices();
            return;
        }
        byte[] deviceListJson = decryptData2(encryptedData);
        if (deviceListJson == null) {
            Logger.error(TAG, "decrypt device list error");
            clearAllDevices();
        } else {
            String deviceListStr = new String(deviceListJson, StandardCharsets.UTF_8);
            try {
                JSONArray jsonArray = new JSONArray(deviceListStr);
                int jsonArrayLength = jsonArray.length();
                // Clearing happens only once the text has parsed as an array, so a non-array
                // payload leaves the current list untouched.
                deviceList.clear();
                for (int i = 0; i < jsonArrayLength; i++) {
                    ProjectionDevice device = convertFromJson(jsonArray.getJSONObject(i));
                    if (device != null) {
                        deviceList.add(device);
                    }
                }
            } catch (JSONException e) {
                Logger.error(TAG, "getDeviceList get json data exception");
            }
        }
    }

    private void clearAllDevices() {
        Logger.warn(TAG, "occur error, clear all the list");
        clearHiChainPeers(2);
        clearHiChainPeers(1);
        deviceList.clear();
        ConnectAuthCallBack.removeSecureFile(KEY_DEVICELIST_FILE);
        ConnectAuthCallBack.removeSecureFile(IV_FILE);
    }

    private boolean saveDeviceList() {
        byte[] deviceListBytes = serializeDeviceList();
        byte[] encryptData = encryptData2(deviceListBytes);
        if (encryptData == null) {
            Logger.error(TAG, "encrypt device list error");
            clearAllDevices();
            return false;
        }
        // The IV is written before the ciphertext it belongs to. The method's result reflects only
        // the device-list write.
        ConnectAuthCallBack.writeSecureFile(IV_FILE, iv);
        return ConnectAuthCallBack.writeSecureFile(KEY_DEVICELIST_FILE, encryptData);
    }

    private SecretKey getOrCreateSecretKey(String alias) {
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider is loaded with a null parameter, since it needs no
            // stream or password.
            keystore.load(null);

            // Reuse the key stored under the alias, otherwise generate a new one
            if (keystore.containsAlias(alias)) {
                Logger.debug(TAG, "get old secret key");
                KeyStore.Entry entry = keystore.getEntry(alias, null);
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                }
                // If the alias holds something other than a secret key, the result is null, and
                // init stops before loading.
                return null;
            } else {
                Logger.debug(TAG, "create new secret key");

                KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // The key is restricted to GCM with no padding, matching the "AES/GCM/NoPadding"
                // transformation used by encryptData2 and decryptData2.
                keyGenerator.init(
                    new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_NONE).build());
                return keyGenerator.generateKey();
            }
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException
            | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            Logger.error(TAG, "getSecretKey failed: " + e.getLocalizedMessage());
        }
        return null;
    }

    private void sortDevicesByAuthTime() {
        if (deviceList.isEmpty()) {
            Logger.warn(TAG, "mDeviceList is empty");
            return;
        }
        // Sorts in descending order of auth time; for example, 300, 100, 200 becomes 300, 200,
        // 100.
        Collections.sort(deviceList, new Comparator<ProjectionDevice>() {
            @Override
            public int compare(ProjectionDevice o1, ProjectionDevice o2) {
                if (o1 == null || o2 == null) {
                    return -1;
                }
                Long long1 = o1.getAuthTime();
                Long long2 = o2.getAuthTime();

                // The arguments are swapped in the comparison to produce descending order.
                return long2.compareTo(long1);
            }
        });
    }

    /**
     * Peers of the mode are deleted before local records. The file is rewritten only if at least
     * one record was removed; otherwise the method returns true without writing.
     */
    boolean removeDevicesByAuthMode(int authMode) {
        clearHiChainPeers(authMode);
        boolean restult = false;
        Iterator<ProjectionDevice> it = deviceList.iterator();
        while (it.hasNext()) {
            if (it.next().getAuthMode() == authMode) {
                it.remove();
                restult = true;
            }
        }
        Logger.debug(TAG, "removeDeviceList, trusted list size: " + deviceList.size());
        if (restult) {
            return saveDeviceList();
        }
        return true;
    }

    /**
     * Returns false for null; otherwise returns the result of saving, after the upsert and any
     * peer-limit eviction.
     */
    boolean addTrustedDevice(ProjectionDevice device) {
        if (device == null) {
            Logger.warn(TAG, "device info is null.");
            return false;
        }
        upsertDevice(device);
        return saveDeviceList();
    }

    /**
     * Returns true when no trusted devices are loaded. If key creation fails, the method returns
     * before loading, so on a fresh instance the result is true and the stored list stays unread.
     */
    boolean init() {
        if (isEncryptionAvailable(true)) {
            secretKey = getOrCreateSecretKey(KEY_ALIAS);
            if (secretKey == null) {
                Logger.error(TAG, "generate key failed");
                return deviceList.isEmpty();

            }
        }

        loadDeviceList();
        Logger.debug(TAG, "init trusted list size: " + deviceList.size());

        return deviceList.isEmpty();
    }
}
