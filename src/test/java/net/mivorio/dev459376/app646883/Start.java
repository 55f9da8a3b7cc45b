/*
 * Builds HomeActivity through its full setup, then prints the action bar title and, indented, each
 * home list item's text; it asserts nothing, so it fails only if setup or a lookup throws.
 */
package net.mivorio.dev459376.app646883;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher would, in Robolectric, and prints what the home screen shows:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		System.out.println(home.getSupportActionBar().getTitle());
		ListView list = (ListView) home.findViewById(R.id.home_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
	}
}
