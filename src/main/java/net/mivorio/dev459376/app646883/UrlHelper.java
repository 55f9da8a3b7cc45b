/*
 * Decides which links leave the website screen and hands them on. A scheme outside the fixed list
 * marks a link for another app; such a link is tried as an intent, and a plain view intent opens a
 * URL in another app.
 */
package net.mivorio.dev459376.app646883;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * Links the website screen hands to other apps.
 */
public class UrlHelper {

	/** Schemes the WebView loads itself, and those the website screen handles by name. */
	private static final List<String> OWN_SCHEMES = Arrays.asList("http", "https", "file", "about", "data",
			"javascript", "tel", "mailto", "geo", "market", "vnd.youtube");

	/**
	 * A link with any other scheme (intent:, sms:, an app's own scheme) is for another app.
	 */
	public static boolean isSpecialScheme(String url) {
		String scheme = Uri.parse(url).getScheme();
		// The scheme is lowercased so that "HTTPS" still matches; a link with no scheme, such as a
		// relative path, gives false.
		return scheme != null && !OWN_SCHEMES.contains(scheme.toLowerCase());
	}

	/**
	 * Starts the app the link names (an intent: link is read as the intent it spells, without an
	 * explicit component); false when the link is malformed or no app takes it.
	 */
	public static boolean tryHandleIntent(Activity activity, String url) {
		try {
			// With URI_INTENT_SCHEME an intent: link becomes the intent it encodes; any other link
			// becomes a view intent for its uri.
			Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			// Only activities that accept browsable links can match. Clearing the component and
			// selector leaves the choice to normal intent resolution.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			activity.startActivity(intent);
			return true;
		} catch (URISyntaxException | ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the URL in another app (a browser); throws ActivityNotFoundException when none takes it.
	 */
	public static void openInExternalApp(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The new-task flag lets a context that is not an activity start the activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
