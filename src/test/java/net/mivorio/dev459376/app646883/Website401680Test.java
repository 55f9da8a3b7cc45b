/*
 * Tests the Website401680 screen reached from the home list, checking its WebView through
 * Robolectric's ShadowWebView. It covers the start page, up navigation, link routing, back
 * history, the refresh indicator and the location permission flow. Every test starts from
 * openFromHome, so the screen is built from the intent the home screen actually started.
 */
package net.mivorio.dev459376.app646883;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Website401680Test {
	private Website401680 web;
	private ShadowWebView page;

	@Before
	public void openFromHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 5, 5);
		web = Robolectric.buildActivity(Website401680.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// page is the shadow of the screen's own WebView, so the loads, history and reload counts
		// the screen causes are visible here.
		page = shadowOf(web.webView);
	}

	@Test
	public void startPageLoadsAndUpReturnsHome() {
		assertEquals("file:///android_asset/Website401680/index.html", page.getLastLoadedUrl());
		// android.R.id.home is the action bar's up item.
		shadowOf(web).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}

	@Test
	public void telGoesToTheDialerAndALinkStaysInTheWebViewWhereBackWalksTheHistory() {
		WebViewClient client = page.getWebViewClient();
		// A tel link is overridden and sent to the dialer with the same data.
		assertTrue(client.shouldOverrideUrlLoading(web.webView, "tel:5550100"));
		Intent dial = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		// An ordinary link also returns true, but the screen loads it into its own WebView and
		// starts no activity.
		assertTrue(client.shouldOverrideUrlLoading(web.webView, "https://example.com/news"));
		assertNull(shadowOf(web).getNextStartedActivity());
		assertEquals("https://example.com/news", page.getLastLoadedUrl());
		// Two history entries give the shadow somewhere to go back to, so back is consumed by
		// goBack and the screen stays open.
		page.pushEntryToHistory("file:///android_asset/Website401680/index.html");
		page.pushEntryToHistory("https://example.com/news");

		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(web.isFinishing());
	}

	@Test
	public void refreshShowsProgressWhileAPageLoadsAndReloads() {
		shadowOf(getMainLooper()).idle();
		WebViewClient client = page.getWebViewClient();
		// The refresh item gets an action view while a page loads and loses it once loading ends.
		client.onPageStarted(web.webView, "https://example.com/", null);
		assertNotNull(web.refreshItem.getActionView());
		client.onPageFinished(web.webView, "https://example.com/");
		assertNull(web.refreshItem.getActionView());
		shadowOf(web).clickMenuItem(R.id.refresh);
		assertEquals(1, page.getReloadInvocations());
	}

	@Test
	public void locationPromptIsAnsweredOnceEachTime() {
		final List<Boolean> answers = new ArrayList<>();
		// Records only the allow flag of each answer, in order.
		GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answers.add(allow);
			}
		};
		WebChromeClient chrome = page.getWebChromeClient();
		// With geolocationEnabled false, this first prompt is answered with false.
		chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
		// Set by reflection, bypassing whatever the screen normally uses to set it.
		ReflectionHelpers.setField(web, "geolocationEnabled", true);
		chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
		// The granted result answers the pending prompt with true; the empty result that follows
		// must add no answer, so each prompt is answered exactly once.
		web.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		web.onRequestPermissionsResult(1, new String[0], new int[0]);

		// When a rationale should be shown, the prompt opens a dialog, and its negative button
		// answers false once the main looper runs.
		shadowOf(web.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList(false, true, false), answers);
	}
}
