package com.baidu.android.recognition;

import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.baidu.android.asr.audio.AudioSource;
import com.baidu.android.asr.cache.UsageReporter;
import com.baidu.android.asr.dispatch.CallbackDispatchThread;
import com.baidu.android.asr.dispatch.CancelChecker;
import com.baidu.android.asr.dispatch.ErrorListener;
import com.baidu.android.asr.dispatch.EventListener;
import com.baidu.android.asr.dispatch.LocalSpeechRecognitionCore;
import com.baidu.android.asr.dispatch.Message2;
import com.baidu.android.asr.dispatch.ReadAudioDataThread;
import com.baidu.android.asr.dispatch.ResourceManager;
import com.baidu.android.asr.dispatch.ResultListener;
import com.baidu.android.asr.dispatch.StateListener;
import com.baidu.android.asr.log.LogUtils;
import com.baidu.android.slot.SlotSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one recognition at a time. startListening hands a ReadAudioDataThread to the executor, and
 * handler callbacks are queued as messages on the dispatcher thread. The listening flag is guarded
 * by this object's monitor; handlers clear it after final results or errors.
 */
public final class RecognizerImpl
{
  private boolean listening = false;
  private Bundle params;
  private ResourceManager resourceManager;
  private LocalSpeechRecognitionCore engine;
  private ReadAudioDataThread currentTask;
  private ThreadPoolExecutor executor;
  private CallbackDispatchThread dispatcher;
  private UsageReporter statsReporter;
  /**
   * Forwards errors as message 102 with the code unchanged. Once destroy has cleared the
   * dispatcher, they are dropped silently.
   */
  public final class ErrorHandler
    implements ErrorListener
  {
    private RecognitionListener2 listener;
    private CancelChecker stopCheck;
    private RecognizerImpl outer;
    public ErrorHandler(RecognitionListener2 listener)
    {
      this.outer = RecognizerImpl.this;
      this.listener = listener;
    }
    @Override
    public final void onError(int error) {
      if (this.outer.dispatcher != null) {
        this.outer.dispatcher.enqueue(new Message2(102, error, this.stopCheck, this.listener));
      }
    }
    public final void setStopCheck(CancelChecker checker) {
      this.stopCheck = checker;
    }
  }
  public final class ResultHandler
    implements ResultListener
  {
    private CancelChecker stopCheck;
    private RecognitionListener2 listener;
    private RecognizerImpl outer;
    public ResultHandler(RecognitionListener2 listener)
    {
        outer = RecognizerImpl.this;
        this.listener = listener;
    }
    /**
     * Each results_recognition entry looks like "<score> <w1,w2> sil <transcript>". Entries
     * without the word "sil" are skipped. confidence comes from confidence_scores at the same
     * index, and stays 0 when that array is missing or shorter than the text list.
     */
    private List<RecognitionResult> parseResults(Bundle bundle, boolean isFinal) {
        List<RecognitionResult> results = new ArrayList<>();
        if (bundle != null) {
            float[] scores = bundle.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
            // A final batch is rejected as a whole when its first confidence is below 1.0, unless
            // voice-calculator mode is on. Partial batches are never filtered here. Example: final
            // scores {0.8, ...} give an empty list.
            if (outer.params.getBoolean("is_voice_calculator", false) || !isFinal || scores == null || scores.length <= 0 || !(scores[0] < 1.0f)) {
                ArrayList<String> texts = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (texts != null) {
                    int i = 0;
                    while (i < texts.size()) {
                        String text = texts.get(i);
                        LogUtils.debug("RecognizerImpl", "parsing: " + text);
                        if (text != null) {
                            // Example: "85 hello,world sil hello world" gives score 85, words
                            // [hello, world] and transcript "hello world".
                            String[] sections = text.split("\\bsil\\b");
                            if (sections.length > 1) {
                                RecognitionResult r = new RecognitionResult();
                                if (scores != null && i < scores.length) {
                                    r.confidence = scores[i];
                                }
                                String candidateSection = sections[0].trim();
                                parseCandidate(candidateSection, r);
                                parseTranscript(sections, 1, r);
                                // A final result needs a parsed score of 0 or more. A partial
                                // result only needs a transcript, and any score below -1 is
                                // clamped to -1.
                                if (isFinal) {
                                    if (r.score >= 0) {
                                        results.add(r);
                                    }
                                } else if (!TextUtils.isEmpty(r.transcript)) {
                                    if (r.score < -1) {
                                        r.score = -1;
                                    }
                                    results.add(r);
                                }
                            }
                        }
                        i++;
                    }
                }
            } else {
                LogUtils.debug("RecognizerImpl", "parse scores[0]: " + scores[0]);
            }
        }
        return results;
    }
    /**
     * Only the first two space-separated tokens count: an integer score, then comma-separated
     * words. An unparsable score leaves score at -1. words stays null when no non-blank word
     * remains.
     */
    private static void parseCandidate(String candidateText, RecognitionResult result) {
        String[] parts = candidateText.split(" ");
        if (parts.length == 1) {
            try {
                result.score = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                LogUtils.error("RecognizerImpl", "e " + e);
            }
        } else if (parts.length >= 2) {
            try {
                result.score = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                LogUtils.error("RecognizerImpl", "e " + e);
            }
            String[] words = parts[1].split(",");
            List<String> wordList = new ArrayList<>();
            for (String word : words) {
                word = word.trim();
                if (!TextUtils.isEmpty(word)) {
                    wordList.add(word);
                }
            }
            if (wordList.size() > 0) {
                result.words = wordList;
            }
        }
    }
    /**
     * Later non-blank sections overwrite earlier ones, so the transcript is the last non-blank
     * section. It stays null if every section is blank.
     */
    private static void parseTranscript(String[] sections, int startIndex, RecognitionResult result) {
        for (int i = startIndex; i < sections.length; i++) {
            String section = sections[i].trim();
            if (!TextUtils.isEmpty(section)) {
                result.transcript = section;
            }
        }
    }
    /**
     * Sends message 105 with the parsed list, or message 106 with error 6 when nothing survived
     * parsing. Either way listening is cleared and the session ends.
     */
    @Override
    public final void onResults(Bundle results) {
      if (this.outer.dispatcher != null) {
        List<RecognitionResult> parsed = this.parseResults(results, true);
        if (parsed.size() > 0) {
          this.outer.dispatcher.enqueue(new Message2(105, parsed, this.stopCheck, this.listener));
          // Stats use the top result. score / 100 is integer division: 85 gives 0 and 250 gives 2.
          this.outer.statsReporter.record(System.currentTimeMillis(), 0, parsed.get(0).score / 100, parsed.get(0).score, parsed.get(0).transcript);
        }
        else {
          this.outer.dispatcher.enqueue(new Message2(106, 6, this.stopCheck, this.listener));
          this.outer.statsReporter.record(System.currentTimeMillis(), 6, 0, 0, "");
        }
      }
      
      // Locks the recognizer so the change is seen by startListening, which holds the same lock.
      synchronized (this.outer) {
        this.outer.listening = false;
      }
    }
    public final void setStopCheck(CancelChecker checker) {
      this.stopCheck = checker;
    }
    /**
     * An empty partial list is not forwarded, and listening stays set.
     */
    @Override
    public final void onPartialResults(Bundle results) {
      if (this.outer.dispatcher != null) {
        List<RecognitionResult> parsed = this.parseResults(results, false);
        if (parsed.size() > 0) {
          this.outer.dispatcher.enqueue(new Message2(104, parsed, this.stopCheck, this.listener));
        }
      }
    }
  }
  /**
   * onStart is sent as message 100. Errors go out as message 106 with the engine's code, and they
   * end the session.
   */
  public final class StateHandler implements StateListener {
    private CancelChecker stopCheck;
    private RecognitionListener2 listener;
    private RecognizerImpl outer;
    public StateHandler(RecognitionListener2 listener) {
      this.outer = RecognizerImpl.this;
      this.listener = listener;
    }
    @Override
    public final void onStart() {
      if (this.outer.dispatcher != null) {
        this.outer.dispatcher.enqueue(new Message2(100, this.stopCheck, this.listener));
      }
    }
    @Override
    public final void onError(int error) {
      if (this.outer.dispatcher != null) {
        this.outer.dispatcher.enqueue(new Message2(106, error, this.stopCheck, this.listener));
        this.outer.statsReporter.record(System.currentTimeMillis(), error, 0, 0, "");
      }
      
      synchronized (this.outer) {
        this.outer.listening = false;
      }
    }
    public final void setStopCheck(CancelChecker checker) {
      this.stopCheck = checker;
    }
  }
  /**
   * Begin and end become messages 101 and 103. Any error here is reported as code 3, whatever code
   * came in.
   */
  public final class EventHandler implements EventListener {
    private CancelChecker stopCheck;
    private RecognitionListener2 listener;

    private RecognizerImpl outer;
    public EventHandler(RecognitionListener2 listener) {
      this.outer = RecognizerImpl.this;
      this.listener = listener;
    }

    @Override
    public final void onBegin() {
      if (this.outer.dispatcher != null) {
        this.outer.dispatcher.enqueue(new Message2(101, this.stopCheck, this.listener));
      }
    }

    @Override
    public final void onError(int error) {
      if (this.outer.dispatcher != null) {
        this.outer.dispatcher.enqueue(new Message2(106, 3, this.stopCheck, this.listener));
        this.outer.statsReporter.record(System.currentTimeMillis(), 3, 0, 0, "");
      }
      synchronized (this.outer) {
        this.outer.listening = false;
      }
    }

    public final void setStopCheck(CancelChecker checker) {
      this.stopCheck = checker;
    }

    @Override
    public final void onEnd() {
      if (this.outer.dispatcher != null) {
        this.outer.dispatcher.enqueue(new Message2(103, this.stopCheck, this.listener));
      } 
    }
  }
  
  /**
   * Starts the dispatcher thread and the executor right away, so every instance needs destroy to
   * release them. Because the queue is unbounded, the pool never grows beyond its 2 core threads.
   */
  public RecognizerImpl(Context context, List<SlotSource> slotSource) {
    this.resourceManager = new ResourceManager();
    this.resourceManager.setItems(slotSource);
    this.engine = new LocalSpeechRecognitionCore(context);
    this.engine.setResourceManager(this.resourceManager);
    this.dispatcher = new CallbackDispatchThread();
    this.dispatcher.start();
    this.executor = new ThreadPoolExecutor(2, 4, 1500, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    this.statsReporter = new UsageReporter(context);
    this.statsReporter.init();
  }
  /**
   * Asks the task to stop reading but does not wait for it to finish, unlike cancel.
   */
  public final synchronized void stopListening() {
    LogUtils.debug("RecognizerImpl", "stopListening");
    if (this.currentTask != null) {
      this.currentTask.stopListening();
      this.currentTask = null;
    }
    listening = false;
  }
  /**
   * The order of checks decides the error code. A null audio source gives 1; a missing engine,
   * params or scenario array gives 2; an active session gives 4. Nothing starts in these cases.
   */
  public final synchronized void startListening(AudioSource audioSource, RecognitionListener2 listener, Bundle params) {
    LogUtils.debug("RecognizerImpl", "startListening");
    if (audioSource == null) {
      if (listener != null) {
        listener.onError(1);
      }
    }
    else if (this.engine == null || params == null) {
      if (listener != null) {
        listener.onError(2);
      }
    }
    else {
      int[] scenarios = params.getIntArray("scenario");
      if (scenarios == null || scenarios.length == 0) {
        if (listener != null) {
          listener.onError(2);
        }
      
      }
      else if (this.listening) {
          
          if (listener != null) {
            listener.onError(4);
          }
        }
        else {
          // Kept so the result parser can read is_voice_calculator while the session runs.
          this.params = params;
          ErrorHandler errorHandler = new ErrorHandler(listener);
          StateHandler stateHandler = new StateHandler(listener);
          EventHandler eventHandler = new EventHandler(listener);
          ResultHandler resultHandler = new ResultHandler(listener);
          
            
          this.currentTask = new ReadAudioDataThread(this.executor, audioSource, this.engine, 
                                                           params, errorHandler, stateHandler, eventHandler, resultHandler);
          // The task must exist before it can serve as each handler's stop check. All four are
          // wired before execute below.
          errorHandler.setStopCheck(this.currentTask);
          stateHandler.setStopCheck(this.currentTask);
          eventHandler.setStopCheck(this.currentTask);
          resultHandler.setStopCheck(this.currentTask);
          this.executor.execute(this.currentTask);
          listening = true;
        }
    }
  }
  /**
   * Blocks until the task reports cancelled, polling every 50 ms. wait releases this lock
   * meanwhile, so handlers can still take it to clear listening. An interrupt is logged and the
   * loop keeps waiting.
   */
  public final synchronized void cancel() {
    LogUtils.debug("RecognizerImpl", "cancel");
    if (this.currentTask != null) {
      this.currentTask.setStop(true);
      while (!this.currentTask.isCancelled()) {
        try {
          this.wait(50);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      } 
      this.currentTask = null;
      LogUtils.debug("RecognizerImpl", "finish cancel");
    } 
    this.listening = false;
  }
  /**
   * Stops the task as cancel does, then releases everything it owns. Fields are nulled, so a
   * second call only resets listening.
   */
  public final synchronized void destroy() {
    LogUtils.debug("RecognizerImpl", "destroy");
    if (this.currentTask != null) {
      this.currentTask.setStop(true);
      while (!this.currentTask.isCancelled()) {
        try {
          this.wait(50);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      } 
      this.currentTask = null;
    } 
    if (this.dispatcher != null) {
      this.dispatcher.requestQuit(true);
      this.dispatcher = null;
    } 
    if (this.engine != null) {
      this.engine.destroy();
      this.engine = null;
    } 
    if (this.resourceManager != null) {
      this.resourceManager.unregister();
      this.resourceManager = null;
    } 
    if (this.executor != null) {
      this.executor.shutdown();
      this.executor = null;
    } 
    if (this.statsReporter != null) {
      this.statsReporter.release();
      this.statsReporter = null;
    } 
    this.listening = false;
  }
  
}
