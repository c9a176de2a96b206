package com.baidu.android.recognition;

import android.os.Bundle;

import java.util.List;

/**
 * Callbacks for one session. Argument errors from startListening arrive directly on the caller's
 * thread.
 */
public interface RecognitionListener2
{
    public abstract void onReady();

    public abstract void onProgress(int i);

    public abstract void onResults(Bundle results);

    public abstract void onPartialResults(List<RecognitionResult> results);

    public abstract void onEnd();

    public abstract void onCandidates(List<RecognitionResult> candidates);

    public abstract void onError(int errorType);
}
