/*
 * Checks that the home list shows the six titles in order and that tapping each row starts the
 * activity whose class name is at the same index of AppRegistry.CLASS_NAMES.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void homeListsTheSixTopScreensAndStartsTheOneTapped() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.home_list);
		String[] titles = {"Podcast 24211", "Podcast 24212", "Podcast 24213", "Podcast 24214", "Podcast 24215", "Website"};
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list.getAdapter().getItem(i));
			// Each tap is checked at once, since getNextStartedActivity takes the started intent
			// off the queue.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(AppRegistry.CLASS_NAMES[i], started.getComponent().getClassName());
		}
	}
}
