/*
 * Rebuilds media frames from a stream of RTP packets and hands them to a FrameQueue, while
 * reporting header details and errors to a MediaCallback. depacketize is the entry point for each
 * packet. It checks the fixed RTP header, reads the timestamp, SSRC, CSRC list and the vendor
 * header extension, then passes the payload to receiveRtpPacket. That method keeps one byte buffer
 * per media type and checks sequence order. When a frame is complete it calls doPesDepacketizer,
 * which parses the PES header and timestamp, and doEsDepacketizer, which decrypts, optionally
 * splices video slices and queues the frame. The per-stream state (sequence numbers, buffers,
 * display info, timestamp wrap count) lives in fields shared by all these steps, and onPlaying and
 * stop reset it.
 */
package com.huawei.hisight.hisight.media.queue;

import android.os.Handler;
import android.os.SystemClock;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.auth.AesCtrCipher;
import com.huawei.hisight.hisight.auth.CipherAlgorithms;
import com.huawei.hisight.hisight.media.MediaCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;

/**
 * The depacketizer to decode rtp stream.
 */
public class RtpDepacketizer
{
    /**
     * Log tag used for every message this class writes.
     */
    private static final String TAG_RTP_DEPACKETIZER = "HiSight-M-RtpDepacket";

    /**
     * Destination of every completed MediaFrame. It stays null if the constructor was given null.
     */
    private FrameQueue recvQueue;

    /**
     * Receives error, SSRC, CSRC, PES extension and display-info callbacks. Each notify path
     * checks it for null first.
     */
    private MediaCallback listener;

    /**
     * True until the CSRC list has been decoded and reported once after a marker packet. Later
     * packets only skip over their CSRC bytes.
     */
    private boolean csrcPending;

    /**
     * True until the vendor header extension has been decoded once after a marker packet.
     * depacketize sets it again on every marker.
     */
    private boolean expandPending;

    /**
     * RTP timestamp of the latest video packet, scaled for device type 7. It is attached to each
     * video frame.
     */
    private int videoTimeTag;

    /**
     * PES timestamp of the video frame whose slices are being spliced. -1 means none yet.
     */
    private long currentTimestamp;

    /**
     * RTP timestamp of the latest audio packet. It is attached to each audio frame.
     */
    private int audioTimeTag;

    /**
     * Last video sequence number accepted as in order. -1 means the next packet seeds it.
     */
    private int lastVideoSeq;

    /**
     * Last audio sequence number accepted as in order. -1 means the next packet seeds it.
     */
    private int lastAudioSeq;

    /**
     * The first SSRC seen is kept here. A later packet that carries a different one is reported
     * through onSsrcError.
     */
    private int ssrcId;

    /**
     * Gathers video RTP payloads until a marker packet ends the frame.
     */
    private ByteArrayOutputStream videoBaos = null;

    /**
     * Gathers audio RTP payloads. A marker packet flushes what came before it.
     */
    private ByteArrayOutputStream audioBaos = null;

    /**
     * Holds the partial video slices of one PES timestamp when slice splicing is on.
     */
    private ByteArrayOutputStream sliceBaos;

    /**
     * Set by checkRtpOrderAndRecord on a sequence gap. receiveRtpPacket clears it in the same
     * call.
     */
    private boolean videoPacketLoss;

    private boolean audioPacketLoss;

    /**
     * Sequence number that started the current 1000-packet video statistics window. -1 means no
     * window has started yet.
     */
    private int lastVideoRtpPacketAnalyze;

    private int lastAudioRtpPacketAnalyze;

    /**
     * Count of in-order video packets in the current window. It is reported and reset by
     * analyzePacketNum.
     */
    private int orderedVideoPacket;

    private int orderedAudioPacket;

    /**
     * Target for the packet-loss message sent from analyzePacketNum. It stays null when the
     * constructor gets none.
     */
    private Handler rtcpHandler = null;

    private int fragmentUnit = 0;

    private long lastFragmentUpdateTs = 0;

    private long lastPesHeaderTimestamp = 0;

    private int timeoutTimes = 0;

    private long lastTimeoutStartTimestamp = 0;

    private long timeoutTimeStampOffset = 0;

    private int headSeqFlag = 0;

    private long lastRecvRtcpOffset = 0;

    private long lastRecvRtcpOffsetDelta = 0;

    private long extraFragementUnit = 0;

    private boolean isReceiveRtcpOffset = false;

    private int rotation = 0;

    private boolean isNavigationbarshowing = false;

    /**
     * Monotonic time in microseconds taken from System.nanoTime at the latest depacketize call. It
     * is stored in each frame.
     */
    private long uptTimestampUs = 0;

    /**
     * Sum of the arrivalTimestamp values passed since the last frame was queued. doEsDepacketizer
     * resets it to 0.
     */
    private long esReceivedTimestampUs = 0;

    /**
     * SystemClock uptime in milliseconds at the latest depacketize call, returned by
     * getLastRecvMillis.
     */
    private long uptTimestampInMs = 0;

    /**
     * Raw PES timestamp of the previous frame, before wrap offset and scaling. It is used for
     * device type 7 wrap detection.
     */
    private long uptPesTimestamp = 0;

    /**
     * Number of 32-bit wraps added to PES timestamps for device type 7. It only ever grows.
     */
    private long answerAudioTimestampFlagNum = 0;

    /**
     * Device type set through setDeviceType. The value 7 turns on RTP timestamp scaling and PES
     * wrap tracking.
     */
    private int owlConfigDeviceType = 4;

    /**
     * Single extension byte of the current audio packet. It is reset to 0 for every packet and
     * stored as the frame flag.
     */
    private int audioExpandFlag = 0;

    /**
     * Holds a System.nanoTime value divided by 1000, so it is in microseconds. 0 means idle, a
     * positive value is the time the wrap-start bit was seen, and -1 means an adjustment was just
     * applied.
     */
    private long audioTimestampWrapBeginTimeInNs = 0;

    private int displayMode = 0;

    private int videoWidth = 0;

    private int videoHeight = 0;

    /**
     * Set when display mode or video size changes. analyzeExpandPart clears it just before calling
     * onDisplayInfoChange.
     */
    private boolean displayModeChanged = false;

    /**
     * Four-byte flag read from the vendor extension. It persists across frames until it is read
     * again or onPlaying resets it, and bit value 8 marks a video frame that is not complete.
     */
    private int bufferInfoFlag = 0;

    /**
     * Private copy of the session key used to decrypt payloads. stop overwrites it with zeros.
     */
    private byte[] sessionKey;

    /**
     * Values above 0 turn on decryption in doEsDepacketizer, provided a session key was given.
     */
    private final int encryptType;

    /**
     * Static, so one cipher is shared by every instance and created lazily by getVideoCipher.
     */
    private static Cipher videoCipher;

    private static Cipher audioCipher;

    /**
     * When true, video PES frames that are not complete are buffered and joined before queuing.
     */
    private final boolean sliceSplice;

    /**
     * Null arguments are only logged and leave the matching field unset. The queue, listener, key
     * and handler must be non-null for normal use. The key array is cloned, so the caller's array
     * is not zeroed by stop.
     */
    public RtpDepacketizer(FrameQueue queue, MediaCallback listener,
                           int encryptType, byte[] sessionKey, Handler rtcpHandler, boolean isSlice)
    {
        Logger.debug(TAG_RTP_DEPACKETIZER, "RtpPacketizer Constructor in, isSliceSplice " + isSlice);
        csrcPending = true;
        expandPending = true;
        videoTimeTag = -1;
        currentTimestamp = -1;
        audioTimeTag = -1;
        lastVideoSeq = -1;
        lastAudioSeq = -1;
        ssrcId = -1;
        videoBaos = null;
        audioBaos = null;
        videoPacketLoss = false;
        audioPacketLoss = false;
        lastVideoRtpPacketAnalyze = -1;
        lastAudioRtpPacketAnalyze = -1;
        orderedVideoPacket = 0;
        orderedAudioPacket = 0;
        this.rtcpHandler = null;
        fragmentUnit = 0;
        lastFragmentUpdateTs = 0;
        lastPesHeaderTimestamp = 0;
        timeoutTimes = 0;
        lastTimeoutStartTimestamp = 0;
        timeoutTimeStampOffset = 0;
        headSeqFlag = 0;
        lastRecvRtcpOffset = 0;
        lastRecvRtcpOffsetDelta = 0;
        extraFragementUnit = 0;
        isReceiveRtcpOffset = false;
        rotation = 0;
        isNavigationbarshowing = false;
        uptTimestampUs = 0;
        esReceivedTimestampUs = 0;
        uptTimestampInMs = 0;
        uptPesTimestamp = 0;
        answerAudioTimestampFlagNum = 0;
        owlConfigDeviceType = 4;
        audioExpandFlag = 0;
        audioTimestampWrapBeginTimeInNs = 0;
        displayMode = 0;
        videoWidth = 0;
        videoHeight = 0;
        displayModeChanged = false;
        bufferInfoFlag = 0;
        if (null != queue)
        {
            recvQueue = queue;
        }
        else
        {
            Logger.error(TAG_RTP_DEPACKETIZER,
                    "ERROR : RtpDepacketizer with null HiSightRecvQueue");
        }
        if (null != listener)
        {
            this.listener = listener;
        }
        else
        {
            Logger.error(TAG_RTP_DEPACKETIZER,
                    "ERROR : RtpDepacketizer with null RtpDepacketListener");
        }
        this.encryptType = encryptType;
        if (null != sessionKey)
        {
            this.sessionKey = sessionKey.clone();
            Logger.debug(TAG_RTP_DEPACKETIZER, "RtpDepacketizer set session key");
        }
        else
        {
            Logger.error(TAG_RTP_DEPACKETIZER,
                    "ERROR : RtpDepacketizer with null mSessionKeys");
        }
        if (null == rtcpHandler)
        {
            Logger.error(TAG_RTP_DEPACKETIZER,
                    "ERROR : RtpDepacketizer with null RtcpHandler");
        }
        else
        {
            this.rtcpHandler = rtcpHandler;
        }
        sliceSplice = isSlice;
    }

    /**
     * Reads len bytes starting at start as an unsigned big-endian value. For example, bytes 01 02
     * 03 with len 3 give 66051. Null or short input reports an error and returns -1, and any len
     * other than 1 to 4 also returns -1.
     */
    private int byteArrayToInt(byte[] byteArray, int start, int len)
    {
        if (byteArray == null || byteArray.length == 0)
        {
            notifyError("ERROR : byteArrayToInt fail, byteArray is null");
            return -1;
        }
        if (start + len > byteArray.length)
        {
            notifyError("ERROR : byteArrayToInt fail, byteArray is too short");
            return -1;
        }
        int value = 0;
        switch (len)
        {
            case 1:
                value = (byteArray[start] & 0xFF);
                break;
            case 2:
                value = (byteArray[start] & 0xFF) << 8
                        | (byteArray[start + 1] & 0xFF);
                break;
            case 3:
                value = (byteArray[start] & 0xFF) << 16
                        | (byteArray[start + 1] & 0xFF) << 8
                        | (byteArray[start + 2] & 0xFF);
                break;
            case 4:
                value = (byteArray[start] & 0xFF) << 24
                        | (byteArray[start + 1] & 0xFF) << 16
                        | (byteArray[start + 2] & 0xFF) << 8
                        | (byteArray[start + 3] & 0xFF);
                break;
            default:
                value = -1;
                break;
        }
        return value;
    }

    /**
     * Returns how many bytes the header extension takes, or -1 after reporting an error. Audio
     * uses a single byte that becomes audioExpandFlag. Video uses a 2-byte identifier with bit 0
     * set, a 2-byte length in bytes, then that many bytes. A 16-byte body therefore returns 20.
     */
    private int analyzeRtpVendorExpand(byte[] rtpFrame, int currentIndex,
                                       int rtpFrameLength, boolean isVideoPayload)
    {
        /* Non-video case */
        if (!isVideoPayload)
        {
            audioExpandFlag = byteArrayToInt(rtpFrame, currentIndex, 1);
            Logger.debug(TAG_RTP_DEPACKETIZER, "audio expand "
                    + rtpFrame[currentIndex] + ", mAudioExpandFlag = " + audioExpandFlag);
            return 1;
        }

        /* Check if the rtp expand part is valid or not */
        if (currentIndex + 2 + 2 >= rtpFrameLength)
        {
            notifyError("ERROR : want to read vendor rtp expand, currIndex is : "
                    + currentIndex + ", rtpFrameLength is: " + rtpFrameLength);
            return -1;
        }
        int rtpExpandHeaderIdentifier = byteArrayToInt(rtpFrame, currentIndex,
                2);
        int rtpExpandPacketLen = 0;
        /* rtp expand header is read successfully */
        if ((rtpExpandHeaderIdentifier & 1) == 1)
        {
            currentIndex += 2;
            rtpExpandPacketLen += 2;
        }
        else
        {
            notifyError("ERROR : recv vendorRtpExpandPacket, "
                    + "but format is illegal, expect : 1, but recv"
                    + rtpExpandHeaderIdentifier);
        }

        int rtpExpandLength = byteArrayToInt(rtpFrame, currentIndex, 2);
        currentIndex += 2;
        rtpExpandPacketLen += 2;
        // Strict less-than, so at least one payload byte must follow the extension body.
        if (currentIndex + rtpExpandLength < rtpFrameLength)
        {
            /* read rtp expand successfully */
            byte[] rtpExpand = new byte[rtpExpandLength];
            System.arraycopy(rtpFrame, currentIndex, rtpExpand, 0,
                    rtpExpandLength);
            rtpExpandPacketLen += rtpExpandLength;
            // Only the first packet after a marker decodes the body. The rest just skip it by the
            // returned length.
            if (expandPending)
            {
                doVendorRtpExpandDepacketizer(rtpExpand);
                expandPending = false;
            }

        }
        else
        {
            notifyError("ERROR : want to read vendor rtp expand payload, "
                    + "mVendorRtpExpandLength is : " + rtpExpandLength
                    + ", currIndex is : " + currentIndex
                    + ", rtpFrameLength is : " + rtpFrameLength);
            return -1;
        }
        return rtpExpandPacketLen;
    }

    /**
     * Starts at the RTP timestamp, at offset 4 of the packet. It returns the bytes consumed: 8 for
     * timestamp and SSRC plus 4 per CSRC (rtpPacketLength is the CSRC count from the first byte),
     * or -1 if the CSRC list overruns the frame.
     */
    private int analyzeRtpParts(byte[] rtpFrame, int currentIndex,
                                int rtpFrameLength, boolean isVideoPayload, int rtpPacketLength)
    {
        int rtpHeaderLengthTemp = 0;
        int timeTag = byteArrayToInt(rtpFrame, currentIndex, 4);
        /* device type 7 needs its time tag scaled */
        if (owlConfigDeviceType == 7)
        {
            // The time tag is multiplied and truncated to int, so 900 becomes 9999.
            timeTag = (int) (timeTag * 11.111111);
        }
        if (isVideoPayload)
        {
            videoTimeTag = timeTag;
        }
        else
        {
            audioTimeTag = timeTag;
        }

        currentIndex += 4;
        rtpHeaderLengthTemp += 4;
        int currRecvSsrc = byteArrayToInt(rtpFrame, currentIndex, 4);
        // The packet is still processed after an SSRC mismatch, and the first SSRC stays the
        // expected one.
        if (currRecvSsrc != ssrcId)
        {
            if (ssrcId == -1)
            {
                Logger.debug(TAG_RTP_DEPACKETIZER,
                        "recv ssrcIdentifier" + currRecvSsrc);
                ssrcId = currRecvSsrc;
            }
            else
            {
                notifySsrcError(currRecvSsrc, ssrcId);
            }

        }
        currentIndex += 4;
        rtpHeaderLengthTemp += 4;
        if (rtpPacketLength > 0)
        {
            // For example, two CSRCs need currentIndex + 8 to be below the frame length.
            if (currentIndex + (rtpPacketLength * 4) < rtpFrameLength)
            {
                if (csrcPending)
                {
                    int[] csrcArray = new int[rtpPacketLength];
                    /*
                     * CSRC identifier is four bytes long, and there are
                     * LENGTH CSRC identifier in total
                     */
                    for (int i = 0; i < rtpPacketLength; i++)
                    {
                        csrcArray[i] = byteArrayToInt(rtpFrame, currentIndex, 4);
                        currentIndex += 4;
                        rtpHeaderLengthTemp += 4;
                    }
                    notifyCsrc(csrcArray);
                    csrcPending = false;
                }
                else
                {
                    // CSRC bytes are counted but not read, so the caller still skips them.
                    rtpHeaderLengthTemp += (rtpPacketLength * 4);
                }
            }
            else
            {
                notifyError("ERROR : want to read rtpCSRC, rtpCsrcLength is : "
                        + rtpPacketLength + ", currIndex is : " + currentIndex
                        + ", rtpFrameLength is : " + rtpFrameLength);
                return -1;
            }
        }
        return rtpHeaderLengthTemp;
    }

    private void notifySsrcError(int receivedSsrc, int expectSsrc)
    {
        if (null != listener)
        {
            Logger.error(TAG_RTP_DEPACKETIZER,
                    "ERROR : recv error SSRC identifier : " + receivedSsrc);
            listener.onSsrcError(receivedSsrc, expectSsrc);
        }
    }

    private void notifyPacketLoss(int ssrc, int oldRecvNumber, int currRecvNum)
    {
        Logger.error(TAG_RTP_DEPACKETIZER,
                "ERROR : ssrc id : " + ssrc + ", oldRecvNumber : "
                        + oldRecvNumber + ", currRecvNum : " + currRecvNum);
        if (null != listener)
        {
            listener.onSequenceError(ssrc, oldRecvNumber, currRecvNum);
        }
    }

    /**
     * Takes the payload after currentIndex as the elementary stream and decrypts it if needed.
     * Video frames carry videoTimeTag and bufferInfoFlag, and audio frames carry audioTimeTag and
     * audioExpandFlag. Every finished frame ends in recvQueue.
     */
    private void doEsDepacketizer(int payloadType, long pts,
                                  int currentIndex, byte[] pesFrame) throws IOException
    {
        /* The input pesFrame is not null */
        if (null == pesFrame || pesFrame.length == 0)
        {
            notifyError("ERROR : esFrame is null, unable to encrypt");
            return;
        }
        /* The es frame is not null */
        int esFrameLength = pesFrame.length - currentIndex;
        if (esFrameLength <= 0)
        {
            notifyError("ERROR : esFrame is illegal, start : "
                    + currentIndex + ", esFrame.length is : " + pesFrame.length);
            return;
        }
        byte esFrame[] = new byte[esFrameLength];
        boolean isVideoPayload = isVideoPayloadType(payloadType);

        System.arraycopy(pesFrame, currentIndex, esFrame, 0,
                esFrameLength);
        long decryptTs = 0;
        // Video and audio use separate static ciphers, so the per-media cipher state is not shared
        // between the two streams.
        if (encryptType > 0 && sessionKey != null)
        {
            long encryptStartTs = System.nanoTime();
            final int type = encryptType;
            final byte[] key = sessionKey;
            if (isVideoPayload)
            {
                esFrame = CipherAlgorithms.decrypt(type, esFrame, key, getVideoCipher(type));
            }
            else
            {
                esFrame = CipherAlgorithms.decrypt(type, esFrame, key, getAudioCipher(type));
            }
            long encryptStopTs = System.nanoTime();
            // Nanoseconds are divided by 1000, so decryptTs is in microseconds. The 5000 check
            // below logs decrypts that take longer than 5 ms.
            decryptTs = (encryptStopTs - encryptStartTs) / 1000;
            // An empty result means decryption failed, and the frame is dropped.
            if (esFrame.length == 0)
            {
                Logger.debug(TAG_RTP_DEPACKETIZER, "decrypt fail, length is " + esFrame.length);
                notifyError("decrypt esFrame fail");
                return;
            }
            if (decryptTs > 5000)
            {
                Logger.debug(TAG_RTP_DEPACKETIZER,
                        "NOTICE : decrypt time cost : " + decryptTs
                                + ", before len : " + esFrameLength + ", after len : " + esFrame.length);
            }
        }
        /* separate case for video and audio */
        MediaFrame mediaFrame;
        if (isVideoPayload)
        {
            /* buffer info flag 8 marks a partial frame */
            boolean endOfFrame = (bufferInfoFlag & 8) != 8;
            // Slices that share a PES timestamp are collected in sliceBaos. A slice with a new
            // timestamp first discards any slices left from the previous one.
            if (sliceSplice)
            {
                if (sliceBaos == null)
                {
                    sliceBaos = new ByteArrayOutputStream();
                }
                if (pts != currentTimestamp)
                {
                    if (sliceBaos.size() > 0)
                    {
                        Logger.error(TAG_RTP_DEPACKETIZER, "ERROR : CurrTimestamp is " + currentTimestamp
                                + ", latestTimestamp is " + pts);
                        sliceBaos.close();
                        sliceBaos = null;
                        sliceBaos = new ByteArrayOutputStream();
                    }
                    currentTimestamp = pts;
                }
                // The frame is not complete, so the slice is stored and nothing is queued yet.
                if (!endOfFrame)
                {
                    sliceBaos.write(esFrame, 0, esFrame.length);
                    return;
                }
                else
                {
                    // The last slice completes the spliced frame. If no slices were buffered, the
                    // single complete frame passes through unchanged.
                    if (sliceBaos.size() > 0)
                    {
                        sliceBaos.write(esFrame, 0, esFrame.length);
                        esFrame = sliceBaos.toByteArray();
                        sliceBaos.close();
                        sliceBaos = null;
                        sliceBaos = new ByteArrayOutputStream();
                    }
                }
            }
            mediaFrame = new MediaFrame(esFrame, pts, videoTimeTag,
                    uptTimestampUs, esReceivedTimestampUs, decryptTs);
            mediaFrame.setBufferInfoFlag(bufferInfoFlag);

        }
        else
        {
            mediaFrame = new MediaFrame(esFrame, pts, audioTimeTag,
                    uptTimestampUs, esReceivedTimestampUs, decryptTs);
            mediaFrame.setFlag(audioExpandFlag);
        }
        recvQueue.putFrame(mediaFrame);
        // Clears the arrival sum so the next frame starts counting from zero.
        esReceivedTimestampUs = 0;
    }

    /**
     * Expects a fixed 14-byte prefix: 3-byte start code 1, stream id, 2-byte length, two flag
     * bytes, header-data length and a 5-byte PTS. Any extension bytes and then the elementary
     * stream follow.
     */
    private void doPesDepacketizer(int payloadType, byte[] pesFrame) throws IOException
    {
        if (null == pesFrame || pesFrame.length == 0)
        {
            notifyError("ERROR : doPesDepacketizer, pesFrame is null");
            return;
        }

        int pesHeaderLength = 14;
        int pesFrameLength = pesFrame.length;
        int currentIndex = 0;

        if (pesHeaderLength > pesFrameLength)
        {
            notifyError("ERROR : pesFrame is Too short to be valid PES header");
            return;
        }

        int currPESHeader = byteArrayToInt(pesFrame, currentIndex, 3);
        currentIndex += 3;
        if (currPESHeader != 1)
        {
            notifyError("ERROR : pes header is illegal, currPESHeader is : "
                    + currPESHeader + ", PES_HEADER_IDENTIFIER is : 1");
            return;
        }

        /* Read stream id */
        int pesStreamId = pesFrame[currentIndex]; // stream id
        currentIndex++;

        /*
         * Read PES packet length, this tells us the length (in bytes) of PES
         * packet following this field
         */
        int expectedPesFrameLength = byteArrayToInt(pesFrame, currentIndex, 2);
        currentIndex += 2;
        /* Check if the PES packet length is correct or not */
        if ((expectedPesFrameLength + 6 != pesFrameLength)
                && expectedPesFrameLength != 0)
        {
            notifyError("ERROR : pes length is illegal, pesLength is : "
                    + expectedPesFrameLength + ", pesFrameLength is : "
                    + pesFrameLength);
            return;
        }

        /* Read PES flags */
        int pesFlag = pesFrame[currentIndex] & 0xFF;
        currentIndex++;
        if (pesFlag != 132)
        {
            notifyError("ERROR : pesFlag is illegal, pesFlag is : " + pesFlag);
            return;
        }

        /* Read PES flag bit 7-0 */
        int pesFlag2 = pesFrame[currentIndex] & 0xFF;
        currentIndex++;
        if ((pesFlag2 & 0x80) != 0x80)
        {
            notifyError("ERROR : pesFlag is illegal, pesFlag is : " + pesFlag2);
            return;
        }

        // Bit 0 of the second flag byte tells whether the PTS and extension are present.
        boolean doesPtsExist = ((pesFlag2 & 1) == 1);

        int pesHeaderDataLength = pesFrame[currentIndex] & 0xFF;
        currentIndex++;
        // The PTS is read even when the flag says it is absent, so the elementary stream always
        // starts at offset 14 or later.
        long ptsValue = byteArraytoLong(pesFrame, currentIndex, 5);
        currentIndex += 5;

        if (pesHeaderDataLength == 0 && !doesPtsExist)
        {
            /*
             * If no PTS and no DataLength specified, skip DataLength and go to
             * ES headers
             */
        }
        else if (pesHeaderDataLength > 0)
        {
            if (doesPtsExist)
            {
                analyzePesExpand(pesFrame, currentIndex,
                        pesHeaderDataLength, pesFrameLength);
                // The extension takes pesHeaderDataLength bytes plus one more, and it is skipped
                // even when analyzePesExpand rejects it.
                currentIndex = currentIndex + pesHeaderDataLength + 1;
            }
        }
        doEsDepacketizer(payloadType, ptsValue, currentIndex, pesFrame);
    }

    /**
     * Maps the top three bits of the byte to a display mode from 1 to 4, and any other pattern to
     * 0. Only a change from the stored mode sets displayModeChanged.
     */
    private void analyzeDisplayMode(int currentIndex, byte[] rtpFrame,
                                    int rtpFrameLength)
    {
        /* display mode is kept in the top three bits */
        int expandDisplayMode = 0;
        switch (rtpFrame[currentIndex] & 0xe0)
        {
            case 32:
            {
                expandDisplayMode = 1;
                break;
            }
            case 64:
            {
                expandDisplayMode = 2;
                break;
            }
            case 96:
            {
                expandDisplayMode = 3;
                break;
            }
            case 128:
            {
                expandDisplayMode = 4;
                break;
            }
            default:
            {
                break;
            }
        }
        if (displayMode != expandDisplayMode)
        {
            Logger.debug(TAG_RTP_DEPACKETIZER,
                    "oldDisplayMode: " + displayMode + " newDisplayMode: "
                            + expandDisplayMode);
            displayModeChanged = true;
            displayMode = expandDisplayMode;
        }
    }

    /**
     * Every parse failure goes through here. It logs the message and forwards it to onRtpError
     * when a listener exists.
     */
    private void notifyError(String str)
    {
        Logger.debug(TAG_RTP_DEPACKETIZER, str);
        if (listener != null && str != null)
        {
            listener.onRtpError(str);
        }
    }

    /**
     * Called in the same step that detected a gap. It adopts the current sequence number, clears
     * the loss flag and discards the partial frame. The current payload then starts a fresh
     * buffer.
     */
    private void solvePacketLoss(boolean isVideoPayload, int currSeqNumber)
            throws IOException
    {
        Logger.debug(TAG_RTP_DEPACKETIZER, "solveRtpPacketLoss in, seqNumber is " + currSeqNumber);
        if (isVideoPayload)
        {
            lastVideoSeq = currSeqNumber;
            videoPacketLoss = false;
            videoBaos.close();
            videoBaos = null;
            videoBaos = new ByteArrayOutputStream();
        }
        else
        {
            lastAudioSeq = currSeqNumber;
            audioPacketLoss = false;
            audioBaos.close();
            audioBaos = null;
            audioBaos = new ByteArrayOutputStream();
        }
    }

    /**
     * deviceId receives the payload type from receiveRtpPacket and is forwarded as the ssrc
     * argument of notifyPacketLoss. A packet in order increments the ordered counter. A gap
     * reports loss, sets the loss flag and returns without counting. While a loss flag is set, no
     * checks are made.
     */
    private void checkRtpOrderAndRecord(boolean isVideoPayload,
                                        int currSeqNumber, int deviceId)
    {
        /* sequence numbers wrap around at 65000 */
        if (!videoPacketLoss && isVideoPayload)
        {
            if (currSeqNumber == (lastVideoSeq + 1))
            {
                lastVideoSeq += 1;
            }
            else
            {
                if (lastVideoSeq == -1)
                {
                    lastVideoSeq = currSeqNumber;
                }
                else
                {
                    // Sequence numbers wrap from 64999 to 0, so 0 after 64999 is in order.
                    if ((currSeqNumber == 0)
                            && (lastVideoSeq + 1 == 65000))
                    {
                        lastVideoSeq = 0;
                    }
                    else
                    {
                        int oldRecvNumber = lastVideoSeq;
                        int currRecvNum = currSeqNumber;
                        notifyPacketLoss(deviceId, oldRecvNumber, currRecvNum);
                        // Moves forward only. A late packet with a lower number leaves
                        // lastVideoSeq where it was.
                        if (currSeqNumber > lastVideoSeq)
                        {
                            lastVideoSeq = currSeqNumber;
                        }
                        videoPacketLoss = true;
                        return;
                    }
                }
            }
            orderedVideoPacket += 1;
        }
        else if (!audioPacketLoss && !isVideoPayload)
        {
            if (currSeqNumber == (lastAudioSeq + 1))
            {
                lastAudioSeq += 1;
            }
            else
            {
                if (lastAudioSeq == -1)
                {
                    lastAudioSeq = currSeqNumber;
                }
                else
                {
                    if ((currSeqNumber == 0)
                            && (lastAudioSeq + 1 == 65000))
                    {
                        lastAudioSeq = 0;
                    }
                    else
                    {
                        int oldRecvNumber = lastAudioSeq;
                        int currRecvNum = currSeqNumber;
                        notifyPacketLoss(deviceId, oldRecvNumber, currRecvNum);

                        if (currSeqNumber > lastAudioSeq)
                        {
                            lastAudioSeq = currSeqNumber;
                        }
                        audioPacketLoss = true;
                        return;
                    }
                }
            }
            orderedAudioPacket += 1;
        }
    }

    /**
     * Synchronized with onPlaying and stop, so buffer resets cannot interleave with payload
     * appends. Buffers are created lazily because onPlaying and stop set them to null.
     */
    private synchronized void receiveRtpPacket(boolean marker,
                                               int payloadType, int seqNumber, byte[] rtpPayload)
            throws IOException
    {
        boolean isVideoPayload = isVideoPayloadType(payloadType);
        if (videoBaos == null)
        {
            videoBaos = new ByteArrayOutputStream();
        }
        if (audioBaos == null)
        {
            audioBaos = new ByteArrayOutputStream();
        }
        // For audio a marker starts a new frame, so the buffered previous frame is flushed before
        // this payload is added. Video instead flushes after adding, because its marker ends the
        // frame.
        if (marker)
        {
            if (!isVideoPayload)
            {
                if (audioPacketLoss != true)
                {
                    doPesDepacketizer(payloadType, audioBaos.toByteArray());
                }
                // Sets the last sequence number to one before this packet, modulo 65000, so the
                // order check accepts it. For example, 500 gives 499 and 0 gives 64999.
                lastAudioSeq = ((seqNumber + 65000) - 1)
                        % 65000;
                audioPacketLoss = false;

                audioBaos.close();
                audioBaos = null;
                audioBaos = new ByteArrayOutputStream();
            }
        }

        checkRtpOrderAndRecord(isVideoPayload, seqNumber, payloadType);

        if (!videoPacketLoss && isVideoPayload)
        {
            videoBaos.write(rtpPayload, 0, rtpPayload.length);
        }
        else if (!audioPacketLoss && !isVideoPayload)
        {
            audioBaos.write(rtpPayload, 0, rtpPayload.length);
        }
        else
        {
            solvePacketLoss(isVideoPayload, seqNumber);
            if (isVideoPayload)
            {
                videoBaos.write(rtpPayload, 0, rtpPayload.length);
            }
            else
            {
                audioBaos.write(rtpPayload, 0, rtpPayload.length);
            }
        }

        if (marker)
        {
            if (isVideoPayload)
            {
                if (videoPacketLoss != true)
                {
                    doPesDepacketizer(payloadType, videoBaos.toByteArray());
                }
                // The marker packet becomes the reference, so the next video packet must be
                // seqNumber + 1.
                lastVideoSeq = seqNumber;
                videoPacketLoss = false;

                videoBaos.close();
                videoBaos = null;
                videoBaos = new ByteArrayOutputStream();
            }
        }

    }

    /**
     * The body must be at least 12 bytes and a multiple of 4. It starts with a 3-byte identifier
     * equal to 4097 and a 1-byte part count of at least 1, and the part parsing begins at offset
     * 4.
     */
    private void doVendorRtpExpandDepacketizer(byte[] rtpExpand)
    {
        if (rtpExpand == null || rtpExpand.length == 0)
        {
            notifyError("ERROR : vendorRtpExpandDepacketizer, expandPacket is null");
            return;
        }
        int currentIndex = 0;
        int rtpExpandLength = rtpExpand.length;
        if (rtpExpandLength < 12
                || rtpExpandLength % 4 != 0)
        {
            notifyError("ERROR : RtpExpandLength is illegal, length is : "
                    + rtpExpandLength);
            return;
        }

        int currRtpExpandHeaderIdentifier = byteArrayToInt(rtpExpand, currentIndex, 3);
        currentIndex += 3;

        int rtpExpandPartLength = 0;
        if (currRtpExpandHeaderIdentifier == 4097)
        {
            rtpExpandPartLength = byteArrayToInt(rtpExpand, currentIndex, 1);
            currentIndex += 1;

            if (rtpExpandPartLength < 1)
            {
                notifyError("ERROR : RtpExpandPartLength is illegal, part length is : "
                        + rtpExpandPartLength);
                return;
            }
            analyzeExpandPart(currentIndex, rtpExpand,
                    rtpExpandLength);
        }
        else
        {
            notifyError("ERROR : RTP_EXTENSION_PART_HEADER_IDENTIFIER format is illegal, " + "expect : 4097, "
                    + "but recv " + currRtpExpandHeaderIdentifier);
            return;
        }
    }

    /**
     * The first extension byte must be 142. The remaining pesExpandLength - 1 bytes are copied and
     * passed to onRecvPesExpand, so a length of 5 delivers 4 bytes. A length of 1 is rejected
     * because nothing would follow the identifier.
     */
    private void analyzePesExpand(byte[] pesFrame, int currentIndex,
                                  int pesExpandLength, int pesFrameLength)
    {
        if (pesExpandLength + currentIndex > pesFrameLength)
        {
            notifyError("ERROR : pesExpand is illegal, pesExpandLength is : "
                    + pesExpandLength + ", current Index is" + currentIndex
                    + ", pesFrameLength is : " + pesFrameLength);
            return;
        }

        int pesExpandIdentifier = pesFrame[currentIndex] & 0xFF;
        currentIndex += 1;
        if (pesExpandIdentifier != 142)
        {
            notifyError(
                    "ERROR : pesExpand is illegal, "
                            + "pesExpandIdentifier should be : 142"
                            + ", current pesExpandIdentifier is"
                            + pesExpandIdentifier);
            return;
        }

        if (pesExpandLength == 1)
        {
            notifyError("ERROR : pesExpand is illegal, PESExpandLength is : "
                    + pesExpandLength);
            return;
        }
        else
        {
            byte[] pesExpand = new byte[pesExpandLength - 1];
            System.arraycopy(pesFrame, currentIndex, pesExpand, 0,
                    pesExpandLength - 1);
            if (null != listener)
            {
                Logger.debug(TAG_RTP_DEPACKETIZER, "onRecvPesExpand");
                listener.onRecvPesExpand(pesExpand);
            }
            return;
        }
    }

    /**
     * Reports the CSRC list to the listener. An empty list counts as an error.
     */
    private void notifyCsrc(int[] csrcArray)
    {
        if (null == csrcArray || csrcArray.length == 0)
        {
            notifyError("notifyRecvCsrc, but csrcArray is null");
            return;
        }
        if (null != listener)
        {
            Logger.debug(TAG_RTP_DEPACKETIZER,
                    "recv CSRC identifier, length is" + csrcArray.length);
            listener.onRecvCsrc(csrcArray);
        }
    }

    /**
     * Skips two bytes, then reads 2-byte width and 2-byte height. It returns the index just past
     * the height. A size change sets displayModeChanged.
     */
    private int analyzeVideoSize(int currentIndex, byte[] rtpFrame,
                                 int rtpFrameLength)
    {
        /* two bytes precede the width and height fields */
        currentIndex += 2;

        int expandVideoWidth = byteArrayToInt(rtpFrame,
                currentIndex, 2);
        currentIndex += 2;

        int expandVideoHeight = byteArrayToInt(rtpFrame,
                currentIndex, 2);
        currentIndex += 2;

        if (videoWidth != expandVideoWidth
                || videoHeight != expandVideoHeight)
        {
            Logger.debug(TAG_RTP_DEPACKETIZER,
                    "oldVideoWidth: " + videoWidth + " oldVideoHeight: "
                            + videoHeight + " newVideoWidth: "
                            + expandVideoWidth + " newVideoHeight: "
                            + expandVideoHeight);
            displayModeChanged = true;
            videoWidth = expandVideoWidth;
            videoHeight = expandVideoHeight;
        }
        return currentIndex;
    }

    /**
     * Returns the frame length, or -1 when the frame is null, empty or shorter than the 12-byte
     * fixed RTP header.
     */
    private int checkRtpFormat(byte[] rtpFrame)
    {
        int rtpFrameLength = 0;
        if (rtpFrame == null || rtpFrame.length == 0)
        {
            notifyError("ERROR : doRtpDepacketizer, rtpFrame is null");
            return -1;
        }
        rtpFrameLength = rtpFrame.length;
        if (rtpFrameLength < 12)
        {
            notifyError("ERROR : rtpFrame is Too short to be valid RTP header");
            return -1;
        }
        return rtpFrameLength;
    }

    /**
     * Only len 5 is supported. The five PES timestamp bytes are masked to drop marker bits, packed
     * into one value and multiplied by 100/9, so 90000 becomes 1000000. Device type 7 first adds a
     * wrap offset of 2^32 times the wrap count.
     */
    private long byteArraytoLong(byte[] byteArray, int start, int len)
    {
        if (byteArray == null || byteArray.length == 0)
        {
            notifyError("ERROR : byteArrayToLong fail, byteArray is null");
            return -1;
        }
        if (start + len > byteArray.length)
        {
            notifyError("ERROR : byteArrayToLong fail, byteArray is too short");
            return -1;
        }
        long value = 0;
        switch (len)
        {
            case 5:
                value = (((long) byteArray[start] & 0x06) << 29) | ((long) (byteArray[start + 1] & 0xFF) << 22) | ((long) (byteArray[start + 2] & 0xFE) << 14)
                        | ((long) (byteArray[start + 3] & 0xFF) << 7) | ((long) (byteArray[start + 4] & 0xFE) >> 1);
                if (7 == owlConfigDeviceType)
                {
                    final long audioTimestampWrapThreshold = 90000;
                    // A true result means the silence logic already handled this timestamp, so the
                    // step check is skipped.
                    if (!updateAudioTimestampWrap())
                    {
                        // A drop of more than the threshold counts as one wrap. For example, a
                        // previous value of 4294967000 followed by 100 raises the count to 1, and
                        // 100 + 4294967296 is used.
                        if (uptPesTimestamp > value)
                        {
                            long timestampStep = uptPesTimestamp - value;
                            if (timestampStep > audioTimestampWrapThreshold)
                            {
                                answerAudioTimestampFlagNum += 1;
                                Logger.error(TAG_RTP_DEPACKETIZER,
                                        "pes timestamp wrap count = " + answerAudioTimestampFlagNum);
                            }
                        }
                    }
                    uptPesTimestamp = value;
                    value += (answerAudioTimestampFlagNum << 32);
                }
                value = value * 100 / 9;
                break;
            default:
                value = -1;
                break;
        }
        return value;
    }

    /**
     * Static and synchronized, so at most one video cipher is built per process. The encryptType
     * of the first call decides the cipher that all later callers get.
     */
    private static synchronized Cipher getVideoCipher(int encryptType)
    {
        if(videoCipher == null)
        {
            videoCipher = AesCtrCipher.getCipher(encryptType);
        }
        return videoCipher;
    }

    private void updateArrivalTime(long timestamp)
    {
        uptTimestampInMs = SystemClock.uptimeMillis();
        uptTimestampUs = System.nanoTime() / 1000;
        // Accumulates rather than replaces, so the frame records the sum for all its packets.
        esReceivedTimestampUs += timestamp;
    }

    /**
     * Each sequence number divisible by 1000 closes a window, and 65000 is divisible by 1000 so
     * the windows stay aligned across the wrap. For video, 990 ordered packets in a window send
     * message 2 with arg1 1000 and arg2 10. The first window only starts counting.
     */
    private void analyzePacketNum(boolean isVideoPayload, int seqNumber)
    {
        if (isVideoPayload)
        {
            if ((seqNumber % 1000) == 0)
            {
                if (lastVideoRtpPacketAnalyze != -1)
                {
                    Logger.debug(TAG_RTP_DEPACKETIZER, "lastVideoRtpPacketAnalyze : "
                            + lastVideoRtpPacketAnalyze + ", currVideoRtpPacketNum : "
                            + seqNumber + ", recv " + orderedVideoPacket + " " +
                            "ordered VideoPacket in total 1000 packets!");
                    if (rtcpHandler != null) {
                        // RtcpController sends the receiver report (201) when packets were missed
                        rtcpHandler.obtainMessage(2, 1000, 1000 - orderedVideoPacket).sendToTarget();
                    }
                }
                orderedVideoPacket = 0;
                lastVideoRtpPacketAnalyze = seqNumber;
            }
        }
        else
        {
            if ((seqNumber % 1000) == 0)
            {
                if (lastAudioRtpPacketAnalyze != -1)
                {
                    Logger.debug(TAG_RTP_DEPACKETIZER, "lastAudioRtpPacketAnalyze : "
                            + lastAudioRtpPacketAnalyze + ", currAudioRtpPacketNum : "
                            + seqNumber + ", recv " + orderedAudioPacket +
                            " ordered AudioPacket in total 1000 packets!");
                }
                orderedAudioPacket = 0;
                lastAudioRtpPacketAnalyze = seqNumber;
            }
        }
    }

    /**
     * Maps the high nibble to an angle: 16 gives 270, 32 gives 180, 64 gives 90, and anything else
     * gives 0. For example, byte 0x28 gives 180.
     */
    private int analyzeRotation(int currentIndex, byte[] rtpFrame,
                                int rtpFrameLength)
    {
        /* rotation is kept in the top four bits */
        int expandRotation = rtpFrame[currentIndex] & 0xf0;
        int rotationAngle = 0;
        switch (expandRotation)
        {
            case 16:
            {
                rotationAngle = 270;
                break;
            }
            case 32:
            {
                rotationAngle = 180;
                break;
            }
            case 64:
            {
                rotationAngle = 90;
                break;
            }
            default:
            {
                break;
            }
        }
        return rotationAngle;
    }

    /**
     * Same lazy, shared, first-type-wins rule as getVideoCipher, but for audio.
     */
    private static synchronized Cipher getAudioCipher(int encryptType)
    {
        if(audioCipher == null)
        {
            audioCipher = AesCtrCipher.getCipher(encryptType);
        }
        return audioCipher;
    }

    /**
     * After the 2-byte part id and 2-byte part length, byte 8 holds rotation and the
     * navigation-bar bits and byte 9 holds the display mode. Width and height are at 12 to 15 and
     * bufferInfoFlag at 16 to 19. A 12-byte body stops after rotation, a 16-byte body stops after
     * the size, and 20 bytes also set bufferInfoFlag.
     */
    private void analyzeExpandPart(int expandStartIndex,
                                   byte[] rtpExpand, int rtpExpandLength)
    {
        int currRtpExpandPartId = byteArrayToInt(rtpExpand,
                expandStartIndex, 2);
        expandStartIndex += 2;
        int currRtpExpandPartLenth = byteArrayToInt(rtpExpand,
                expandStartIndex, 2);
        expandStartIndex += 2;

        if (expandStartIndex >= rtpExpandLength)
        {
            notifyError("ERROR : RTP_EXTENSION_PART format is illegal, currIndex is "
                    + expandStartIndex
                    + ", Total VendorRtpExpandLength is "
                    + rtpExpandLength);
            return;
        }

        /* rotation and navigation bar state share one byte */
        int rotation = analyzeRotation(expandStartIndex,
                rtpExpand, rtpExpandLength);

        // Bits 2 and 3 equal to binary 10 mean the bar is showing, so byte 0x28 gives true.
        int navigationBar = rtpExpand[expandStartIndex] & 0x0c;
        boolean isNavigationbar = (navigationBar == 8);
        expandStartIndex = expandStartIndex + 1;

        this.rotation = rotation;
        isNavigationbarshowing = isNavigationbar;
        if (expandStartIndex >= rtpExpandLength)
        {
            notifyError("ERROR : RTP_EXTENSION_PART format is illegal, currIndex is "
                    + expandStartIndex + ", Total Length is "
                    + rtpExpandLength);
            return;
        }

        // A 12-byte body ends at index 9, so display mode and size are left unchanged.
        if (rtpExpandLength <= 12)
        {
            Logger.debug(TAG_RTP_DEPACKETIZER, "onRecvVendorRtpExpand, no other items to depacket.");
            return;
        }

        analyzeDisplayMode(expandStartIndex, rtpExpand,
                rtpExpandLength);
        expandStartIndex = expandStartIndex + 1;
        expandStartIndex = analyzeVideoSize(
                expandStartIndex, rtpExpand,
                rtpExpandLength);
        if (null != listener && displayModeChanged)
        {
            Logger.debug(TAG_RTP_DEPACKETIZER, "onRecvVendorRtpExpand, Rotation is : "
                    + this.rotation + ", IsNavigationbarShowing : "
                    + isNavigationbarshowing + ", headerIndex: "
                    + expandStartIndex + ", expandPacketLength: "
                    + rtpExpandLength);
            // Cleared before the callback so one change is reported once. All display fields are
            // sent together.
            displayModeChanged = false;
            listener.onDisplayInfoChange(displayMode, videoWidth, videoHeight,
                    this.rotation, isNavigationbarshowing);
        }

        if (expandStartIndex >= rtpExpandLength)
        {
            return;
        }

        bufferInfoFlag = byteArrayToInt(rtpExpand, expandStartIndex, 4);
    }

    /**
     * Adjusts the wrap count after a stretch marked by audio extension bits. Bit 0 records a start
     * time and returns false. A later flagged call computes the wraps that elapsed, sets the state
     * to -1 and returns true. The call after that resets the state to 0 and also returns true.
     */
    private boolean updateAudioTimestampWrap()
    {
        if ((audioExpandFlag != 0) || audioTimestampWrapBeginTimeInNs != 0)
        {
            if ((audioExpandFlag & 1L) != 0)
            {
                audioTimestampWrapBeginTimeInNs = System.nanoTime() / 1000;
            }
            else
            {
                if (audioTimestampWrapBeginTimeInNs > 0)
                {
                    long timestampWrapEndTimeInNs = System.nanoTime() / 1000;
                    /** For the rules of timestamp clock, multiply it by 100/9.*/
                    long pesTimestamp = (uptPesTimestamp + (answerAudioTimestampFlagNum << 32)) * 100 / 9;
                    long timestampWrapPeriod = 47721858833L;
                    // Elapsed microseconds since the start bit plus the last converted PES time,
                    // divided by the wrap period, gives the total wrap count. The count is raised
                    // only if that result is larger.
                    long timeDifference = timestampWrapEndTimeInNs + pesTimestamp - audioTimestampWrapBeginTimeInNs;
                    /** If silent mute exists for a very long time, wrapcount might be large than 2.*/
                    long adjustedAnswer = timeDifference / timestampWrapPeriod;
                    if (adjustedAnswer > answerAudioTimestampFlagNum)
                    {
                        answerAudioTimestampFlagNum = adjustedAnswer;
                        Logger.error(TAG_RTP_DEPACKETIZER,
                                "audio silent pes timestamp wrap count = " + answerAudioTimestampFlagNum);
                    }
                    audioTimestampWrapBeginTimeInNs = -1;
                }
                else if (audioTimestampWrapBeginTimeInNs < 0)
                {
                    audioTimestampWrapBeginTimeInNs = 0;
                }
                else
                {
                    // Flag set without bit 0 and no stored start time, so the normal step check
                    // applies.
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Payload type 96 is video. 97 and 98 are non-video, and any other type is reported and also
     * treated as non-video.
     */
    private boolean isVideoPayloadType(int payloadTypeValue) {
        /* 96 is video; 97 and 98 are accepted as non-video */
        boolean isVideoPayload = false;
        switch (payloadTypeValue)
        {
            case 96:
            {
                isVideoPayload = true;
                break;
            }
            case 97:
            {
                break;
            }
            case 98:
            {
                break;
            }
            default:
            {
                notifyError("ERROR : Unsupported payloadType : "
                        + payloadTypeValue);
            }
        }
        return isVideoPayload;
    }
    /**
     * Checks the first header byte, where the top two bits must equal 2 and the padding bit must
     * be clear. For example, 0x80 and 0x90 pass and 0xA0 fails on padding.
     */
    private boolean vartifyRtpVersion(int firstByte) {
        int version = firstByte >> 6;
        if (version != 2)
        {
            notifyError("ERROR : Unsupported rtp version : "
                    + version);
            return false;
        }

        int padding = (firstByte >> 5) & 1;
        if (padding != 0)
        {
            notifyError("ERROR : Unsupported for rtp fill");
            return false;
        }
        return true;
    }

    /**
     * Resets sequence tracking, rotation, navigation-bar state and bufferInfoFlag for a new
     * playback. The buffers are set to null and receiveRtpPacket recreates them. SSRC, display
     * mode, size and sliceBaos are kept.
     */
    public synchronized void onPlaying()
    {
        Logger.debug(TAG_RTP_DEPACKETIZER, "notifyRtpDepacketizerPlaying");
        lastVideoSeq = -1;
        videoPacketLoss = false;
        lastAudioSeq = -1;
        audioPacketLoss = false;
        rotation = 0;
        isNavigationbarshowing = false;
        bufferInfoFlag = 0;
        try
        {
            if (videoBaos != null)
            {
                videoBaos.close();
            }
        }
        catch (IOException e)
        {
            Logger.error(TAG_RTP_DEPACKETIZER,
                    "ERROR : notifyRtpDepacketizerPlaying, videoBaos " + e.toString());
        }

        try
        {
            if (audioBaos != null)
            {
                audioBaos.close();
            }
        }
        catch (IOException e)
        {
            Logger.error(TAG_RTP_DEPACKETIZER,
                    "ERROR : notifyRtpDepacketizerPlaying, audioBaos " + e.toString());
            audioBaos = null;
        }
        videoBaos = null;
        audioBaos = null;
    }

    /**
     * A value of 7 changes how RTP and PES timestamps are scaled and tracked from the next packet
     * on.
     */
    public void setDeviceType(int deviceType)
    {
        owlConfigDeviceType = deviceType;
        Logger.debug(TAG_RTP_DEPACKETIZER, "RtpDepacketizer setDeviceType in, deviceType is "
                + owlConfigDeviceType);
    }

    /**
     * Keeps the last offset and the absolute change from the previous one. A change above 1000 is
     * stored as 0, so 500 then 1800 gives 0. A stored offset of 0 makes the next call count as the
     * first.
     */
    public void updateRtcpOffset(long offset)
    {
        Logger.debug(TAG_RTP_DEPACKETIZER, "RTCP Stored offset " + offset);
        isReceiveRtcpOffset = true;
        if (0 == lastRecvRtcpOffset)
        {
            lastRecvRtcpOffset = offset;
        }
        else
        {
            if (offset > lastRecvRtcpOffset)
            {
                lastRecvRtcpOffsetDelta = offset - lastRecvRtcpOffset;
            }
            else
            {
                lastRecvRtcpOffsetDelta = lastRecvRtcpOffset - offset;
            }
            if (lastRecvRtcpOffsetDelta > 1000)
            {
                lastRecvRtcpOffsetDelta = 0;
            }
            lastRecvRtcpOffset = offset;
        }
    }

    /**
     * Arrival time is recorded before any check, so getLastRecvMillis advances even for packets
     * that are rejected. Only receiveRtpPacket runs under the instance lock.
     */
    public void depacketize(byte[] rtpFrame, long arrivalTimestamp) throws IOException
    {
        updateArrivalTime(arrivalTimestamp);
        // check if the valid rtp package or not.
        int rtpFrameLength = checkRtpFormat(rtpFrame);
        if (rtpFrameLength == -1)
        {
            return;
        }

        int firstByte = rtpFrame[0] & 0xff;
        if (!vartifyRtpVersion(firstByte))
        {
            return;
        }

        // Bit 4 is the extension flag and the low four bits are the CSRC count. The low seven bits
        // of the second byte are the payload type.
        int rtpPackageExtensionFlag = firstByte >> 4 & 1;
        int rtpPackageCsrcCount = firstByte & 0xf;
        int payloadType = rtpFrame[1] & 0x7f;
        boolean isVideoPayload = isVideoPayloadType(payloadType);
        int currentIndex = 1;
        if (currentIndex >= rtpFrameLength)
        {
            notifyError("ERROR : doRtpDepacketizer format is illegal, " + "currIndex is " + currentIndex
                    + ", Total Length is " + rtpFrameLength);
            return;
        }
        // The marker is bit 7 of the second byte. It also re-arms one-time CSRC and extension
        // decoding for the next frame.
        boolean marker = ((rtpFrame[currentIndex] >> 7 & 1) == 1);
        if (marker)
        {
            csrcPending = true;
            expandPending = true;
        }
        currentIndex++;

        int seqNumber = byteArrayToInt(rtpFrame, currentIndex, 2);
        Logger.logPerformance(TAG_RTP_DEPACKETIZER, "doRtpDepacketizer, seqNumber: " + seqNumber);
        currentIndex += 2;

        int rtpHeaderLength = analyzeRtpParts(rtpFrame, currentIndex,
                rtpFrameLength, isVideoPayload, rtpPackageCsrcCount);
        if (rtpHeaderLength != -1)
        {
            currentIndex += rtpHeaderLength;
        }
        // Cleared before the extension is parsed so a packet without one never inherits the
        // previous packet's flag.
        audioExpandFlag = 0;
        if (rtpPackageExtensionFlag == 1)
        {
            int rtpExpandLength = analyzeRtpVendorExpand(rtpFrame,
                    currentIndex, rtpFrameLength, isVideoPayload);

            if (rtpExpandLength == -1)
            {
                return;
            }
            currentIndex += rtpExpandLength;
        }

        // The payload is everything after the header, CSRCs and extension, and it must be at least
        // one byte.
        final int payloadLength = rtpFrame.length - currentIndex;
        if (payloadLength <= 0)
        {
            notifyError("ERROR : rtp payload is unavailable " + payloadLength);
            return;
        }
        byte[] rtpPayload = new byte[payloadLength];
        System.arraycopy(rtpFrame, currentIndex, rtpPayload, 0, payloadLength);
        receiveRtpPacket(marker, payloadType, seqNumber,
                rtpPayload);

        // Runs after receiveRtpPacket so the ordered count already includes this packet.
        analyzePacketNum(isVideoPayload, seqNumber);
    }

    /**
     * Closes all buffers and drops them, then overwrites the stored session key in place by
     * copying a zero array over it.
     */
    public synchronized void stop()
    {
        Logger.debug(TAG_RTP_DEPACKETIZER, "stopRtpDepacketizer");
        try
        {
            if (videoBaos != null)
            {
                videoBaos.close();
            }
        }
        catch (IOException e)
        {
            Logger.error(TAG_RTP_DEPACKETIZER, "ERROR : stopRtpDepacketizer, videoBaos "
                    + e.toString());
        }
        try
        {
            if (audioBaos != null)
            {
                audioBaos.close();
            }
        }
        catch (IOException e)
        {
            Logger.error(TAG_RTP_DEPACKETIZER, "ERROR : stopRtpDepacketizer, audioBaos "
                    + e.toString());
        }
        try
        {
            if (sliceBaos != null)
            {
                sliceBaos.close();
            }
        }
        catch (IOException e)
        {
            Logger.error(TAG_RTP_DEPACKETIZER, "ERROR : stopRtpDepacketizer, sliceStream "
                    + e.toString());
        }
        videoBaos = null;
        audioBaos = null;
        sliceBaos = null;
        if (sessionKey != null) {
            byte[] empty = new byte[sessionKey.length];
            System.arraycopy(empty, 0, sessionKey, 0, sessionKey.length);
            Logger.debug(TAG_RTP_DEPACKETIZER, "RtpDepacketizer set session key null");
        }
    }

    /**
     * Uptime in milliseconds of the latest depacketize call, or 0 if none has happened yet.
     */
    public long getLastRecvMillis()
    {
        return uptTimestampInMs;
    }
}
