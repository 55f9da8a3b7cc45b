/*
 * Gives every screen one shared lifecycle: a subclass supplies its layout and opts in to a toolbar
 * and Up navigation by overriding boolean hooks, which all default to off, so a screen that
 * overrides nothing gets only its layout. onCreate reads the hooks in a fixed order, and
 * onOptionsItemSelected uses isParentReachable and the parent name array again to decide where Up
 * goes.
 */
package net.mivorio.dev459376.app646883;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: onCreate sets the screen's layout through setContentView(), makes its
 * R.id.toolbar the action bar when isToolbarEnabled(), and Up starts the first class that
 * getParentClassNamesArray() names when isParentReachable().
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Decides whether Up can reach a screen's parent: the screen names a parent class that this app
	 * holds. The flavor names the navigation style; "material" (toolbar Up) is the only one here.
	 */
	static class ParentChecker {
		/**
		 * The activity is cast to MivorioActivity, so only this app's screens can be passed. Only
		 * the first parent name is tried, and Class.forName also initialises that class when it
		 * loads it.
		 */
		boolean isReachable(Activity activity, String flavor) {
			String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				Class.forName(parents[0]);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract void setContentView();

	public String[] getParentClassNamesArray() {
		return null;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	/**
	 * Colours for the screen's controls taken from the toolbar; -1 means no swatch, and the screen
	 * falls back to its theme. No palette is drawn here, so the screens get -1.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar lookup below, because findViewById searches
		// only the content view that is already in place.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			// When isToolbarEnabled() is true, the layout must contain R.id.toolbar so that an
			// action bar exists here.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			onToolbarSwatchReady(-1, -1);
		}
	}

	void setToolbarTitle(int resId) {
		// The guard covers screens without a toolbar, where there may be no action bar to title.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(resId);
		}
	}

	/**
	 * The screens inflate their own items and return this; show tells whether the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// The menu shows only when the base call and show are both true.
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled here only when the screen allows it; every other item, and Up on a screen
		// without a reachable parent, goes to the base class.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// isParentReachable() returning true requires getParentClassNamesArray() to be
			// non-null and non-empty, because element 0 is read without a check.
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP with SINGLE_TOP brings back a parent that is already on the back stack and
			// drops the screens above it, instead of starting a second copy; finish() then removes
			// this screen as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
