package com.baidu.android.common.util;

import android.content.Context;
import android.util.Log;

import com.baidu.android.asr.cache.UsageReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SpeechUtils {

    /**
     * The licence is kept under this name in the app's files, and would ship under it as an asset.
     */
    private static final String LICENSE_FILE = "easr_license";

    /**
     * The lib folder beside the app's private directories, ending in a separator.
     */
    public static String getLibraryDir(Context context) {
        return new File(context.getDir("asr", Context.MODE_PRIVATE).getParent(), "lib").getPath()
                + File.separator;
    }

    /**
     * The licence saved by saveLicenseData, or an empty array.
     */
    public static byte[] getLicenseData(Context context) {
        try {
            return readFully(new FileInputStream(new File(context.getFilesDir(), LICENSE_FILE)));
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public static void saveLicenseData(Context context, byte[] data, int len) {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(LICENSE_FILE, Context.MODE_PRIVATE);
            out.write(data, 0, len);
        } catch (IOException e) {
            Log.w("SpeechUtils", e);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The licence bundled as an asset, or an empty array.
     */
    public static byte[] getLicenseDataFromAsset(Context context) {
        try {
            return readFully(context.getAssets().open(LICENSE_FILE));
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public static String getCuid(Context context) {
        return CommonParam.getCUID(context);
    }

    /**
     * The usage records kept in the named cache file (UsageReporter's when null), as the text sent
     * with a licence request; "" when there are none.
     */
    public static String getStat(Context context, String name) {
        File file = new File(context.getCacheDir(), name == null ? UsageReporter.STAT_FILE : name);
        try {
            return new String(readFully(new FileInputStream(file)), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Deletes the named cache, a file or a folder, under the app's cache folder.
     */
    public static void clearCache(Context context, String name) {
        delete(new File(context.getCacheDir(), name));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * 16-bit little-endian PCM bytes to samples; an odd last byte is dropped.
     */
    public static short[] bytesToShorts(byte[] data, int len) {
        short[] samples = new short[len / 2];
        ByteBuffer.wrap(data, 0, len).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            closeQuietly(in);
        }
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w("SpeechUtils", e);
            }
        }
    }
}
