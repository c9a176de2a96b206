/*
 * Estimates loudness on a 0..100 scale from a frame of samples and passes the value to the
 * listener's onError as well as returning it.
 */
package com.baidu.android.asr.dispatch;

public final class VolumeMeter {
    private static final int SAMPLE_SIZE = 512;

    private ErrorListener listener;

    /**
     * 构造方法
     */
    public VolumeMeter(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * 获取音量
     */
    public final int measureVolume(short[] samples, int len) {
        long volume = 0;
        if (samples != null) {
            // Reads every second sample, at most 512 of them. With len 100, size is 50 and indices
            // 0, 2, ..., 98 are used.
            int size = Math.min(len / 2, SAMPLE_SIZE);
            if (size > 0) {
                long s = 0;
                for (int i = 0; i < size; i++) {
                    s += samples[i << 1] * samples[i << 1];
                }
                volume = (long) Math.sqrt(s / size);
            }
        }

        // The RMS is capped at 5000 and then divided by 50, so an RMS of 2500 gives 50. Null
        // input, or a len below 2, gives 0.
        volume = Math.min(volume, 5000) / 50;
        if (listener != null) {
            listener.onError((int) volume);
        }
        return (int) volume;
    }

    /**
     * 释放资源
     */
    public final void release() {
        listener = null;
    }
}
