/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up arrow. It also
 * has a static reader for the default play mode, which the fragment edits under the key
 * DEFAULT_PLAY_MODE.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Falls back to STREAM when nothing is stored. A stored value must be a PlayMode constant
	 * name, because valueOf throws IllegalArgumentException for anything else.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode defaultPlayMode = PlayMode.STREAM;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String playModeName = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			defaultPlayMode = PlayMode.valueOf(playModeName);
		}

		return defaultPlayMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// replace puts a new fragment into the content container every time onCreate runs.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		// The toolbar becomes the action bar only if the layout has one; the settings below still
		// apply to whatever getSupportActionBar returns.
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up finishes this activity rather than navigating to a parent.
				finish();
				break;
			default:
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

		// AdManager is told each time this screen stops.
		AdManager.onActivityStop(this);
	}
}
