/*
 * Feeds audio to the decoder. run starts the audio source, submits the paired DecoderThread to the
 * executor, then reads 1024-byte chunks, converts them to 16-bit samples and queues each as an
 * AudioFrame. Reading ends on a stop request, when the decoder reports finished, or when a read
 * returns nothing or fails, in which case a frame marked last is queued. As a CancelChecker, it
 * lets CallbackDispatchThread wait until both this reader and the decoder are idle before sending
 * final results or errors.
 */
package com.baidu.android.asr.dispatch;

import android.os.Bundle;

import com.baidu.android.common.util.SpeechUtils;
import com.baidu.android.asr.audio.AudioSource;
import com.baidu.android.asr.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ThreadPoolExecutor;

public final class ReadAudioDataThread implements CancelChecker, Runnable {
    private final static String TAG = "ReadAudioDataThread";

    /**
     * True before run() starts and after it ends, false while it works.
     */
    private volatile boolean idle = true;
    private volatile boolean stopRequested = false; // 你说停止就停止吧
    /**
     * Set only by stopListening, and makes run read one closing chunk after the loop.
     * stopRequested alone just ends the loop.
     */
    private volatile boolean stopReading = false; // 你说要停下来，那就停下来吧


    private AudioSource audioSource;
    private StateListener callback;
    private ThreadPoolExecutor executor;

    private DecoderThread decodeTask;

    public ReadAudioDataThread(ThreadPoolExecutor executor, AudioSource audioSource, LocalSpeechRecognitionCore core, Bundle params,
                               ErrorListener l, StateListener callback, EventListener eventListener, ResultListener rl) {
        this.audioSource = audioSource;
        this.callback = callback;
        this.executor = executor;
        decodeTask = new DecoderThread(core, params, callback, l, eventListener, rl);
    }

    /**
     * 从 InputStream 读取一帧数据。
     */
    private boolean readChunk(InputStream is, byte[] data, boolean eos, boolean last) {
        // Returns false once the stream yields nothing or throws, after queuing a closing frame.
        // eos is true only before the first successful read, so a stream that ends at once gets an
        // empty frame with null samples, while one that ends later gets 512 zero samples marked
        // last.
        boolean canContinueReadData = true;
        int len = 0;
        try {
            len = is.read(data);

            if (len > 0) {
                short[] audio = SpeechUtils.bytesToShorts(data, len);
                if (audio != null) {
                    AudioFrame frame = new AudioFrame(audio, audio.length, last);
                    decodeTask.enqueue(frame);
                }
            } else {
                canContinueReadData = false;
                AudioFrame frame = null;
                if (eos) {
                    frame = new AudioFrame(null, 0, true);
                } else {
                    short[] v = new short[512];
                    frame = new AudioFrame(v, v.length, true);
                }
                decodeTask.enqueue(frame);
            }
        } catch (IOException e) {
            canContinueReadData = false;
            AudioFrame frame = null;
            if (eos) {
                frame = new AudioFrame(null, 0, true);
            } else {
                short[] v = new short[512];
                frame = new AudioFrame(v, v.length, true);
            }
            decodeTask.enqueue(frame);
            LogUtils.error(TAG, " e is " + e);
        }
        return canContinueReadData;
    }

    /**
     * 停下来吧
     *
     * @param result 暂不使用，默认是 true
     */
    public synchronized void setStop(boolean result) {
        // Ends the read loop and tells the decoder to stop. Unlike stopListening, it sends no
        // closing chunk from this thread.
        LogUtils.debug(TAG, "setStop " + true);
        stopRequested = true;
        if (decodeTask != null) {
            decodeTask.requestStop(true);
        }
    }

    @Override
    public boolean isCancelled() {
        // True only when neither this thread nor decodeTask is working.
        // CallbackDispatchThread waits on this.
        return idle && decodeTask.isIdle();
    }

    /**
     * 奴隶，该停下来啦
     */
    public synchronized void stopListening() {
        // The loop ends at its next check, and then one more chunk is read and queued with last
        // set to true, so the decoder receives an explicit end of audio.
        LogUtils.debug(TAG, "stopListening");
        stopRequested = true;
        stopReading = true;
    }

    @Override
    public void run() {
        LogUtils.debug(TAG, "run");
        idle = false; // 表示本线程还在工作

        // If the source fails to start, the error is reported as code 1, references are dropped
        // and idle is restored so isCancelled can turn true. The decoder is not submitted in that
        // case.
        try {
            audioSource.start();
        } catch (Exception e) {
            LogUtils.debug(TAG, "mAudioSource: " + audioSource + ", e " + e);
            if (callback != null) {
                callback.onError(1);
            }
            audioSource = null;
            callback = null;
            executor = null;
            idle = true;
            return;
        }

        executor.execute(decodeTask);

        boolean canContinueReadData = false;
        byte[] temp = new byte[1024];
        InputStream is = audioSource.getInputStream();

        canContinueReadData = true;
        boolean eos = true;	// 读取一次标志位，开始
        while (!stopRequested) {
            // Checked before every read, so a decoder that ended on its own stops the reading
            // without any further frame.
            if (decodeTask.isFinished()) {
                LogUtils.debug(TAG, "isFinishDecoding true");
                break;
            }

            if (!(canContinueReadData = readChunk(is, temp, eos, false))) {
                LogUtils.debug(TAG, "canContinueReadData false");
                break;
            }
            eos=false; // 读取一次标志位，结束
        }

        LogUtils.debug(TAG, "mStopReading: " + stopReading + ", canContinueReadData " + canContinueReadData);
        // The closing chunk is read only after stopListening, and only if the stream had not
        // already ended, because readChunk has then already queued a closing frame.
        if (stopReading && canContinueReadData) {
            canContinueReadData = readChunk(is, temp, eos, true); // 发送最后一帧数据
        }

        // Everything is released before idle turns true, so isCancelled reports true only after
        // the source is stopped and the stream closed.
        audioSource.stop();

        audioSource = null;
        callback = null;
        executor = null;

        try {
            is.close();
        } catch (IOException e) {
            LogUtils.error(TAG, "e " + e);
        }

        idle = true; // 表示本线程已经完成工作
        LogUtils.debug(TAG, "exit thread");
    }
}
