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

import com.baidu.android.asr.audio.AudioSource;
import com.baidu.android.asr.audio.RecorderAudioSource;
import com.baidu.android.asr.dispatch.VolumeMeter;
import com.baidu.android.common.util.CommonParam;
import com.baidu.android.common.util.SpeechUtils;
import com.baidu.android.speechengine.DebugConfig;
import com.baidu.android.speechengine.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The online engine: records the whole utterance (8 kHz, 16-bit, mono PCM), then sends it in one
 * POST to the recognition server, whose reply is {"errno":0,"data":["candidate", ...]}.
 */
public class OnlineEngine implements RecognizerEngine {

    private static final String TAG = "OnlineEngine";

    private final String serverUrl = "http://asr.example/udata/recognize";

    private Context context;
    private Session session;

    @Override
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public synchronized void startListening(Intent recognizerIntent, RecognitionService.Callback callback) {
        String language = recognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
        if (language == null) {
            language = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.sp_language), null);
        }
        Session next = new Session(callback, language);
        // Recording starts here, so that stopListening and cancel always find it running.
        try {
            next.audioSource.start();
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
            next.send(SpeechRecognizer.ERROR_AUDIO);
            return;
        }
        session = next;
        new Thread(next, TAG).start();
    }

    @Override
    public synchronized void stopListening() {
        if (session != null) {
            session.stopRecording();
        }
    }

    @Override
    public synchronized void cancel() {
        if (session != null) {
            session.cancelled = true;
            session.stopRecording();
            session = null;
        }
    }

    private String buildUrl(String language) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("cuid", CommonParam.getCUID(context)));
        params.add(new BasicNameValuePair("lan", language));
        return DebugConfig.getProperty("easr.asr.url", serverUrl) + "?" + URLEncodedUtils.format(params, HTTP.UTF_8);
    }

    /**
     * One utterance. After cancel no callback reaches the caller.
     */
    private class Session implements Runnable {

        private final RecognitionService.Callback callback;
        private final String language;
        private final AudioSource audioSource = new RecorderAudioSource();
        private volatile boolean cancelled = false;

        Session(RecognitionService.Callback callback, String language) {
            this.callback = callback;
            this.language = language;
        }

        /**
         * Once the utterance is over the recorder is released, and stopping it again does nothing.
         */
        void stopRecording() {
            try {
                audioSource.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void run() {
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            InputStream in = audioSource.getInputStream();
            try {
                if (!cancelled) {
                    callback.readyForSpeech(new Bundle());
                }
                VolumeMeter meter = new VolumeMeter(null);
                byte[] buffer = new byte[1024];
                int n;
                // The stream ends once stopListening or cancel has stopped the recorder.
                while ((n = in.read(buffer)) >= 0) {
                    if (n > 0 && !cancelled) {
                        audio.write(buffer, 0, n);
                        short[] samples = SpeechUtils.bytesToShorts(buffer, n);
                        callback.rmsChanged(meter.measureVolume(samples, samples.length));
                    }
                }
                in.close();
                if (!cancelled) {
                    callback.endOfSpeech();
                    recognize(audio.toByteArray());
                }
            } catch (IOException e) {
                Log.w(TAG, e);
                send(SpeechRecognizer.ERROR_AUDIO);
                try {
                    in.close();
                } catch (IOException closeError) {
                    Log.w(TAG, closeError);
                }
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

        private void send(int error) {
            try {
                if (!cancelled) {
                    callback.error(error);
                }
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

        /**
         * Sends the utterance and hands the candidates, or the error, to the caller.
         */
        private void recognize(byte[] pcm) throws RemoteException {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postMethod = new HttpPost(buildUrl(language));
            postMethod.setEntity(new ByteArrayEntity(pcm));
            String responseStr = null;
            try {
                HttpResponse response = httpClient.execute(postMethod);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    responseStr = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                }
            } catch (IOException e) {
                Log.w(TAG, e);
                send(SpeechRecognizer.ERROR_NETWORK);
                return;
            }
            ArrayList<String> candidates = new ArrayList<String>();
            try {
                JSONObject json = new JSONObject(responseStr == null ? "" : responseStr);
                if (json.getInt("errno") != 0) {
                    send(SpeechRecognizer.ERROR_SERVER);
                    return;
                }
                JSONArray data = json.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    candidates.add(data.getString(i));
                }
            } catch (JSONException e) {
                Log.w(TAG, e);
                send(SpeechRecognizer.ERROR_SERVER);
                return;
            }
            if (candidates.isEmpty()) {
                send(SpeechRecognizer.ERROR_NO_MATCH);
            } else if (!cancelled) {
                Bundle results = new Bundle();
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, candidates);
                callback.results(results);
            }
        }
    }
}
