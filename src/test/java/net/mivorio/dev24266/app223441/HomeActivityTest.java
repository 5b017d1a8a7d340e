/*
 * Checks that the home screen's list has an entry with the Website690988 screen's title, and that
 * tapping it starts that screen.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  @Test
  public void listsTheScreensAndOpensTheOneTapped() {
    HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
    ListView list = (ListView) home.findViewById(R.id.list);
    int position = -1;
    // Scans the adapter for the item equal to that title string; if several match, the position of
    // the last one is kept.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (home.getString(R.string.Website690988_activity_title).equals(list.getAdapter().getItem(i))) {
        position = i;
      }
    }
    list.performItemClick(null, position, position);
    // Robolectric records started activities instead of launching them, so the intent is read back
    // from the shadow.
    Intent started = shadowOf(home).getNextStartedActivity();
    assertEquals(Website690988.class.getName(), started.getComponent().getClassName());
  }
}
