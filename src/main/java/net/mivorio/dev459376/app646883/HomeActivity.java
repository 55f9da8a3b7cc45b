/*
 * Builds the home list from AppRegistry, one title for each entry of TITLES. A tap starts the
 * class named at the same position in CLASS_NAMES, resolved within this app's package.
 */
package net.mivorio.dev459376.app646883;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the top screens of AppRegistry by title and starts the one tapped.
 */
public class HomeActivity extends MivorioActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list length comes from TITLES while taps index CLASS_NAMES, so both arrays must keep
		// the same length and order.
		String[] titles = new String[AppRegistry.TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = AppRegistry.getPodcastName(this, i);
		}
		ListView list = (ListView) findViewById(R.id.home_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent().setClassName(HomeActivity.this, AppRegistry.CLASS_NAMES[position]));
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.home_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
