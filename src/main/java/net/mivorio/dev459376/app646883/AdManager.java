package net.mivorio.dev459376.app646883;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' ads. No ad SDK can be had here, so this is a plain stand-in: a banner leaves its
 * layout empty, and the activity stop and restart notices have nothing to update.
 */
public class AdManager {

	public static void loadBanner(Activity activity, LinearLayout layout) {
		loadBanner(activity, layout, AdSettings.Slot.CONTENT);
	}

	public static void loadBanner(Activity activity, LinearLayout layout, AdSettings.Slot slot) {
	}

	public static void onActivityStop(Activity activity) {
	}

	public static void onActivityRestart() {
	}
}
