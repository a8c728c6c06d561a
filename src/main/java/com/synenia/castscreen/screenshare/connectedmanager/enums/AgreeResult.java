/*
 * Enumerates the possible outcomes of an agreement request, each tied to a fixed integer code from
 * 0 to 3 that getId returns.
 */
package com.synenia.castscreen.screenshare.connectedmanager.enums;

/**
 * desc: 同意结果
 */
public enum AgreeResult {
    CANCEL(0), //取消
    WAIT_RESULT(1), //等待结果
    SINGLE_AGREE(2), //单次成功
    ALWAYS_AGREE(3); //永远成功

    private int result;

    AgreeResult(int result){
        this.result = result;
    }

    public int getId(){
        return this.result;
    }
}
