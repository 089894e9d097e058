/*
 * Settings screen: the activity shows podcast_preferences_layout, puts a
 * PodcastPreferencesFragment into its content container, installs the toolbar as the action bar
 * with an up arrow, and closes itself when that arrow is pressed. getPlayMode lets other code read
 * the chosen play mode from the default shared preferences without opening this screen.
 */
package com.gartefen.Watts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * This is the settings page.
 */
public class PodcastPreferences extends AppCompatActivity {
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything else is the Fragment.
        setContentView(R.layout.podcast_preferences_layout);
        // replace, not add, removes any fragment already in podcast_pref_content, so recreating
        // the activity does not stack a second preferences fragment.
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PodcastPreferencesFragment podcastPreferenceFragment = new PodcastPreferencesFragment();
        transaction.replace(R.id.podcast_pref_content, podcastPreferenceFragment).commit();
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
			actionBar.a();
			actionBar.c(false);
			actionBar.b();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.b(true);
			actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    
    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes the activity instead of going to a parent screen, and the item is still
			// passed to super afterwards.
			finish();
			break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onStart() {
		super.onStart();
	}
    
    @Override
	protected void onStop() {
    	super.onStop();
    	AdBanner.onActivityStopped(this);
	}	
    
    protected Toolbar toolbar;
    
    /**
     * Returns STREAM when the key was never written, since that name is the default; a stored
     * string that is not a PlayMode constant name makes valueOf throw IllegalArgumentException.
     */
    public static PlayMode getPlayMode (Context context) {
        PlayMode playMode = PlayMode.STREAM; // Default.
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (null != preferences) {
        	playMode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }

}
