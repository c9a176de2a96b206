/*
 * Preference screen built from R.xml.setting that keeps the language list's summary showing the
 * chosen language's name, listening for preference changes only while resumed.
 */
package com.baidu.android.speechengine;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class Setting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference languagePreference;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

		languagePreference = (ListPreference) this.getPreferenceScreen().findPreference(
		        this.getResources().getString(R.string.sp_language));
	}

	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String key) {
		String[] languagesCode = this.getResources().getStringArray(R.array.languages_value);
		String[] languagesname = this.getResources().getStringArray(R.array.languages);

		int index = 0;
		// Scans the first three language codes for the current value; the last match wins and no
		// match leaves index 0, so the first name is shown. E.g. a value equal to code 2 shows
		// name 2.
		for (int i = 0; i < 3; i++) {
			if (languagePreference.getValue().equals(languagesCode[i])) {
				index = i;
			}
		}
		// The index is computed for every key but applied only when the language key changed.
		if (key.equals(this.getResources().getString(R.string.sp_language))) {
			languagePreference.setSummary(languagesname[index]);
		}
	}

}
