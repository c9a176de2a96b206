package com.baidu.android.asr.dispatch;

/**
 * Decoder start and engine errors. RecognizerImpl passes error codes on unchanged.
 */
public interface StateListener
{
    public abstract void onStart();
    public abstract void onError(int errorType);
}
