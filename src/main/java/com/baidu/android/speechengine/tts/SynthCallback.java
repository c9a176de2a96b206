/*
 * Receives synthesis output: the audio format first, then data chunks, then a finish or stop
 * notice.
 */
package com.baidu.android.speechengine.tts;

public interface SynthCallback {
    public abstract void onAudioFormat(int sampleRate, int bytesPerSample, int channelCount);

    public abstract void onAudioData(byte[] data, int length);

    public abstract void onFinish();

    public abstract void onStop();
}
