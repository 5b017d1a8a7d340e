/*
 * An activity that shows one WebView page and sends links the WebView should not load to other
 * apps. onCreate configures the WebView and picks the first page from an intent extra, saved state
 * or a string resource. WebPageClient decides per URL whether the WebView loads it or an intent is
 * started, and tracks currentUrl so refresh and the error dialog's Retry can return to the real
 * page. WebChromeHandler answers geolocation prompts; when runtime permission is missing it parks
 * the callback in geoCallback/geoOrigin until onRequestPermissionsResult or the rationale dialog
 * answers it. The lifecycle methods forward pause and resume to the WebView and drive cookie
 * syncing.
 */
package net.mivorio.dev24266.app223441;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Website690984 extends MivorioActivity {
  
  WebView webView;
  MenuItem refreshMenuItem;
  /**
   * -1 marks the id as not yet looked up; onCreate fills it from AnalyticsIds only while it is
   * still -1.
   */
  int appNameId = -1;
  private int selectedIndex = -1;
  /**
   * URL of the last page started other than about:blank; read by refresh, by the error dialog's
   * Retry, and to tell main-page errors from other load errors.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause; the load-error dialog is shown only while this is set.
   */
  private boolean resumed;
  /**
   * Pending geolocation answer, held while a permission request or rationale dialog is open;
   * cleared after onRequestPermissionsResult uses it.
   */
  private GeolocationPermissions.Callback geoCallback;
  private String geoOrigin;

  /**
   * Both permissions must be granted before a page gets location; index 0 and 1 are checked
   * separately below.
   */
  private static String[] locationPermissions = new String[]{
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
  };
  

  
  /**
   * Looks up a public no-argument WebView method by name and calls it. Lookup or call failures are
   * swallowed, so a missing method is a no-op, and a null webView (after onRenderProcessGone) is
   * skipped.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      }
      catch (NoSuchMethodException nsme) {
      }
      catch (IllegalAccessException iae) {
      }
      catch (InvocationTargetException ite) {
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website690984_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  private static ActivityHelper helper = new ActivityHelper();

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Expands the refresh item's action view as a loading indicator; onPageFinished collapses it.
   * Both onPageStarted and onCreateOptionsMenu call this, so the indicator also appears when the
   * menu is built after loading began.
   */
  protected final void updateRefreshMenu() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  /**
   * Set in onPageStarted, cleared in onPageFinished; lets onCreateOptionsMenu restore the
   * indicator.
   */
  private boolean loading = false;

  final class WebChromeHandler extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants double the page's estimate, e.g. an estimated 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // With geolocation disabled every prompt is denied at once.
      if (geolocationEnabled) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Website690984.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Website690984.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // Kept so the rationale dialog listeners or onRequestPermissionsResult can answer the
          // page later.
          geoCallback = callback;
          geoOrigin = origin;
          if (ActivityCompat.shouldShowRequestPermissionRationale(Website690984.this, locationPermissions[0]) ||
                  ActivityCompat.shouldShowRequestPermissionRationale(Website690984.this, locationPermissions[1])) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE :
                    // Request code 1 is the case onRequestPermissionsResult matches to answer
                    // geoCallback.
                    ActivityCompat.requestPermissions(Website690984.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE :
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }
            };

            // Dismissing the dialog counts as a denial, so the page always gets an answer.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website690984.this);
            android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, buttonListener)
                    .setNegativeButton(android.R.string.cancel, buttonListener)
                    .setOnCancelListener(cancelListener).create();
            dialog.show();
          } else {
            ActivityCompat.requestPermissions(Website690984.this, locationPermissions, 1);
          }

        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  final class WebPageClient extends WebViewClient {
    /**
     * Last URL this client acted on; about:blank handling replays it to get back to the page.
     */
    String lastUrl = "";

    /**
     * Returns true when the URL was dealt with here and the WebView must not load it, false to let
     * the WebView load it. Checks run in order: internal URIs, tel, sms/smsto (only when
     * externalHandling is off), mailto, geo, market, vnd.youtube, then the externalHandling
     * branch, then the asset root, about:blank and the default.
     */
    private boolean handleUrlScheme(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String urlString = uri.toString();

      // Internal URIs are consumed even when opening fails; the user only sees a toast.
      if (UriUtils.isInternalUri(uri)) {
        if (!IntentUtils.openInternalUri(Website690984.this, uri)) {
          Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme)) {
        startIntentActivity(Intent.ACTION_DIAL,
                IntentFactory.prepare(UriUtils.toDialUri(uri), 5432),
                R.string.dialer_not_available);
        return true;
      }
      // With externalHandling on, sms links skip this and reach the generic external branch below
      // instead.
      if (!externalHandling) {

        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
          launchExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
          return true;
        }
      }
      if ("mailto".equals(scheme)) {
        startIntentActivity(Intent.ACTION_VIEW,
                IntentFactory.prepare(uri, 5418),
                R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        startIntentActivity(Intent.ACTION_VIEW,
                IntentFactory.prepare(uri, 5418),
                R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        startIntentActivity(Intent.ACTION_VIEW,
                IntentFactory.prepare(uri, 5432),
                R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        startIntentActivity(Intent.ACTION_VIEW,
                IntentFactory.prepare(uri, 5383),
                R.string.no_app_found_to_open_url);
        return true;
      }
      // In this mode only http(s) stays inside the WebView; any other scheme is converted with
      // IntentFactory.toIntentUri and handed to IntentUtils.openUrl.
      if (externalHandling) {
        String newUrl = null;
        Uri fallbackUri = null;

        try {
          if (UriUtils.isHttpUri(uri)) {
            // Local Uris are loaded by the WebView itself
            lastUrl = urlString;
            return false;
          }
          fallbackUri = IntentFactory.toIntentUri(uri);
          newUrl = fallbackUri.toString();
        }
        catch (Exception e) {
          // Fall through to the error toast below.
        }

        // A missing target app gives a toast but still counts as handled; any other exception
        // falls through to the toasts below.
        if (fallbackUri != null) {
          try {
            try {
              IntentUtils.openUrl(view.getContext(), newUrl);
            }
            catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(),
                      R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = newUrl;
            return true;
          }
          catch (Exception e) {
            // Handle the exception below
          }
        }
        // Every remaining path shows a failure toast and returns true, naming fallbackUri when
        // conversion succeeded and the original URI otherwise.
        if (UriUtils.isHttpUri(uri)) {
          Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
          lastUrl = urlString;
          return true;
        }
        if (fallbackUri != null) {
          Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url, UriUtils.getDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
          lastUrl = newUrl;
          return true;
        }
        Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        lastUrl = urlString;
        return true;
      }
      // The bundled asset root is loaded by the WebView.
      if ("file:///android_asset/webkit/".equals(urlString)) {
        return false;
      }
      // showLoadErrorDialog loads about:blank. When navigation lands here, lastUrl is replayed:
      // special schemes go through this method again, anything else is reloaded in the WebView.
      // Returning true keeps the blank page from being loaded through this navigation.
      if ("about:blank".equalsIgnoreCase(urlString)) {
        Uri originalUri = Uri.parse(lastUrl);
        boolean alternativeLaunch = false;
        if (originalUri != null) {
          String originalScheme = originalUri.getScheme();
          if ("mivorio".equals(originalScheme) ||
                  "tel".equals(originalScheme) ||
                  "mailto".equals(originalScheme) ||
                  "geo".equals(originalScheme) ||
                  "market".equals(originalScheme) ||
                  "vnd.youtube".equals(originalScheme) ||
                  "sms".equals(originalScheme) ||
                  "smsto".equals(originalScheme)) {
            alternativeLaunch = true;
          }
        }
        if (alternativeLaunch) {
          handleUrlScheme(view, originalUri);
        }
        else {
          view.loadUrl(lastUrl);
        }
        return true;
      }
      // Plain URLs are recorded and left to the WebView.
      lastUrl = urlString;
      return false;
    }

    /**
     * lastUrl is updated before the attempt, so it changes even if no app can take the intent. The
     * caller ignores the returned flag.
     */
    private boolean launchExternalIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * An errorStringId of 0 suppresses the toast on failure.
     */
    private boolean startIntentActivity(String action, Uri uri, int errorStringId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception e) {
        if (errorStringId != 0) {
          Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * API 24+ overload; both overloads share handleUrlScheme.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();

      return handleUrlScheme(view, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL counts as handled, so nothing is loaded.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      Uri uri = Uri.parse(url);
      return handleUrlScheme(view, uri);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Skipping about:blank keeps currentUrl on the real page that refresh and Retry should
      // reload.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      loading = true;
      updateRefreshMenu();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Writes cookies to storage after each finished page.
      CookieSyncManager.getInstance().sync();
      // Clearing history after the blank page stops Back from returning to it.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    /**
     * Only errors for currentUrl react, so failed subresources with other URLs are ignored. The
     * page is replaced with about:blank; the dialog appears only while the activity is resumed and
     * not finishing, and Retry reloads currentUrl, which the blank page does not overwrite.
     */
    private void showLoadErrorDialog(final WebView view, final String failingUrl) {
      if (currentUrl == null || !currentUrl.equals(failingUrl)) {
        return;
      }
      view.loadUrl("about:blank");
      if (resumed && !isFinishing()) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website690984.this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (currentUrl != null) {
              view.loadUrl(currentUrl);
            }
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      showLoadErrorDialog(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

      int errorCode = error.getErrorCode();
      Uri url = request.getUrl();

      showLoadErrorDialog(view, url.toString());
    }

    /**
     * Destroys and nulls the WebView so later null checks skip it; returning true tells the
     * platform the crash was handled, so the app process keeps running without a page.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (appNameId == -1) {
      appNameId = AnalyticsIds.getId(this);
    }

    setToolbarTitle(R.string.Website690984_activity_title);

    // The CookieSyncManager instance must exist before onPageFinished, onPause or onResume call
    // getInstance.
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new WebChromeHandler());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new WebPageClient());
    // The WebView is fully configured before the first load at the end of onCreate.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases go under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptFileSchemeCookies(true);
    // Mixed-content compatibility and third-party cookies need API 21+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // zoomEnabled drives five settings; on-screen zoom buttons stay hidden even when pinch zoom is
    // on.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // Downloads first try an ACTION_VIEW intent with the server's MIME type; if no app accepts it,
    // the URL is opened through IntentUtils.openUrl.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimeType,
                                  long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimeType);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          // No app can open this content type; open the URL instead.
          IntentUtils.openUrl(webView.getContext(), url);
        }
      }
    });

    String pageName = "";
    Intent intent = getIntent();
    if (intent != null) {
      pageName = intent.getStringExtra("net.mivorio.dev24266.app223441.NAVIGATION_PAGE");
    }
    if (pageName != null && !pageName.equals("")) {
      String url = "file:///android_asset/Website690984" + pageName;
      webView.loadUrl(url);
    }
    else {
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      }
      else {
        webView.loadUrl(getString(R.string.Website690984_webview_content));
      }
    }

    // The content ad banner is loaded here and again by onDelayedAdLoad.
    LinearLayout flexiBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, flexiBanner, AdConfig.Placement.CONTENT);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout flexiBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, flexiBanner, AdConfig.Placement.CONTENT);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back walks the WebView history first; only with no history left does the activity handle
      // it.
      if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
          webView.goBack();
          return true;
      }
      return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // Saved here and restored in onCreate when no page extra is given.
      webView.saveState(outState);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // The item is kept so page callbacks can expand or collapse its loading indicator.
    refreshMenuItem = menu.findItem(R.id.refresh);
    if (loading) {
      updateRefreshMenu();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // Reloading currentUrl rather than calling reload() returns to the failed page after an
          // error, since the WebView itself is then showing about:blank.
          if (currentUrl != null) {
            webView.loadUrl(currentUrl);
          }
          else {
            webView.reload();
          }
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (webView != null) {
      // Released after the superclass teardown; skipped if the render process crash already
      // destroyed it.
      webView.destroy();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Called by name through reflection, so an absent method is a no-op.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    // Cookie syncing runs only while the activity is in the foreground, matching stopSync in
    // onPause.
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  /**
   * These flags select behavior: externalHandling changes routing in handleUrlScheme,
   * geolocationEnabled gates location, and zoomEnabled sets the zoom options in onCreate.
   */
  private boolean externalHandling = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // Only answers when a geolocation prompt is pending; any other code-1 result goes to the
        // superclass.
        if (geoCallback != null && geoOrigin != null) {
          // Becomes true only if the results are non-empty and each is granted. For example
          // [GRANTED, DENIED] gives false, and an empty array from a cancelled request also gives
          // false.
          boolean allGranted = false;
          if (grantResults.length > 0) {
            for (int result : grantResults) {
              if (result == PackageManager.PERMISSION_GRANTED) {
                allGranted = true;
              } else {
                allGranted = false;
                break;
              }
            }
          }
          // retain is false, so the answer is not remembered for the origin; clearing the fields
          // stops a later result from reusing this callback.
          geoCallback.invoke(geoOrigin, allGranted, false);
          geoCallback = null;
          geoOrigin = null;
        } else {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

}
