/*
 * Lists the voices the HciCloud SDK reports and tracks which one the user selected, stored under
 * tts_cap_key in the default SharedPreferences. A voice is ready when its cap key is a default key
 * or when all its library files exist in DATA_DIR. getVoicePath turns the saved key into a full
 * path for the synthesizer: under DATA_DIR when the voice's files are present, otherwise under the
 * app's lib directory. The voice list is queried from the SDK anew on each call and is not cached.
 */
package com.baidu.android.speechengine.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.common.CapabilityItem;
import com.sinovoice.hcicloudsdk.common.CapabilityPropertyItem;
import com.sinovoice.hcicloudsdk.common.CapabilityResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VoiceDataManager {
    private static final String TAG = "VoiceDataManager";

    /**
     * External-storage folder in which filesExist looks for voice library files.
     */
    public static final String DATA_DIR = Environment.getExternalStorageDirectory() + File.separator
                                          + "examplecorp" + File.separator + "VoiceAssistant";
    
    private static VoiceDataManager instance;
    private Context context;

    /**
     * Lazily creates one shared instance; the context from the first call is kept and later
     * arguments are ignored.
     */
    public static synchronized VoiceDataManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new VoiceDataManager(ctx);
        }
        return instance;
    }

    private VoiceDataManager(Context ctx) {
        context = ctx;
    }

    public List<VoiceInfo> getVoiceList() {
        return loadVoiceList();
    }

    /**
     * A saved key that does not match the requested language is discarded first. A non-default key
     * whose files are missing gets a path in the lib directory. With its files present, the path
     * is DATA_DIR plus the key, for example .../VoiceAssistant/tts.local.wangjing.n6.
     */
    public String getVoicePath(String[] language) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String capKey = sp.getString("tts_cap_key", "");
        
        if (!matchesLanguage(capKey, language)) {
            capKey = "";
        }
        
        if (!isDefaultKey(capKey)) {
            VoiceInfo info = new VoiceInfo();
            info.capKey = capKey;
            setRequiredFiles(info);
            
            if (!filesExist(info.fileNames)) {
                return getLibDir() + File.separator + "";
            } else {
                return DATA_DIR + File.separator + capKey;
            }
        } else {
            return getLibDir() + File.separator + capKey;
        }
    }

    /**
     * Returns the saved key unless it is a non-default key whose required files are missing from
     * DATA_DIR, in which case the key is dropped.
     */
    public String getSelectedCapKey() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String capKey = sp.getString("tts_cap_key", "");
        
        if (!isDefaultKey(capKey)) {
            VoiceInfo info = new VoiceInfo();
            info.capKey = capKey;
            setRequiredFiles(info);
            
            if (!filesExist(info.fileNames)) {
                return "";
            } 
        } 
        return capKey;
    }

    public void saveSelectedCapKey(String capKey) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("tts_cap_key", capKey);
        // commit writes synchronously and returns only after the store is updated.
        editor.commit();
    }

    private List<VoiceInfo> loadVoiceList() {
        boolean isTTSAvailable = true;
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "getTtsVoiceData isTTSAvailable: " + isTTSAvailable);
        }

        CapabilityResult capabilityList = new CapabilityResult();
        // query speaker config info
        HciCloudSys.hciGetCapabilityList("", capabilityList);
        ArrayList<CapabilityItem> list = capabilityList.getCapabilityList();

        List<VoiceInfo> voices = new ArrayList<VoiceInfo>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                VoiceInfo info = parseCapability(list.get(i));
                voices.add(info);
            }
        }
        return voices;
    }

    private VoiceInfo parseCapability(CapabilityItem ci) {
        VoiceInfo info = new VoiceInfo();
        info.capKey = ci.getCapKey();

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "111 capKey " + info.capKey);
        }

        // Only the speaker, lang and gender properties are copied; all other properties are
        // skipped.
        ArrayList<CapabilityPropertyItem> list = ci.getPropertyList();
        for (int i = 0; i < list.size(); i++) {
            String propertyName = list.get(i).getPropertyName();
            String propertyValue = list.get(i).getPropertyValue();

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "222 CapabilityPropertyItem: " + propertyName + ", " + propertyValue);
            }

            if ("speaker".equals(propertyName)) {
                info.speaker = propertyValue;
            } else if ("lang".equals(propertyName)) {
                info.lang = propertyValue;
            } else if ("gender".equals(propertyName)) {
                info.gender = propertyValue;
            }
        }

        // Default keys count as ready without a file check. Other keys are ready only if every
        // required file exists, so a key with no known files is never ready.
        if (info.capKey != null) {
            if (isDefaultKey(info.capKey)) {
                info.ready = true;
            } else {
                setRequiredFiles(info);
                info.ready = filesExist(info.fileNames);
            }
        }
        return info;
    }

    private boolean isDefaultKey(String capKey) {
        return capKey.equals("")
            || capKey.equals("");
    }

    /**
     * A null language array accepts any key. Otherwise the key must appear in the SDK voice list.
     * Its lang must contain chinese when language[0] equals the ISO-3 code of
     * Locale.SIMPLIFIED_CHINESE, and english for any other code. A key missing from the list
     * fails.
     */
    private boolean matchesLanguage(String capKey, String[] language) {
        if (language == null) {
            return true;
        }

        boolean res = false;
        List<VoiceInfo> voices = loadVoiceList();
        for (int i = 0; i < voices.size(); i++) {
            VoiceInfo voice = voices.get(i);
            if (voice.capKey.equals(capKey)) {
                if (Locale.SIMPLIFIED_CHINESE.getISO3Language().equals(language[0])) {
                    if (voice.lang.indexOf("chinese") != -1) {
                        res = true;
                        break;
                    }
                } else {
                    if (voice.lang.indexOf("english") != -1) {
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * A null or empty list counts as missing, and every name must exist under DATA_DIR for the
     * result to be true.
     */
    private boolean filesExist(List<String> files) {
        if (files == null || files.size() <= 0) {
            return false;
        }

        for (int i = 0; i < files.size(); i++) {
            File f = new File(DATA_DIR, files.get(i));
            if (!f.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the two n6 cap keys have known files, two libraries each. Any other key gets an empty
     * list, which filesExist treats as missing.
     */
    private void setRequiredFiles(VoiceInfo info) {
        List<String> files = new ArrayList<String>();
        if (info.capKey.equals("tts.local.wangjing.n6")) {
             files.add("libWangJing.n6.voclib.so");
             files.add("libLetter_WangJing.n6.voclib.so");
        } else if (info.capKey.equals("tts.local.zhangnan.n6")) {
             files.add("libZhangNan.n6.voclib.so");
             files.add("libLetter_ZhangNan.n6.voclib.so");
        }
        info.fileNames = files;
    }
    
    private String getLibDir() {
        String libDir = context.getDir("", 0).getParent() + File.separator + "lib";
        return libDir;
    }
}
