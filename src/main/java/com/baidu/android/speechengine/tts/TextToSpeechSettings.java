/*
 * Settings screen that lists each ready voice from VoiceDataManager as a TtsVoicePreference under
 * the installed category. As the preferences' SelectionHost it keeps the currently checked
 * Checkable and the selected cap key. saveCapKey updates that key and persists it through
 * VoiceDataManager, and getCapKey returns the key loaded in onCreate or the one last saved.
 */
package com.baidu.android.speechengine.tts;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Checkable;

import com.baidu.android.speechengine.R;

import java.util.List;

public class TextToSpeechSettings extends PreferenceActivity implements
        TtsVoicePreference.SelectionHost{

    private PreferenceCategory installedCategory;
    private PreferenceCategory uninstalledCategory; 
    
    private String currentKey;
    private Checkable checkable;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.tts_engine_settings);
        installedCategory=(PreferenceCategory)findPreference("tts_engine_installed_preference");
        uninstalledCategory=(PreferenceCategory)findPreference("tts_engine_uninstalled_preference");
        // The uninstalled category is taken off the screen, so only ready voices appear.
        this.getPreferenceScreen().removePreference(uninstalledCategory);
        currentKey=VoiceDataManager.getInstance(getApplicationContext()).getSelectedCapKey();
        populateVoiceList();
    }  
    
    private void populateVoiceList(){
        List<VoiceInfo> voices= VoiceDataManager.getInstance(getApplicationContext()).getVoiceList();
        for(int i=0;i<voices.size();i++){
            VoiceInfo voice=voices.get(i);
            if(voice.ready){
                TtsVoicePreference pref=new TtsVoicePreference(this,voice);
                installedCategory.addPreference(pref);
            }
        }
    }
    
    /**
     * Builds a title from a gender label, a dash, then language and speaker; any gender other than
     * female or male gets the kid label. When speaker holds _ and lang holds /, both names are
     * shown with Chinese first, taking the Chinese name from whichever side lang lists as chinese.
     * For example, speaker xiaokun_x with lang chinese/english gives the female label, a dash,
     * then Chinese with the localized xiaokun and English with x. Otherwise lang chinese gets the
     * Chinese label and any other lang gets the English one.
     */
    public String getVoiceTitle(VoiceInfo voiceInfo){
        String title="";
        String genderInfo=voiceInfo.gender.equals("female")?getString(R.string.tts_female):voiceInfo.gender.equals("male")?getString(R.string.tts_male):getString(R.string.tts_kid);
        title=genderInfo+"-";
        String lang=null;
        if(voiceInfo.speaker.indexOf("_")!=-1&&voiceInfo.lang.indexOf("/")!=-1){
            String[] speakers=voiceInfo.speaker.split("_");
            String[] langs=voiceInfo.lang.split("/");
            if(langs[0].equals("chinese")){
                title=title+getString(R.string.tts_chn)+"("+localizeName(speakers[0])+"),"+getString(R.string.tts_eng)+"("+speakers[1]+")";
            }else {
                title=title+getString(R.string.tts_chn)+"("+localizeName(speakers[1])+"),"+getString(R.string.tts_eng)+"("+speakers[0]+")";
            }
        }else {
            if(voiceInfo.lang.equals("chinese")){
                lang=getString(R.string.tts_chn);
                title=title+lang+"("+localizeName(voiceInfo.speaker)+")";
            }else {
                lang=getString(R.string.tts_eng);
                title=title+lang+"("+voiceInfo.speaker+")";
            }
        }
        return title;
    }

    /**
     * Only xiaokun has a localized string; other names and null pass through unchanged.
     */
    private String localizeName(String originalName){
        if(originalName!=null) {
            if (originalName.equals("xiaokun")) {
                return getString(R.string.tts_xiaokun);
            }
        }
        return originalName;
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Log.i("TextToSpeechSettings","onPreferenceTreeClick----->"+preference.getKey());
        // Returning false leaves the click to the default handling.
        return false;
    }

    @Override
    public Checkable getCheckedButton() {
        return checkable;
    }

    @Override
    public String getCapKey() {
        if(Log.isLoggable("TextToSpeechSettings", Log.DEBUG)) Log.d("TextToSpeechSettings","getCurrentKey key"+currentKey);
        return currentKey;
    }

    @Override
    public void setCheckedButton(Checkable checkable) {
        this.checkable=checkable;
    }


    @Override
    public void saveCapKey(String key) {
        if(Log.isLoggable("TextToSpeechSettings", Log.DEBUG)) Log.d("TextToSpeechSettings","setCurrentKey key"+key);
        currentKey=key;
        VoiceDataManager.getInstance(getApplicationContext()).saveSelectedCapKey(currentKey);
    }
}
