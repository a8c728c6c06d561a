/*
 * Runs a side channel of RTCP-style control packets next to a media session, measuring round-trip
 * delay, clock offset and loss, and passing the results to a StatsListener. NetSession carries the
 * packets; inbound bytes arrive on RtcpCallback.onData, are checked and dispatched by processRtcp,
 * and the results are pushed to the listener. Timers and reports posted from outside through
 * getHandler() run on a private HandlerThread, and every handler message is ignored while
 * sessionState is stopped. start() may rebuild the thread, handler and transport after
 * stopSession() has quit them, so stop followed by start is the required order for reuse. All
 * packets share one 44-byte layout made by buildPacket: header, payload size, a 4-char magic and
 * four big-endian longs.
 */
package com.huawei.hisight.hisight.rtcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.transport.StatsListener;
import com.huawei.hisight.hisight.transport.net.NetSession;
import com.huawei.hisight.hisight.transport.net.SessionCallback;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

public class RtcpController {
    /**
     * Four-character magic tags written at byte 8 of a packet by magicFor and compared by
     * checkMagic, so each packet type carries its own tag.
     */
    private static final String RTP_RECEIVE = "recv";
    private static final String RTP_LATENCY = "late";
    private static final String RTP_PING = "ping";
    private static final String RTP_DIFF = "diff";

    /**
     * Packet type codes carried in byte 1; processRtcp handles 201, 204, 205 and 207, and accepts
     * 200, 202, 203 and 206 without acting on them.
     */
    private static final int RTP_RR = 201; // count,countmissingpk; magic
    private static final int RTP_SR = 200;
    private static final int RTP_SD = 202;
    private static final int RTP_BYE = 203;
    private static final int RTP_FIR = 206;
    private static final int RTP_LR = 204;
    private static final int RTP_DETECT = 205; // time from sender, time to sender, time at receiver
    private static final int RTP_CLOCK_DETECT = 207; // time from sender, time to sender, time at receiver

    private static final String RTCP_MAGIC_XXXX = "xxxx";

    /**
     * Handler message ids; MSG_SEND_SUM and MSG_SEND_DROP_NUM are never posted in the code shown,
     * so they can only reach the handler through getHandler().
     */
    private static final int MSG_SEND_SUM = 1;
    private static final int MSG_REDO_DETECT = 3;
    private static final int MSG_OFFSET_DETECTED = 5;
    private static final int MSG_NOTIFY_UPDATE = 10;
    private static final int MSG_DETECT_EXPIRE = 11;
    private static final int MSG_SEND_CLOCK_DETECT = 12;
    private static final int MSG_SEND_DROP_NUM = 2;

    private static final String TAG = "HiSight-RTCP";
    /**
     * 28 is the offset of the third long field; value1..value4 sit at 12, 20, 28 and 36, so
     * RTCP_FIXED_HEADER_LEN - 16 and - 8 address value1 and value2.
     */
    private static final int RTCP_FIXED_HEADER_LEN = 28;
    private static final int MAGIC_OFFSET = 8;
    private static final int BYTE_NUM = 256;
    private static final int VERSION_SHIFT = 6;
    private static final int PADDING_MASK = 0x20;
    private static final int LENGTH_HIGH_BYTE_SHIFT = 8;
    private static final int LONG_RIGHT_MOVE_56 = 56;
    private static final int LONG_RIGHT_MOVE_48 = 48;
    private static final int LONG_RIGHT_MOVE_40 = 40;
    private static final int LONG_RIGHT_MOVE_32 = 32;
    private static final int LONG_RIGHT_MOVE_24 = 24;
    private static final int LONG_RIGHT_MOVE_16 = 16;
    private static final int LONG_RIGHT_MOVE_8 = 8;
    private static final int LONG_BIT_MASK_FF = 0xff;

    /**
     * Both are milliseconds: 120000 sets the detect and clock-detect cadence and the latency
     * notify window when isHicar is set, and 60000 is the notify window otherwise.
     */
    private static final int HICAR_INTERVAL = 120 * 1000;
    private static final int INTERVAL = 60 * 1000;
    /**
     * Number of delay/offset samples collected before one averaged offset is published;
     * processDetect hard-codes the matching divisors 4 and 5.
     */
    private static final int TIME_NUM = 5;
    private static final int AVERAGE_DELAY = TIME_NUM;

    private static final int HICAR_DEVICE_TYPE = 4;

    private static final int SESSION_STOPPED = 0;
    private static final int SESSION_RUNNING = 1;

    /**
     * Gates sendData and handleMessage; set to running only by onConnected and back to stopped
     * only by stopSession.
     */
    private int sessionState = SESSION_STOPPED;
    private NetSession transport;
    private HandlerThread msgThread;
    private Handler handler;
    private boolean isServer;
    // the current transport's callback: a closed transport's late reports do not stop the next one
    private RtcpCallback rtcpCallback;

    private StatsListener listener;
    /**
     * Sender-side totals filled by MSG_SEND_SUM (count and pktLen from arg1/arg2, the rest from
     * the packet) and consumed by sendAppReport.
     */
    private int reportCount = 0;
    private long sumLatency = 0;
    private long maxLatency = 0;
    private int pktLen = 0;
    private long peakDelay = 0;
    private long sumPktLen = 0;
    private long maxThroughput = 0;
    /**
     * Send time of the outstanding ping, or 0 when none is pending; sendDetect refuses to send
     * while it is nonzero and processDetect drops replies whose echoed T1 differs from it.
     */
    private long sendT1 = 0;

    /**
     * Running sums for the current sampling round; offset keeps the last published average and is
     * the reference when the outlier sample is picked.
     */
    private long offsetSum = 0;
    private long offset = 0;
    private long sumDelay = 0;
    private long averageDelay;

    private int retryCount = 0;

    /**
     * Shared 8-byte buffer; each long or int is copied in and decoded at once, so its contents
     * never carry meaning from one field read to the next.
     */
    private byte[] scratchBuf = new byte[8];
    private boolean isHicar = false;
    /**
     * Starts true so the first latency report always reaches the listener; MSG_NOTIFY_UPDATE sets
     * it again when the notify window ends.
     */
    private boolean bitrateUpdatePending = true;
    /**
     * Offset samples of the current round, stored as int; cleared after every published average.
     */
    private LinkedList<Integer> offsetSamples = new LinkedList<>();

    /**
     * Builds the worker thread and transport at once; rtcpCallback is assigned in the same
     * expression so the guards in onError and onClosed match this transport's callback.
     */
    public RtcpController(StatsListener statsListener) {
        msgThread = new HandlerThread("RtcpController");
        msgThread.start();
        handler = new RtcpHandler(msgThread.getLooper());

        listener = statsListener;

        transport = new NetSession(rtcpCallback = new RtcpCallback(), false);
    }

    private long absDiff(long a, long b) {
        if (a > b) {
            return a - b;
        }

        return b - a;
    }

    /**
     * Transport events; onError and onClosed stop the session only when this instance is still the
     * current rtcpCallback, so a replaced transport's late events are ignored.
     */
    private class RtcpCallback implements SessionCallback {
        @Override
        public void onConnected() {
            sessionState = SESSION_RUNNING;
            Logger.debug(TAG, "onConnected.");
            // Only the client side starts measuring: one ping, an expiry timer that re-pings if no
            // answer comes within 120 s, and one wall-clock probe.
            if (!isServer) {
                Logger.debug(TAG, "start sendDetect.");
                sendDetect();
                scheduleMessage(MSG_DETECT_EXPIRE, HICAR_INTERVAL);
                sendClockDetect();
            }
        }

        @Override
        public void onLocalReady(final int port) {
            Logger.debug(TAG, "onLocalReady.");
        }

        @Override
        public void onError(final String msg) {
            Logger.debug(TAG, "onRcvError received.");
            synchronized (RtcpController.this) {
                if (this == rtcpCallback) {
                    stopSession();
                }
            }
        }

        @Override
        public void onData(byte[] data) {
            // The boolean from processRtcp is dropped; invalid packets are only logged.
            processRtcp(data);
        }

        @Override
        public void onClosed() {
            Logger.debug(TAG, "onClosed received.");
            synchronized (RtcpController.this) {
                if (this == rtcpCallback) {
                    stopSession();
                }
            }
        }
    }

    /**
     * Maps a signed byte to 0..255, for example -128 becomes 128 and -1 becomes 255, so the
     * version bits and type code read as unsigned.
     */
    private int unsignedByte(byte spara) {
        return spara >= 0 ? spara : BYTE_NUM + spara;
    }

    /**
     * Validates the common header in order (minimum length, version 2 in the top two bits, no
     * padding bit, declared length) and dispatches on byte 1; every failure path logs the built-up
     * message and returns false.
     */
    private boolean processRtcp(byte[] byteBuffer) {
        String str = "";
        int len = byteBuffer.length;
        int type = 0;

        // Eight bytes is the shortest packet that still holds the header, the size field and the
        // magic at byte 8 that checkMagic reads.
        if (len < 8) {
            str += "processRtcp error: len invalid";
        } else if ((unsignedByte(byteBuffer[0]) >> VERSION_SHIFT) != 2) {
            str += "processRtcp error: Unsupported version.";
        } else if ((byteBuffer[0] & PADDING_MASK) != 0) {
            str += "processRtcp error: pad.";
        } else {
            // Big-endian length from bytes 2 and 3; buildPacket writes 0 and 44, so an outgoing
            // packet declares 44 and is 44 bytes long.
            int hdrlen = ((byteBuffer[2] << LENGTH_HIGH_BYTE_SHIFT) | byteBuffer[3]);
            if (len < hdrlen) {
                str += "processRtcp error: length invalid short than hdrlen.";
            } else {
                type = unsignedByte(byteBuffer[1]);
                Logger.error(TAG, "processRtcp type is:" + type);
                switch (type) {
                    case RTP_RR:
                        processRcvReport(byteBuffer, len);
                        return true;
                    case RTP_LR:
                        processLate(byteBuffer, len);
                        return true;
                    case RTP_DETECT:
                        processPing(byteBuffer, len);
                        return true;
                    case RTP_CLOCK_DETECT:
                        processDiffRequest(byteBuffer, len);
                        return true;
                    // Recognised but not used here: true is returned so they are not logged as
                    // unknown types.
                    case RTP_SR:
                    case RTP_SD:
                    case RTP_BYE:
                    case RTP_FIR:
                        return true;
                    default:
                        str += "processRtcp error:unknown type";
                        str += byteBuffer[1];
                        str += ",size ";
                        str += hdrlen;
                        break;
                }
            }
        }

        Logger.error(TAG, str);
        return false;
    }

    /**
     * Handles type 205 on both ends: the server echoes T1 with its own receive and send uptimes,
     * and the client passes the echo to processDetect.
     */
    private boolean processPing(byte[] byteBuffer, int len) {
        int expectLength = RTCP_FIXED_HEADER_LEN + 8; // t1 ,t2, t3 count in long
        String str = "";
        long nowtime = SystemClock.uptimeMillis();

        // 36 bytes covers value1 and value2 (12..27) and the 8 bytes of value3 at offset 28.
        if (len < expectLength) {
            str += "processDetect fail ";
            str += len;
            str += ",what expect ";
            str += expectLength;
            Logger.error(TAG, str);
            return false;
        }

        if (!checkMagic(byteBuffer, MAGIC_OFFSET, RTP_PING)) {
            Logger.error(TAG, "processDetect fail. expect ping ");
            return false;
        }

        if (!isServer) {
            return processDetect(byteBuffer, nowtime,
                    RTCP_FIXED_HEADER_LEN - 16,
                    RTCP_FIXED_HEADER_LEN - 8,
                    RTCP_FIXED_HEADER_LEN);
        } else {
            // Reads value1, the client's T1, from offset 12.
            System.arraycopy(byteBuffer, RTCP_FIXED_HEADER_LEN - 16, scratchBuf, 0, 8);
            final long t1 = NetSession.bytesToLong(scratchBuf);
            Logger.debug(TAG, "LoopDetect:Sink T1 is "
                    + t1 + ",rcv is " + nowtime + "diff " + (t1 - nowtime));

            // The reply carries T1, T2 = the receive time taken on entry, and T3 = a fresh uptime
            // at send, so the client can remove the server's processing time from the round trip.
            sendData(buildPacket(RTP_DETECT, 0, t1, nowtime, SystemClock.uptimeMillis(), 0));
        }

        return true;
    }

    /**
     * Same exchange as processPing but for type 207 and stamped with System.currentTimeMillis, so
     * it compares wall clocks instead of uptime clocks.
     */
    private boolean processDiffRequest(byte[] byteBuffer, int len) {
        int expectLength = RTCP_FIXED_HEADER_LEN + 8;
        String str = "";
        long nowtime = System.currentTimeMillis();

        if (len < expectLength) {
            str += "Cast plus DFX fail ";
            str += len;
            str += ",what expect ";
            str += expectLength;
            Logger.error(TAG, str);
            return false;
        }

        if (!checkMagic(byteBuffer, MAGIC_OFFSET, RTP_DIFF)) {
            Logger.error(TAG, "Cast plus DFX fail. expect diff");
            return false;
        }

        // The client computes the difference and schedules the next probe; the server answers with
        // T1, its receive time and its send time.
        if (!isServer) {
            return processDiff(byteBuffer, nowtime,
                    RTCP_FIXED_HEADER_LEN - 16,
                    RTCP_FIXED_HEADER_LEN - 8,
                    RTCP_FIXED_HEADER_LEN);
        } else {
            System.arraycopy(byteBuffer, RTCP_FIXED_HEADER_LEN - 16, scratchBuf, 0, 8);
            final long t1 = NetSession.bytesToLong(scratchBuf);
            Logger.debug(TAG, "Cast plus DFX:Sink T1 is "
                    + t1 + ",rcv is " + nowtime);

            sendData(buildPacket(RTP_CLOCK_DETECT, 0, t1, nowtime, System.currentTimeMillis(), 0));
        }

        return true;
    }

    /**
     * Compares the 4 bytes at offset, decoded as UTF-8, with expect ignoring case; callers check
     * the length first because there is no bounds check here.
     */
    private static boolean checkMagic(byte[] byteBuffer, final int offset, String expect) {
        byte[] dst = new byte[]{byteBuffer[offset], byteBuffer[offset + 1],
                byteBuffer[offset + 2], byteBuffer[offset + 3]};
        String str = new String(dst, StandardCharsets.UTF_8);
        Logger.debug(TAG, "processApp, rcvMagicStr str is " + str);
        if (!str.equalsIgnoreCase(expect)) {
            Logger.error(TAG, "processApp fail " + "str is " + str + ",the expect " + expect);
            return false;
        }
        return true;
    }

    /**
     * Client-side handling of a ping reply using T1..T4 from the three offsets and nowtime. Each
     * valid reply adds one sample and either sends the next ping or, at the fifth sample,
     * publishes an averaged offset and waits for the expiry timer to start a new round.
     */
    private boolean processDetect(byte[] buf, final long nowtime, int ofst1, int ofst2, int ofst3) {
        System.arraycopy(buf, ofst1, scratchBuf, 0, 8);
        final long originT1 = NetSession.bytesToLong(scratchBuf);

        // A reply whose T1 is not the outstanding one belongs to an older ping and is discarded,
        // leaving sendT1 set.
        if (originT1 != sendT1) {
            Logger.error(TAG, "processDetect fail. read sendT1 " + originT1 + " expect " + sendT1);
            return false;
        }

        System.arraycopy(buf, ofst2, scratchBuf, 0, 8);
        final long rcvT2 = NetSession.bytesToLong(scratchBuf);

        System.arraycopy(buf, ofst3, scratchBuf, 0, 8);
        final long sendT3 = NetSession.bytesToLong(scratchBuf);

        Logger.debug(TAG, "SendT1 " + sendT1 + ",RcvT2 " + rcvT2 + ",SendT3 " + sendT3
                + ",RcvT4 " + nowtime);


        // Clearing sendT1 before anything else lets sendDetect below issue the next ping.
        sendT1 = 0;
        // Round trip minus server time, halved; example T1=1000, T2=1510, T3=1512, T4=1030 gives
        // (510 + -482)/2 = 14.
        long delay = ((rcvT2 - originT1 + nowtime - sendT3) / 2);
        // Same four stamps: (T2 - T1 - T4 + T3)/2 = (510 - 1030 + 1512)/2 = 496, meaning the
        // peer's uptime clock reads about 496 ms ahead.
        long offsetCalc = ((rcvT2 - originT1 - nowtime + sendT3) / 2);
        offsetSamples.add((int) offsetCalc);
        offsetSum += offsetCalc;
        sumDelay += delay;

        int size = offsetSamples.size();
        Logger.debug(TAG, "ProcessDetect: loop num " + size
                + " calc delay is " + delay + ",offset is " + offsetCalc);
        // Example with offset 0 and samples 100, 102, 98, 101, 150: 150 is farthest, so offset =
        // (551 - 150)/4 = 100; a tie keeps the earlier index, and all-equal samples drop index 0.
        if (size >= AVERAGE_DELAY) {
            // drop the sample farthest from the current offset and average the rest
            long max = 0;
            int index = 0;
            for (int i = 0; i < size; i++) {
                long item = offsetSamples.get(i);
                if ((absDiff(item, offset)) > max) {
                    max = absDiff(item, offset);
                    index = i;
                }
            }

            if (index >= size) {
                index = 0;
            }

            Logger.debug(TAG, "AverageOffset drop " + offsetSamples.get(index)
                    + ",from " + offset + ",to " + (offsetSum - offsetSamples.get(index)) / 4);

            offset = (offsetSum - offsetSamples.get(index)) / 4;
            // Unlike the offset, the delay average keeps all five samples.
            averageDelay = sumDelay / 5;
            offsetSum = 0;
            sumDelay = 0;
            offsetSamples.clear();

            // The offset is delivered to the listener on the handler thread via
            // MSG_OFFSET_DETECTED rather than from this call.
            postMessage(MSG_OFFSET_DETECTED, offset);
            // Ends the round; the next round starts only when MSG_DETECT_EXPIRE fires 120 s later.
            scheduleMessage(MSG_DETECT_EXPIRE, HICAR_INTERVAL);
        } else {
            // Fewer than five samples yet: ping again at once.
            sendDetect();
        }

        return true;
    }

    /**
     * Restarts the notify window so at most one MSG_NOTIFY_UPDATE is pending; 120 s for isHicar
     * devices, 60 s otherwise.
     */
    private void scheduleUpdate() {
        int interval = isHicar ? HICAR_INTERVAL : INTERVAL;

        handler.removeMessages(MSG_NOTIFY_UPDATE);
        handler.sendEmptyMessageDelayed(MSG_NOTIFY_UPDATE, interval);
    }

    private void postMessage(int msgId, Object msgObj) {
        handler.obtainMessage(msgId, msgObj).sendToTarget();
    }

    /**
     * Removing first makes a repeated schedule replace the pending one instead of adding a second
     * timer.
     */
    private void scheduleMessage(int msgId, long delayTime) {
        handler.removeMessages(msgId);
        handler.sendEmptyMessageDelayed(msgId, delayTime);
    }

    /**
     * Reads the peer's received count (value1) and missed count (value2) and reports missed/count
     * to the listener; for example 1000 and 25 give 0.025.
     */
    private void processRcvReport(byte[] packet, int len) {
        String str;

        if (len < RTCP_FIXED_HEADER_LEN) {
            str = "processRcvReport fail size " + len + ",expect " + RTCP_FIXED_HEADER_LEN;
            Logger.error(TAG, str);
            return;
        }

        if (!checkMagic(packet, MAGIC_OFFSET, RTP_RECEIVE)) {
            Logger.error(TAG, "processRcvReport fail. expect receive magic byte ");
            return;
        }
        System.arraycopy(packet, 12, scratchBuf, 0, 8);
        long count = NetSession.bytesToLong(scratchBuf);

        System.arraycopy(packet, 20, scratchBuf, 0, 8);
        long missPkg = NetSession.bytesToLong(scratchBuf);
        // Zero or negative counts are rejected so the division below cannot divide by zero or
        // yield a negative rate.
        if (count <= 0) {
            Logger.error(TAG, "processRcvReport fail read count is " + count);
            return;
        } else {
            double rate = (missPkg * 1.0) / count;

            Logger.debug(TAG, "NotifyRcvReport count " + count + ",drop count " + missPkg
                    + ",rate " + rate);
            listener.onLossRate(rate);
        }
    }

    /**
     * Applies a latency report from the peer: latencies at 12 and 20, throughputs at 28 and 36,
     * payload length at 4. At most one listener update is made per notify window unless the
     * average latency is above 100.
     */
    private void processLate(byte[] packet, int len) {
        String str;
        int expectLength = RTCP_FIXED_HEADER_LEN + 16; // avg and max throughput count in long

        // 44 bytes are needed because the fourth long ends at offset 43.
        if (len < expectLength || packet.length < expectLength) {
            str = "processApp fail size is " + len + " we expect " + expectLength;
            Logger.error(TAG, str);
            return;
        }

        if (!checkMagic(packet, MAGIC_OFFSET, RTP_LATENCY)) {
            str = "processApp fail. expect late ";
            Logger.error(TAG, str);
            return;
        }

        System.arraycopy(packet, 12, scratchBuf, 0, 8);
        final long avgLatency = NetSession.bytesToLong(scratchBuf);

        System.arraycopy(packet, 20, scratchBuf, 0, 8);
        final long reportedMaxLatency = NetSession.bytesToLong(scratchBuf);

        // An average above the reported maximum cannot be consistent, so the whole report is
        // dropped.
        if (avgLatency > reportedMaxLatency) {
            str = "processApp fail avgLatency " + avgLatency + ",axLatency " + reportedMaxLatency;
            Logger.error(TAG, str);
            return;
        }

        System.arraycopy(packet, 28, scratchBuf, 0, 8);
        final long avgThroughput = NetSession.bytesToLong(scratchBuf);

        System.arraycopy(packet, 36, scratchBuf, 0, 8);
        final long maxThroughput = NetSession.bytesToLong(scratchBuf);

        System.arraycopy(packet, 4, scratchBuf, 0, 4);
        int oldLen = NetSession.bytesToInt(scratchBuf);

        Logger.debug(TAG, "Rcv Report, update Bitrate " + bitrateUpdatePending + ",avgLatency is "
                + avgLatency + ",maxLatency " + reportedMaxLatency + ",len " + oldLen + ",avgThroughput "
                + avgThroughput + ",mMaxThroughput " + maxThroughput);

        // Example: with the flag false, an average of 80 is logged only, while 150 forces an
        // update and restarts the window.
        bitrateUpdatePending = bitrateUpdatePending || (avgLatency > 100);

        if (bitrateUpdatePending) {
            bitrateUpdatePending = false;
            listener.onUpdateLatency(avgLatency);
            scheduleUpdate();
        }
    }

    /*
        for RTP_DETECT
     */
    private void sendDetect() {
        byte[] buffer;
        // Only one ping may be outstanding; MSG_DETECT_EXPIRE clears sendT1 first so a lost reply
        // cannot block pinging forever.
        if (sendT1 != 0) {
            Logger.error(TAG, "Error, already sent Detect " + sendT1);
            return;
        }

        // Uses uptime like the server's echo; the value must be nonzero because 0 means no ping is
        // pending.
        sendT1 = SystemClock.uptimeMillis();
        buffer = buildPacket(RTP_DETECT, 0, sendT1, 0, 0, 0);

        Logger.debug(TAG, "sendDetect at " + sendT1);
        sendData(buffer);
    }

    /**
     * Builds a latency report from the totals set by MSG_SEND_SUM; the len argument is not read.
     */
    private void sendAppReport(int len) {
        // Both divisors below must be nonzero.
        if (sumLatency == 0 || reportCount == 0) {
            Logger.error(TAG, "sendApp failed for invalid param.");
            return;
        }

        // Example: sumLatency 400 over reportCount 20 gives 20, and sumPktLen 800000 / 400 gives
        // 2000.
        long avgLatency = sumLatency / reportCount;
        long avgThroughput = (sumPktLen / sumLatency);

        Logger.debug(TAG, "Send Report avgLatency is " + avgLatency + ",maxLatency "
                + maxLatency + ",avgThroughput " + avgThroughput + ",mMaxThroughput " + maxThroughput);
        sendData(buildPacket(RTP_LR, pktLen, avgLatency, maxLatency, avgThroughput, maxThroughput));
    }

    /**
     * Sends the count and missed count as value1 and value2 of a type 201 packet; a zero count is
     * refused so the rate logged here cannot divide by zero.
     */
    private void sendRcvReport(int count, int missPkg) {
        byte[] buffer;
        if (count == 0) {
            Logger.error(TAG, "sendRcvReport failed for invalid param.");
            return;
        }

        double rate = (missPkg * 1.0) / count;
        Logger.debug(TAG, "sendRcvReport count " + count + ",drop " + missPkg + ",rate " + rate);
        buffer = buildPacket(RTP_RR, 0, count, missPkg, 0, 0);

        sendData(buffer);
    }

    /**
     * Types without their own tag, such as 200 or 203, get the default "xxxx" so the packet still
     * has 4 magic bytes.
     */
    private static byte[] magicFor(int type) {
        String str = RTCP_MAGIC_XXXX;

        switch (type) {
            case RTP_LR:
                str = RTP_LATENCY;
                break;
            case RTP_RR:
                str = RTP_RECEIVE;
                break;
            case RTP_DETECT:
                str = RTP_PING;
                break;
            case RTP_CLOCK_DETECT:
                str = RTP_DIFF;
                break;
            default:
                break;
        }

        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Every packet is exactly 44 bytes: 0x80, type, declared length 0/44, payloadSize big-endian
     * in bytes 4..7, magic in 8..11, then value1..value4 big-endian in 12..43.
     */
    public static byte[] buildPacket(int type, int payloadSize,
                                     long value1, long value2, long value3, long value4) {
        final byte[] magic = magicFor(type);
        // The (byte) casts keep the low 8 bits, so the first byte of each long is correct even
        // without a mask.
        return new byte[]{
                (byte) (2 << VERSION_SHIFT), (byte) type, 0, 44,
                (byte) (payloadSize >> 24),
                (byte) ((payloadSize >> 16) & 0xFF),
                (byte) ((payloadSize >> 8) & 0xFF),
                (byte) (payloadSize & 0xFF),
                magic[0], magic[1], magic[2], magic[3],
                (byte) (value1 >> LONG_RIGHT_MOVE_56),
                (byte) ((value1 >> LONG_RIGHT_MOVE_48) & LONG_BIT_MASK_FF),
                (byte) ((value1 >> LONG_RIGHT_MOVE_40) & LONG_BIT_MASK_FF),
                (byte) ((value1 >> LONG_RIGHT_MOVE_32) & LONG_BIT_MASK_FF),
                (byte) ((value1 >> LONG_RIGHT_MOVE_24) & LONG_BIT_MASK_FF),
                (byte) ((value1 >> LONG_RIGHT_MOVE_16) & LONG_BIT_MASK_FF),
                (byte) ((value1 >> LONG_RIGHT_MOVE_8) & LONG_BIT_MASK_FF),
                (byte) (value1 & LONG_BIT_MASK_FF),

                (byte) (value2 >> LONG_RIGHT_MOVE_56),
                (byte) ((value2 >> LONG_RIGHT_MOVE_48) & LONG_BIT_MASK_FF),
                (byte) ((value2 >> LONG_RIGHT_MOVE_40) & LONG_BIT_MASK_FF),
                (byte) ((value2 >> LONG_RIGHT_MOVE_32) & LONG_BIT_MASK_FF),
                (byte) ((value2 >> LONG_RIGHT_MOVE_24) & LONG_BIT_MASK_FF),
                (byte) ((value2 >> LONG_RIGHT_MOVE_16) & LONG_BIT_MASK_FF),
                (byte) ((value2 >> LONG_RIGHT_MOVE_8) & LONG_BIT_MASK_FF),
                (byte) (value2 & LONG_BIT_MASK_FF),

                (byte) (value3 >> LONG_RIGHT_MOVE_56),
                (byte) ((value3 >> LONG_RIGHT_MOVE_48) & LONG_BIT_MASK_FF),
                (byte) ((value3 >> LONG_RIGHT_MOVE_40) & LONG_BIT_MASK_FF),
                (byte) ((value3 >> LONG_RIGHT_MOVE_32) & LONG_BIT_MASK_FF),
                (byte) ((value3 >> LONG_RIGHT_MOVE_24) & LONG_BIT_MASK_FF),
                (byte) ((value3 >> LONG_RIGHT_MOVE_16) & LONG_BIT_MASK_FF),
                (byte) ((value3 >> LONG_RIGHT_MOVE_8) & LONG_BIT_MASK_FF),
                (byte) (value3 & LONG_BIT_MASK_FF),

                (byte) (value4 >> LONG_RIGHT_MOVE_56),
                (byte) ((value4 >> LONG_RIGHT_MOVE_48) & LONG_BIT_MASK_FF),
                (byte) ((value4 >> LONG_RIGHT_MOVE_40) & LONG_BIT_MASK_FF),
                (byte) ((value4 >> LONG_RIGHT_MOVE_32) & LONG_BIT_MASK_FF),
                (byte) ((value4 >> LONG_RIGHT_MOVE_24) & LONG_BIT_MASK_FF),
                (byte) ((value4 >> LONG_RIGHT_MOVE_16) & LONG_BIT_MASK_FF),
                (byte) ((value4 >> LONG_RIGHT_MOVE_8) & LONG_BIT_MASK_FF),
                (byte) (value4 & LONG_BIT_MASK_FF)
        };
    }

    /**
     * Drops packets while stopped; a failed send closes the transport and the result is still
     * logged.
     */
    private void sendData(byte[] buffer) {
        if (sessionState == SESSION_STOPPED) {
            Logger.error(TAG, "sendData failed for invalid state.");
            return;
        }
        boolean ret = transport.sendData(buffer);
        if (!ret) {
            Logger.error(TAG, "sendData failed for error, close now.");
            transport.close();
        }

        Logger.debug(TAG, "sendData is " + Arrays.toString(buffer) + ",result " + ret);
    }

    /**
     * Sends the wall-clock T1 of a type 207 probe; the reply is handled by processDiff, which
     * schedules the next probe.
     */
    private void sendClockDetect() {
        byte[] buffer;

        long sendTimestamp = System.currentTimeMillis();

        buffer = buildPacket(RTP_CLOCK_DETECT,
                0, sendTimestamp, 0, 0, 0);

        Logger.debug(TAG, "Cast plus DFX sendClockDetect:" + sendTimestamp);
        sendData(buffer);
    }

    /**
     * Computes the wall-clock difference from the echoed T1, T2, T3 and the arrival time nowtime;
     * the result is only logged.
     */
    private boolean processDiff(byte[] buf, final long nowtime, int ofst1, int ofst2, int ofst3) {
        System.arraycopy(buf, ofst1, scratchBuf, 0, 8);
        final long originT1 = NetSession.bytesToLong(scratchBuf);

        System.arraycopy(buf, ofst2, scratchBuf, 0, 8);
        final long rcvT2 = NetSession.bytesToLong(scratchBuf);

        System.arraycopy(buf, ofst3, scratchBuf, 0, 8);
        final long sendT3 = NetSession.bytesToLong(scratchBuf);

        Logger.debug(TAG, "Cast plus DFX SendT1 " + originT1 + ",RcvT2 " + rcvT2 +
                ",SendT3 " + sendT3 + ",RcvT4 " + nowtime);


        // Same halved round trip as processDetect, without the sendT1 match check.
        long delay = ((rcvT2 - originT1 + nowtime - sendT3) / 2);

        // Example: T3=5000, T4=5020 and delay 14 log 5020 - 5000 - 14 = 6.
        Logger.debug(TAG, "Cast plus DFX clockDiff:" + (nowtime - sendT3 - delay));
        // Keeps clock probing periodic, once every 120 s per reply received.
        scheduleMessage(MSG_SEND_CLOCK_DETECT, HICAR_INTERVAL);

        return true;
    }

    /**
     * Handles controller messages on the worker thread.
     */
    private class RtcpHandler extends Handler {

        private RtcpHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Pending timers may still fire after stopSession; this check makes them no-ops.
            if (sessionState == SESSION_STOPPED) {
                return;
            }

            switch (msg.what) {
                case MSG_SEND_DROP_NUM:
                    int count = msg.arg1;
                    int missed = msg.arg2;
                    Logger.debug(TAG, "MSG_SEND_DROP_NUM received. count " + count + ",drop " + missed);
                    // Nothing is sent when no packets were missed.
                    if (missed > 0) {
                        sendRcvReport(count, missed);
                    }
                    break;
                // arg1 is the report count, arg2 the payload length, obj a packet whose longs at
                // 12..43 hold the sums.
                case MSG_SEND_SUM:
                    reportCount = msg.arg1;
                    pktLen = msg.arg2;
                    byte[] byteArr = (byte[]) msg.obj;
                    processSendSum(byteArr);
                    break;
                case MSG_NOTIFY_UPDATE:
                    Logger.debug(TAG, "MSG_NOTIFY_UPDATE received.");
                    // Opens the next notify window so processLate passes the next report to the
                    // listener.
                    bitrateUpdatePending = true;
                    break;
                case MSG_REDO_DETECT:
                    Logger.debug(TAG, "MSG_REDO_DETECT received.");
                    sendDetect();
                    break;
                // Forgets any unanswered ping and starts a new sampling round.
                case MSG_DETECT_EXPIRE:
                    sendT1 = 0;
                    sendDetect();
                    break;
                // obj is the boxed offset posted by processDetect.
                case MSG_OFFSET_DETECTED:
                    Logger.debug(TAG, "handleMessage MSG_OFFSET_DETECTED." + (Long) msg.obj + ",store" + offset);
                    listener.onOffset((Long) msg.obj);
                    break;
                case MSG_SEND_CLOCK_DETECT:
                    sendClockDetect();
                    break;
                default:
                    break;
            }
        }

        /**
         * Assumes a buffer of at least 44 bytes with the sums in the same field positions
         * buildPacket uses, then sends the report at once.
         */
        private void processSendSum(byte[] byteBuffer) {
            System.arraycopy(byteBuffer, 12, scratchBuf, 0, 8);
            sumLatency = NetSession.bytesToLong(scratchBuf);

            System.arraycopy(byteBuffer, 20, scratchBuf, 0, 8);
            maxLatency = NetSession.bytesToLong(scratchBuf);

            System.arraycopy(byteBuffer, 28, scratchBuf, 0, 8);
            sumPktLen = NetSession.bytesToLong(scratchBuf);

            System.arraycopy(byteBuffer, 36, scratchBuf, 0, 8);
            maxThroughput = NetSession.bytesToLong(scratchBuf);

            Logger.debug(TAG, "parse MSG_SEND_SUM cnt:" + reportCount + ",sumLatency"
                    + sumLatency + ",maxLatency" + maxLatency + ", pktLen " + pktLen + ", mSumPktLen"
                    + sumPktLen + ",mMaxThroughput" + maxThroughput);

            sendAppReport(0);
        }
    }

    /**
     * Either stops a running session, or, on a second call, detaches and closes the transport of a
     * session that never connected. In both cases the worker thread is quit and nulled so start()
     * builds fresh ones.
     */
    private synchronized void stopSession() {
        // Clearing the state first makes later sendData calls and handler messages no-ops.
        if (sessionState != SESSION_STOPPED) {
            sessionState = SESSION_STOPPED;
            Logger.debug(TAG, "stopSession calling stop.");
            transport.close();
            handler.removeMessages(MSG_NOTIFY_UPDATE);
            handler.removeMessages(MSG_DETECT_EXPIRE);
        } else if (msgThread != null && rtcpCallback != null) {
            rtcpCallback = null;
            transport.close();
        }

        // quitSafely lets already-due messages run, and handleMessage ignores them because the
        // state is stopped.
        if (msgThread != null) {
            Logger.debug(TAG, "MsgThread quit returns : " + msgThread.quitSafely());
            msgThread = null;
        }
    }

    /**
     * Starts the transport as server or client, records the role and whether the device type is 4,
     * and returns the port; the client path always returns 0.
     */
    public synchronized int start(ProjectionDevice device, int port, int algorithm, boolean asServer) {
        if (msgThread == null) {
            // stop() quit both threads; a session's next connection runs on new ones
            msgThread = new HandlerThread("RtcpController");
            msgThread.start();
            handler = new RtcpHandler(msgThread.getLooper());
            transport = new NetSession(rtcpCallback = new RtcpCallback(), false);
        }
        isServer = asServer;
        isHicar = (device.getDeviceType() == HICAR_DEVICE_TYPE);

        int chosenPort = 0;

        Logger.debug(TAG, "start as server " + isServer + ",hicar " + isHicar);
        if (isServer) {
            chosenPort = transport.startServer(device.getLocalIpAddress(),
                    device.getRemoteIpAddress(), device.getSessionKey());
        } else {
            transport.startClient(device.getLocalIpAddress(), device.getRemoteIpAddress(),
                    port, device.getSessionKey());
        }

        // -1 from startServer means no port, so the algorithm id is not applied.
        if (chosenPort != -1) {
            transport.setAlgorithmId(algorithm);
        }
        return chosenPort;
    }

    /**
     * Public entry to stopSession; repeated calls reach the second branch there.
     */
    public void stop() {
        Logger.debug(TAG, "calling stop to stop.");
        stopSession();
    }

    /**
     * Returns the current handler, which start() may replace after a stop, so callers should fetch
     * it again after restarting.
     */
    public Handler getHandler() {
        return handler;
    }
}
