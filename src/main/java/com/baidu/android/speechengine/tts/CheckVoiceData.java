/*
 * Activity that answers the framework's voice data check. It reads the voices requested in
 * EXTRA_CHECK_VOICE_DATA_FOR, falls back to every supported voice when none are given, and sorts
 * the supported ones into available and unavailable lists. It returns both lists with a result
 * code and finishes at once.
 */
package com.baidu.android.speechengine.tts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CheckVoiceData extends Activity {
    /**
     * Each voice is ISO3 language, a dash, then ISO3 country, such as eng-USA; requests must match
     * these strings exactly.
     */
    private static final String[] SUPPORTED_VOICES = { Locale.US.getISO3Language()+"-"+"USA", Locale.SIMPLIFIED_CHINESE.getISO3Language()+"-"+"CHN" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> requestedVoices = getRequestedVoices(getIntent());
        int returnCode = 0;
        ArrayList<String> available = new ArrayList<String>();
        ArrayList<String> unavailable = new ArrayList<String>();
        if (requestedVoices.isEmpty()) {
            requestedVoices = Arrays.asList(CheckVoiceData.SUPPORTED_VOICES);
        }
        // Unsupported voices go into neither list.
        for (String voice : requestedVoices) {
            if (isSupportedVoice(voice)) {
                if (isVoiceAvailable(voice)) {
                    available.add(voice);
                } else {
                    unavailable.add(voice);
                }
            }
        }
        // calculate the return code
        if(!requestedVoices.isEmpty() && available.isEmpty()) {
            returnCode = TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL;
        } else if(!unavailable.isEmpty()) {
            returnCode = TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA;
        } else {
            returnCode = TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;
        }
        Intent returnData = new Intent();
        returnData.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, available);
        returnData.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES, unavailable);
        setResult(returnCode, returnData);
        finish();
    }

    /**
     * A missing extra gives an empty list, and null or empty entries are dropped.
     */
    private List<String> getRequestedVoices(Intent intent) {
        ArrayList<String> requestedVoices = intent.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR);
        ArrayList<String> result = new ArrayList<String>();
        if(requestedVoices != null) {
            for(String voice : requestedVoices) {
                if(!TextUtils.isEmpty(voice)) {
                    result.add(voice);
                }
            }
        }
        return result;
    }

    private boolean isSupportedVoice(String lang){
        boolean ret=false;
        for(String voice:SUPPORTED_VOICES){
            if(voice.equals(lang)){
                ret=true;
                break;
            }
        }
        return ret;
    }

    /**
     * Reports every voice as present, so each supported voice is listed as available.
     */
    private boolean isVoiceAvailable(String lang){
        return true;
    }
}
