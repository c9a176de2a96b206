/*
 * Android text-to-speech engine service that supports Chinese (China) and English (US), remembers
 * the last loaded language and hands each request to HciCloudTextSynthesizer. The synchronized
 * onSynthesizeText handles one request at a time, setting rate, pitch and the voice resource path
 * for the current language before calling synthesize. Engine output comes back through
 * SynthesisCallbackForwarder, which relays format, audio, finish and stop events to the current
 * request's framework callback. onStop marks the service stopped and cancels the engine, so later
 * audio is reported as an error.
 */
package com.baidu.android.speechengine.tts;

import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.util.Log;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BaiduTextToSpeechService extends TextToSpeechService {
    private HciCloudTextSynthesizer engine;

    private SynthesisCallbackForwarder listener;


    /**
     * Holds the ISO3 language, the ISO3 country and an empty variant; the array is replaced whole
     * and never changed in place, so a volatile read sees a complete value.
     */
    private volatile String[] currentLanguage = null;

    /**
     * Set by onStop, cleared at the start of each request and read on the audio path.
     */
    private volatile boolean stopped = false;

    private volatile boolean synthesizing = false;

    private volatile boolean synthesisBlocked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        listener = new SynthesisCallbackForwarder();
        engine=new HciCloudTextSynthesizer(getApplicationContext());
        engine.setCallback(listener);
        onLoadLanguage(Locale.SIMPLIFIED_CHINESE.getISO3Language(),Locale.SIMPLIFIED_CHINESE.getISO3Country(),"");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        engine.clearCallback();
    }

    @Override
    protected String[] onGetLanguage() {
        return currentLanguage;
    }

    @Override
    protected int onIsLanguageAvailable(String lang, String country,
                                        String variant) {
        if(Log.isLoggable("BdTTSService", Log.DEBUG)) Log.d("BdTTSService", "onIsLanguageAvailable lang " + lang + ", country "
                + country + ", variant " + variant);
        if (Locale.SIMPLIFIED_CHINESE.getISO3Language().equals(lang)
                || Locale.US.getISO3Language().equals(lang)) {
            // && binds tighter than ||, so this reads as (zho and CHN) or (eng and USA).
            if (Locale.SIMPLIFIED_CHINESE.getISO3Language().equals(lang)
                    && Locale.SIMPLIFIED_CHINESE.getISO3Country().equals(country)
                    || Locale.US.getISO3Language().equals(lang)
                    && Locale.US.getISO3Country().equals(country)) {
                return TextToSpeech.LANG_COUNTRY_AVAILABLE;
            }
            return TextToSpeech.LANG_AVAILABLE;
        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Override
    protected synchronized int onLoadLanguage(String lang, String country,
                                              String variant) {
        int result = onIsLanguageAvailable(lang, country, variant);
        if (result != TextToSpeech.LANG_NOT_SUPPORTED) {
            if (currentLanguage == null || !currentLanguage[0].equals(lang) || !currentLanguage[1].equals(country)) {
                currentLanguage = new String[]{lang, country, ""};
            }
        }
        return result;
    }

    @Override
    protected void onStop() {
        if(Log.isLoggable("BdTTSService", Log.DEBUG)) Log.d("BdTTSService", " onStop");
        stopped = true;
        engine.cancel();
    }

    @Override
    protected synchronized void onSynthesizeText(SynthesisRequest request,
                                                 SynthesisCallback callback) {
        if (synthesisBlocked) {
            callback.error();
            callback.done();
        } else {
            int result = onLoadLanguage(request.getLanguage(), request.getCountry(),
                    request.getVariant());
            if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                callback.error();
                callback.done();
            } else {
                if(Log.isLoggable("BdTTSService", Log.DEBUG)) Log.d("BdTTSService", "start to synthesize text: " + request.getText() + ", speech rate "
                        + request.getSpeechRate() + ", pitch " + request.getPitch());
                synthesizing = true;
                // Cleared for each request so that an earlier onStop does not fail this one.
                stopped = false;
                engine.setSpeed(request.getSpeechRate());
                engine.setPitch(request.getPitch());
                engine.setResourcePath(null, VoiceDataManager.getInstance(getApplicationContext()).getVoicePath(currentLanguage));
                // Pointed at this request's callback before synthesize, so engine events reach the
                // right request.
                listener.setCallback(callback);
                engine.synthesize(request.getText());
                synthesizing = false;
            }
        }
    }

    /**
     * Adapts the engine's SynthCallback to the framework SynthesisCallback; events are dropped
     * while no callback is set.
     */
    private class SynthesisCallbackForwarder implements SynthCallback{
        public void setCallback(SynthesisCallback callback) {
            this.callback = callback;
        }

        private SynthesisCallback callback;

        @Override
        public void onAudioFormat(int sampleRateInHz, int audioFormat, int channelCount) {
            if (callback != null) {
                if(Log.isLoggable("BdTTSService", Log.DEBUG)) Log.d("BdTTSService", "start sampleRateInHz " + sampleRateInHz
                        + ", audioFormat " + audioFormat + ", channelCount " + channelCount);
                callback.start(sampleRateInHz, audioFormat, channelCount);
            }
        }

        @Override
        public void onAudioData(byte[] data, int length) {
            if (callback != null) {
                // After onStop, audio is not forwarded and the request is marked as failed.
                if (stopped) {
                    callback.error();
                } else {
                    // pass the audio on in chunks no larger than the callback's buffer
                    int maxBufferSize = callback.getMaxBufferSize();
                    int copylen = 0;
                    int offset = 0;
                    // For example, 10000 bytes with a 4096-byte limit go out as 4096, 4096 and
                    // 1808.
                    while (offset < length) {
                        copylen = Math.min(maxBufferSize, length
                                - offset);
                        callback.audioAvailable(data, offset, copylen);
                        offset += copylen;
                    }
                }
            }
        }

        @Override
        public void onFinish() {
            if (callback != null) {
                if(Log.isLoggable("BdTTSService", Log.DEBUG)) Log.d("BdTTSService", " done ");
                callback.done();
            }
        }

        @Override
        public void onStop() {
            if (callback != null) {
                if(Log.isLoggable("BdTTSService", Log.DEBUG)) Log.d("BdTTSService", " error ");
                callback.error();
                callback.done();
            }
        }

    }

}
