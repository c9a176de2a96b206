/*
 * Supplies microphone audio as 16-bit mono PCM at 8 kHz through an InputStream. The constructor
 * creates the AudioRecord with the minimum buffer size for that format and wraps it in one
 * RecorderInputStream, which every getInputStream call returns. start begins recording and stop
 * halts it. Once stopped, the stream reports end of data as soon as the recorder yields zero
 * bytes.
 */
package com.baidu.android.asr.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.InputStream;

public class RecorderAudioSource implements AudioSource {

    private static final SampleRate SAMPLE_RATE = SampleRate.FREQ_8K;

    /**
     * Computed once for the class from the sample rate and format, then used as the recorder's
     * buffer size.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE.getFrequency(),
            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

    private AudioRecord recorder;

    private InputStream inputStream;

    public RecorderAudioSource() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE.getFrequency(),
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                BUFFER_SIZE);
        // The stream shares this recorder, so starting and stopping here is what the stream's
        // reads observe.
        inputStream = new RecorderInputStream(recorder);
    }

    @Override
    public void start() {
        if (Log.isLoggable("RecorderAudioSource", Log.DEBUG)) {
            Log.d("RecorderAudioSource", "on start");
        }
        recorder.startRecording();

    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void stop() {
        recorder.stop();
        if (Log.isLoggable("RecorderAudioSource", Log.DEBUG)) {
            Log.d("RecorderAudioSource", "on stop");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases only a recorder still in STATE_INITIALIZED. Exceptions are swallowed so
            // that super.finalize still runs.
            if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                if (inputStream != null) {
                    inputStream.close();
                }
                Log.w("RecorderAudioSource", "RecorderAudioSource  inputSteam not closed");
            }
        } catch (Exception ex) {

        }
        super.finalize();
    }

}
