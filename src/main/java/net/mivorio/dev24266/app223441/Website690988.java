/*
 * Hosts one WebView screen that opens a bundled asset page named by an intent extra, a restored
 * saved state, or a default URL from resources, and sends link clicks to the right handler by
 * scheme. PageClient decides for each URL whether the WebView loads it or another activity handles
 * it. It records lastUrl so that a later about:blank navigation can replay the previous link, and
 * currentUrl for the refresh button and the retry dialog. ChromeClient answers geolocation
 * prompts, keeping the WebView callback in geoCallback and geoOrigin until a dialog or
 * onRequestPermissionsResult with request code 1 answers it. Lifecycle methods pause and resume
 * the WebView and cookie syncing, and the resumed flag keeps the retry dialog from showing while
 * the activity is in the background.
 */
package net.mivorio.dev24266.app223441;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website690988 extends MivorioActivity
{
	/**
	 * Both location permissions are requested together, and onRequestPermissionsResult treats the
	 * request as granted only if every returned entry is granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate, so an estimated size of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// When geolocationEnabled is false, the else branch denies every origin without
			// prompting the user.
			if (geolocationEnabled)
			{
				// Both permissions must already be held to answer at once; the last argument false
				// means the WebView does not retain the decision.
				if (ContextCompat.checkSelfPermission(Website690988.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Website690988.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{

				callback.invoke(origin, true, false);
				}
				else
				{
					// Kept in fields so the later dialog or permission result can answer this
					// prompt; a second prompt before that answer overwrites them.
					geoCallback = callback;
					geoOrigin = origin;

					// Provide an additional rationale to the user if the permission was not granted
					// and the user would benefit from additional context for the use of the permission.
						// For example, if the request has been denied previously.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website690988.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Website690988.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// No explanation needed, we can request the location permissions.

						// The permission has not been granted, request it directly.
						ActivityCompat.requestPermissions(Website690988.this, locationPermissions,
							1); // REQUEST_LOCATION
					}
					else
					{
						// Reached when the system says a rationale should be shown for either
						// permission: OK asks for the permissions, and Cancel denies the origin.
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialogInterface, final int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE :
									{
										// Request the permission. The result will be received in onRequestPermissionResult().
										ActivityCompat.requestPermissions(Website690988.this, locationPermissions,
											1); // REQUEST_LOCATION

										return;
									}

									// Denies the origin without retaining the choice; control then
									// falls into default, which does nothing.
									case DialogInterface.BUTTON_NEGATIVE :
									{
										geoCallback.invoke(geoOrigin, false, false);
									}
									default :
								}
							}
						};

						// Dismissing the dialog without pressing a button is handled like Cancel
						// and denies the stored origin.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialogInterface)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Website690988.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
							.setOnCancelListener(cancelListener).create().show();
					}
				}
			}
			else
				callback.invoke(origin, false, false);
		}
	}

	/**
	 * Mivorio activity helper to help Parent discovery etc.
	 */
	private static ActivityHelper helper = new ActivityHelper();

		/**
		 * Set to true if the activity should be considered a detail; subscreen of the list.
		 */
		final private static boolean isDetailActivity = false;

	/**
	 * Set to null after onRenderProcessGone destroys it, which is why the members below check it
	 * for null before use.
	 */
	WebView webView;
	/**
	 * Assigned in onCreateOptionsMenu; updateRefreshItem expands it while a page loads and
	 * onPageFinished collapses it.
	 */
	MenuItem refreshItem;

	/**
	 * -1 marks that the id has not been looked up yet; onCreate fills it from AnalyticsIds.
	 */
	int appNameId = -1;
	private int lastId = -1;
	/**
	 * When true, handleUrl skips its sms branch and hands every non-http URI that no earlier
	 * branch matched to an outside app.
	 */
	private boolean useExternalHandler = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * The last started page other than about:blank; refresh and retry reload it, and only a load
	 * error for this exact URL opens the retry dialog.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed;

	final class PageClient extends WebViewClient
	{
		/**
		 * The last URL that was handled or loaded; it starts empty and is replayed when the page
		 * navigates to about:blank.
		 */
		String lastUrl = "";

		/**
		 * Errors for sub-resources whose URL differs from currentUrl are ignored. For the main
		 * page, about:blank replaces the error page (onPageFinished then clears history), and the
		 * dialog is skipped while the activity is paused or finishing.
		 */
		private void showRetryDialog(final WebView view, final String url)
		{
			if (currentUrl != null && currentUrl.equals(url))
			{
				view.loadUrl("about:blank");

				if (resumed && !isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Website690988.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");

					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							if (currentUrl != null)
							{
								// currentUrl still holds the failing URL here, because
								// onPageStarted does not overwrite it for about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		@Override
		public void onLoadResource(final WebView view, final String url)
		{

		}

		@Override
		public void onPageFinished(final WebView view, final String url)
		{
			loading = false;

			if (refreshItem != null)
			{
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Writes the cookies from each finished page to storage.
			CookieSyncManager.getInstance().sync();

			// Clears the back/forward list once the blank placeholder has loaded, so the Back key
			// then falls through to the activity instead of going to earlier pages.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{
			// about:blank is skipped so currentUrl keeps the real page for refresh and retry.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}

			loading = true;

			updateRefreshItem();
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
		{
			error.getErrorCode();

			// The newer error callback uses the request URL and leads to the same retry dialog.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The render process is gone; release the WebView.

			if (webView != null)
			{
				// Returning true tells the system the app handled the loss of the renderer, so the
				// app is not killed; the WebView cannot be reused, so it is destroyed and its
				// field cleared.
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{
			// The newer callback passes the already parsed Uri straight to handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// A null or empty URL is never parsed: it is stored in lastUrl and the navigation is
			// cancelled by returning true.
			if (url != null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);

				return handleUrl(view, uri);
			}

			lastUrl = url;

			return true;
		}

		/**
		 * Returns true when startActivity succeeds. On any exception it shows the messageId toast
		 * (unless messageId is 0) and returns false. lastUrl is set first so that an about:blank
		 * replay targets this URI; callers in handleUrl ignore the return value.
		 */
		private boolean launchIntent(String action, Uri uri, int messageId)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);

				startActivity(intent);

				return true;
			}
			catch(Exception exception)
			{
				if (messageId != 0)
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();

				// No app handler available.
			}

			return false;
		}

		/**
		 * Works like launchIntent, but IntentUtils.createIntent builds the intent from the URI and
		 * scheme, and a failure always shows the same no-app toast.
		 */
		private boolean launchUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentUtils.createIntent(uri, scheme);

				startActivity(intent);

				return true;
			}
			catch(Exception exception)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				// No app handler available.
			}

			return false;
		}

		private boolean handleUrl(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			final String url = uri.toString();


			if (UriUtils.isInternalUri(uri))
			{
				if (!IntentUtils.openInternalUri(Website690988.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();

				return true;
			}
			else if ("tel".equals(scheme))
			{
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);

				return true;
			}
			else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchUri(IntentFactory.prepare(uri, 5432), scheme);

				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);

				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);

				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);

				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);

				return true;
			}
			else if (useExternalHandler)
			{
				// Declared outside the try so the catch can choose which URI to show in its toast.
				Uri intentUri = null;
				String intentUrl = null;

				try
				{
					// URIs that UriUtils.isHttpUri accepts still load in the WebView even with the
					// external handler enabled.
					if (UriUtils.isHttpUri(uri))
					{
						lastUrl = url;

						// It's a http url - load it and don't handle any externally.

						return false;
					}
					else
					{
						intentUri = IntentFactory.toIntentUri(uri);
						intentUrl = intentUri.toString();
					}

					try
					{
						IntentUtils.openUrl(view.getContext(), intentUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					// Set to the converted URL even when no activity was found for it.
					lastUrl = intentUrl;

					return true;
				}
				catch (Exception e)
				{
					// The toast text depends on how far conversion got: the http URI, the
					// converted intentUri, or the original URI when conversion failed.
					if (UriUtils.isHttpUri(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();

						lastUrl = uri.toString();
					}
					else if (intentUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(intentUri)), Toast.LENGTH_SHORT).show();

						lastUrl = intentUrl;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();

						lastUrl = uri.toString();
					}

					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// Navigating to about:blank replays lastUrl. If its scheme is one that the launch
				// branches above handle, handleUrl runs again and relaunches that app; otherwise
				// the WebView loads lastUrl.
				Uri lastUri = Uri.parse(lastUrl);

				boolean alternativeLaunch = lastUri != null ? ("mivorio".equals(lastUri.getScheme())
					|| "tel".equals(lastUri.getScheme())
					|| "mailto".equals(lastUri.getScheme())
					|| "geo".equals(lastUri.getScheme())
					|| "market".equals(lastUri.getScheme())
					|| "vnd.youtube".equals(lastUri.getScheme())
					|| "sms".equals(lastUri.getScheme())
					|| "smsto".equals(lastUri.getScheme())) : false;

				if (alternativeLaunch)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}

				return true;
			}
			else
			{
				// Any other URL loads in the WebView and becomes lastUrl.
				lastUrl = url;

				return false;
			}
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; if the method is
	 * missing or fails, the call is skipped without error.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// ignore
			}
			catch (IllegalAccessException e)
			{
				// ignore
			}
			catch (InvocationTargetException e)
			{
				// ignore
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Website690988_activity_title); }
	@Override protected String getActivityTypeForAnalytics() { return "Website"; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected boolean isDetailActivity() { return isDetailActivity; }
	/**
	 * Reachability of the parent is decided by the shared static helper with the "material" key.
	 */
	@Override protected boolean isParentReachable() { return helper.isReachable(this, "material"); }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override public void onBackPressed() { super.onBackPressed(); }

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// -1 means the app name is not looked up yet.
		if (appNameId == -1) appNameId = AnalyticsIds.getId(this);

		setToolbarTitle(R.string.Website690988_activity_title);

		// The sync manager has to exist before the getInstance calls in onPageFinished, onPause
		// and onResume, which throw if it was never created.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		// This setting and the check in ChromeClient both read geolocationEnabled, so the two stay
		// consistent.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

	    webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);

		CookieManager.getInstance();

		CookieManager.setAcceptFileSchemeCookies(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled controls all four zoom and viewport settings together; the on-screen zoom
		// buttons stay hidden while pinch zoom is allowed.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to any activity that can view the URL with its MIME type; if none exists,
		// IntentUtils.openUrl receives the URL instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					Context context = webView.getContext();

					IntentUtils.openUrl(context, url);
				}
			}
		});

		String page = "";

		Intent intent = getIntent();

		if (intent != null)
		{
			page = intent.getStringExtra("net.mivorio.dev24266.app223441.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals(""))
		{
			String url = "file:///android_asset/Website690988" + page;

			webView.loadUrl(url);
		}
		else
		{
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Website690988_webview_content));
			}
		}

		// Fills contentAdLayout; onDelayedAdLoad repeats the same call.
		AdLoader.load(Website690988.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);

		// The menu can be created after a load has already started, so the refresh item is
		// expanded to match.
		if (loading) updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.load(Website690988.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (webView != null)
		{
			webView.destroy();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// The Back key first steps back through WebView history and reaches the activity only when
		// no history is left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh :
			{
				if (webView != null)
				{
					// Reloads currentUrl instead of calling reload(), because after an error the
					// WebView is showing about:blank; reload() is used only before any page has
					// started.
					if (currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}

				return true;
			}

			default :
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only request code 1 with a pending geolocation prompt is answered here; every other
		// result goes to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			// An empty result array counts as denied, and any single denial denies the request, so
			// {GRANTED, DENIED} gives false.
			boolean granted = grantResults.length > 0;

			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					granted = false;
				}
			}

			geoCallback.invoke(geoOrigin, granted, false);

			// Cleared so the same prompt cannot be answered a second time.
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (webView != null)
		{
			// onCreate restores this state only when no page extra was supplied.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		// This layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	/**
	 * Expands the refresh item's action view while a page is loading; onPageFinished collapses it.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
}
