package com.valvania.android.directorybind;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: each setting that the app reads, stored in the default shared preferences.
 */
public class Preferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
