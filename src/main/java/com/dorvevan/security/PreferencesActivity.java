package com.dorvevan.security;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * Settings screen: the names of the zones, relays and sensors, kept in the "Settings" preferences
 * that UserActivity reads.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource, or the preferences bind to the default file
		// instead of "Settings".
		getPreferenceManager().setSharedPreferencesName("Settings");
		addPreferencesFromResource(R.xml.preferences);
	}
}
