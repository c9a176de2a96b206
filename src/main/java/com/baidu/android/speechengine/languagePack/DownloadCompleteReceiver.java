package com.baidu.android.speechengine.languagePack;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.speechengine.SEApplication;

/**
 * Hands each finished download to the application's LanguagePackManager.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long jobId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        ((SEApplication) context.getApplicationContext()).getLanguagePackManager().handleDownloadComplete(jobId);
    }
}
