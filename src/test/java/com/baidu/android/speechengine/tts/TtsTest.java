package com.baidu.android.speechengine.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import com.baidu.android.speechengine.R;
import com.baidu.android.speechengine.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The text-to-speech service and its screens. */
@RunWith(RobolectricTestRunner.class)
public class TtsTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    private static Activity check(ArrayList<String> voices) {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        intent.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, voices);
        return Robolectric.buildActivity(CheckVoiceData.class, intent).setup().get();
    }

    @Test
    public void voiceDataCheckPassesForTheSupportedVoicesOnly() {
        Activity all = check(null);
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(all).getResultCode());
        assertEquals(Arrays.asList("eng-USA", "zho-CHN"),
                shadowOf(all).getResultIntent().getStringArrayListExtra("availableVoices"));

        Activity french = check(new ArrayList<String>(Arrays.asList("fra-FRA")));
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, shadowOf(french).getResultCode());
    }

    private static String sample(String language) {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT).putExtra("language", language);
        Activity activity = Robolectric.buildActivity(GetSampleText.class, intent).setup().get();
        return shadowOf(activity).getResultIntent().getStringExtra("sampleText");
    }

    @Test
    public void sampleTextFollowsTheLanguage() {
        assertEquals(TestSupport.app().getString(R.string.tts_sample_eng), sample("eng"));
        assertEquals(TestSupport.app().getString(R.string.tts_sample_cn), sample("zho"));
    }

    @Test
    public void theServiceSpeaksChineseAndEnglishButSynthesisNeedsAnAuthorization() {
        BaiduTextToSpeechService service = Robolectric.buildService(BaiduTextToSpeechService.class).create().get();
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("zho", "CHN", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("fra", "FRA", ""));

        SynthesisRequest request = new SynthesisRequest("hello", new Bundle());
        ReflectionHelpers.callInstanceMethod(request, "setLanguage", ClassParameter.from(String.class, "eng"),
                ClassParameter.from(String.class, "USA"), ClassParameter.from(String.class, ""));
        final List<String> calls = new ArrayList<String>();
        SynthesisCallback callback = (SynthesisCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SynthesisCallback.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                });
        service.onSynthesizeText(request, callback);

        assertEquals(Arrays.asList("error", "done"), calls);
    }

    @Test
    public void theVoiceScreenListsNoVoiceWithoutAuthorizationAndSavesTheChosenOne() throws Exception {
        TextToSpeechSettings settings = Robolectric.buildActivity(TextToSpeechSettings.class).setup().get();
        PreferenceCategory installed = (PreferenceCategory) settings.findPreference("tts_engine_installed_preference");
        assertEquals(0, installed.getPreferenceCount());

        for (String name : new String[] { "libWangJing.n6.voclib.so", "libLetter_WangJing.n6.voclib.so" }) {
            File file = new File(VoiceDataManager.DATA_DIR, name);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        settings.saveCapKey("tts.local.wangjing.n6");

        assertEquals("tts.local.wangjing.n6", VoiceDataManager.getInstance(TestSupport.app()).getSelectedCapKey());
    }
}
