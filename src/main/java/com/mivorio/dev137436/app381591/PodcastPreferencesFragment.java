package com.mivorio.dev137436.app381591;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Keeps a list preference's summary showing its selected entry while the screen is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Fields

    private ListPreference playModePreference;

    // Methods
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // Look up the play mode list preference
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    /**
     * Called when the preference screen is no longer visible. Disables shared preferences listener for this fragment
     */
    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed while paused, so changes made then do not update summaries.
        // onResume refreshes the play mode summary to catch up.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called when the preference screen is visible. Enables shared preferences listener for this fragment
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set the list preference summary
        // initial summary is the same as the entry selected in the preferences
        final CharSequence currentPlayMode = playModePreference.getEntry();
        playModePreference.setSummary(currentPlayMode.toString());
        // Enable preferences listener
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Updates the summary of a list preference that is changed while the fragment is active
     *
     * @param sharedPreferences SharedPreferences being changed
     * @param key               Current preference being modified
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference keys update their summary. A key with no matching preference yields
        // null, which fails the instanceof check and is ignored.
        Preference pref = findPreference(key);
// Set summary to be the entry selected in the list
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
