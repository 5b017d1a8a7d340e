/*
 * Measures one AspectRatioImageView whose width and height both follow a 400x400 FrameLayout,
 * named as its ratio source at a ratio of 0.5 each, and checks that the drawable's shape is kept
 * inside that cap.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  @Test
  public void fitsTheDrawableRatioInsideTheCapOfItsRatioSource() {
    FrameLayout source = new FrameLayout(RuntimeEnvironment.getApplication());
    // The id that the view's ratioSource attribute names; the view is then added to this layout.
    source.setId(R.id.list);
    source.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    AspectRatioImageView view = new AspectRatioImageView(source.getContext(),
        Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMatch, "width|height")
            .addAttribute(R.attr.ratioSource, "@id/list")
            .addAttribute(R.attr.widthRatio, "0.5")
            .addAttribute(R.attr.heightRatio, "0.5")
            .build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(600);
    drawable.setIntrinsicHeight(400);
    view.setImageDrawable(drawable);
    source.addView(view);

    // An AT_MOST of 1000 is looser than the cap, so only the cap limits the size.
    int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
    view.measure(spec, spec);

    // The cap is 200x200; a 600x400 drawable fits it at 200x133.
    assertEquals(200, view.getMeasuredWidth());
    // 400 × 200 / 600 = 133.3, so the height is cut to 133.
    assertEquals(133, view.getMeasuredHeight());
  }
}
