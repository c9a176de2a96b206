package com.baidu.android.asr.dispatch;

import android.os.Bundle;

/**
 * Bundles carry results_recognition and confidence_scores, which RecognizerImpl parses.
 */
public interface ResultListener
{
    public abstract void onResults(Bundle results);
    public abstract void onPartialResults(Bundle results);
}
