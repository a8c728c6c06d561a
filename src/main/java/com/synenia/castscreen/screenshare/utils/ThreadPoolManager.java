package com.synenia.castscreen.screenshare.utils;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's one worker pool. Many tasks run long or forever (HID keep-alive, activation polls,
 * audio loops), so a task never waits behind them: a thread is taken or made for each task and
 * idle threads end after 60 s. remove(Runnable) is ThreadPoolExecutor.remove: it drops the task
 * only while it is still queued, never a running one.
 */
public class ThreadPoolManager {

    private static volatile ThreadPoolManager instance;

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS, new SynchronousQueue<>());

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public boolean remove(Runnable runnable) {
        return executor.remove(runnable);
    }
}
