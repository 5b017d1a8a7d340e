/*
 * Runs every check once for each of the two web-screen activities, driving each screen through
 * Robolectric and reading the results back from shadows. The constructor stores the parameterized
 * class. open() builds the activity and keeps its controller, which string() and the recreation
 * check read later, so open() must run before string(). The helpers find the WebView by its id and
 * use its shadow to reach the screen's WebViewClient, download listener and loaded URLs. Resource
 * lookups prefix a suffix with the screen's simple class name, so each screen is checked against
 * its own strings.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collection;

/** The jobs of both web screens, each screen through its own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreenTest {

  @Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    // Each row holds one constructor argument, and the "{0}" name labels each run with the screen
    // class under test.
    return Arrays.asList(new Object[][]{{Website690984.class}, {Website690988.class}});
  }

  private final Class<? extends Activity> screen;

  public WebScreenTest(Class<? extends Activity> screen) {
    this.screen = screen;
  }

  /**
   * Set by open() and replaced on each call, so string() and recreate() act on the most recently
   * opened screen.
   */
  private ActivityController<? extends Activity> controller;

  private Activity open(Intent intent) {
    // setup() drives create, start, resume and visible, and idling the main looper runs posted
    // work, so the first page load is recorded before any assertion reads it.
    controller = Robolectric.buildActivity(screen, intent).setup();
    ShadowLooper.idleMainLooper();
    return controller.get();
  }

  private Activity open() {
    return open(new Intent());
  }

  private static WebView webView(Activity activity) {
    return (WebView) activity.findViewById(R.id.webView1);
  }

  private static ShadowWebView web(Activity activity) {
    return shadowOf(webView(activity));
  }

  private static WebViewClient client(Activity activity) {
    return web(activity).getWebViewClient();
  }

  private int string(String name) {
    // Names are screen-prefixed: "Website690984" plus "_webview_content" looks up
    // "Website690984_webview_content". A missing name yields 0, and getString then throws.
    return controller.get().getResources().getIdentifier(screen.getSimpleName() + name, "string", controller.get().getPackageName());
  }

  @Test
  public void opensTheConfiguredPage() {
    Activity activity = open();
    assertEquals(activity.getString(string("_webview_content")), web(activity).getLastLoadedUrl());
    assertEquals(activity.getString(string("_activity_title")), activity.getTitle().toString());
  }

  @Test
  public void opensTheAssetPageNamedByTheExtra() {
    Activity activity = open(new Intent().putExtra("net.mivorio.dev24266.app223441.NAVIGATION_PAGE", "/index.html"));
    assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html", web(activity).getLastLoadedUrl());
  }

  @Test
  public void loadsHttpLinksInTheView() {
    Activity activity = open();
    // A false result means the WebView keeps loading the link itself instead of handing it to
    // another app.
    assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://www.example.org/a"));
    assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "http://www.example.org/b"));
  }

  @Test
  public void backGoesThroughTheHistoryThenLeaves() {
    Activity activity = open();
    // Nothing is loaded for real, so the history is faked on the shadow. The first press should
    // call goBack once and keep the screen. After the history is cleared, the count stays at 1 and
    // the screen finishes.
    web(activity).setCanGoBack(true);
    pressBack(activity);
    assertEquals(1, web(activity).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    web(activity).setCanGoBack(false);
    pressBack(activity);
    assertEquals(1, web(activity).getGoBackInvocations());
    assertTrue(activity.isFinishing());
    activity = open();
    // A fresh screen whose render process is reported gone, with a null detail, must still finish
    // on back.
    client(activity).onRenderProcessGone(webView(activity), null);
    pressBack(activity);
    assertTrue(activity.isFinishing());
  }

  private static void pressBack(Activity activity) {
    // Both the down and the up events are sent, so back handling fires whichever of the two it
    // acts on.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void refreshSpinsWhileLoadingAndReloadsTheCurrentPage() {
    Activity activity = open();
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    String page = "https://www.example.org/page";
    client(activity).onPageStarted(webView(activity), page, null);
    // An expanded action view on the refresh item stands for the loading spinner between page
    // start and page finish.
    assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
    client(activity).onPageFinished(webView(activity), page);
    assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    // Loading a blank page changes the last loaded URL, so the refresh must reload the page
    // recorded at onPageStarted rather than repeat the current URL.
    webView(activity).loadUrl("about:blank");
    shadowOf(activity).clickMenuItem(R.id.refresh);
    assertEquals(page, web(activity).getLastLoadedUrl());
  }

  @Test
  public void aFailedMainPageShowsTheNoConnectionDialogWithRetry() {
    Activity activity = open();
    String page = "https://www.example.org/page";
    client(activity).onPageStarted(webView(activity), page, null);
    client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://www.example.org/image.png");
    // An error for a subresource such as an image must not raise the dialog. Only an error for the
    // page being loaded blanks the view and shows it.
    assertEquals(null, ShadowDialog.getLatestDialog());
    client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
    assertEquals("about:blank", web(activity).getLastLoadedUrl());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The retry click's work is posted, so the looper is idled before checking that the failed
    // page loads again.
    ShadowLooper.idleMainLooper();
    assertEquals(page, web(activity).getLastLoadedUrl());
  }

  @Test
  public void otherSchemesGoToAnAppOrToastWhenNoneIsInstalled() {
    Activity activity = open();
    String[][] links = {
        {"tel:555-0100", "dialer_not_available"},
        {"sms:555-0100", "no_app_found_to_open_url"},
        {"smsto:555-0100", "no_app_found_to_open_url"},
        {"mailto:someone@example.org", "no_email_clients_configured"},
        {"geo:0,0?q=Paris", "no_app_found_to_open_map_location"},
        {"market://details?id=org.example", "no_app_found_to_open_market_link"},
        {"vnd.youtube:abc", "no_app_found_to_open_url"}};
    // With checking on, starting an activity that has no handler fails, so each link should end in
    // the screen's toast. link[0] serves as the assertion message.
    shadowOf(activity.getApplication()).checkActivities(true);
    for (String[] link : links) {
      assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
      int id = activity.getResources().getIdentifier(link[1], "string", activity.getPackageName());
      assertEquals(link[0], activity.getString(id), ShadowToast.getTextOfLatestToast());
    }
    // With checking off, intents are only recorded. "tel" expects DIAL, both "sms" and "smsto"
    // match startsWith("sms") and expect SENDTO, and every other link expects VIEW, with the link
    // unchanged as data.
    shadowOf(activity.getApplication()).checkActivities(false);
    for (String[] link : links) {
      client(activity).shouldOverrideUrlLoading(webView(activity), link[0]);
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(link[0].startsWith("tel") ? Intent.ACTION_DIAL : link[0].startsWith("sms") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW,
              started.getAction());
      assertEquals(link[0], started.getData().toString());
    }
  }

  @Test
  public void anAppLinkOpensTheScreenItNames() {
    Activity activity = open();
    // The host names the screen class, and the path becomes the NAVIGATION_PAGE extra.
    assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://Website690988/index.html"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Website690988.class.getName(), started.getComponent().getClassName());
    assertEquals("/index.html", started.getStringExtra("net.mivorio.dev24266.app223441.NAVIGATION_PAGE"));
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://NoSuchScreen/"));
    // An unknown screen name, with checks on, should give the failed_to_open_url toast formatted
    // with the link.
    assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/"), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aDownloadGoesToAnAppForItsTypeElseItsUrlOpens() {
    Activity activity = open();
    String url = "https://www.example.org/file.pdf";
    web(activity).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
    // With no checks, the first start carries the download's MIME type.
    assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
    // With checks on, only a browser for https VIEW is registered, so the typed intent has no
    // handler and the download should fall back to opening the URL with no type.
    shadowOf(activity.getApplication()).checkActivities(true);
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
    IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
    pages.addCategory(Intent.CATEGORY_DEFAULT);
    pages.addDataScheme("https");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, pages);
    web(activity).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(url, started.getDataString());
    assertEquals(null, started.getType());
  }

  @Test
  public void theHistoryIsKeptAcrossRecreation() {
    Activity activity = open();
    web(activity).pushEntryToHistory("https://www.example.org/a");
    web(activity).pushEntryToHistory("https://www.example.org/b");
    // Two pushed entries, then recreation: the restored screen should show the last entry, "b",
    // proving the history survived.
    controller.recreate();
    assertEquals("https://www.example.org/b", web(controller.get()).getLastLoadedUrl());
  }

  @Test
  public void upReturnsToTheHomeScreen() {
    Activity activity = open();
    // Up arrives as android.R.id.home and should start HomeActivity and finish this screen.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }
}
