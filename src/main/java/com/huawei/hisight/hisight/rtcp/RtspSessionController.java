/*
 * Runs the RTSP negotiation for one screen-casting control session and receives the transport
 * callbacks of RtspCtlListener. RtspNetManager delivers parsed peer requests to onRequest and
 * responses to onResponse. Handlers reply and send the next request, and each send method records
 * the expected reply in waitState. A capability SET_PARAMETER fills the shared RtspCapability; a
 * later SETUP trigger binds ports and sends SETUP, and its response hands the parameters and ports
 * to SessionControl. setParams and then startControl must run before any traffic, because nearly
 * every handler reads params and transport.
 */
package com.huawei.hisight.hisight.rtcp;

import android.text.TextUtils;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.auth.CipherAlgorithms;
import com.huawei.hisight.hisight.media.MediaFormats;
import com.huawei.hisight.hisight.transport.SessionControl;
import com.huawei.hisight.hisight.rtsp.RtspCapability;
import com.huawei.hisight.hisight.rtsp.RtspCtlListener;
import com.huawei.hisight.hisight.rtsp.RtspEncoder;
import com.huawei.hisight.hisight.rtsp.RtspMessage;
import com.huawei.hisight.hisight.rtsp.RtspNetManager;

import java.util.HashMap;

/**
 * RTSP协商控制类
 *
 */
public class RtspSessionController implements RtspCtlListener {
    /**
     * Tag used by every Logger call in this class.
     */
    private static final String RTCPT = "HiSight-RTSP-Ctl";

    // RTSP协商状态常量
    private static final int STATE_IDLE = 0; // 空闲
    /**
     * Values are written either to state or to waitState. STATE_TEARDOWN and M3RSP share the value
     * 2, but they go into different fields.
     */
    private static final int M1REQ = 1; // 准备发送OPTIONS请求
    private static final int M3RSP = 2; // 等待GET_PARAMETER响应
    private static final int STATE_TEARDOWN = 2; // 收到TEARDOWN触发请求
    private static final int M4REQ = 3; // 准备发送SET_PARAMETER(M4)
    private static final int M6RSP = 6; // 等待M6响应
    private static final int M7RSP = 7; // 等待M7响应
    private static final int M8RSP = 8; // 等待M8响应
    private static final int M9RSP = 9; // 等待M9响应
    private static final int M13REQ = 10; // 发送ANNOUNCE请求
    private static final int M10RSP = 11; // 等待M10响应

    // 协商参数固定值
    private static final int MIN_BITRATE = 500000; // VBR最小值500kbps
    private static final int MAX_BITRATE = 20000000; // 20mbps
    /**
     * Lower bound of the gop range, 30 to 600, that processVideoFormats accepts.
     */
    private static final int DEFAULT_GOP = 30;

    // rtsp协商
    private RtspCapability params;
    /**
     * Coarse phase of the session. startControl sets M1REQ, requestSinkPlay sets M4REQ, a TEARDOWN
     * trigger sets STATE_TEARDOWN, and a 200 teardown response sets STATE_IDLE. onResponse rejects
     * every response while the phase is idle.
     */
    private int state = STATE_IDLE;
    /**
     * The response expected next, overwritten by each send that waits for a reply, so only the
     * most recent request is tracked. onResponse chooses its handler from this value.
     */
    private int waitState = STATE_IDLE;
    private RtspNetManager transport;
    private SessionControl listener;
    /**
     * Pre-incremented before each outgoing request, so the first request after construction
     * carries 1.
     */
    private int seqNum;
    /**
     * Empty until a SETUP response carries a session header. It is then passed into the SETUP,
     * PLAY, PAUSE, TEARDOWN and trigger requests.
     */
    private String sessionId;
    private String host;

    // m6消息参数
    private int videoWidth;
    private int videoHeight;
    private int videoCodecs;
    private int videoFps;

    /**
     * While true, onSessionOpened starts the algorithm negotiation with an ANNOUNCE. The
     * constructor sets it to true.
     */
    private boolean authPending;

    /**
     * RTSP协商控制函数
     *
     * @param listener sessionServer的listener
     */
    public RtspSessionController(SessionControl listener) {
        // transport stays null until startControl, so no send path may run before that call.
        transport = null;
        seqNum = 0;
        sessionId = "";
        videoWidth = -1;
        videoHeight = -1;
        videoCodecs = 0;
        // Default frame rate, used when no M4 message carries fps.
        videoFps = 30;
        authPending = true;
        this.listener = listener;
        state = STATE_IDLE;
        waitState = STATE_IDLE;
        seqNum = 0;
    }

    /**
     * Called by the transport once the session is open. It sends an ANNOUNCE with the local
     * algorithm name and default id, then sets waitState to M13REQ so the peer's answer is
     * accepted without any status check.
     */
    @Override
    public void onSessionOpened() {
        if (authPending) {
            String str = CipherAlgorithms.getAlgorithmName();
            int version = CipherAlgorithms.getDefaultAlgorithmId();
            Logger.error(RTCPT, "AuthNeg: Get algStr is " + str + ",version " + version);
            String temp = RtspEncoder.encapAnnounceRequest(str, ++seqNum, version);
            transport.sendRtspRequest(temp);
            waitState = M13REQ;
        }
    }

    @Override
    public void onLocalReady(int port) {
        /* left empty */
    }

    /**
     * Forwards each keep-alive tick from the transport to the session listener, which decides
     * whether to probe the peer.
     */
    @Override
    public void onKeepAliveTick(long interval) {
        Logger.debug(RTCPT, "onTimeKeepAlive notify detection");
        listener.notifyDetection(interval);
    }

    /**
     * Must be called before startControl, because the request handlers and the encoders read this
     * object.
     */
    public void setParams(RtspCapability params) {
        this.params = params;
    }

    /**
     * Stores the string as the media capability of params, so setParams must come first. A later
     * M4 without custom-parameter headers resets this value to null.
     */
    public void setAlgorithm(String algorithm) {
        this.params.setMediaCapability(algorithm);
    }

    /**
     * Creates the transport with this object as its callback and opens the session with the given
     * key. The log records only whether a key was passed, never its bytes.
     */
    public void startControl(String localIp, String remoteIp, int peerPort, byte[] sessionKey) {
        transport = new RtspNetManager(this);
        transport.startSession(localIp, remoteIp, peerPort, false, sessionKey);
        // Leaving the idle phase lets onResponse accept replies from now on.
        state = M1REQ;
        host = localIp;
        Logger.debug(RTCPT, "start ctl now, the legality of input is " + (sessionKey != null));
    }

    /**
     * 根据收到的request command执行相应的处理
     *
     * @param request 请求消息
     * @return true表示处理成功，false表示失败
     */
    @Override
    public boolean onRequest(RtspMessage request) {
        boolean result;
        if (request.getFirstLine().startsWith("OPTIONS")) {
            result = processOptionsRequest(request);
        } else if (request.getFirstLine().startsWith("GET_PARAMETER")) {
            result = processGetParameterRequest(request);
        } else if (request.getFirstLine().startsWith("SET_PARAMETER")) {
            result = processSetParameterRequest(request);
        } else if (request.getFirstLine().startsWith("ANNOUNCE")) {
            result = processAnnounce(request);
        } else {
            Logger.error(RTCPT, "request format error");
            result = false;
        }
        if (!result) {
            Logger.error(RTCPT, "onProcess Request notify error");
            listener.notifyError();
        }
        return result;
    }

    /**
     * 与对端建联失败事件处理
     */
    @Override
    public void onError() {
        // The transport calls this when the peer connection fails. The session listener decides
        // how to tear down.
        Logger.error(RTCPT, "PeerGone notifyError");
        listener.notifyError();
    }

    /**
     * 收到响应
     *
     * @param response 响应消息
     * @return true表示处理成功，false表示失败
     */
    @Override
    public boolean onResponse(RtspMessage response) {
        // A response that arrives before startControl, or after a successful teardown response, is
        // refused.
        if (state == STATE_IDLE) {
            Logger.error(RTCPT, "onResponse error, not send any request. now state is " + state);
            return false;
        }

        boolean ret = false;
        // Routes by the request last sent. For example, after sendSetupRequest sets M6RSP, the
        // next response is parsed as a SETUP answer. Handlers other than the ANNOUNCE branch leave
        // waitState unchanged.
        if (waitState == M3RSP) {
            ret = processGetParameterCapabilities(response);
        } else if (waitState == M6RSP) {
            ret = processSetupResponse(response);
        } else if (waitState == M7RSP) {
            ret = isPlayOptionResponse(response);
        } else if (waitState == M8RSP) {
            ret = processTeardownResponse(response);
        } else if (waitState == M9RSP) {
            ret = isPauseOptionResponse(response);
        } else if (waitState == M13REQ) {
            // Any ANNOUNCE reply counts as success. Resetting waitState to idle sends any further
            // unsolicited response to the unrecognized branch, which returns false.
            ret = true;
            waitState = STATE_IDLE;
        } else if (waitState == M10RSP) {
            ret = processKeepAliveResponse(response);
        } else {
            Logger.error(RTCPT, "onResponse unrecognized state, mState= " + state + "Wait= " + waitState);
        }

        if (!ret) {
            Logger.error(RTCPT, "onResponse failed. mState= " + state + "Wait= " + waitState);
        }
        return ret;
    }

    /**
     * 执行PAUSE OPTION请求
     *
     * @return 0
     */
    public int requestPause() {
        // Always returns 0, whether or not the send succeeded. The reply is later checked through
        // M9RSP.
        sendPauseOptionRequest();
        return 0;
    }

    /**
     * Hisight向sink发送trigger请求
     *
     * @param method trigger method
     * @return 0
     */
    public int requestSinkTrigger(int method) {
        // The trigger request does not touch waitState, so its reply is handled by whatever
        // handler the previous request selected.
        Logger.debug(RTCPT, "receive sink send trigger request");
        sendTriggerRequest(method);
        return 0;
    }

    public boolean requestSinkPlay(int mediaPort) {
        // Moves to the M4REQ phase before sending PLAY on the given media port. The reply is
        // checked through M7RSP.
        state = M4REQ;
        Logger.debug(RTCPT, "receive sink play request");
        sendPlayOptionRequest(mediaPort);
        return true;
    }

    /**
     * 执行TEARDOWN请求
     *
     * @return 0
     */
    public int requestTeardown() {
        // The TEARDOWN is sent and the socket is closed right away. sendTeardownRequest notifies
        // the listener before the request is encoded.
        Logger.error(RTCPT, "HiSight send teardown and close peer.");
        sendTeardownRequest();
        transport.closeSocket();
        return 0;
    }

    public void startKeepAliveDetection() {
        // After this call the transport schedules keep-alive ticks, which return through
        // onKeepAliveTick.
        transport.enableKeepAlive();
        Logger.debug(RTCPT, "detect keep alive feature, schedule sink detection.");
    }

    public boolean sendKeepAlive() {
        // Sends a GET_PARAMETER that carries the negotiated ratio. keepAliveSeq keeps its sequence
        // number for the logs. waitState and the timeout are set even when the send returns false.
        // processKeepAliveResponse cancels the timeout only on a 200 reply.
        String src = RtspEncoder.encapGetParameterRequest(++seqNum, params.getRatio());
        // An empty encoding aborts before keepAliveSeq and waitState change, but seqNum has
        // already advanced.
        if (TextUtils.isEmpty(src)) {
            Logger.error(RTCPT, "sendM10 keep alive request string is null");
            return false;
        }
        keepAliveSeq = seqNum;
        Logger.debug(RTCPT, "sendM10, current keep alive seq : " + keepAliveSeq);
        boolean ret = transport.sendRtspRequest(src);
        waitState = M10RSP;
        transport.startKeepAliveTimeout();
        return ret;
    }

    private void sendTriggerRequest(int method) {
        Logger.debug(RTCPT, "send trigger request");
        String src = RtspEncoder.encapSetParamRequest(++seqNum, sessionId, method);
        transport.sendRtspRequest(src);
    }

    private void sendPauseOptionRequest() {
        Logger.debug(RTCPT, "send pause option request");
        String request = RtspEncoder.encapPauseRequest(++seqNum, sessionId);
        transport.sendRtspRequest(request);
        waitState = M9RSP;
    }

    private void sendTeardownRequest() {
        // The listener learns of the teardown before the request is built and sent.
        listener.notifyTeardown();
        String src = RtspEncoder.encapTeardownRequest(++seqNum, sessionId);
        transport.sendRtspRequest(src);
        waitState = M8RSP;
    }

    private void sendSetupRequest(int clientPort) {
        // clientPort comes from processSetup, either the bound socket port or the VTP port.
        String src = RtspEncoder.encapSetupRequest(++seqNum, sessionId, clientPort);
        transport.sendRtspRequest(src);
        waitState = M6RSP;
    }

    private void sendCapabilityRequest() {
        // Sends the local capabilities from params and waits for the M3 reply.
        String src = RtspEncoder.encapOptionRequest(++seqNum, params);
        transport.sendRtspRequest(src);
        waitState = M3RSP;
    }

    private void sendPlayOptionRequest(int mediaPort) {
        Logger.debug(RTCPT, "send play option request");
        String src = RtspEncoder.encapPlayRequest(++seqNum, sessionId, mediaPort);
        transport.sendRtspRequest(src);
        waitState = M7RSP;
    }

    /**
     * OPTIONS请求处理。发送响应，并发送GET_PARAMETER请求
     *
     * @param request OPTIONS请求
     * @return 是否处理成功
     */
    private boolean processOptionsRequest(RtspMessage request) {
        // The ratio from params is concatenated straight after the first method token in the
        // Public header value.
        String publicFormat = "Public: hisight" + params.getRatio() + ", GET_PARAMETER, SET_PARAMETER";
        String response = RtspEncoder.encapDefaultResponse(request, "200 OK", publicFormat, null);

        // The OPTIONS reply goes out before our own capability request, so the peer sees its
        // request answered first.
        transport.sendRtspRequest(response);
        sendCapabilityRequest();
        return true;
    }

    /**
     * GET_PARAMETER请求处理。生成并发送响应
     *
     * @param request GET_PARAMETER请求
     * @return 是否处理成功
     */
    private boolean processGetParameterRequest(RtspMessage request) {
        // An empty encoding fails the request, which onRequest turns into notifyError.
        String source = RtspEncoder.encapGetParamResponse(request, "200 OK", true, params);
        if (TextUtils.isEmpty(source)) {
            Logger.error(RTCPT, "processGetParameterRequest string is null");
            return false;
        }

        transport.sendRtspRequest(source);
        return true;
    }

    /**
     * SET_PARAMETER请求处理。解析请求参数信息，并保存。发送响应
     *
     * @param request SET_PARAMETER请求
     * @return 是否处理成功
     */
    private boolean processSetParameterRequest(RtspMessage request) {
        Logger.debug(RTCPT, "processSetParameterRequest.");

        // The his_trigger_method header separates a trigger request (M5) from a capability
        // SET_PARAMETER (M4).
        String smethod = request.getHeaders().get("his_trigger_method");
        if (null != smethod) {
            Logger.debug(RTCPT, "trigger method is " + smethod);
            return handleTriggerRequest(request, smethod);
        } else {
            return processSetParameterM4(request);
        }
    }

    /**
     * keeplive的回复报文处理函数
     *
     * @param response 收到的回复报文
     * @return 是否处理成功
     */
    private boolean processKeepAliveResponse(RtspMessage response) {
        // On a non-200 status the keep-alive timeout started by sendKeepAlive is not cancelled.
        int code = response.getStatusCode();
        if (code != 200) {
            Logger.error(RTCPT, "sendM10 response status is not 200 ok, status code is " + code);
            return false;
        }
        transport.cancelKeepAliveTimeout();
        Logger.debug(RTCPT, "process keep alive response, seq : " + keepAliveSeq);
        return true;
    }

    /**
     * 处理pause请求的回复报文
     *
     * @param response 收到的回复报文
     * @return 是否处理成功
     */
    private boolean isPauseOptionResponse(RtspMessage response) {
        // Only the status code is checked. Nothing else in the reply is read.
        int code = response.getStatusCode();
        if (code != 200) {
            return false;
        }

        return true;
    }

    /**
     * 接收的是play option response
     *
     * @param response 收到的回复报文
     * @return 是否处理成功
     */
    private boolean isPlayOptionResponse(RtspMessage response) {
        int code = response.getStatusCode();
        if (code != 200) {
            return false;
        }

        return true;
    }

    /**
     * 处理setup请求的回复报文
     *
     * @param m 收到的回复报文
     * @return 是否处理成功
     */
    private boolean processSetupResponse(RtspMessage m) {
        // A non-200 status fails before sessionId changes. A missing session header keeps the
        // earlier id and continues. A missing transport header fails without notifying setup.
        int code = m.getStatusCode();
        if (code != 200) {
            return false;
        }
        String temp = m.getHeaders().get("session");
        if (temp == null) {
            Logger.error(RTCPT, "session is null");
        } else {
            sessionId = temp;
        }

        temp = m.getHeaders().get("transport");
        if (temp == null) {
            return false;
        }

        // server_port, remotectl_port and rtcp_port each end at the next ';'. A port that is
        // absent stays 0.
        String[] a = temp.split("server_port=");
        // Example: "RTP/AVP;server_port=5000;remotectl_port=6000;rtcp_port=5001" yields 5000, 6000
        // and 5001.
        int sinkMediaPort = 0;
        if (a.length > 1) {
            String[] b = a[1].split(";");
            if (b.length > 0) {
                sinkMediaPort = RtspMessage.parseIntSafe(b[0]);
            }
        }

        a = temp.split("remotectl_port=");
        int remoteCtrlPort = 0;
        if (a.length > 1) {
            String[] b = a[1].split(";");
            if (b.length > 0) {
                remoteCtrlPort = RtspMessage.parseIntSafe(b[0]);
            }
        }
        int rtcpPort = 0;
        a = temp.split("rtcp_port=");
        if (a.length > 1) {
            String[] b = a[1].split(";");
            if (b.length > 0) {
                rtcpPort = RtspMessage.parseIntSafe(b[0]);
            }
        }
        // session层建立
        MediaFormats formats =
                new MediaFormats(videoWidth, videoHeight, videoCodecs, videoFps, params.getMediaCapability());
        params.setMediaSession(formats);
        params.setServerPort(rtcpPort);
        this.listener.notifySetup(params, sinkMediaPort, remoteCtrlPort);
        return true;
    }

    /**
     * 处理M8响应
     *
     * @param m 回复报文
     * @return 处理成功或失败
     */
    private boolean processTeardownResponse(RtspMessage m) {
        // A 200 reply returns the phase to idle, so onResponse rejects later responses.
        // notifyTeardown runs again here after it already ran when the request was sent.
        int code = m.getStatusCode();
        if (code != 200) {
            return false;
        }
        state = STATE_IDLE;
        listener.notifyTeardown();
        return true;
    }

    /**
     * Read only by the keep-alive log lines.
     */
    private int keepAliveSeq = 0;

    /**
     * 处理M3响应
     *
     * @param message 回复报文
     * @return 处理成功或失败
     */
    private boolean processGetParameterCapabilities(RtspMessage message) {
        // The M3 reply is judged only by its status. Its body is not parsed.
        return message.getStatusCode() == 200;
    }

    /**
     * M4消息处理
     *
     * @param message 回复报文
     * @return 处理成功或失败
     */
    private boolean processSetParameterM4(RtspMessage message) {
        // Applies the peer's M4 capabilities to params in a fixed order: version, audio, video,
        // features, VTP, UIBC, then custom parameters. A UIBC failure clears capabilities but
        // still sends 200. The result is only whether the reply was sent.
        Logger.debug(RTCPT, "processSetParameterM4.");
        // 解析M4消息
        if (message.getHeaders().containsKey("his_version")) {
            // The version header becomes the ratio used later in the OPTIONS Public header and the
            // keep-alive request.
            params.setRatio(RtspMessage.parseDoubleSafe(message.getHeaders().get("his_version")));
            Logger.debug(RTCPT, "Source HiSight version is " + params.getRatio());
        }

        // 处理audio_codecs字段
        if (message.getHeaders().containsKey("his_audio_codecs")) {
            // "none", compared without case, leaves the stored audio codecs unchanged.
            if (!message.getHeaders().get("his_audio_codecs").equalsIgnoreCase("none")) {
                params.setAudioCodecs(RtspMessage.parseIntSafe(message.getHeaders().get("his_audio_codecs")));
                Logger.debug(RTCPT, message.getHeaders().get("his_audio_codecs") + "parsed " + params.getAudioCodecs());
            }
        }

        if (message.getHeaders().containsKey("his_video_formats")) {
            processVideoFormats(message);
        }

        processFeatureSet(message);

        if (message.getHeaders().containsKey("his_vtp")) {
            processVtpResult(message);
        } else {
            // A missing his_vtp header turns VTP off, so processSetup binds ordinary sockets.
            params.setVtpMode(0);
        }

        // Failure does not stop the M4 handling. The remaining steps and the 200 reply still run.
        boolean res = processUibc(message);
        if (!res) {
            Logger.error(RTCPT, "Error in processUibc.");
            // 清除相关能力信息
            params.clearCapabilities();
        }
        Logger.debug(RTCPT, "processUibc result negotiation uibc " + params.describeRemoteControl());
        if (message.getHeaders().containsKey("his_player_controller_capability") ||
                message.getHeaders().containsKey("his_media_capability")) {
            processModuleCustomParams(message);
        } else {
            // When both headers are absent, both values are reset. This overwrites any value set
            // by setAlgorithm.
            params.setMediaCapability(null);
            params.setPlayerControllerCapability(null);
        }

        String src = RtspEncoder.encapCommonResponse(message, "200 OK");
        res = transport.sendRtspRequest(src);
        return res;
    }

    /**
     * 处理M5请求
     *
     * @param request 请求报文
     * @param method  trigger方法
     * @return 处理成功或失败
     */
    private boolean handleTriggerRequest(RtspMessage request, String method) {
        // Sends 200 before acting, so the peer gets an answer even if setup fails. Methods are
        // matched by substring in the order shown, so a value containing both SETUP and PLAY runs
        // SETUP. Only processSetup can return false, and unknown methods still return true.
        Logger.debug(RTCPT, "processSetParameterM5.");

        // 发送M5响应
        String source = RtspEncoder.encapCommonResponse(request, "200 OK");
        transport.sendRtspRequest(source);

        if (method.contains("SETUP")) {
            Logger.debug(RTCPT, "receive setup request");
            return processSetup();
        } else if (method.contains("PLAY")) {
            Logger.debug(RTCPT, "receive play request");
            listener.requestPlay();
            return true;
        } else if (method.contains("TEARDOWN")) {
            // Only marks the phase and informs the listener. No TEARDOWN request is sent from
            // here.
            state = STATE_TEARDOWN;
            listener.notifyTeardown();
            return true;
        } else if (method.contains("PAUSE")) {
            Logger.debug(RTCPT, "receive pause request");
            listener.requestPause();
            return true;
        } else if (method.contains("SEND_EVENT_CHANGE")) {
            processEventChange(request);
            return true;
        } else {
            Logger.error(RTCPT, "receive unrecognized request " + method);
            return true;
        }
    }

    /**
     * 解析参数字符串信息
     *
     * @param s 参数信息
     * @return 解析结果, key为参数字段名称, value为参数信息
     */
    private HashMap<String, String> parseParameters(String s) {
        // Splits on ';' and then at the first space of each piece. For example, "width 1280;
        // height 720" gives {width=1280, height=720}. A piece with no space is logged and skipped,
        // and a repeated key keeps its last value.
        HashMap<String, String> params = new HashMap<>(16);
        // 按分号拆分
        String[] pairs = s.trim().split(";");

        for (String parameter : pairs) {
            if (TextUtils.isEmpty(parameter)) {
                Logger.debug(RTCPT, "parameterStr has empty string" + s);
                continue;
            }

            parameter = parameter.trim();
            if (parameter.contains(" ")) {
                String key = parameter.substring(0, parameter.indexOf(" ")).trim();
                // The value is everything after the first space, trimmed, so "fps 30 60" maps fps
                // to "30 60".
                String keyValue = parameter.substring(parameter.indexOf(" ")).trim();
                params.put(key, keyValue);
            } else {
                // 当前字段未按格式编写，解析失败继续后面参数的解析，不影响后面正常参数的内容解析。
                Logger.error(RTCPT,
                        "parameter is wrong format, parameter is " + parameter + ", full parameter string is " + s
                                + "continue to parse other parameters");
            }
        }

        return params;
    }

    /**
     * Needs an encrypt_description header holding "encrypt_list=<list>;". The list is mapped to an
     * algorithm id, and id 0 counts as failure. Every failure calls notifyError here, before
     * onRequest calls it again.
     */
    private boolean processAnnounce(RtspMessage request) {
        String algStr = request.getHeaders().get("encrypt_description");
        if (algStr == null) {
            Logger.error(RTCPT, "processAnnounce No encrypt_description.");
            listener.notifyError();
            return false;
        }

        // 获取算法
        String encryptionAlgoList = extractValue(algStr, "encrypt_list=");
        if (encryptionAlgoList == null) {
            Logger.error(RTCPT, "processAnnounce GetEncryptStr fail.");
            listener.notifyError();
            return false;
        }

        final int algorithmId = CipherAlgorithms.getAlgorithmId(encryptionAlgoList);
        params.setSinkType(algorithmId);
        if (params.getSinkType() == 0) {
            Logger.error(RTCPT, "processAnnounce getAlgId fail.");
            listener.notifyError();
            return false;
        }
        // The transport receives the negotiated id before the reply is sent.
        transport.setNegAlgorithmId(params.getSinkType());
        Logger.debug(RTCPT, "AuthNeg: We rcv encrypt str " + encryptionAlgoList + "get version" +
                CipherAlgorithms.getDefaultAlgorithmId());
        // announce回应不加密
        transport.setIgnoreEncryption(true);
        String source = RtspEncoder.encapCommonResponse(request, "200 OK");
        transport.sendRtspRequest(source);
        transport.setIgnoreEncryption(false);
        return true;
    }

    /**
     * 处理事件变更请求，参数完整时上报给listener
     *
     * @param message 接收到的消息
     */
    private void processEventChange(RtspMessage message) {
        // Reports to the listener only when module and event are both not -1 and param is present.
        // Otherwise nothing is reported, but the trigger still counts as handled.
        Logger.debug(RTCPT, "receive event change data request.");

        int module = -1;
        if (message.getHeaders().containsKey("module_id")) {
            module = RtspMessage.parseIntSafe(message.getHeaders().get("module_id"));
        }

        int event = -1;
        if (message.getHeaders().containsKey("event")) {
            event = RtspMessage.parseIntSafe(message.getHeaders().get("event"));
        }

        String errorStr = null;
        if (message.getHeaders().containsKey("param")) {
            errorStr = message.getHeaders().get("param");
        }

        Logger.debug(RTCPT, "receive event change request is " + message.getHeaders() + "module " + module + "send event " +
                event);
        if (module != -1 && event != -1 && errorStr != null) {
            listener.notifyEventChange(module, event, errorStr);
        }
    }

    private boolean processSetup() {
        int port = -1;
        // Without VTP the bound socket's port is used. -1 from bindSockets or, with VTP, from
        // allocatePort aborts before SETUP is sent.
        if (!params.isVtpEnabled()) {
            port = listener.bindSockets();
            if (port == -1) {
                Logger.error(RTCPT, "bind sockets failed");
                return false;
            }
        } else {
            Logger.info(RTCPT, "start vtp server");
            port = listener.allocatePort(params.getVtpMode());
            if (port == -1) {
                Logger.error(RTCPT, "start vtp server failed");
                return false;
            }
        }
        // The chosen port goes into SETUP as the client port, and waitState becomes M6RSP.
        sendSetupRequest(port);
        return true;
    }

    /**
     * 处理video信息的字段，解析并存储到Capability，未携带有效宽高时使用默认值.
     * 字段格式: 以分号分隔的"名称 值"参数
     *
     * @param message 带有video 配置信息的字段
     */
    private void processVideoFormats(RtspMessage message) {
        // Values persist in fields across M4 messages. For example, "width 1280; height 720;
        // codecs 2; fps 60; gop 60" stores 1280x720, codecs 2 and fps 60, and sets gop 60. A later
        // M4 without width keeps the earlier size.
        String videoStr = message.getHeaders().get("his_video_formats");
        if (videoStr == null) {
            Logger.debug(RTCPT, "processVideoInfo, his_video_formats is not included,using default value.");
            return;
        }

        Logger.debug(RTCPT, videoStr);
        HashMap<String, String> subParams = parseParameters(videoStr);
        // "none" has no space, so parseParameters already returns an empty map for it. Either
        // check ends parsing with the fields unchanged.
        if ("none".equals(videoStr) || subParams.isEmpty()) {
            Logger.debug(RTCPT, "process video info, his_video_formats is null");
            return;
        }

        if (subParams.containsKey("width") && subParams.containsKey("height")) {
            videoWidth = RtspMessage.parseIntSafe(subParams.get("width"));
            videoHeight = RtspMessage.parseIntSafe(subParams.get("height"));
            Logger.debug(RTCPT, "parse video width is " + videoWidth + ", video height is " + videoHeight);
        }

        // Falls back to 1920x720 when either dimension is still -1 after parsing, whether it was
        // never supplied or the value was -1.
        if (videoWidth == -1 || videoHeight == -1) {
            videoWidth = 1920;
            videoHeight = 720;
            Logger.debug(RTCPT, "select default width and height");
        }

        if (subParams.containsKey("codecs")) {
            videoCodecs = RtspMessage.parseIntSafe(subParams.get("codecs"));
            Logger.debug(RTCPT, "codecs is " + videoCodecs);
            if (videoCodecs == -1) {
                Logger.error(RTCPT, "parse video codecs error : " + subParams.get("codecs"));
                // Codecs of -1 is treated as a parse error and stored as 0.
                videoCodecs = 0;
            }
        }

        if (subParams.containsKey("fps")) {
            videoFps = RtspMessage.parseIntSafe(subParams.get("fps"));
            Logger.debug(RTCPT, "fps is " + videoFps);
            if (videoFps == -1) {
                Logger.error(RTCPT, "parse video fps error : " + subParams.get("fps"));
                // Fps of -1 is likewise stored as 0.
                videoFps = 0;
            }
        }

        if (subParams.containsKey("gop")) {
            int gop = RtspMessage.parseIntSafe(subParams.get("gop"));
            Logger.debug(RTCPT, "gop is " + gop);
            // Gop is stored when it is 30 to 600 or exactly -1. For example, 20 is ignored, while
            // 60 and -1 are passed to params.
            if (gop == -1 || (gop >= DEFAULT_GOP && gop <= 600)) {
                params.setGop(gop);
            }
        }

        // Bitrate is negotiated from the same parsed map, and only when all three bitrate keys
        // exist.
        negotiateBitrate(subParams);
    }

    /**
     * 参数协商
     *
     * @param subParams 字符串参数
     */
    private void negotiateBitrate(HashMap<String, String> subParams) {
        // Example: bitrate 8000000 with vbr-min 2000000 and vbr-max 12000000 sets min, max and
        // bitrate. vbr-min and vbr-max both 0 set only the bitrate. vbr-max 30000000 fails the
        // range and sets nothing. Bitrate 100000 sets nothing.
        if (subParams.containsKey("bitrate") && subParams.containsKey("vbr-min") &&
                subParams.containsKey("vbr-max")) {
            int bitrate = RtspMessage.parseIntSafe(subParams.get("bitrate"));
            int vbrMin = RtspMessage.parseIntSafe(subParams.get("vbr-min"));
            int vbrMax = RtspMessage.parseIntSafe(subParams.get("vbr-max"));

            // 码率不在500kbps~20mbps范围内时不使用sink端的码率
            if (bitrate >= MIN_BITRATE && bitrate <= MAX_BITRATE) {
                if (vbrMin >= MIN_BITRATE && vbrMax <= MAX_BITRATE && bitrate >= vbrMin && bitrate <= vbrMax) {
                    // 20m >= 码率 >= 500kbps ，VBR模式, 使用VBR参数
                    Logger.debug(RTCPT, "Negotiated vbr-min " + vbrMin + " vbr-max " + vbrMax);
                    params.setMinBitrate(vbrMin);
                    params.setMaxBitrate(vbrMax);
                } else if (vbrMin != 0 || vbrMax != 0) { // VBR参数非法，VBR参数都为0则使用默认vbr
                    Logger.error(RTCPT, "Bitrate illegal " + bitrate + " min " + vbrMin + " max " + vbrMax);
                    // 不使用原来的值, 因此直接返回
                    return;
                } else { // vbrMin Max均为0, 不能区分CBR/VBR， 使用hisight默认值
                    Logger.debug(RTCPT, "Vbr range not setting,vbr-min and vbr-max using default value");
                }
                // 使用sink端协商的码率
                params.setBitrate(bitrate);
            }
            // Logged even when the bitrate was out of range and nothing was stored.
            Logger.debug(RTCPT, "Negotiated bitrate " + bitrate + " vbr-min " + vbrMin + " vbr-max " + vbrMax);
        } else {
            Logger.debug(RTCPT, "processSinkBitrate, bitrate is not included, using default value.");
        }
    }

    /**
     * 处理his_feature的字段，获取并存储到Capability
     *
     * @param message RtspMessage
     */
    private void processFeatureSet(RtspMessage message) {
        // The set is cleared first, so a message without the header leaves it empty. For example,
        // "input_feature_set=1, 3, 7;" gives {1, 3, 7}.
        params.getFeatureSet().clear();
        String featureStr = message.getHeaders().get("his_feature");
        if (featureStr == null) {
            Logger.error(RTCPT, "processFeatureSet, not include his_feature.");
            return;
        }

        String featureList = extractValue(featureStr, "input_feature_set=");
        if (featureList == null) {
            Logger.error(RTCPT, "processFeatureSet, not include input_feature_set.");
            return;
        }

        // Splits only on comma plus space. "1,3" stays one token, fails Integer.valueOf and is
        // skipped.
        String[] features = featureList.trim().split(", ");
        for (String fea : features) {
            if (TextUtils.isEmpty(fea)) {
                continue;
            }
            Logger.debug(RTCPT, "FeatureSet is " + fea);
            try {
                params.getFeatureSet().add(Integer.valueOf(fea.trim()));
            } catch (NumberFormatException e) {
                Logger.error(RTCPT, "processFeatureSet, invalid feature " + fea);
            }
        }
    }

    /**
     * 从字符串"A=B;"中获取B，B以分号结束
     *
     * @param paramsRaw 字符串
     * @param key 字符串A，包含等号
     * @return 字符串B，获取失败时为null
     */
    private String extractValue(String paramsRaw, String key) {
        // Uses the first occurrence of key. For example, "encrypt_list=A1;x" with key
        // "encrypt_list=" returns "A1". Returns null when the key is absent, nothing follows it,
        // no ';' follows, or the value is empty.
        int startIndex = paramsRaw.indexOf(key);
        if (startIndex == -1) {
            String s = "GetSpecificStr, Peer not have " + key;
            Logger.debug(RTCPT, s);
            return null;
        }

        String res = paramsRaw.substring(startIndex + key.length());
        if (res.length() == 0) {
            Logger.debug(RTCPT, "GetSpecificStr, Peer have wrong format.");
            return null;
        }

        int end = res.indexOf(";");
        if (end == -1) {
            Logger.debug(RTCPT, "GetSpecificStr, Peer not have end flag.");
            return null;
        }

        res = res.substring(0, end);
        if (res.length() == 0) {
            Logger.debug(RTCPT, "GetSpecificStr, Peer have wrong " + key);
            return null;
        }

        Logger.debug(RTCPT, "GetSpecificStr is " + res);
        return res;
    }

    /**
     * 处理vtp字段，存储到params
     *
     * @param message 源端的M4消息
     */
    private void processVtpResult(RtspMessage message) {
        String vtpResult = message.getHeaders().get("his_vtp");
        if (vtpResult == null) {
            Logger.debug(RTCPT, "Negotiated result not support vtp.");
            params.setVtpMode(0);
            return;
        }

        // Stores mode 2 for audio and video, 1 for video only, and 0 otherwise. processSetup reads
        // the mode when it allocates the VTP port.
        if ("supportAV".equalsIgnoreCase(vtpResult)) {
            // vtpResult supportAV表示音视频加密都支持
            params.setVtpMode(2);
            Logger.debug(RTCPT, "Negotiated Vtp result is " + params.getVtpMode());
        } else if ("supported".equalsIgnoreCase(vtpResult)) {
            // vtpResult supported表示仅视频支持加密, 音频无法加密
            params.setVtpMode(1);
            Logger.debug(RTCPT, "Negotiated result support vtp for video " + params.getVtpMode());
        } else {
            Logger.debug(RTCPT, "Negotiated result carries invalid vtp flag " + vtpResult);
            params.setVtpMode(0);
        }
    }

    /**
     * 处理uibc字段，及存储到params
     *
     * @param message RtspMessage
     */
    private boolean processUibc(RtspMessage message) {
        // A missing header is accepted and leaves the lists untouched. Any other mismatch returns
        // false, and the caller then clears capabilities. A category is applied only when both
        // sides support it and the local list is non-empty. The peer's list then replaces the
        // local one.
        String uibcResult = message.getHeaders().get("his_uibc_capability");
        if (uibcResult == null) {
            // 不含his_uibc_capability,该字段可以缺省
            Logger.error(RTCPT, "not find his_uibc_capability.");
            return true;
        }

        if (!params.isUibcSupported()) {
            Logger.error(RTCPT, "processUibc, local not support uibc.");
            return false;
        }

        String categoryList = extractValue(uibcResult, "input_category_list=");
        if (categoryList == null) {
            Logger.error(RTCPT, "processUibc, not include input_category_list.");
            return false;
        }

        // The check is by substring, so the names may appear anywhere in the list value.
        if (!categoryList.contains("HIDC") && !categoryList.contains("GENERIC")) {
            Logger.error(RTCPT, "processUibc, input_category_list not HIDC or GENERIC.");
            return false;
        }

        if (categoryList.contains("GENERIC") && params.isGenericSupported()) {
            String genericList = extractValue(uibcResult, "generic_cap_list=");
            if (genericList == null) {
                Logger.error(RTCPT, "processUibc, no generic_cap_list.");
                return false;
            }

            // 本地能力必须不为空
            if (params.getGenericCapList().isEmpty()) {
                Logger.error(RTCPT, "processUibc, local get generic list is empty.");
                return false;
            }

            fillList(genericList, 1);
        }

        if (categoryList.contains("HIDC") && params.isHidcSupported()) {
            String hidcList = extractValue(uibcResult, "hidc_cap_list=");
            if (hidcList == null) {
                Logger.error(RTCPT, "processUibc, no hidc_cap_list.");
                return false;
            }

            // 本地能力必须不为空
            if (params.getHidcCapList().isEmpty()) {
                Logger.error(RTCPT, "processUibc, local hidcList is empty.");
                return false;
            }

            fillList(hidcList, 2);
        }

        // The vendor list is optional and is replaced only when the peer sends one.
        String vendorList = extractValue(uibcResult, "vendor_cap_list=");
        if (vendorList != null) {
            fillList(vendorList, 3);
        }

        return true;
    }

    /**
     * 将List类型的数据,拆分为List<String>
     *
     * @param data uibc列表信息, 格式: [data[, ...]]
     * @param type 列表类型: 1 generic, 2 hidc, 3 vendor
     */
    private void fillList(String data, int type) {
        // 使用源端数据覆盖本端的数据
        if (type == 2) {
            // Clears the target list and refills it from the ", " pieces. For example, "A, B"
            // gives two entries. An unknown type only logs and changes nothing.
            params.getHidcCapList().clear();
        } else if (type == 1) {
            params.getGenericCapList().clear();
        } else if (type == 3) {
            params.getVendorCapList().clear();
        } else {
            Logger.error(RTCPT, "clear list, list type is " + type);
        }

        // 源端参数按照", "进行拆分
        String[] subListStr = data.split(", ");
        for (int i = 0; i < subListStr.length; i++) {
            if (type == 2) {
                params.getHidcCapList().add(subListStr[i]);
            } else if (type == 1) {
                params.getGenericCapList().add(subListStr[i]);
            } else if (type == 3) {
                params.getVendorCapList().add(subListStr[i]);
            } else {
                Logger.error(RTCPT, "split string, list type is " + type);
            }
        }
    }

    /**
     * 处理Sink传过来的模块自定义参数
     *
     * @param m Sink发过来的Rtsp消息
     */
    private void processModuleCustomParams(RtspMessage m) {
        // Either value may be null when only one header is present. Both are passed on unchanged.
        String playerCtl = m.getHeaders().get("his_player_controller_capability");
        String mediaCap = m.getHeaders().get("his_media_capability");
        Logger.debug(RTCPT, "process module custom params " + playerCtl + mediaCap);
        // 上报给播控和媒体控
        listener.notifyCustomParams(playerCtl, mediaCap);
    }
}
