/*
 * Recognition service that picks an engine per request: the extra baidu.speechengine.extra.ENGINE
 * equal to "offline" selects the offline recognizer, and any other value or no extra selects the
 * online one. Engines are kept in static soft references shared by all service instances, so one
 * is built and initialised only when none exists or the garbage collector has cleared it. The
 * engine chosen last is held in recognizer, which stop, cancel and destroy act on.
 */
package com.baidu.android.speechengine;

import android.content.Intent;
import android.speech.RecognitionService;
import android.util.Log;

import com.baidu.android.speechengine.online.OfflineRecognizer;
import com.baidu.android.speechengine.online.OnlineEngine;
import com.baidu.android.speechengine.online.RecognizerEngine;

import java.lang.ref.SoftReference;

public class BDRecognitionService extends RecognitionService {
	
	private RecognizerEngine recognizer;
	private static SoftReference<RecognizerEngine> onlineRef;
	private static SoftReference<RecognizerEngine> offlineRef;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onStartListening(Intent recognizerIntent, Callback listener) {
		String engine = recognizerIntent.getStringExtra("baidu.speechengine.extra.ENGINE");
		if (Log.isLoggable("BDAsrService", Log.DEBUG)) {
			Log.d("BDAsrService", recognizerIntent.toString());
		}

		if ("offline".equals(engine)) {
			// The soft reference may be null before first use or return null once cleared; either
			// way a new engine is built and init is called before it is cached.
			recognizer = offlineRef == null ? null : offlineRef.get();
			if (recognizer == null) {
				recognizer = new OfflineRecognizer();
				recognizer.init(getApplicationContext());
				offlineRef = new SoftReference<RecognizerEngine>(recognizer);
			}
		} else {
			recognizer = onlineRef == null ? null : onlineRef.get();
			if (recognizer == null) {
				recognizer = new OnlineEngine();
				recognizer.init(getApplicationContext());
				onlineRef = new SoftReference<RecognizerEngine>(recognizer);
			}
		}
		recognizer.startListening(recognizerIntent, listener);
	}

	@Override
	protected void onStopListening(Callback listener) {
		if (Log.isLoggable("BDAsrService", Log.DEBUG)) {
			Log.d("BDAsrService", "onStopListening CURRENTASR:" + recognizer);
		}
		recognizer.stopListening();
	}

	@Override
	protected void onCancel(Callback listener) {
		if (Log.isLoggable("BDAsrService", Log.DEBUG)) {
			Log.d("BDAsrService", "onCancel CURRENTASR:" + recognizer);
		}
		recognizer.cancel();
		// Cleared after cancel, so onDestroy does not cancel the same engine again.
		recognizer = null;
	}

	@Override
	public void onDestroy() {
		if (Log.isLoggable("BDAsrService", Log.DEBUG)) {
			Log.d("BDAsrService", "onDestroy CURRENTASR:" + recognizer);
		}
		if (recognizer != null) {
			recognizer.cancel();
			recognizer = null;
		}
		super.onDestroy();
	}

}
