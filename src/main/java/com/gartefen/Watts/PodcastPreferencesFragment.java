/*
 * Preference page that builds its screen from podcast_preferences and keeps a handle on the
 * DEFAULT_PLAY_MODE list. While resumed it listens to the default shared preferences so each list
 * preference shows its chosen entry as its summary; the listener is added in onResume and removed
 * in onPause.
 */
package com.gartefen.Watts;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements 
SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public final void onCreatePreferences() {
		// Needs the preference manager set up by the base class; calling earlier fails at once
		// with a RuntimeException.
		if (preferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		// Inflate the preference screen and install it if it differs from the current one.
		PreferenceScreen screen = preferenceManager.inflateFromResource(styledContext, R.xml.podcast_preferences, preferenceManager.preferenceScreen);
		boolean screenChanged;
		// The old screen is detached only when a different one is installed; getting the same
		// screen back skips the detach and the handler message.
		if (screen != preferenceManager.preferenceScreen) {
			if (preferenceManager.preferenceScreen != null) {
				preferenceManager.preferenceScreen.onDetached();
			}
			preferenceManager.preferenceScreen = screen;
			screenChanged = true;
		} else {
			screenChanged = false;
		}
		if (screenChanged && screen != null) {
			havePrefs = true;
			// hasMessages keeps at most one message 1 queued, so repeated screen changes before
			// the handler runs post no duplicates.
			if (initDone && !handler.hasMessages(1)) {
				handler.obtainMessage(1).sendToTarget();
			}
		}

        // Add in any preferences that need to be dynamically displayed.
		playModePreference = (ListPreference) preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (null != sharedPreferences) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		// The listener fires only on later changes, so the current entry is shown here once when
		// the page appears.
		super.onResume();
		// playModePreference is assigned in onCreatePreferences(), and this line depends on it.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (null != sharedPreferences) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}
	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Set summary to be the user-description for the selected value
		Preference connectionPref = findPreference(key);
		// findPreference returns null for keys not on this screen, and null fails instanceof, so
		// other preferences are ignored.
		if (connectionPref instanceof ListPreference) {
			ListPreference listPreference = (ListPreference)connectionPref;
		    connectionPref.setSummary(listPreference.getEntry());
		}
	}
	
	private ListPreference playModePreference;

}
