package com.baidu.android.asr.dispatch;

import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;

import com.baidu.android.asr.log.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Takes queued audio frames in arrival order on its own thread and feeds each one to the volume
 * meter, the VAD state handler and the result dispatcher. It stops when either of the last two
 * reports the end, a stop is requested, or an invalid frame arrives.
 */
public final class DecoderThread
  implements Runnable
{
  private List<AudioFrame> pending;
  private volatile boolean stopRequested;
  /**
   * idle is true before run starts and again after it exits. It is false only while run is
   * active.
   */
  private volatile boolean idle;
  private volatile boolean finished;
  private LocalSpeechRecognitionCore engine;
  private Bundle params;
  private RecognitionStateHandler stateHandler;
  private VolumeMeter volumeMeter;
  private RecognitionResultDispatcher resultDispatcher;
  private StateListener listener;
  
  public DecoderThread(LocalSpeechRecognitionCore engine, Bundle params, StateListener listener, ErrorListener errorListener, EventListener eventListener, ResultListener resultListener) {
    this.idle = true;
    this.stopRequested = false;
    this.finished = false;
    this.pending = new LinkedList<AudioFrame>();
    this.params = params;
    this.listener = listener;
    this.engine = engine;
    this.volumeMeter = new VolumeMeter(errorListener);
    this.stateHandler = new RecognitionStateHandler(engine, eventListener);
    this.resultDispatcher = new RecognitionResultDispatcher(engine, resultListener);
  }
  
  /**
   * Drops all collaborators, so run must not be called again on this instance.
   */
  private void release() {
    this.volumeMeter.release();
    this.volumeMeter = null;
    this.stateHandler.release();
    this.stateHandler = null;
    this.resultDispatcher.release();
    this.resultDispatcher = null;
    this.engine = null;
    this.listener = null;
    synchronized (this) {
      this.pending.clear();
    } 
  }
  @Override
  public final void run() {
    LogUtils.debug("DecoderThread", "run ");
    this.idle = false;
    // An init result of 2 is reported as error 7, and any other non-zero result as error 5. Either
    // way the thread exits without decoding.
    int initResult = this.engine.init(null, false, this.params.getString(RecognizerIntent.EXTRA_LANGUAGE));
    if (initResult != 0) {
      if (this.listener != null) {
        if (initResult == 2) {
          this.listener.onError(7);
        }
        else {
          this.listener.onError(5);
        }
      }
      LogUtils.debug("DecoderThread", "ERROR_AUTHORIZATION, exit thread");
      this.finished = true;
      release();
      this.idle = true;
      return;
    }
    if (this.listener != null) {
      this.listener.onStart();
    }
    // Both lengths default to -1 when absent. The key spelling must match what callers put in the
    // bundle.
    if (!this.engine.startDecoding(this.params.getIntArray("scenario"), this.params.getFloat("max_speech_length", -1.0F), this.params.getFloat("max_speech_pasue_length", -1.0F), this.params.getByteArray("grammar_data"))) {
      if (this.listener != null) {
        this.listener.onError(4);
      }
      LogUtils.debug("DecoderThread", "ERROR_BUSY, exit thread");
      this.finished = true;
      release();
      this.idle = true;
      return;
    }
    // Zero or negative counts are raised to 1.
    int expectResultCount = this.params.getInt("expect_result_count", 1);
    if (expectResultCount <= 0) {
      expectResultCount = 1;
    }
    // Null unless debug logging is on, which skips the dump.
    FileOutputStream debugOutputStream = openDebugStream();
    while (!this.stopRequested) {
      AudioFrame audioFrame = null;
      synchronized (this) {
        if (this.pending.size() > 0) {
          audioFrame = this.pending.get(0);
          this.pending.remove(0);
        } 
      } 
      // Waiting on this monitor pairs with the notify in enqueue and requestStop.
      if (audioFrame == null) {
        synchronized (this) {
          try {
            if (this.pending.isEmpty() && !this.stopRequested) {
              this.wait();
            }
          }
          catch (InterruptedException e) {
            LogUtils.error("DecoderThread", "e " + e);
          } 
        } 
        continue;
      } 
      // A frame with no samples or a non-positive length ends decoding with error 1.
      if (audioFrame.samples == null || audioFrame.length <= 0) {
        if (this.listener != null) {
          this.listener.onError(1);
        }
        this.finished = true;
        break;
      } 
      short[] shorts = audioFrame.samples;
      int length = audioFrame.length;
      if (debugOutputStream != null && shorts != null) {
        try {
          int limit = shorts.length;
          // Each sample is stored as two bytes in native order, and only the first length samples
          // are written. Example: length 160 writes 320 bytes.
          ByteBuffer buffer = ByteBuffer.allocate(limit << 1);
          buffer.order(ByteOrder.nativeOrder());
          for (int i = 0; i < limit; i++) {
            buffer.putShort(i << 1, shorts[i]);
          }
          debugOutputStream.write(buffer.array(), 0, length << 1);
          debugOutputStream.flush();
        }
        catch (IOException e) {
          LogUtils.error("DecoderThread", "e " + e);
        } 
      } 
      this.volumeMeter.measureVolume(shorts, length);
      // Both handlers see every frame, because both calls run before the check.
      boolean speechStateEnded = this.stateHandler.feed(shorts, length, audioFrame.isLast);
      boolean resultFinal = this.resultDispatcher.process(shorts, length, audioFrame.isLast, expectResultCount);
      if (speechStateEnded || resultFinal) {
        this.finished = true;
        break;
      } 
    } 
    if (debugOutputStream != null) {
      try {
        debugOutputStream.close();
      }
      catch (IOException e) {
        LogUtils.error("DecoderThread", "e " + e);
      } 
    }
    // Runs on every loop exit, including stop requests and invalid frames.
    this.engine.stopDecoding();
    release();
    this.idle = true;
    LogUtils.debug("DecoderThread", "exit thread ");
  }
  
  /**
   * Names files by local time to the second, so two sessions in the same second write to one file.
   */
  private static FileOutputStream openDebugStream() {
    FileOutputStream result = null;
    if (!LogUtils.isDebugEnabled()) {
      return result;
    } 
    try {
      String path = Environment.getExternalStorageDirectory() + File.separator + "easr_audio";
      File fparent = new File(path);
      if (!fparent.exists()) {
        fparent.mkdirs();
      }
      Date date = new Date();
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
      String time = format.format(date);
      File f = new File(fparent, time + ".pcm");
      if (!f.exists()) {
        f.createNewFile();
      }
      result = new FileOutputStream(f);
    }
    catch (FileNotFoundException e) {
      LogUtils.error("DecoderThread", "e " + e);
      result = null;
    }
    catch (IOException e) {
      LogUtils.error("DecoderThread", "e " + e);
      result = null;
    } 
    return result;
  }

  
  public final synchronized void enqueue(AudioFrame audioFrame) {
    this.pending.add(audioFrame);
    this.notify();
  }

  
  /**
   * notify wakes the loop so it sees the flag even when no frames arrive.
   */
  public final synchronized void requestStop(boolean stop) {
    LogUtils.debug("DecoderThread", "setStop " + stop);
    this.stopRequested = stop;
    this.notify();
  }

  
  public final boolean isIdle() {
    return this.idle;
  }

  
  public final boolean isFinished() {
    return this.finished;
  }
}
