package com.baidu.android.asr.dispatch;

/**
 * Given to the volume meter. RecognizerImpl forwards these codes as message 102.
 */
public interface ErrorListener
{
    public abstract void onError(int errorType);
}
