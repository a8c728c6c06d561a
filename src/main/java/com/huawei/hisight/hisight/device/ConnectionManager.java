/*
 * Runs the sink side of a connection with one source device at a time over a nearby data channel.
 * It parses incoming JSON envelopes, answers handshakes, passes authentication payloads to
 * HiChainAuthControl and reports each step to a ConnectionListener. Every outgoing message is
 * wrapped by buildResponse, packed by buildSendData and posted through sendResponse to
 * ConnectionHandler's thread, which calls back into sendResponseData to transmit it. The session
 * lives in the singleton's fields: handleStateChange marks the device busy, a handshake picks the
 * auth mode and the pin or password flow, and onSessionKeyReady stores the key. A consensus
 * message carrying an encrypted port then ends in RESULT_SUCCESS. init has to run first, because
 * getAuthMode reads mAuthInfo and the context lookups read mContextRef.
 */
package com.huawei.hisight.hisight.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.text.TextUtils;
import android.util.Pair;

import com.huawei.castpluskit.AuthInfo;
import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.connection.nearby.NearFieldManager;
import com.huawei.connection.nearby.NearFieldUtils;
import com.huawei.connection.nearby.SendDataPara;
import com.huawei.hisight.common.ByteConverter;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.auth.AesCtrCipher;
import com.huawei.hisight.hisight.auth.CipherAlgorithms;
import com.huawei.hisight.security.HiChainAuthControl;
import com.huawei.hisight.security.PinCodeProducer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {
    private static final String TAG = "HiSight-ConnectionManager";

    private static final String MODULE_NAME = "CastPlusDiscoveryModule";

    private static final int MSG_CONNECTION_SEND_RESPONSE = 1;

    private static final String KEY_RESPONSE_DATA = "RESPONSE_DATA";

    /**
     * operType values of the JSON envelope; handleReceiveData dispatches on them and buildResponse
     * stamps them on replies.
     */
    private static final int OPER_TYPE_HANDSHAKE = 0X01;

    private static final int OPER_TYPE_PASSTHROUGH = 0X02;

    private static final int OPER_TYPE_CONSENSUS = 0X03;

    private static final String KEY_VERSION = "version";

    private static final String KEY_OPER_TYPE = "operType";

    private static final String KEY_DATA = "data";

    private static final String VERSION_VALUE = "1.0";

    private static final String KEY_DEVICE_STATE = "state";

    private static final String KEY_DEVICE_ID = "deviceId";

    private static final String KEY_DEVICE_NAME = "deviceName";

    private static final String KEY_DEVICE_IP = "deviceIp";

    private static final String RESPONSE_KEY_PORT = "port";

    private static final String KEY_IS_VIRGIN_SINK = "isVirginSink";

    private static final String KEY_IS_PASSWORD_TRUSTED = "isPwdTrusted";

    private static final String KEY_IS_GENERIC_TRUSTED = "isGenericTrusted";

    private static final String KEY_CURRENT_TIME = "currentTime";

    private static final String KEY_AUTH_MODE = "authMode";

    private static final String KEY_IS_CONFIRMED = "isConfirmed";

    private static final String KEY_HANDSHAKE_RESULT = "handshakeResult";

    private static final String KEY_TRIGGER_TYPE = "triggerType";

    private static final String KEY_TARGET_PRODUCT_NAME = "productName";

    private static final String KEY_TARGET_PRODUCT_ID = "productId";

    private static final String KEY_TARGET_PACKAGE_NAME = "packageName";

    private static final String CASTPLUSKIT_VERSION_NAME = "castpluskitVersionName";

    private static final String UDID_PREFIX = "UDID";

    private static final String SERIAL_NUMBER_PREFIX = "SN";

    private static final String KEY_SALT = "salt";

    /**
     * Lockout window of 60 000 ms counted from a device's latest password failure; once it reaches
     * PWD_MAX_RETRY failures, isRetryTooFrequent refuses its handshakes inside this window.
     */
    private static final long PWD_INTERVAL = 60 * 1000L;

    private static final int PWD_MAX_RETRY = 5;

    /**
     * With 3, failures one and two report RESULT_PIN_CODE_INCORRECT and the third reports
     * RESULT_EXCEED_PIN_MAX_RETRY.
     */
    private static final int PIN_MAX_RETRY = 3;

    /**
     * setSinkParams rejects longer sink ids and leaves mSinkId empty.
     */
    private static final int SINK_ID_MAX_LEN = 64;

    private static final int DEFAULT_PROTOCOL_VERSION = 7;

    private static final int DATA_TYPE_DEFAULT = 1;

    private static final int AUTH_MODE_DEFAULT = 0;

    private static final int AUTH_MODE_GENERIC = 1;

    private static final int AUTH_MODE_PASSWORD = 2;

    // "state" value reported by the nearby connection when a device connects
    private static final int STATE_CHANGE_CONNECTED = 0;

    /**
     * After init, mDeviceState holds only these two values; CONNECTED means a source is being
     * served, possibly before authentication finishes (see mConnected).
     */
    private static final int DEVICE_STATE_DISCONNECTED = 3;

    private static final int DEVICE_STATE_CONNECTED = 4;

    /**
     * The handshake forces generic auth only when both sides report the same AUTO, USER or
     * USER_PWD type; otherwise mBothTriggerType is UNKNOWN.
     */
    private static final int TRIGGER_TYPE_UNKNOWN = 0;

    private static final int TRIGGER_TYPE_USER = 1;

    private static final int TRIGGER_TYPE_AUTO = 2;

    private static final int TRIGGER_TYPE_USER_PWD = 3;

    /**
     * Choices accepted by notifyPinConfirmationChoice.
     */
    private static final int PIN_CODE_CONFIRMATION_INCOMPLETE = 0;

    private static final int PIN_CODE_CONFIRMATION_ONCE = 1;

    private static final int PIN_CODE_CONFIRMATION_ALWAYS = 2;

    /**
     * Codes passed to the listener; success, incorrect and exceeded codes are also sent to the
     * source as consensus results.
     */
    private static final int RESULT_SUCCESS = 0;

    private static final int RESULT_PIN_CODE_INCORRECT = 1;

    private static final int RESULT_PWD_INCORRECT = 2;

    private static final int RESULT_DEVICE_BUSY = 4;

    private static final int RESULT_PROCESS_HANDSHAKE = 5;

    private static final int RESULT_CONFIRM_PIN_CODE = 6;

    private static final int RESULT_COMPAT_PIN_CODE_CONFIRMED = 7;

    private static final int RESULT_CONFIRM_PWD = 8;

    private static final int RESULT_DISCONNECT_DEVICE = 9;

    private static final int RESULT_EXCEED_PIN_MAX_RETRY = 10;

    private static final int RESULT_EXCEED_PWD_MAX_RETRY = 11;

    private static final int RESULT_PWD_RETRY_TOO_FREQUENT = 11;

    private static final int RESULT_PIN_CODE_AUTO_CONFIRMED = 13;

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static ConnectionManager sInstance;

    private static final int CIPHER_SPEC = 1;

    /**
     * Shared by every caller and created on the first getCipher call.
     */
    private static javax.crypto.Cipher sCipher;

    /**
     * Empty means no valid sink id; setAuthInfo then stores the info but does not update
     * HiChainAuthControl.
     */
    private String mSinkId = "";

    /**
     * Source id recorded by setDeviceBusy and compared directly with the id given to
     * onReceiveData; formatDeviceId extracts its UDID or SN form. It is not cleared on disconnect.
     */
    private String mDeviceId;

    private ConnectionListener mConnectionListener;

    private ProjectionDevice mProjectionDevice;

    private int mDeviceState;

    private ConnectionHandler mHandler;

    private WeakReference<Context> mContextRef;

    private int mTriggerType;

    /**
     * Becomes true only on RESULT_SUCCESS; together with mDeviceState it separates connecting from
     * connected in setAuthInfo and checkDisconnection.
     */
    private boolean mConnected;

    private String mPinSource;

    private int mBothTriggerType;

    /**
     * AUTH_MODE_DEFAULT means not negotiated yet, so getAuthMode falls back to mAuthInfo.
     */
    private int mNegotiatedAuthMode;

    /**
     * Read by onSessionKeyReady to choose between saving the peer as trusted and deleting its
     * trust.
     */
    private boolean mNeedSaveUser;

    private AuthInfo mAuthInfo;

    private String mProductId = null;

    /**
     * Per device id: the number of password failures and the time in milliseconds of the latest
     * one.
     */
    private HashMap<String, Pair<Integer, Long>> mPwdRetryRecords = new HashMap<String, Pair<Integer, Long>>();

    private int mPinRetryCount = 0;

    /**
     * Set from DeviceListManager.init in setSinkParams, sent with the next consensus result, then
     * cleared.
     */
    private boolean mIsVirginSink = false;

    /**
     * Code given to HiChainAuthControl for non-password modes; it is also shown through the
     * listener for compat and auto results.
     */
    private String mPinCode;

    /**
     * Salt for a user-triggered pin; sendPinConfirmationResponse sends it once and clears it.
     */
    private String mSalt;

    /**
     * Starts a background HandlerThread so that outgoing sends run off the caller's thread, in the
     * order they were posted.
     */
    private ConnectionManager() {
        Logger.debug(TAG, "start ConnectionManager");
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mHandler = new ConnectionHandler(thread.getLooper());
    }

    public static synchronized ConnectionManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionManager();
        }
        return sInstance;
    }

    /**
     * The Bundle comes back to sendResponseData on the handler thread; a send failure is only
     * logged there and never reaches the caller.
     */
    private void sendResponse(Parcelable data) {
        Message msg = mHandler.obtainMessage(MSG_CONNECTION_SEND_RESPONSE);
        msg.getData().putParcelable(KEY_RESPONSE_DATA, data);
        msg.sendToTarget();
    }

    /**
     * Sends a consensus envelope holding consultResult and the virgin-sink flag. The flag is
     * cleared only after the JSON is built, so it goes out at most once.
     */
    private void notifyConsultResult(String deviceId, int consensusResult) {
        JSONObject responseJson = new JSONObject();
        try {
            responseJson.put("consultResult", consensusResult);
            responseJson.put(KEY_IS_VIRGIN_SINK, mIsVirginSink);
            byte[] response = buildResponse(OPER_TYPE_CONSENSUS, responseJson.toString());
            sendResponse(buildSendData(deviceId, response));
            mIsVirginSink = false;
        } catch (JSONException e) {
            Logger.error(TAG, "notifyConsultResult failed, construct json response failed");
        }
    }

    private boolean handleHandshakeData(String deviceId, String data) {
        String errMsg = "handleHandshakeData failed, invalid data";
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
        } catch (JSONException e) {
            Logger.error(TAG, errMsg);
            return false;
        }
        // Saves the previous device so it can be restored if this handshake is rejected as busy.
        ProjectionDevice projectionDevice = mProjectionDevice;
        mProjectionDevice = new ProjectionDevice(jsonData.optString(KEY_DEVICE_NAME), formatDeviceId(deviceId),
            DEFAULT_PROTOCOL_VERSION);
        // When the source sends no currentTime, the auth time defaults to now.
        mProjectionDevice.setAuthTime(jsonData.optLong(KEY_CURRENT_TIME, System.currentTimeMillis()));
        mProjectionDevice.setRemoteIpAddress(jsonData.optString(KEY_DEVICE_IP));
        mProjectionDevice.setLocalIpAddress(NearFieldUtils.getInstance().getLocalIpAddress());
        JSONObject response = getHandshakeHeader();
        errMsg = "handleHandshakeData failed, construct json response failed";
        try {
            // another device is already being served: reject and keep the previous device
            if (mDeviceState == DEVICE_STATE_CONNECTED && !deviceId.equals(mDeviceId)) {
                // For a busy rejection, handshakeResult carries the state value 4 rather than a
                // RESULT code.
                response.put(KEY_HANDSHAKE_RESULT, mDeviceState);
                notifyResult(RESULT_DEVICE_BUSY);
                mProjectionDevice = projectionDevice;
                sendResponse(buildSendData(deviceId, buildResponse(OPER_TYPE_HANDSHAKE, response.toString())));
                return true;
            }
            // During a password lockout this returns true, so onReceiveData does not treat it as a
            // failure; no handshake reply is sent, and the listener already got the frequency
            // result.
            if (isRetryTooFrequent()) {
                return true;
            }
            notifyResult(RESULT_PROCESS_HANDSHAKE);
            response.put(KEY_HANDSHAKE_RESULT, RESULT_PROCESS_HANDSHAKE);
            // setDeviceBusy reset the negotiated mode to DEFAULT, so on a first handshake this
            // takes mAuthInfo's mode.
            mNegotiatedAuthMode = getAuthMode();
            int sourceTriggerType = jsonData.optInt(KEY_TRIGGER_TYPE);
            // matching trigger types on both sides force the generic auth mode
            if ((sourceTriggerType == mTriggerType) && ((mTriggerType == TRIGGER_TYPE_AUTO)
                || (mTriggerType == TRIGGER_TYPE_USER) || (mTriggerType == TRIGGER_TYPE_USER_PWD))) {
                mNegotiatedAuthMode = AUTH_MODE_GENERIC;
                mBothTriggerType = mTriggerType;
            } else {
                mBothTriggerType = TRIGGER_TYPE_UNKNOWN;
            }
            // Auto-triggered sessions are not kept: onSessionKeyReady will delete the peer's trust
            // instead of saving it.
            if (mBothTriggerType == TRIGGER_TYPE_AUTO) {
                mNeedSaveUser = false;
            }
            response.put(KEY_TRIGGER_TYPE, mBothTriggerType);
            // getAuthMode now returns the negotiated mode, so HiChainAuthControl and the response
            // agree on it.
            HiChainAuthControl.getInstance().updateHiChainInstance(getAuthMode());
            response.put(KEY_AUTH_MODE, getAuthMode());
            return handleHandshakeByAuthMode(deviceId, jsonData, response);
        } catch (JSONException e) {
        }
        Logger.error(TAG, errMsg);
        return false;
    }

    private boolean handleHandshakeByAuthMode(String deviceId, JSONObject jsonData, JSONObject response) {
        try {
            switch (getAuthMode()) {
                case AUTH_MODE_GENERIC:
                    // In generic mode the pin step is skipped only when the source reports trust
                    // and HiChainAuthControl already trusts the formatted id; isConfirmed tells
                    // the source the same.
                    boolean isSourceTrusted = jsonData.optBoolean(KEY_IS_GENERIC_TRUSTED);
                    boolean isBothTrusted = isSourceTrusted && HiChainAuthControl.getInstance().isTrustPeer(formatDeviceId(mDeviceId));
                    String message = String.format(Locale.ENGLISH, "handleHandshakeByAuthMode, authMode:%d, isSourceTrusted:%b, isBothTrusted:%b%b, bothTriggerType: %d",
                        getAuthMode(), isSourceTrusted, isBothTrusted, isBothTrusted, mBothTriggerType);
                    Logger.debug(TAG, message);
                    response.put(KEY_IS_GENERIC_TRUSTED, isBothTrusted);
                    response.put(KEY_IS_CONFIRMED, isBothTrusted);
                    sendResponse(buildSendData(deviceId, buildResponse(OPER_TYPE_HANDSHAKE, response.toString())));
                    if (isBothTrusted) {
                        HiChainAuthControl.getInstance().clearPinCode();
                        return true;
                    }
                    // When both sides are user-triggered and a pin source exists, the fresh code
                    // becomes the salt and the pin is derived from pinSource plus salt. Unknown or
                    // USER_PWD triggers use the code itself as the pin and show it. Any other case
                    // keeps mPinCode as it was, which for AUTO is the code made in setSinkParams
                    // or disconnectDevice.
                    String authCode = PinCodeProducer.produceAuthCode();
                    if (mBothTriggerType == TRIGGER_TYPE_USER && !TextUtils.isEmpty(mPinSource)) {
                        mSalt = authCode;
                        notifyResult(RESULT_CONFIRM_PIN_CODE);
                        mPinCode = PinCodeProducer.generatePin(mPinSource, mSalt);
                    } else if (mBothTriggerType == TRIGGER_TYPE_UNKNOWN || mBothTriggerType == TRIGGER_TYPE_USER_PWD) {
                        mPinCode = authCode;
                        notifyResult(RESULT_COMPAT_PIN_CODE_CONFIRMED);
                    }
                    return true;
                case AUTH_MODE_PASSWORD:
                    // In password mode the trust flag is isPwdTrusted; if either side lacks trust
                    // the listener is asked for the password, and passthrough data then uses
                    // mAuthInfo's auth code.
                    boolean isSourceTrusted1 = jsonData.optBoolean(KEY_IS_PASSWORD_TRUSTED);
                    boolean isBothTrusted1 = isSourceTrusted1 && HiChainAuthControl.getInstance().isTrustPeer(formatDeviceId(mDeviceId));
                    message = String.format(Locale.ENGLISH, "handleHandshakeByAuthMode, authMode:%d, isSourceTrusted:%b, isBothTrusted:%b",
                        getAuthMode(), isSourceTrusted1, isBothTrusted1);
                    Logger.debug(TAG, message);
                    response.put(KEY_IS_PASSWORD_TRUSTED, isBothTrusted1);
                    sendResponse(buildSendData(deviceId, buildResponse(OPER_TYPE_HANDSHAKE, response.toString())));
                    if (isBothTrusted1) {
                        HiChainAuthControl.getInstance().clearPinCode();
                    } else {
                        notifyResult(RESULT_CONFIRM_PWD);
                    }
                    return true;
                // Returning false here makes onReceiveData run checkDisconnection.
                default:
                    Logger.warn(TAG, "handleHandshakeByAuthMode, unhandled authMode:" + getAuthMode());
                    return false;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "handleHandshakeData failed, construct json response failed");
            return false;
        }
    }

    /**
     * Wraps the payload as {version, operType, data} in UTF-8; data is a JSON string stored as a
     * string value, so receivers parse twice. On a JSONException a partial envelope is still
     * returned.
     */
    private byte[] buildResponse(int operType, String data) {
        JSONObject jsonSendData = new JSONObject();
        try {
            jsonSendData.put(KEY_VERSION, VERSION_VALUE);
            jsonSendData.put(KEY_OPER_TYPE, operType);
            jsonSendData.put(KEY_DATA, data);
        } catch (JSONException e) {
            Logger.error(TAG, "buildResponse failed, json response form failed");
        }
        Logger.debug(TAG, "buildResponse, operType: " + operType);
        return jsonSendData.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only the first call's cipherSpec creates the cipher; later calls get the same instance
     * whatever spec they pass.
     */
    private static synchronized Cipher getCipher(int cipherSpec) {
        if (sCipher == null) {
            sCipher = AesCtrCipher.getCipher(cipherSpec);
        }
        return sCipher;
    }

    /**
     * Returns null for null bytes or text that is not valid JSON.
     */
    private JSONObject convertJsonObject(byte[] data) {
        if (data == null) {
            Logger.error(TAG, "convertJsonObject, data is null");
            return null;
        }
        String jsonStr = new String(data, StandardCharsets.UTF_8);
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Logger.error(TAG, "convertJsonObject, construct jsonData failed");
            return null;
        }
        return jsonData;
    }

    private boolean handleReceiveData(String deviceId, byte[] data) {
        JSONObject jsonData = convertJsonObject(data);
        if (jsonData == null) {
            Logger.error(TAG, "handleReceiveData failed, invalid data");
            return false;
        }
        // A missing operType reads as 0 and falls to the unhandled branch.
        int operType = jsonData.optInt(KEY_OPER_TYPE);
        String message = String.format(Locale.ENGLISH, "handleReceiveData, version: %s, operType: %d",
            jsonData.optString(KEY_VERSION), operType);
        Logger.debug(TAG, message);
        String orignData = jsonData.optString(KEY_DATA);
        if (operType == OPER_TYPE_HANDSHAKE) {
            return handleHandshakeData(deviceId, orignData);
        } else if (operType == OPER_TYPE_PASSTHROUGH) {
            byte[] payload = orignData.getBytes(StandardCharsets.UTF_8);
            // Refreshes HiChainAuthControl to the current mode before handing it the payload; the
            // secret is the password in password mode and mPinCode otherwise.
            HiChainAuthControl.getInstance().updateHiChainInstance(getAuthMode());
            HiChainAuthControl.getInstance().receiveData(payload, mSinkId, formatDeviceId(mDeviceId),
                getAuthMode() == AUTH_MODE_PASSWORD ? mAuthInfo.getAuthCode() : mPinCode);
            return true;
        } else if (operType == OPER_TYPE_CONSENSUS) {
            return handleConsultData(orignData);
        } else {
            Logger.error(TAG, "handleReceiveData failed, unhandled operType:" + operType);
            return false;
        }
    }

    /**
     * data must not be null, since its length is read; every message uses the default type and the
     * same module name.
     */
    private SendDataPara buildSendData(String deviceId, byte[] data) {
        SendDataPara param = new SendDataPara();
        param.deviceId = deviceId;
        param.type = DATA_TYPE_DEFAULT;
        param.data = data;
        param.len = data.length;
        param.moduleName = MODULE_NAME;
        return param;
    }

    /**
     * Applies the side effects for a result, then tells the listener with the current
     * mProjectionDevice. Success clears the retry state for the active mode and marks the session
     * connected; incorrect and exceeded results are also sent to the source.
     */
    private void notifyResult(int result) {
        Logger.debug(TAG, "notifyResult, result: " + result);
        String passwd = null;
        switch (result) {
            case RESULT_SUCCESS:
                if (getAuthMode() == AUTH_MODE_PASSWORD) {
                    mPwdRetryRecords.remove(mDeviceId);
                } else {
                    mPinRetryCount = 0;
                }
                mConnected = true;
                notifyConsultResult(mDeviceId, result);
                break;
            case RESULT_PIN_CODE_INCORRECT:
            case RESULT_PWD_INCORRECT:
                notifyConsultResult(mDeviceId, result);
                break;
            case RESULT_EXCEED_PWD_MAX_RETRY:
            case RESULT_EXCEED_PIN_MAX_RETRY:
                notifyConsultResult(mDeviceId, result);
                break;
            case RESULT_COMPAT_PIN_CODE_CONFIRMED:
            case RESULT_PIN_CODE_AUTO_CONFIRMED:
                // Only these results expose the pin to the listener; every other result passes
                // null.
                passwd = mPinCode;
                break;
            case RESULT_DISCONNECT_DEVICE:
                // formatDeviceId(mDeviceId) always matches itself here, so teardown proceeds. With
                // an AUTO trigger the listener first gets RESULT_PIN_CODE_AUTO_CONFIRMED with a
                // new code, then RESULT_DISCONNECT_DEVICE.
                disconnectDevice(formatDeviceId(mDeviceId));
                break;
            default:
                break;
        }
        if (mConnectionListener != null) {
            mConnectionListener.notifyResult(result, mProjectionDevice, passwd);
        }
    }

    /**
     * Only a disconnected manager takes a new device; further connect events are ignored while one
     * is served, and a second source is turned away at the handshake. It resets the per-session
     * state.
     */
    private void setDeviceBusy(String deviceId) {
        if (mDeviceState != DEVICE_STATE_DISCONNECTED) {
            Logger.warn(TAG, "checkConnection, device is busy");
            return;
        }
        Logger.debug(TAG, "checkConnection, set device to busy");
        mDeviceState = DEVICE_STATE_CONNECTED;
        mConnected = false;
        mPinRetryCount = 0;
        mNegotiatedAuthMode = AUTH_MODE_DEFAULT;
        mDeviceId = deviceId;
        mNeedSaveUser = true;
    }

    private void checkDisconnection(String formattedDeviceId) {
        if (TextUtils.isEmpty(mDeviceId) || TextUtils.isEmpty(formattedDeviceId)) {
            Logger.error(TAG, "checkDisconnection, jsonObject is null");
            return;
        }
        // A device other than the current one only receives a disconnect consensus message; the
        // current session is left alone.
        if (!mDeviceId.equals(formattedDeviceId)) {
            notifyConsultResult(formattedDeviceId, RESULT_DISCONNECT_DEVICE);
            return;
        }
        // A completed connection survives these events; only a session still authenticating is
        // torn down.
        if (mConnected) {
            Logger.warn(TAG, "checkDisconnection, it is already connected");
            return;
        }
        Logger.debug(TAG, "checkDisconnection, disconnect device");
        notifyResult(RESULT_DISCONNECT_DEVICE);
    }

    /**
     * The header holds the build product, the product id and, from the app's manifest meta-data,
     * the package name and version (empty string if the key is absent). Without a context or
     * package info those fields are left out.
     */
    private JSONObject getHandshakeHeader() {
        JSONObject header = new JSONObject();
        try {
            header.put(KEY_TARGET_PRODUCT_NAME, Build.PRODUCT);
            header.put(KEY_TARGET_PRODUCT_ID, mProductId);
            ApplicationInfo appInfo = getApplicationInfo();
            if (appInfo != null) {
                header.put(KEY_TARGET_PACKAGE_NAME, appInfo.packageName);
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    String version = metaData.getString(CASTPLUSKIT_VERSION_NAME, "");
                    header.put(CASTPLUSKIT_VERSION_NAME, version);
                    Logger.debug(TAG, "version: " + version);
                }
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "getHandshakeHeader failed, build header error");
        }
        return header;
    }

    private boolean handleConsultData(String data) {
        String errMsg = "handleConsultData failed, invalid data";
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
        } catch (JSONException e) {
            Logger.error(TAG, errMsg);
            return false;
        }
        // The port arrives as a string whose characters are the ciphertext bytes (ISO-8859-1 maps
        // each character to one byte). It is decrypted with the session key from
        // onSessionKeyReady, so that call must have happened first.
        byte[] port = CipherAlgorithms.decrypt(CIPHER_SPEC, jsonData.optString(RESPONSE_KEY_PORT).
            getBytes(StandardCharsets.ISO_8859_1), mProjectionDevice.getSessionKey(), getCipher(CIPHER_SPEC));
        if (port.length == 0) {
            errMsg = "port is invalid";
            Logger.error(TAG, errMsg);
            return false;
        }
        // ByteConverter turns the decrypted bytes into the socket port, and RESULT_SUCCESS then
        // completes the connection.
        mProjectionDevice.setSocketPort(ByteConverter.toInt(port));
        notifyResult(RESULT_SUCCESS);
        return true;
    }

    /**
     * Ids arrive as JSON strings; the result is the UDID field, else the SN field, else an empty
     * string, which is also returned for empty or malformed input and never null. For example
     * {"SN":"abc"} gives abc.
     */
    private String formatDeviceId(String jsonDeviceId) {
        if (TextUtils.isEmpty(jsonDeviceId)) {
            return "";
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonDeviceId);
        } catch (JSONException e) {
            Logger.error(TAG, "convertString, construct formatDeviceId failed");
            return "";
        }
        String deviceId = jsonObject.optString(UDID_PREFIX);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = jsonObject.optString(SERIAL_NUMBER_PREFIX);
            if (TextUtils.isEmpty(deviceId)) {
                return "";
            }
        }
        return deviceId;
    }

    /**
     * Handshake reply sent after the user accepts the pin. It states generic mode, not trusted but
     * confirmed, and includes the salt only the first time.
     */
    private boolean sendPinConfirmationResponse() {
        JSONObject responseJson = getHandshakeHeader();
        try {
            if (!TextUtils.isEmpty(mSalt)) {
                responseJson.put(KEY_SALT, mSalt);
                mSalt = null;
            }
            responseJson.put(KEY_TRIGGER_TYPE, mBothTriggerType);
            responseJson.put(KEY_HANDSHAKE_RESULT, RESULT_PROCESS_HANDSHAKE);
            responseJson.put(KEY_AUTH_MODE, AUTH_MODE_GENERIC);
            responseJson.put(KEY_IS_GENERIC_TRUSTED, false);
            responseJson.put(KEY_IS_CONFIRMED, true);
            sendResponse(buildSendData(mDeviceId, buildResponse(OPER_TYPE_HANDSHAKE, responseJson.toString())));
        } catch (JSONException e) {
            Logger.error(TAG, "sendPinConfirmationResponse failed, json response form failed");
            return false;
        }
        return true;
    }

    /**
     * Example: after 5 failures with the latest at time t, handshakes before t + 60000 ms are
     * refused. Later the record is dropped and counting restarts from zero; with fewer than 5
     * failures nothing is blocked and the record is kept inside the window.
     */
    private boolean isRetryTooFrequent() {
        if (getAuthMode() != AUTH_MODE_PASSWORD) {
            return false;
        }
        Pair<Integer, Long> record = mPwdRetryRecords.get(mDeviceId);
        if (record == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if ((record.first >= PWD_MAX_RETRY) && (now <= PWD_INTERVAL + record.second)) {
            Logger.warn(TAG, "handleHandshakeData, retry too frequently");
            notifyResult(RESULT_PWD_RETRY_TOO_FREQUENT);
            return true;
        }
        if (now > PWD_INTERVAL + record.second) {
            mPwdRetryRecords.remove(mDeviceId);
        }
        return false;
    }

    /**
     * Returns null when the context is gone, the package manager is missing or the package is not
     * found.
     */
    private ApplicationInfo getApplicationInfo() {
        Context context = mContextRef.get();
        if (context == null) {
            Logger.error(TAG, "getApplicationInfo failed, context is null");
            return null;
        }
        try {
            PackageManager pkgManager = context.getPackageManager();
            if (pkgManager == null) {
                return null;
            }
            return pkgManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Logger.error(TAG, "getApplicationInfo failed, no such application");
            return null;
        }
    }

    /**
     * Resets to disconnected with generic auth; the context is held weakly, so later lookups
     * return null once it has been collected.
     */
    public final void init(Context context, ConnectionListener connectionListener) {
        if (context == null || connectionListener == null) {
            Logger.error(TAG, "context or connectionListener is null");
        }
        mConnectionListener = connectionListener;
        mDeviceState = DEVICE_STATE_DISCONNECTED;
        mNeedSaveUser = true;
        mNegotiatedAuthMode = AUTH_MODE_DEFAULT;
        mContextRef = new WeakReference<>(context);
        mAuthInfo = new AuthInfo(AUTH_MODE_GENERIC);
    }

    /**
     * State 0 marks the device busy; any other state, including a missing one read as -1, goes to
     * checkDisconnection.
     */
    public void handleStateChange(String paras) {
        if (TextUtils.isEmpty(paras)) {
            Logger.error(TAG, "handleStateChange, para is null");
            return;
        }
        JSONObject jsonPara;
        try {
            jsonPara = new JSONObject(paras);
        } catch (JSONException e) {
            Logger.error(TAG, "handleStateChange, construct jsonPara failed");
            return;
        }
        String formattedDeviceId = jsonPara.optString(KEY_DEVICE_ID);
        int deviceState = jsonPara.optInt(KEY_DEVICE_STATE, -1);
        if (deviceState == STATE_CHANGE_CONNECTED) {
            getInstance().setDeviceBusy(formattedDeviceId);
        } else {
            getInstance().checkDisconnection(formattedDeviceId);
        }
    }

    /**
     * An empty sink id or one over 64 characters empties mSinkId and returns without applying
     * anything else. An AUTO trigger makes and shows a code at once. Re-applying mAuthInfo at the
     * end updates HiChainAuthControl now that a sink id exists.
     */
    public void setSinkParams(String sinkId, String pinSource, int triggerType, String productId) {
        if (TextUtils.isEmpty(sinkId) || sinkId.length() > SINK_ID_MAX_LEN) {
            Logger.error(TAG, "mSinkId is empty or too long");
            mSinkId = "";
            return;
        }
        mProductId = productId;
        mSinkId = sinkId;
        mPinSource = pinSource;
        mTriggerType = triggerType;
        if (triggerType == TRIGGER_TYPE_AUTO) {
            mPinCode = PinCodeProducer.produceAuthCode();
            notifyResult(RESULT_PIN_CODE_AUTO_CONFIRMED);
        }
        mIsVirginSink = DeviceListManager.getInstance().init();
        setAuthInfo(mAuthInfo);
    }

    /**
     * A malformed or unhandled message ends in checkDisconnection with the raw device id.
     */
    public void onReceiveData(String deviceId, byte[] data) {
        if (!handleReceiveData(deviceId, data)) {
            Logger.error(TAG, "handleReceiveData failed");
            checkDisconnection(deviceId);
        }
    }

    /**
     * ALWAYS keeps the peer for later sessions, and ONCE makes onSessionKeyReady delete its trust.
     * Incomplete or unknown choices disconnect the device and still return true.
     */
    public boolean notifyPinConfirmationChoice(int result) {
        switch (result) {
            case PIN_CODE_CONFIRMATION_INCOMPLETE:
                notifyResult(RESULT_DISCONNECT_DEVICE);
                return true;
            case PIN_CODE_CONFIRMATION_ALWAYS:
                mNeedSaveUser = true;
                break;
            case PIN_CODE_CONFIRMATION_ONCE:
                mNeedSaveUser = false;
                break;
            default:
                Logger.warn(TAG, "notifyPinConfirmationChoice, unknown choice:" + result);
                notifyResult(RESULT_DISCONNECT_DEVICE);
                return true;
        }
        return sendPinConfirmationResponse();
    }

    /**
     * Runs on the handler thread; the send counts as a success only when the nearby send returns
     * 0.
     */
    boolean sendResponseData(Bundle msg) {
        Logger.debug(TAG, "sendResponseData");
        if (msg == null) {
            Logger.warn(TAG, "response data is null!");
            return false;
        }
        SendDataPara sendData = (SendDataPara) msg.getParcelable(KEY_RESPONSE_DATA);
        int sendResult = NearFieldManager.getInstance().sendData(sendData);
        return sendResult == 0;
    }

    /**
     * Refused while a device is busy but not connected, so the mode cannot change during a running
     * exchange. Generic mode is always accepted, while password mode needs a non-empty code. A
     * changed password also removes the stored devices of password mode.
     */
    public boolean setAuthInfo(AuthInfo authInfo) {
        String errMsg;
        if (authInfo == null) {
            errMsg = "authInfo is null";
        } else if (mDeviceState == DEVICE_STATE_CONNECTED && !mConnected) {
            errMsg = "modify mode is not allowed in the connecting state";
        } else {
            int authMode = authInfo.getAuthMode();
            if (authMode == AUTH_MODE_GENERIC || (authMode == AUTH_MODE_PASSWORD && !TextUtils.isEmpty(authInfo.getAuthCode()))) {
                mAuthInfo = authInfo;
                if (TextUtils.isEmpty(mSinkId)) {
                    Logger.warn(TAG, "mSinkId is empty");
                    return true;
                }
                Logger.debug(TAG, "setAuthInfo, authMode: " + authMode);
                HiChainAuthControl.getInstance().updateHiChainInstance(authMode);
                if (authMode == AUTH_MODE_PASSWORD && authInfo.getIsAuthCodeChanged() &&
                    !DeviceListManager.getInstance().removeDevicesByAuthMode(authMode)) {
                    Logger.warn(TAG, "remove device list failed");
                }
                return true;
            } else {
                errMsg = "setAuthInfo failed, unknown authMode: " + authMode + " or auth code is empty";
            }
        }
        Logger.error(TAG, errMsg);
        return false;
    }

    /**
     * Stores the key that handleConsultData later uses to decrypt the port. It then saves the
     * device as trusted or, when mNeedSaveUser is false after a ONCE choice or an AUTO trigger,
     * deletes the peer's trust.
     */
    public boolean onSessionKeyReady(byte[] sessionKey) {
        if (sessionKey == null) {
            return false;
        }
        mProjectionDevice.setSessionKey(sessionKey);
        mProjectionDevice.setAuthMode(getAuthMode());
        if (!mNeedSaveUser) {
            Logger.debug(TAG, "notifyResult, no need to save the user");
            return HiChainAuthControl.getInstance().deleteTrustPeer(formatDeviceId(mDeviceId));
        }
        return DeviceListManager.getInstance().addTrustedDevice(mProjectionDevice);
    }

    /**
     * The negotiated mode takes priority once set; before a handshake negotiates one, mAuthInfo's
     * mode applies.
     */
    public int getAuthMode() {
        if (mNegotiatedAuthMode == AUTH_MODE_PASSWORD || mNegotiatedAuthMode == AUTH_MODE_GENERIC) {
            return mNegotiatedAuthMode;
        }
        return mAuthInfo.getAuthMode();
    }

    /**
     * Sends outgoing auth data to the current device; null data disconnects it instead.
     */
    public void passthroughData(String data) {
        if (data == null) {
            Logger.error(TAG, "passthroughData is null");
            notifyResult(RESULT_DISCONNECT_DEVICE);
            return;
        }
        sendResponse(buildSendData(mDeviceId, buildResponse(OPER_TYPE_PASSTHROUGH, data)));
    }

    public String getSinkId() {
        return mSinkId;
    }

    /**
     * Accepts only the current device's formatted id. With an AUTO trigger it makes a new code for
     * the next source first. It resets the session state but keeps mDeviceId.
     */
    public void disconnectDevice(String formattedDeviceId) {
        if (formattedDeviceId == null || !formattedDeviceId.equals(formatDeviceId(mDeviceId))) {
            Logger.warn(TAG, "deviceId is null or not current connected device");
            return;
        }
        Logger.debug(TAG, "disconnectDevice");
        if (mTriggerType == TRIGGER_TYPE_AUTO) {
            mPinCode = PinCodeProducer.produceAuthCode();
            notifyResult(RESULT_PIN_CODE_AUTO_CONFIRMED);
        }
        notifyConsultResult(mDeviceId, RESULT_DISCONNECT_DEVICE);
        mDeviceState = DEVICE_STATE_DISCONNECTED;
        mConnected = false;
        mPinRetryCount = 0;
        mNegotiatedAuthMode = AUTH_MODE_DEFAULT;
        mNeedSaveUser = true;
    }

    /**
     * Pin failures use a single counter that is reset on success, busy or disconnect. Password
     * failures are counted per device with the latest time: for example, 4 earlier failures become
     * 5, which reports RESULT_EXCEED_PWD_MAX_RETRY and blocks handshakes for 60 seconds.
     */
    public void reportAuthFail() {
        int authMode = getAuthMode();
        int errCode;
        switch (authMode) {
            case AUTH_MODE_GENERIC:
                ++mPinRetryCount;
                if (mPinRetryCount < PIN_MAX_RETRY) {
                    notifyResult(RESULT_PIN_CODE_INCORRECT);
                    return;
                }
                errCode = RESULT_EXCEED_PIN_MAX_RETRY;
                break;
            case AUTH_MODE_PASSWORD:
                Pair<Integer, Long> record = mPwdRetryRecords.get(mDeviceId);
                Integer retryCount = record != null ? record.first : 0;
                ++retryCount;
                Logger.debug(TAG, "pwd retry count: " + retryCount);
                mPwdRetryRecords.put(mDeviceId, new Pair<>(retryCount, System.currentTimeMillis()));
                if (retryCount < PWD_MAX_RETRY) {
                    notifyResult(RESULT_PWD_INCORRECT);
                    return;
                }
                errCode = RESULT_EXCEED_PWD_MAX_RETRY;
                break;
            default:
                Logger.error(TAG, "reportAuthFail failed, unknown authMode:" + authMode);
                return;
        }
        notifyResult(errCode);
    }

    /**
     * Context.getDir creates the private security directory if needed; the result is null once the
     * context is gone.
     */
    public File getSecurityDir() {
        Context context = mContextRef.get();
        if (context == null) {
            return null;
        }
        return context.getDir("security", Context.MODE_PRIVATE);
    }
}
