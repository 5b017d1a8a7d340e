/*
 * Checks, under Robolectric, that a DetachingRecyclerView lets go of its adapter once it is taken
 * out of a live activity's content view. After that the adapter is left with no observers.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

  @Test
  public void dropsItsAdapterWhenItLeavesTheWindow() {
    HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
    ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
    // The attribute set supplies a layout manager class name, so the view is built with a
    // LinearLayoutManager.
    DetachingRecyclerView view = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.layoutManager, "android.support.v7.widget.LinearLayoutManager").build());
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
      @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
      @Override public int getItemCount() { return 0; }
    };
    view.setAdapter(adapter);
    // Adding the view to a started activity's content view attaches it to the window, and the
    // removal below is what detaches it.
    content.addView(view);

    content.removeView(view);

    assertNull(view.getAdapter());
    assertFalse(adapter.hasObservers());
  }
}
