/*
 * Feeds samples to the recognizer's decode and forwards each non-null result to the listener as a
 * Bundle. Final results go to onResults and the others go to onPartialResults.
 */
package com.baidu.android.asr.dispatch;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

final public class RecognitionResultDispatcher {

    private ResultListener listener;

    private LocalSpeechRecognitionCore recognizer;

    public RecognitionResultDispatcher(LocalSpeechRecognitionCore inRecognizer,
            ResultListener inListener) {
        this.recognizer = inRecognizer;
        this.listener = inListener;
    }

    /**
     * release resources
     */
    public final void release() {
        this.recognizer = null;
        this.listener = null;
    }

    /**
     * 返回识别结果.
     *
     * @return return true means recognize finished
     */
    public final boolean process(short[] samples, int len, boolean isLast, int maxResults) {
        // Stays false after release or when decode returns null. Otherwise it takes the result's
        // isFinal flag.
        boolean returned = false;
        if (recognizer != null) {
            RecognitionResult results = recognizer.decode(samples, len, isLast, maxResults);

            if (results != null) {
                if (listener != null) {
                    Bundle resultBundle = new Bundle();

                    // Texts and scores are stored under the platform SpeechRecognizer keys, so
                    // listeners read them the same way as for Android's recognizer.
                    resultBundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                            results.texts);

                    resultBundle.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES,
                            results.scores);

                    if (results.isFinal) {
                        listener.onResults(resultBundle);
                    } else {
                        listener.onPartialResults(resultBundle);
                    }
                }
                // Set even when no listener is attached, so the caller still learns that
                // recognition has finished.
                returned = results.isFinal;
            }
        }
        return returned;
    }
}
