package com.baidu.android.asr.dispatch;

/**
 * ReadAudioDataThread implements this. Handlers attach it to every queued message.
 */
public interface CancelChecker
{
    public abstract boolean isCancelled();
}
