package com.baidu.android.speechengine;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.baidu.android.common.util.SpeechUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Debug settings read from easr_debug.properties at the external storage root. A key that is not
 * there keeps the caller's default.
 */
public class DebugConfig {

    private static volatile Properties properties = new Properties();

    public static void loadConfig(Context context) {
        Properties loaded = new Properties();
        File file = new File(Environment.getExternalStorageDirectory(), "easr_debug.properties");
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                loaded.load(in);
            } catch (IOException e) {
                Log.w("DebugConfig", e);
            } finally {
                SpeechUtils.closeQuietly(in);
            }
        }
        properties = loaded;
    }

    public static String getProperty(String key, String def) {
        return properties.getProperty(key, def);
    }
}
