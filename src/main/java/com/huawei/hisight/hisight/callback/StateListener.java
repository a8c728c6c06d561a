package com.huawei.hisight.hisight.callback;

/**
 * Lifecycle callbacks with no arguments; each method signals one state change.
 */
public interface StateListener {
    void onStart();

    void onStop();

    void onReset();

    void onClear();
}
