package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    /**
     * Getter for Default playmode from SharedPreferences
     *
     * @param context Context used to access SharedPreferences
     * @return Default playmode
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        // STREAM is the default when nothing is stored. valueOf throws if the stored string is not
        // a PlayerType name. The key matches the list preference in PodcastPreferencesFragment.
        PlayerType playMode = PlayerType.STREAM;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            playMode = PlayerType.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playMode;
    }

    // Fields
    protected Toolbar toolbar;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // The fragment is replaced on every onCreate, including when the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Insert Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout. Without it, the action bar comes from the theme,
        // or there is none.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
actionBar.setTitle(R.string.options_menu_preferences);

        }
    }
    /**
     * Executes when the user selects a Menu Item.
     *
     * @param item The selected Item.
     * @return True if successful.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId(); // Returns the numeric ID of the selected Item.
        // Up finishes the activity, and the result of super is still returned.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity starts,
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // AdBannerHelper is told the activity stopped after super.onStop returns.
        AdBannerHelper.onActivityStopped(this);
    }
}
