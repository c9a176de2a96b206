/*
 * Background thread that has SpeechUtils clear the named cache for a context.
 */
package com.baidu.android.asr.cache;

import android.content.Context;

import com.baidu.android.common.util.SpeechUtils;

/**
 * 删除缓存文件的线程
 *
 */
public final class CacheClearThread extends Thread {

    /**
     * 缓存资源
     */
    private String cacheName;

    /**
     * 上下文
     */
    private Context context;

    /**
     * 构造方法
     */
    public CacheClearThread(Context context, String resName) {
        this.context = context;

        cacheName = resName;
    }

    @Override
    public final void run() {
        SpeechUtils.clearCache(context, cacheName);
        // Dropping the reference after the work ends means the finished thread no longer holds the
        // context.
        context = null;
    }
}
