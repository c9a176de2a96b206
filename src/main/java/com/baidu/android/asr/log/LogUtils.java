package com.baidu.android.asr.log;

import android.util.Log;

/**
 * 日志系统
 */
public final class LogUtils {

    /**
     * Priority constant for the println method; use Log.d.
     */
    private static final int DEBUG = 3;

    /**
     * Priority constant for the println method; use Log.e.
     */
    private static final int ERROR = 6;

    /**
     * Priority constant for the println method.可以比错误更高
     */
    private static final int ASSERT = 7;

    /**
     * 日志级别
     */
    private static int level = ASSERT - 2;

    /**
     * debug log
     */
    public static void debug(String tag, String message) {
        // level is 5, above DEBUG, so debug output depends only on Log.isLoggable for the given
        // tag.
        if (level <= DEBUG || Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    /**
     * 调试日志是否打开
     */
    public static boolean isDebugEnabled() {
        // Checks the LogUtils tag, not any caller's tag.
        return level <= DEBUG || Log.isLoggable("LogUtils", Log.DEBUG);
    }

    /**
     * error log
     */
    public static void error(String tag, String message) {
        // With level 5, error messages are always written.
        if (level <= ERROR) {
            Log.e(tag, message);
        }
    }
}
