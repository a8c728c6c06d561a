/*
 * Measures round-trip latency to one IP by running the system ping command, and turns its output
 * into network-state callbacks. startPing posts a message to a dedicated handler thread, whose
 * handler runs doPing. doPing launches the process and blocks until a reader thread has consumed
 * standard output, while a second thread drains standard error. The output reader hands each line
 * to checkPingResult, which fires unreachable callbacks for error lines and good or bad callbacks
 * for the rtt summary line, then stops reading. Callbacks therefore run on the reader thread, and
 * after release the instance no longer pings.
 */
package com.huawei.hisight.hisight.media.ping;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.hisight.common.ByteConverter;
import com.huawei.hisight.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HiSight ping工具类，用于判断网络状态变化并回报
 *
 */
public class PingTool {
    private static final String TAG = "HiSight-T-PingTool";
    private static final String COMMAND_DELIMITER = " ";
    /**
     * Divisor that turns the millisecond interval into the seconds value that ping's -i option
     * takes.
     */
    private static final double MILLI_SECOND_CONVERT_TO_SECOND = 1000.0;
    /**
     * Millisecond threshold: a single reply at or above it is logged as bad, and a summary average
     * at or above it triggers onNetworkBad.
     */
    private static final double WIFI_NOT_SMOOTH_FACTOR = 50.0;

    /**
     * A summary average below this many milliseconds counts as good; an average between it and the
     * not-smooth threshold counts as normal and fires no callback.
     */
    private static final double WIFI_MIDDLE_FACTOR = 10.0;
    /**
     * Cap on the characters buffered from standard error before that reader stops.
     */
    private static final int BUFF_SIZE = 100000;
    /**
     * Longest standard-output line accepted; a line reaching this length stops the output reader.
     */
    private static final int LINE_SIZE = 512;
    private static final int MSG_PING = 103;
    /**
     * Upper bound for the count accepted by startPing; larger counts are ignored.
     */
    private static final int MAX_PING_TIMES = 60;
    private final HandlerThread pingThread;
    /**
     * Stays null when the constructor gets an invalid IP and after release, which makes startPing
     * and doPing return without doing anything.
     */
    private String localIp = null;
    private NetworkStateListener callback = null;
    private final PingHandler handler;
    /**
     * Matches the per-reply time field; a matching line only logs and never ends the read.
     */
    private static final Pattern timePattern = Pattern.compile("time=([0-9]+\\.?[0-9]+) ms",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern unreachableNetPattern = Pattern.compile("Destination Net Unreachable",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern hostUnreachablePattern = Pattern.compile("Destination Host Unreachable",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern networkUnreachablePattern = Pattern.compile("Network is unreachable",
        Pattern.CASE_INSENSITIVE);

    /**
     * Matches the final summary line; group 2 is the average time in milliseconds.
     */
    private static final Pattern rttSummaryPattern = Pattern.compile(
        "rtt\\s+min\\/avg\\/max\\/mdev\\s+=\\s+" + "(\\d+\\.\\d+)\\/(\\d+\\.\\d+)\\/(\\d+\\.\\d+)\\/(\\d+\\.\\d+)\\s+ms");

    /**
     * 构造一个ping工具
     *
     * @param pingIp the ping ip 指定ping校验的ip
     */
    public PingTool(String pingIp) {
        Logger.debug(TAG, "PingTool Constructor in");
        // An invalid IP still starts the thread below, so release is still needed even though no
        // ping will ever run.
        if (!ByteConverter.isLegalIP(pingIp)) {
            Logger.error(TAG, "ERROR : PingTool Constructor in, localIp is illegal");
        } else {
            this.localIp = pingIp;
        }
        pingThread = new HandlerThread("PingThread");
        pingThread.start();
        handler = new PingHandler(pingThread.getLooper());
        Logger.debug(TAG, "PingTool Constructor out");
    }

    /**
     * Classifies one output line and returns true only for the rtt summary line, which tells the
     * reader to stop. Every other outcome, including parse failures, returns false so reading
     * continues. Patterns are tried in a fixed order and the first match decides.
     */
    private boolean checkPingResult(String result) {
        if (result == null || "".equals(result)) {
            return false;
        }
        try {
            Matcher timeMatcher = timePattern.matcher(result);
            if (timeMatcher.find()) {
                double rttTime = Double.parseDouble(timeMatcher.group(1));
                if (rttTime >= WIFI_NOT_SMOOTH_FACTOR) {
                    Logger.error(TAG, "NOTICE : Bad rtt time : " + timeMatcher.group());
                }
                return false;
            }
            Matcher netMatcher = unreachableNetPattern.matcher(result);
            if (netMatcher.find()) {
                Logger.error(TAG, "NOTICE : PingResult : " + netMatcher.group());
                if (callback != null) {
                    callback.onLocalNetworkUnreachable();
                }
                return false;
            }
            Matcher hostMatcher = hostUnreachablePattern.matcher(result);
            if (hostMatcher.find()) {
                Logger.error(TAG, "NOTICE : PingResult : " + hostMatcher.group());
                if (callback != null) {
                    callback.onHostNetworkUnreachable();
                }
                return false;
            }
            Matcher networkMatcher = networkUnreachablePattern.matcher(result);
            if (networkMatcher.find()) {
                Logger.error(TAG, "NOTICE : PingResult : " + networkMatcher.group());
                if (callback != null) {
                    callback.onNetworkUnreachable();
                }
                return false;
            }
            Matcher rttMatcher = rttSummaryPattern.matcher(result);
            if (rttMatcher.find()) {
                double avgTime = Double.parseDouble(rttMatcher.group(2));
                Double.parseDouble(rttMatcher.group(4));
                // Example: avg 4.2 fires onNetworkGood, 23.0 is only logged as normal, and 61.5
                // fires onNetworkBad.
                if (avgTime < WIFI_MIDDLE_FACTOR) {
                    Logger.debug(TAG, "NOTICE : PingResult : " + rttMatcher.group() + ", network is good");
                    if (callback != null) {
                        callback.onNetworkGood();
                    }
                } else if (avgTime < WIFI_NOT_SMOOTH_FACTOR) {
                    Logger.debug(TAG, "NOTICE : PingResult : " + rttMatcher.group() + ", network is normal");
                } else if (avgTime >= WIFI_NOT_SMOOTH_FACTOR) {
                    Logger.error(TAG, "NOTICE : PingResult : " + rttMatcher.group() + ", network is bad");
                    if (callback != null) {
                        callback.onNetworkBad();
                    }
                }

                Logger.debug(TAG, "NOTICE : PingResult : " + rttMatcher.group());
                return true;
            }
        } catch (IllegalStateException | IndexOutOfBoundsException | NumberFormatException e) {
            Logger.error(TAG, "ERROR : PingResultCheck Exception : " + e.toString());
        }
        return false;
    }

    /**
     * Runs on the ping handler thread and blocks it until the output reader finishes, so a later
     * startPing message waits behind the running ping.
     */
    private void doPing(int count, int interval) {
        if (localIp == null) {
            return;
        }
        StringBuilder cmdBuilder = new StringBuilder();
        String timeCmd = " -i ";
        String countCmd = " -c ";
        // Example: count 5 and interval 200 build "ping -c 5 -i 0.2" followed by the IP.
        cmdBuilder.append("ping").append(countCmd).append(count).append(timeCmd).append(interval / MILLI_SECOND_CONVERT_TO_SECOND)
            .append(COMMAND_DELIMITER).append(localIp);
        Process process = null;
        try {
            // "ping -c count -i intervalTime destinationIpAddress"
            process = Runtime.getRuntime().exec(cmdBuilder.toString());
            // 处理标准输出
            PingOutputReader inputStreamReader = new PingOutputReader(process.getInputStream());
            inputStreamReader.start();
            // 处理标准错误
            ErrorStreamReader errorStreamReader = new ErrorStreamReader(process.getErrorStream());
            errorStreamReader.start();
            // 保证整个方法结束后再销毁process
            inputStreamReader.join();
        } catch (RuntimeException | IOException | InterruptedException e) {
            Logger.error(TAG, "ERROR : doPingOperate Exception");
        } finally {
            if (process != null) {
                try {
                    // 销毁输入/输出流并杀掉子进程
                    process.destroy();
                } catch (Exception e) {
                    Logger.error(TAG, "ERROR : doPingOperate Exception : destroy ping process exception.");
                }
            }
        }
    }

    /**
     * 取消探测
     */
    public void pausePing() {
        // Only drops a queued ping; a ping already running in doPing continues until its reader
        // stops.
        Logger.debug(TAG, "pausePing in");
        handler.removeMessages(MSG_PING);
    }

    /**
     * 根据指定的探测次数和探测间隔进行ping探测
     *
     * @param count ping的次数，[1,60]
     * @param time ping的时间间隔
     */
    public void startPing(int count, int time) {
        if (localIp == null) {
            return;
        }
        // Counts outside 1..60 are silently ignored. Otherwise any queued ping is replaced, so at
        // most one request waits behind a running one.
        if (count > 0 && count <= MAX_PING_TIMES) {
            handler.removeMessages(MSG_PING);
            // Count and interval travel in arg1 and arg2; the interval is in milliseconds, since
            // doPing divides it by 1000.
            Message msg = handler.obtainMessage(MSG_PING, count, time);
            handler.sendMessage(msg);
        }
    }

    /**
     * 注册通道网络状态监听
     *
     * @param listener the listener
     */
    public void setPingCallback(NetworkStateListener listener) {
        Logger.debug(TAG, "setHiSightPingCallback in");
        // Read by the output reader thread inside checkPingResult; while it is null, results are
        // only logged.
        callback = listener;
    }

    /**
     * 停止ping线程
     */
    public void release() {
        Logger.debug(TAG, "release in");
        // Quitting the looper stops the handler thread once any running doPing returns. Clearing
        // localIp afterwards turns later startPing calls into no-ops.
        Logger.debug(TAG, "PingThread quit returns : " + pingThread.quit());
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        } else {
            Logger.error(TAG, "ERROR : release in, but PingThread is null");
        }
        localIp = null;
    }

    private class PingHandler extends Handler {
        PingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_PING) {
                // "ping -c count -i intervalTime destinationIpAddress" count and time form msg
                doPing(msg.arg1, msg.arg2);
            } else {
                Logger.error(TAG, "ERROR : unknown msg : " + msg.what);
            }
        }
    }

    /**
     * Reads standard output one character at a time and checks each completed line. It stops at
     * end of stream, at the summary line, after more than 100 lines, or when a line reaches
     * LINE_SIZE characters.
     */
    private class PingOutputReader extends Thread {
        private final InputStream inputStream;

        PingOutputReader(InputStream is) {
            this.inputStream = is;
        }

        @Override
        public void run() {
            // 如果结果为空，直接返回
            if (inputStream == null) {
                return;
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder line = new StringBuilder(256);
            int lineCount = 0;
            int r;
            Logger.debug(TAG, "InputStreamReaderThread begin");
            try {
                while ((r = bufferedReader.read()) != -1) {
                    char ch = (char) r;
                    line.append(ch);
                    // 每读取一行立即检查
                    if (ch == '\n') {
                        if (++lineCount > 100) {
                            Logger.error(TAG, "ERROR : doPingOperate InputStream read too many lines");
                            break;
                        }
                        if (checkPingResult(line.toString())) {
                            break;
                        }
                        // Cleared only after a line has been checked, so the length cap below
                        // applies to a single line rather than the whole output.
                        line.setLength(0);
                    }
                    if (line.length() >= LINE_SIZE) {
                        Logger.error(TAG, "ERROR : doPingOperate InputStream read too long");
                        break;
                    }
                }
            } catch (IOException e) {
                Logger.error(TAG, "ERROR : doPingOperate InputStream read Exception");
            } finally {
                try {
                    // Streams are closed on every exit path, including the early breaks above.
                    bufferedReader.close();
                    inputStream.close();
                } catch (IOException e) {
                    Logger.error(TAG, "ERROR : doPingOperate close errorStream Exception");
                }
            }
            Logger.debug(TAG, "InputStreamReaderThread end");
        }
    }

    /**
     * Reader class for ping to read from process errorReader.
     *
     */
    private static class ErrorStreamReader extends Thread {
        final InputStream errorStream;

        ErrorStreamReader(InputStream es) {
            this.errorStream = es;
        }

        @Override
        public void run() {
            if (errorStream == null) {
                return;
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8));
            StringBuilder line = new StringBuilder(256);
            int r;
            Logger.debug(TAG, "ErrorStreamReaderThread begin");
            try {
                while ((r = bufferedReader.read()) != -1) {
                    char ch = (char) r;
                    line.append(ch);
                    if (line.length() >= BUFF_SIZE) {
                        Logger.error(TAG, "ERROR : doPingOperate ErrorStream read too long");
                        break;
                    }
                }
            } catch (IOException e) {
                Logger.error(TAG, "ERROR : doPingOperate errorStream read Exception");
            } finally {
                try {
                    // Nothing is logged when ping wrote no error output.
                    if (line.length() > 0) {
                        Logger.error(TAG, "ERROR : doPingOperate errorStream : " + line.toString());
                    }
                    bufferedReader.close();
                    errorStream.close();
                } catch (IOException e) {
                    Logger.error(TAG, "ERROR : doPingOperate close errorStream Exception");
                }
            }
            Logger.debug(TAG, "ErrorStreamReaderThread end");
        }
    }
}
