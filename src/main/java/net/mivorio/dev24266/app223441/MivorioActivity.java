package net.mivorio.dev24266.app223441;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, its toolbar as the action bar, and Up to the
 * parent named in {@link #getParentClassNamesArray()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean getHandleCustomWindowColor();

  /** Sets the screen's layout, which holds the toolbar. */
  protected abstract void setContentView();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
      getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** Called when an ad is to be loaded again; screens with an ad slot reload it. */
  public void onDelayedAdLoad() {
  }

  /** -1 for either colour means none is known, and the toolbar theme's colours stay. */
  protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
  }

  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Class<?> parent = item.getItemId() == android.R.id.home ? ActivityHelper.findParent(this) : null;
    if (parent != null) {
      startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Mivorio activity helper to help Parent discovery etc. */
  public static class ActivityHelper {

    public boolean isReachable(MivorioActivity activity, String style) {
      return findParent(activity) != null;
    }

    /** The first class of the parent array that is an activity other than this one, else null. */
    static Class<?> findParent(MivorioActivity activity) {
      for (String name : activity.getParentClassNamesArray()) {
        try {
          Class<?> candidate = Class.forName(name);
          if (candidate != activity.getClass() && Activity.class.isAssignableFrom(candidate)) {
            return candidate;
          }
        }
        catch (ClassNotFoundException e) {
        }
      }
      return null;
    }
  }
}
