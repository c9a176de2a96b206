package com.baidu.android.asr.dispatch;

/**
 * Speech begin and end. RecognizerImpl reports any error here as code 3.
 */
public interface EventListener
{
    public abstract void onBegin();
    public abstract void onError(int errorType);
    public abstract void onEnd();
}
