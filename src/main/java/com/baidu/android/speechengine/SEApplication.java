/*
 * Application that builds the shared LanguagePackManager, contacts uploader and one single-thread
 * executor at start, then on that executor syncs the pack list, fetches recognizer status and
 * applies the upload preference. Later changes to the upload preference are queued on the same
 * executor, so start and stop calls on the uploader run one at a time and in order.
 */
package com.baidu.android.speechengine;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.baidu.android.recognition.SpeechRecognizer2;
import com.baidu.android.speechengine.languagePack.LanguagePackManager;
import com.baidu.android.speechengine.upload.ContactsUploadManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SEApplication extends Application {

	private LanguagePackManager languagePackManager;
	private ContactsUploadManager speechUploader;
	private ExecutorService executor;
	private SharedPreferences preferences;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; an
	 * unreferenced listener could be collected and stop receiving changes.
	 */
	private UploadPreferenceListener preferenceListener = new UploadPreferenceListener();
	private boolean uploadEnabled;

	public void onCreate() {
		super.onCreate();
		DebugConfig.loadConfig(getApplicationContext());
		languagePackManager = new LanguagePackManager(this);
		speechUploader = new ContactsUploadManager(this);
		executor = Executors.newSingleThreadExecutor();
		// With readAgain false, the defaults from R.xml.setting are written only if they have not
		// been set before, so user choices are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.setting, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				languagePackManager.syncPackList();
				SpeechRecognizer2.getStatus(getApplicationContext());
				applyUploadSetting();
			}
		});
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	public LanguagePackManager getLanguagePackManager() {
		return languagePackManager;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	private void applyUploadSetting() {
		// The upload preference defaults to false when absent, which stops the uploader.
		uploadEnabled = preferences.getBoolean(getString(R.string.sp_upload), false);
		if (uploadEnabled) {
			speechUploader.start();
		} else {
			speechUploader.stop();
		}
	}

	public class UploadPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (getString(R.string.sp_upload).equals(key)) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						applyUploadSetting();
					}
				});
			}
		}
	}
}
