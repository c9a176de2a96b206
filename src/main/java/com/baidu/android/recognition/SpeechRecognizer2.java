package com.baidu.android.recognition;

import android.content.Context;
import android.os.Bundle;

import com.baidu.android.asr.audio.AudioSource;
import com.baidu.android.asr.dispatch.LocalSpeechRecognitionCore;
import com.baidu.android.slot.SlotSource;

import java.util.List;

/**
 * Forwards every call to one RecognizerImpl. After destroy the engine is gone, so startListening
 * reports error 2.
 */
public class SpeechRecognizer2
{
    private RecognizerImpl impl;
    public SpeechRecognizer2(Context context, List<SlotSource> slotSource) {
        this.impl = new RecognizerImpl(context, slotSource);
    }
    /**
     * Static check that needs no instance. The code comes straight from the core's license check.
     */
    public static int getStatus(Context context)
    {
        return LocalSpeechRecognitionCore.checkLicense(context);
    }
    public void stopListening() {
        this.impl.stopListening();
    }
    public void startListening(AudioSource audioSource, RecognitionListener2 listener, Bundle params) {
        this.impl.startListening(audioSource, listener, params);
    }
    public void cancel() {
        this.impl.cancel();
    }
    public void destroy() {
        this.impl.destroy();
    }
}
