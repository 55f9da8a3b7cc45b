/*
 * Maps the home screen's entries to screens. CLASS_NAMES and TITLES are parallel arrays, so index
 * i names both an activity class and its title string resource. getActivityIndex turns a class
 * name into that index and getPodcastName turns it back into a title, while the theme and app-name
 * helpers ignore the index.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;

import java.util.Arrays;

/**
 * The app's top screens, listed by the home screen: their class names and titles. An index is a
 * position in these lists.
 */
public class AppRegistry {

	/**
	 * Must keep the same length and order as TITLES, since both are read with one index.
	 */
	static final String[] CLASS_NAMES = {
			"net.mivorio.dev459376.app646883.Podcast24211",
			"net.mivorio.dev459376.app646883.Podcast24212",
			"net.mivorio.dev459376.app646883.Podcast24213",
			"net.mivorio.dev459376.app646883.Podcast24214",
			"net.mivorio.dev459376.app646883.Podcast24215",
			"net.mivorio.dev459376.app646883.Website401680"};

	static final int[] TITLES = {
			R.string.Podcast24211_activity_title,
			R.string.Podcast24212_activity_title,
			R.string.Podcast24213_activity_title,
			R.string.Podcast24214_activity_title,
			R.string.Podcast24215_activity_title,
			R.string.Website401680_activity_title};

	/**
	 * The theme resource the manifest declares for the application.
	 */
	public static int getThemeResId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * Index of the app's theme, handed back to getAppName. The app has one theme, index 0.
	 */
	public static int getThemeColor(Context context) {
		return 0;
	}

	/**
	 * Name of the app under the theme of that index; every theme has the one app name.
	 */
	public static String getAppName(Context context, int index) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Index of the top screen with that class name, -1 if none.
	 */
	public static int getActivityIndex(Context context, String className) {
		return Arrays.asList(CLASS_NAMES).indexOf(className);
	}

	public static String getPodcastName(Context context, int index) {
		// An index outside 0 to 5 throws ArrayIndexOutOfBoundsException, so a -1 from
		// getActivityIndex must be checked first.
		return context.getString(TITLES[index]);
	}
}
