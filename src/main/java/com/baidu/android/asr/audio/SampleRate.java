/*
 * Sampling rates, each carrying its frequency in hertz for AudioRecord.
 */
package com.baidu.android.asr.audio;

public enum SampleRate {
    FREQ_8K(8000), FREQ_16K(16000);

    private int frequency;

    SampleRate(int frequency) {
        this.frequency = frequency;
    }

    final public int getFrequency() {
        return frequency;
    }
}
