package com.baidu.android.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.baidu.android.asr.audio.AudioSource;
import com.baidu.android.common.util.SpeechUtils;
import com.baidu.android.slot.SlotSource;
import com.baidu.android.speechengine.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The offline recognizer's API and its result rules. */
@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {

    private final LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
    private final RecognitionListener2 listener = new RecognitionListener2() {
        public void onReady() { heard.add("begin"); }
        public void onProgress(int level) { }
        public void onResults(Bundle results) { heard.add("ready"); }
        public void onPartialResults(List<RecognitionResult> results) { heard.add(results); }
        public void onEnd() { heard.add("end"); }
        public void onCandidates(List<RecognitionResult> candidates) { heard.add(candidates); }
        public void onError(int errorType) { heard.add(errorType); }
    };
    private SpeechRecognizer2 recognizer;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        recognizer = new SpeechRecognizer2(TestSupport.app(), Collections.<SlotSource>emptyList());
    }

    @After
    public void tearDown() {
        recognizer.destroy();
    }

    private Object next() throws InterruptedException {
        Object event = heard.poll(10, TimeUnit.SECONDS);
        assertTrue("nothing heard", event != null);
        return event;
    }

    @Test
    public void statusIsTheLicenceCheck() {
        assertEquals(2, SpeechRecognizer2.getStatus(TestSupport.app()));

        SpeechUtils.saveLicenseData(TestSupport.app(), new byte[] { 1, 2, 3 }, 3);

        assertEquals(1, SpeechRecognizer2.getStatus(TestSupport.app()));
    }

    @Test
    public void startListeningRejectsBadArguments() throws Exception {
        Bundle params = new Bundle();
        params.putIntArray("scenario", new int[] { 0 });
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        AudioSource held = new AudioSource() {
            public void start() {
                started.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
            public void stop() { }
        };

        recognizer.startListening(null, listener, params);
        assertEquals(1, next());
        recognizer.startListening(held, listener, new Bundle());
        assertEquals(2, next());

        recognizer.startListening(held, listener, params);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        recognizer.startListening(held, listener, params);
        assertEquals(4, next());
        release.countDown();
        assertEquals(7, next());
    }

    private RecognizerImpl.ResultHandler resultHandler(boolean calculator) {
        RecognizerImpl impl = ReflectionHelpers.getField(recognizer, "impl");
        Bundle params = new Bundle();
        params.putBoolean("is_voice_calculator", calculator);
        ReflectionHelpers.setField(impl, "params", params);
        return impl.new ResultHandler(listener);
    }

    private static Bundle batch(float firstScore, String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("results_recognition", new ArrayList<String>(Arrays.asList(texts)));
        float[] scores = new float[texts.length];
        scores[0] = firstScore;
        bundle.putFloatArray("confidence_scores", scores);
        return bundle;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void finalResultsKeepScoredEntriesWithSil() throws Exception {
        resultHandler(false).onResults(batch(1.5f, "85 hello,world sil hello world", "90 no marker", "x sil unscored"));

        List<RecognitionResult> results = (List<RecognitionResult>) next();
        assertEquals(1, results.size());
        assertEquals("hello world", results.get(0).transcript);
        assertEquals(85, results.get(0).score);
        assertEquals(Arrays.asList("hello", "world"), results.get(0).words);
        assertEquals(1.5f, results.get(0).confidence, 0f);
    }

    @Test
    public void aLowFirstConfidenceRejectsAFinalBatchUnlessCalculating() throws Exception {
        resultHandler(false).onResults(batch(0.8f, "85 a sil a"));
        assertEquals(6, next());

        resultHandler(true).onResults(batch(0.8f, "85 a sil a"));
        assertEquals(1, ((List<?>) next()).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void partialResultsNeedATranscriptAndClampTheScore() throws Exception {
        resultHandler(false).onPartialResults(batch(0.1f, "-5 sil hi", "7 sil  ", "3 sil basil leaves"));

        List<RecognitionResult> results = (List<RecognitionResult>) next();
        assertEquals(2, results.size());
        assertEquals("hi", results.get(0).transcript);
        assertEquals(-1, results.get(0).score);
        assertEquals("basil leaves", results.get(1).transcript);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void partialResultsNeedNoConfidenceScores() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("results_recognition", new ArrayList<String>(Arrays.asList("5 sil hi")));

        resultHandler(false).onPartialResults(bundle);

        assertEquals("hi", ((List<RecognitionResult>) next()).get(0).transcript);
    }

    @Test
    public void errorsAfterDestroyAreDropped() {
        RecognizerImpl impl = ReflectionHelpers.getField(recognizer, "impl");
        RecognizerImpl.StateHandler state = impl.new StateHandler(listener);
        RecognizerImpl.EventHandler events = impl.new EventHandler(listener);
        recognizer.destroy();

        state.onError(5);
        events.onError(5);

        assertTrue(heard.isEmpty());
    }
}
