package com.baidu.android.speechengine.online;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognitionService;

/**
 * One recognition engine behind BDRecognitionService.
 */
public interface RecognizerEngine {

    void init(Context context);

    void startListening(Intent recognizerIntent, RecognitionService.Callback callback);

    void stopListening();

    void cancel();
}
