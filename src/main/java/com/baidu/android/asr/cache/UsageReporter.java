package com.baidu.android.asr.cache;

import android.content.Context;

import com.baidu.android.asr.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Keeps a line for each finished recognition in the app's cache: time, error, level, score and
 * transcript, separated by tabs. SpeechUtils.getStat reads them back.
 */
public final class UsageReporter {

    public static final String STAT_FILE = "easr_stat";

    private Context context;
    private Writer writer;

    public UsageReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public final synchronized void init() {
        try {
            writer = new OutputStreamWriter(
                    new FileOutputStream(new File(context.getCacheDir(), STAT_FILE), true), "UTF-8");
        } catch (IOException e) {
            LogUtils.error("UsageReporter", "e " + e);
        }
    }

    public final synchronized void record(long time, int error, int level, int score, String transcript) {
        if (writer != null) {
            try {
                writer.write(time + "\t" + error + "\t" + level + "\t" + score + "\t" + transcript + "\n");
                writer.flush();
            } catch (IOException e) {
                LogUtils.error("UsageReporter", "e " + e);
            }
        }
    }

    public final synchronized void release() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                LogUtils.error("UsageReporter", "e " + e);
            }
            writer = null;
        }
    }
}
