/*
 * Hosts a WebView screen that loads one of three things: an asset page named by an intent extra, a
 * saved WebView state, or a default URL from resources. NavigationClient decides for each link
 * whether to start another activity or load the link in place. It also sets pageLoading and swaps
 * the refresh item's progress view as pages start and finish. ChromeClient allows geolocation only
 * with the fine-location runtime permission; it keeps the pending callback and origin in fields
 * until onRequestPermissionsResult answers request code 1. The pause, resume and save callbacks
 * forward to the WebView and the cookie sync manager.
 */
package net.mivorio.dev459376.app646883;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website401680 extends MivorioActivity {
	/**
	 * Static, so every instance of this activity shares one checker; only isParentReachable reads
	 * it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	WebView webView;
	/**
	 * -1 means no theme has been resolved yet; onCreate then fills it from AppRegistry.
	 */
	int themeResId = -1;
	MenuItem refreshItem;
	private int spareIndex = -1;
	private boolean useExternalBrowser = false;
	private boolean pageLoading = false;
	/**
	 * Read by onCreate to turn on WebView geolocation and by ChromeClient, which denies every
	 * prompt while this is false.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * geoCallback and geoOrigin hold the prompt that is waiting on a permission answer;
	 * onRequestPermissionsResult answers it and then clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private final class ChromeClient
	extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for, so an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(2L * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// The denial is not remembered, so the page's later prompts come back to this method.
			if (!geolocationEnabled){
				callback.invoke(origin, false /* allow */, false /* remember */);
				return;
			}
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website401680.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				// request the location data permission
				geoCallback = callback;
				geoOrigin= origin;
				// If a rationale should be shown, a dialog explains the request first. OK asks for
				// the permission, while Cancel or dismissing the dialog denies the prompt.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website401680.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website401680.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION} ,1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Reads the fields rather than the local callback, so it answers
								// whichever prompt is pending when the button is pressed.
								geoCallback.invoke(geoOrigin, false /* allow */, false /* remember */);
								break;
							}
						}
					};
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website401680.this);
					builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false /* allow */, false /* remember */);
							}
						});
					
					builder.create().show();
				} else {
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(Website401680.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							1);
				}
			} else {
				// we already have permission. Allow it.
				callback.invoke(origin, true /* allow */, false /* remember */);
			}
			
		}
	}

	private final class NavigationClient
	extends WebViewClient {
		/**
		 * Last URL this client loaded or handed to another app; a request for about:blank reloads
		 * this instead.
		 */
		String lastUrl = "";

		@Override
	    public void onLoadResource(WebView view, String url) {

		}

		@Override
	    public final void onPageFinished(WebView view, String url) {
				pageLoading = false;
				if (refreshItem != null) {
					android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
				}

				// Pushes cookies to persistent storage after each page finishes.
				CookieSyncManager.getInstance().sync();
	    }

		@Override
	    public final void onPageStarted(WebView  view, String url, Bitmap favicon) {
				pageLoading = true;
				// refreshItem is null until the menu exists; onCreateOptionsMenu shows the
				// progress view again if pageLoading is still true by then.
				showProgressIndicator();

	    }

		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
	    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
	    }

		@Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL skips the scheme checks and goes straight to the browser and
			// blank-page rules below.
			if (url != null && !url.equals("")) {
				Uri parsedUri = Uri.parse(url);
				String scheme = null;
				if (parsedUri != null) {
					scheme = parsedUri.getScheme();
				}
				// The navigation is consumed here only if UrlHelper.tryHandleIntent returns true;
				// otherwise the scheme checks below still run.
				if (UrlHelper.isSpecialScheme(url)) {
					if (UrlHelper.tryHandleIntent(Website401680.this, url)) {
						return true;
					}
				}
				if (scheme != null) {
					// tel links open the dialer. If that fails a toast is shown, the URL is not
					// loaded, and lastUrl keeps its old value.
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							Website401680.this.startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e) {
							Toast.makeText(Website401680.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					// If no activity handles these schemes, the exception path loads the URL in
					// the WebView instead.
					if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Website401680.this.startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
					if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Website401680.this.startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
			// When set, URLs that are not asset URLs go to an external app; if no app is found
			// they load in the WebView.
			if (useExternalBrowser) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							UrlHelper.openInExternalApp(view.getContext(), url);
							lastUrl = url;
							return true;
						} catch (android.content.ActivityNotFoundException e) {
							// ignore and load the URL normally in the WebView
						}
					}
					view.loadUrl(url);
					lastUrl = url;
					return true;
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					return true;
				}
			} else if (!url.equals("file:///android_asset/webkit/")) {
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					lastUrl = url;
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			return false;
	    }
	}

	private static boolean isInsideAssetFolder(String fileUrl) {
		String path = Uri.parse(fileUrl).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing or failing
	 * method is silently ignored, and the call does nothing before webView is set.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null)
			return;

		try {
			WebView.class.getMethod(name).invoke(webView);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			// ignore
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeResId == -1) {
			themeResId = AppRegistry.getThemeResId(this);
		}

		setToolbarTitle(R.string.Website401680_activity_title);

		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new NavigationClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Enable database
		webView.getSettings().setDatabaseEnabled(true);
		// Stores the WebView databases under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
				+ "/databases/");

		webView.getSettings().setDomStorageEnabled(true);
		
		// Plugins are turned on only when the SDK is above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// zoomEnabled drives built-in zoom, zoom support, overview mode and the wide viewport
		// together, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		webView.getSettings().setDisplayZoomControls(false);
        
        // zoomable wide page
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // download handler
        webView.setDownloadListener(new DownloadListener() {
        	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        	    // Downloads are offered to an app that views the URL with its MIME type; if none
        	    // exists, the URL goes to UrlHelper.openInExternalApp.
        	    Intent intent = new Intent(Intent.ACTION_VIEW);
        	    intent.setDataAndType(Uri.parse(url), mimetype);
        	    try {
        	    	startActivity(intent);
        	    } catch (android.content.ActivityNotFoundException anfe) {
        	    	UrlHelper.openInExternalApp(webView.getContext(), url);
        	    }
        	}
        	});
		
		// Load the assigned URL
		String startPage = "";
		Intent startIntent = getIntent();
		if (startIntent != null) {
			startPage = startIntent.getStringExtra("net.mivorio.dev459376.app646883.NAVIGATION_PAGE");
		}

		// With no start page, a saved state is restored after process death; otherwise the default
		// URL from resources loads.
		if (startPage == null || startPage.equals("")) {
			if (savedInstanceState != null) {
				// App was killed in the background, and the user is restoring it
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website401680_webview_content));
			}
		} else {
			String fileUrl = "file:///android_asset/Website401680" + startPage;
			if (isInsideAssetFolder(fileUrl)) {
				webView.loadUrl(fileUrl);
			} else {
				webView.loadUrl(getString(R.string.Website401680_webview_content));
			}
		}


		// Fills the content ad layout from the layout with a banner for the CONTENT slot.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Slot.CONTENT);
	}

	@Override
	protected void setContentView(){
		setContentView(R.layout.webview_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();

		// The parent class names come from a string array resource.
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable(){
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics(){
		return "Website";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can swap this item between the refresh icon and a progress
		// view.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading){
			showProgressIndicator();
		}


		return super.onCreateOptionsMenu(menu);
	}

	// show the progress indicator
	protected final void showProgressIndicator(){
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem,  R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key steps back through WebView history first and leaves the activity only when
	    // there is no history left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
	    	return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.refresh :
				if (webView != null) {
					webView.reload();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Pauses the WebView and stops cookie syncing, which onResume undoes in reverse order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (geoCallback == null || geoOrigin == null){
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					return;
				}
				// An empty grantResults array, which a cancelled request produces, counts as a
				// denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					geoCallback.invoke(geoOrigin, true /* allow */, false /* remember */);
				} else {

					// permission denied.
					geoCallback.invoke(geoOrigin, false /* allow */, false /* remember */);
				}
				// Clearing both fields means a later result for code 1 with no prompt waiting goes
				// to the superclass.
				geoCallback = null;
				geoOrigin = null;
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores this saved state when the intent carries no start page.
		webView.saveState(outState);
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

}
