/*
 * Drives the app as a launch from the home screen would. When a screen name is given, each list
 * row is clicked in turn and the activity it starts is read back until one's class name matches,
 * and that activity is then built from the very intent the row produced. The service host is
 * created before any screen and is run once the last screen is set up. Only after that is the view
 * tree walked for its texts and drawn into a bitmap.
 */
package net.mivorio.dev24266.app223441;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in Robolectric: opens the home screen, then the screen named by -Dscreen (its
 * class name) from the home screen's list, prints the visible texts and writes a screenshot to
 * -Dscreenshot (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    ServiceHost services = new ServiceHost(RuntimeEnvironment.getApplication());
    Activity activity = Robolectric.setupActivity(HomeActivity.class);
    String screen = System.getProperty("screen", "");
    if (!screen.isEmpty()) {
      ListView list = (ListView) activity.findViewById(R.id.list);
      Intent intent = null;
      // Stops at the first row whose started activity matches; each click's started intent is
      // taken off the shadow's queue, so every row is checked against its own start.
      for (int i = 0; i < list.getCount() && intent == null; i++) {
        list.performItemClick(null, i, i);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The leading dot stops a name from matching a longer class name that merely ends in it,
        // such as Audio22206 against a class named XAudio22206.
        if (started.getComponent().getClassName().endsWith("." + screen)) {
          intent = started;
        }
      }
      if (intent == null) {
        throw new IllegalArgumentException("The home screen lists no screen " + screen);
      }
      // Built from the captured intent, so it gets whatever extras the home screen put in it.
      activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
              .setup().get();
    }
    services.run();
    View root = activity.getWindow().getDecorView();
    System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
    printTexts(root);
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    String file = System.getProperty("screenshot", "target/screenshot.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + file);
  }

  /**
   * Walks the tree depth-first and prunes any view that is not VISIBLE, so GONE and INVISIBLE
   * subtrees print nothing.
   */
  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof SeekBar) {
      return;
    }
    // A WebView is also a ViewGroup, so after its URL is printed its child views are walked as
    // well.
    if (view instanceof WebView) {
      System.out.println("  [page] " + shadowOf((WebView) view).getLastLoadedUrl());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
