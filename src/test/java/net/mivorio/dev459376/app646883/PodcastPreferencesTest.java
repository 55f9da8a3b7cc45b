/*
 * Opens the settings screen and checks two things: the play-mode list preference shows its entry
 * text as the summary and getDefaultPlayMode reads the chosen value back, and the up button
 * finishes the screen.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	/**
	 * A fresh screen is built for each test, since JUnit creates a new instance per test method.
	 */
	private final PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();

	@Test
	public void choosingAPlayModeShowsItInTheSummaryAndReadsBack() {
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
				screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// STREAM is the value while nothing has been chosen.
		assertEquals("Stream", playMode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// Setting the stored value DOWNLOAD changes both the summary and the default play mode.
		playMode.setValue("DOWNLOAD");
		assertEquals("Download first", playMode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
	}

	@Test
	public void upClosesTheScreen() {
		assertEquals("Settings", screen.getSupportActionBar().getTitle());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}
}
