/*
 * Activity that returns a sample sentence for the ISO3 language in the language extra. English and
 * Chinese get their string resources, while any other value or no extra gets Hello world. The
 * result code is always LANG_AVAILABLE.
 */
package com.baidu.android.speechengine.tts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.baidu.android.speechengine.R;

import java.util.Locale;

public class GetSampleText extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int result = TextToSpeech.LANG_AVAILABLE;
        String locale = getIntent().getStringExtra("language");
        String text = "Hello world";
        if(locale!=null) {
            if (Locale.US.getISO3Language().equals(locale)) {
                text=getString(R.string.tts_sample_eng);
            } else if (Locale.SIMPLIFIED_CHINESE.getISO3Language().equals(locale)) {
                text=getString(R.string.tts_sample_cn);
            }
        }
        Intent returnData = new Intent();
        returnData.putExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT, text);
        setResult(result, returnData);
        finish();
    }
}
