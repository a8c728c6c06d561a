/*
 * Writes log lines to gzip files on a background thread. record() starts a HandlerThread on first
 * use and posts each entry as a Bundle message, and RecordHandler formats it into a shared
 * StringBuilder. The buffer is written at the size trigger, five seconds after the first unwritten
 * line, or on flush(), into the newest applog file, rolling over past the size limit and pruning
 * past the count limit. A periodic check quits the thread after two idle minutes, and the
 * LogRecorder.class lock keeps record() and that quit from interleaving.
 */
package com.huawei.hisight.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class LogRecorder {
    /**
     * Null before first use and again after the handler quits; record() uses that to decide
     * whether to start a new thread.
     */
    private static HandlerThread thread;
    private static Handler handler;

    /**
     * Flushes buffered text and stops the record thread when it is idle.
     */
    public static synchronized void flush() {
        // Messages are handled in order, so the idle check sent second sees the buffered text
        // already written.
        if (handler != null) {
            handler.sendEmptyMessage(RecordHandler.MSG_FLUSH); // flush buffered text
            handler.sendEmptyMessage(RecordHandler.MSG_CLEAR); // quit the record thread if idle
        }
    }

    /**
     * Synchronised with the quit on the record thread, so thread cannot be set to null between the
     * check and the send, and no message is left on a looper that has already quit.
     */
    public static synchronized void record(String level, String tag, String text) {
        if (thread == null) {
            init();
        }

        Message msg = Message.obtain();
        msg.what = RecordHandler.MSG_APPEND;
        // appendMessage reads these three keys back and ignores any message whose obj is not a
        // Bundle.
        Bundle data = new Bundle();
        data.putString("level", level);
        data.putString("tag", tag);
        data.putString("text", text);
        msg.obj = data;

        handler.sendMessage(msg);
    }

    private static synchronized void init() {
        if (thread != null) {
            return;
        }

        Log.d("Hisight-LogRecord", "init log record");

        thread = new HandlerThread("Hisight-LogRecord");
        thread.start();
        handler = new RecordHandler(thread.getLooper());
        // Starts the idle-check cycle; each MSG_CHECK either requests a quit or reschedules itself
        // 120000 ms later.
        handler.sendEmptyMessageDelayed(RecordHandler.MSG_CHECK, RecordHandler.CHECK_CYCLE);//2分钟后再check
    }

    /**
     * Log Record Handler.
     */
    private static class RecordHandler extends Handler {
        private static final long CHECK_CYCLE = 120 * 1000;

        private static final int MSG_APPEND = 1;
        private static final int MSG_FLUSH = 2;
        private static final int MSG_CHECK = 3;
        private static final int MSG_CLEAR = 4;

        /**
         * 512 * 1024 = 524288 bytes, compared with the compressed length of the file on disk.
         */
        private static final int MAX_FILE_SIZE = 512 * 1024;
        private static final int MAX_FILE_COUNT = 20;

        private static final String TAG = "Hisight-LogRecord";

        private static final int BUFFER_FLUSH_TRIGGER_LENGTH = 128 * 1024;
        private static final int BUFFER_INIT_CAPACITY = 32 * 1024;
        private static final long BUFFER_FLUSH_TRIGGER_DELAY = 5 * 1000; // 超过5秒钟刷新一下。

        private static final String PROCESS_TAG = Process.myUid() + "  " + Process.myPid();

        /**
         * Touched only on the record thread; these statics outlive a quit, so a restarted thread
         * reuses logDir and the emptied buffer.
         */
        private static String logDir;
        private static StringBuilder buffer;
        private static volatile boolean flushScheduled = false;
        private static long lastActivity = 0;

        RecordHandler(Looper looper) {
            super(looper);
        }

        private static String now(String pattern) {
            // SimpleDateFormat instances keep mutable state, so one is made per call rather than
            // shared.
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format(System.currentTimeMillis());
        }

        /**
         *
         * @param level E/W/I/D
         * @param tag tag
         * @param text text
         * @return {@link StringBuilder}
         */
        private static StringBuilder appendLine(String level, String tag, String text) {
            if (buffer == null) {
                buffer = new StringBuilder(BUFFER_INIT_CAPACITY);
            }

            // Line layout: timestamp, two spaces, uid and pid, then level, tag followed by a
            // colon, the text and the platform line separator.
            buffer.append(now("MM-dd HH:mm:ss:SSS"))
                .append(" ")
                .append(" ")
                .append(PROCESS_TAG)
                .append(" ")
                .append(level)
                .append(" ")
                .append(tag)
                .append(":")
                .append(" ")
                .append(text)
                .append(System.lineSeparator());
            return buffer;
        }

        /**
         * Write buffer to file.
         */
        private void flushBuffer() {
            // Cancelling the delayed flush prevents a second pass over a buffer that this call is
            // about to empty.
            removeMessages(MSG_FLUSH); // cancel any pending flush
            flushScheduled = false;

            writeFile(currentLogFile(), buffer.toString());
            buffer.setLength(0);
        }

        /**
         * Append message.
         *
         * @param msg message
         */
        private void appendMessage(Message msg) {
            if (!(msg.obj instanceof Bundle)) {
                return;
            }

            Bundle data = (Bundle) msg.obj;
            StringBuilder builder = appendLine(data.getString("level"), data.getString("tag"), data.getString("text"));
            // Example: a line that leaves the buffer at 40000 chars schedules one flush 5000 ms
            // away and later lines add no more; a line that takes it to 131072 chars or more
            // writes everything at once and cancels that flush.
            if (builder.length() < BUFFER_FLUSH_TRIGGER_LENGTH) {// 长度不够，延时 5秒钟刷新
                if (!flushScheduled) { // 如果没有安排flushBuffer的Msg.
                    // BUFFER_FLUSH_TRIGGER_DELAY 5000ms.
                    sendEmptyMessageDelayed(MSG_FLUSH, BUFFER_FLUSH_TRIGGER_DELAY); // 安排flush
                    flushScheduled = true;
                }
            } else {
                writeFile(currentLogFile(), builder.toString());
                builder.setLength(0);
                flushScheduled = false;
                removeMessages(MSG_FLUSH);
            }

            // Only appends update this, so the idle check measures time since the last logged
            // line.
            lastActivity = System.currentTimeMillis();
        }

        /**
         * Write log to file.
         *
         * @param file log file
         * @param log log data
         */
        private static void writeFile(File file, String log) {
            if (file == null) {
                Log.e(TAG, "log file is null, can't write file");
                return;
            }

            if (TextUtils.isEmpty(log)) {
                return;
            }

            // Each call opens a new GZIP stream in append mode, so a file holds one gzip member
            // per write; gzip readers decode such concatenated members in sequence.
            try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file, true))) {
                out.write(log.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "log file not found");
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.toString());
            }
        }

        private void checkIdle() {
            if (System.currentTimeMillis() - lastActivity > CHECK_CYCLE) {
                sendEmptyMessage(MSG_CLEAR);
            } else {
                sendEmptyMessageDelayed(MSG_CHECK, CHECK_CYCLE);
            }
        }

        private static boolean isLogFile(File dir, String name) {
            // Accepts names containing both "applog" and ".gz" anywhere in them.
            return name.contains("applog") && name.contains(".gz");
        }

        private void quitIfIdle() {
            // Pending appends or flushes mean work remains, so the quit is put off by one check
            // cycle.
            if (hasMessages(MSG_APPEND) || hasMessages(MSG_FLUSH)) {
                sendEmptyMessageDelayed(MSG_CHECK, CHECK_CYCLE);
                return;
            }

            // A non-empty buffer always has a flush pending, which would have returned above, so
            // only this closing line is written here.
            StringBuilder builder = appendLine("I", "Hisight-LogRecord", "log record thread quit");
            writeFile(currentLogFile(), builder.toString());

            // quitSafely delivers messages already due and drops later ones such as a delayed
            // check; thread is cleared under the class lock held by handleMessage, so the next
            // record() builds a new thread and handler.
            this.getLooper().quitSafely();
            buffer.setLength(0);
            flushScheduled = false;
            thread = null;
            lastActivity = 0;

            Log.d(TAG, "log record handler quit");
        }

        private static File currentLogFile() {
            if (TextUtils.isEmpty(logDir)) {
                logDir = ByteConverter.getContext().getDir("logs", Context.MODE_APPEND).getAbsolutePath() + File.separator;
            }

            File dir = new File(logDir);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "create log directory failed");
                return null;
            }

            File[] logFiles = dir.listFiles(LogRecorder.RecordHandler::isLogFile);
            if (logFiles == null || logFiles.length == 0) {
                // Only a name is chosen here; the file comes into being when writeFile opens it
                // for append.
                File log = new File(logDir + "applog." + now("yyyyMMdd-HHmmss") + ".gz");
                Log.i(TAG, "create first log file success");

                return log;
            }

            // File.listFiles does not promise any order, so the files are sorted by their
            // timestamped names and the last entry is the newest file.
            Arrays.sort(logFiles);
            File log = logFiles[logFiles.length - 1];// 获取当前的 Log文件。
            // Past 512 KiB the newest file is left as is and a fresh timestamped name is used
            // instead.
            if (log.length() > MAX_FILE_SIZE) {
                log = new File(logDir + "applog." + now("yyyyMMdd-HHmmss") + ".gz"); // 直接创建一个applog
            }

            // One oldest file goes per call; with exactly 20 present it is deleted, so after a
            // roll-over the directory still holds 20.
            if (logFiles.length >= MAX_FILE_COUNT) {
                boolean deleted = logFiles[0].delete();
                Log.d(TAG, "delete result is " + deleted);
            }

            return log;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            switch (msg.what) {
                case MSG_APPEND:
                    appendMessage(msg);
                    break;
                case MSG_CHECK:
                    checkIdle();
                    break;
                case MSG_FLUSH:
                    flushBuffer();
                    break;
                case MSG_CLEAR:
                    // Holding the LogRecorder.class lock keeps record() from posting between the
                    // idle test and thread being cleared.
                    synchronized (LogRecorder.class) {
                        quitIfIdle();
                    }
                    break;
                default:
                    Log.e(TAG, "error message");
            }
        }
    }
}
