package com.mivorio.dev137436.app381591;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps a list preference's summary showing its selected entry while the screen is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Fields

    private ListPreference playModePreference;

    // Methods
    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = a_4
                .a(d_3, a_4.c_3);
        final PreferenceManager preferenceManager = a_4;
        boolean result = false;
        if (preferenceScreen != preferenceManager.c_3) {
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = preferenceScreen;
            result = true;
        }
        if (result) {
            final PreferenceScreen screen = preferenceScreen;
            if (screen != null) {
                b = true;
                if (c_3 && !e
                        .hasMessages(1)) {
                    e.obtainMessage(1)
                            .sendToTarget();
                }
            }
        }
        // Look up the play mode list preference
        playModePreference = (ListPreference) a_4.c_3.b("DEFAULT_PLAY_MODE");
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
        final CharSequence currentPlayMode = playModePreference.f();
        playModePreference.a((CharSequence) currentPlayMode.toString());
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
        Preference pref = a(key);
// Set summary to be the entry selected in the list
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
