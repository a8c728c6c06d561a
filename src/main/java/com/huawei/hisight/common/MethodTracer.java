package com.huawei.hisight.common;

import android.os.Message;

/**
 * Base class that logs enter and exit and handles no message by default.
 */
public class MethodTracer {

    private String tag;

    private String name;

    public MethodTracer(String tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    public void enter() {
        Logger.debug(tag, name + " enter.");
    }

    /**
     * Subclasses override this to claim messages; by default no message is accepted.
     */
    public boolean processMessage(Message msg) {
        return false;
    }

    public void exit() { Logger.debug(tag, name + " exit."); }

    @Override
    public String toString() { return this.name; }
}
