/*
 * Builds its list from the activities the app's own package declares, reading each one's class
 * name and label through the package manager; the two lists stay parallel, so a tapped row's
 * position picks the class to start. The base class sets the layout and toolbar before the list is
 * filled.
 */
package net.mivorio.dev24266.app223441;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen, "activity 000": lists the app's screens by their titles and starts the one
 * tapped. Every screen names it as its parent.
 */
public class HomeActivity extends MivorioActivity {

  /**
   * Filled in onCreate in the same order as the titles list, so an adapter position indexes both.
   */
  private final List<String> screenClasses = new ArrayList<>();

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.app_name);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Home";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // False hides the Up arrow, since the base class passes this to setDisplayHomeAsUpEnabled.
    return false;
  }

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

  @Override
  protected void setContentView() {
    setContentView(R.layout.home_main);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    List<String> titles = new ArrayList<>();
    try {
      PackageManager pm = getPackageManager();
      for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
        // Skipping the home screen itself keeps it out of its own list.
        if (!info.name.equals(getClass().getName())) {
          screenClasses.add(info.name);
          titles.add(info.loadLabel(pm).toString());
        }
      }
    }
    catch (PackageManager.NameNotFoundException e) {
    }
    // When the package lookup throws, both lists stay empty and the list shows no rows.
    ListView list = (ListView) findViewById(R.id.list);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(HomeActivity.this, screenClasses.get(position)));
      }
    });
  }
}
