package com.baidu.android.asr.audio;

import java.io.InputStream;

/**
 * Call start before reading the stream and stop to end recording.
 */
public interface AudioSource {

    /**
     * start to read the audio.
     */
    void start();

    /**
     * get the inputStream .
     *
     * @return the audio inputStream
     */
    InputStream getInputStream();

    /**
     * stop read audio.
     */
    void stop();
}
