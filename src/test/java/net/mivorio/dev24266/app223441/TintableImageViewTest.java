/*
 * Checks that TintableImageView turns its tint into a PorterDuff color filter chosen by the view's
 * drawable state, and that a null tint removes the filter.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {

  @Test
  public void tintsByTheListForTheCurrentStateAndSetTintChangesOrClearsIt() {
    TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
    // As this expected filter shows, a tint given only in XML uses SRC_IN.
    assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

    // A ColorStateList takes the first spec that matches, so the empty spec must come last or it
    // would hide the pressed color.
    view.setTint(new ColorStateList(
        new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.BLUE, Color.GREEN}),
        PorterDuff.Mode.MULTIPLY);
    assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
    // Pressing changes the drawable state, and the filter follows it to blue.
    view.setPressed(true);
    assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());

    view.setTint(null, PorterDuff.Mode.SRC_IN);
    assertNull(view.getColorFilter());
  }
}
