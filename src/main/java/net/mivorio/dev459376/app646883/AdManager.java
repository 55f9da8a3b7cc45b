/*
 * Shows a full-screen interstitial ad and reserves banner slots on the app's screens.
 * showInterstitial sets up the shared InterstitialHelperBase state on first use, marks that an
 * item is awaited, registers the helper's receiver and asks the helper to show, then runs the
 * callback. onInterstitialDone unregisters that receiver again.
 */
package net.mivorio.dev459376.app646883;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' ads. No ad SDK can be had here, so this is a plain stand-in: a banner leaves its
 * layout empty, and the activity stop and restart notices have nothing to update. Interstitials go
 * through an InterstitialHelperBase, here the NoAdInterstitialHelper stand-in.
 */
public class AdManager {
	/**
	 * Null until the first showInterstitial call creates it.
	 */
	static InterstitialHelperBase interstitial;

	/**
	 * Shows an interstitial, then runs the callback. While it is up, the helper's receiver keeps the
	 * item whose playback the ad pauses.
	 */
	public static void showInterstitial(Activity activity, Runnable callback) {
		// The flag lives on InterstitialHelperBase, so the helper and the application context are
		// set up on the first call and reused while the flag stays set.
		if (!InterstitialHelperBase.initialized) {
			InterstitialHelperBase.appContext = activity.getApplicationContext();
			interstitial = new NoAdInterstitialHelper();
			InterstitialHelperBase.initialized = true;
		}
		InterstitialHelperBase.awaitingItem = true;
		InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
		interstitial.requestShow(activity, callback);
	}

	public static void onInterstitialDone() {
		InterstitialHelperBase.unregisterReceiver(InterstitialHelperBase.appContext);
	}

	public static void loadBanner(Activity activity, LinearLayout layout) {
		// A banner with no slot goes to CONTENT.
		loadBanner(activity, layout, AdSettings.Slot.CONTENT);
	}

	public static void loadBanner(Activity activity, LinearLayout layout, AdSettings.Slot slot) {
	}

	public static void onActivityStop(Activity activity) {
	}

	public static void onActivityRestart() {
	}
}
