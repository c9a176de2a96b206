package com.baidu.android.speechengine.online;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.baidu.android.asr.audio.RecorderAudioSource;
import com.baidu.android.recognition.RecognitionListener2;
import com.baidu.android.recognition.RecognitionResult;
import com.baidu.android.recognition.SpeechRecognizer2;
import com.baidu.android.slot.SlotSource;
import com.baidu.android.slot.SlotSources;
import com.baidu.android.speechengine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline engine: SpeechRecognizer2 over the grammar slot sources, with the microphone as its
 * audio.
 */
public class OfflineRecognizer implements RecognizerEngine {

    private static final String TAG = "OfflineRecognizer";

    private Context context;
    private SpeechRecognizer2 recognizer;

    @Override
    public void init(Context context) {
        this.context = context;
        List<SlotSource> sources = new ArrayList<SlotSource>();
        sources.add(SlotSources.createIndexSource());
        // A source whose permission is not granted is left out.
        for (int kind = 0; kind < 5; kind++) {
            try {
                sources.add(createSource(context, kind));
            } catch (SecurityException e) {
                Log.w(TAG, e.getMessage());
            }
        }
        recognizer = new SpeechRecognizer2(context, sources);
    }

    private static SlotSource createSource(Context context, int kind) {
        switch (kind) {
            case 0:
                return SlotSources.createContactSource(context, true);
            case 1:
                return SlotSources.createSongSource(context, true);
            case 2:
                return SlotSources.createAppNameSource(context, true);
            case 3:
                return SlotSources.createArtistSource(context, true);
            default:
                return SlotSources.createAlbumSource(context, true);
        }
    }

    @Override
    public void startListening(Intent recognizerIntent, RecognitionService.Callback callback) {
        Bundle params = recognizerIntent.getExtras() == null ? new Bundle()
                : new Bundle(recognizerIntent.getExtras());
        if (params.getString(RecognizerIntent.EXTRA_LANGUAGE) == null) {
            params.putString(RecognizerIntent.EXTRA_LANGUAGE, PreferenceManager
                    .getDefaultSharedPreferences(context).getString(context.getString(R.string.sp_language), null));
        }
        if (params.getIntArray("scenario") == null) {
            params.putIntArray("scenario", new int[] { 0 });
        }
        recognizer.startListening(new RecorderAudioSource(), new CallbackListener(callback), params);
    }

    @Override
    public void stopListening() {
        recognizer.stopListening();
    }

    @Override
    public void cancel() {
        recognizer.cancel();
    }

    private static Bundle toBundle(List<RecognitionResult> results, boolean withScores) {
        ArrayList<String> texts = new ArrayList<String>();
        float[] scores = new float[results.size()];
        for (int i = 0; i < results.size(); i++) {
            texts.add(results.get(i).transcript);
            scores[i] = results.get(i).confidence;
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
        if (withScores) {
            bundle.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, scores);
        }
        return bundle;
    }

    /**
     * Maps each call by what CallbackDispatchThread sends with it: 100 (decoding started) arrives as
     * onResults, 101 (speech began) as onReady, and the final results as onCandidates.
     */
    private static class CallbackListener implements RecognitionListener2 {

        private final RecognitionService.Callback callback;

        CallbackListener(RecognitionService.Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onResults(Bundle results) {
            try {
                callback.readyForSpeech(new Bundle());
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void onReady() {
            try {
                callback.beginningOfSpeech();
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void onProgress(int level) {
            try {
                callback.rmsChanged(level);
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void onEnd() {
            try {
                callback.endOfSpeech();
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void onCandidates(List<RecognitionResult> candidates) {
            try {
                callback.results(toBundle(candidates, true));
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void onPartialResults(List<RecognitionResult> results) {
            try {
                callback.partialResults(toBundle(results, false));
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void onError(int errorType) {
            try {
                callback.error(errorType);
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }
    }
}
