/*
 * Plain holder pairing a sample array with its valid length and a flag marking the final frame.
 */
package com.baidu.android.asr.dispatch;

public final class AudioFrame {

    public short[] samples;

    public int length;

    public boolean isLast;

    public AudioFrame(short[] inSamples, int inLen, boolean last) {
        this.samples = inSamples;
        this.length = inLen;
        this.isLast = last;
    }
}
