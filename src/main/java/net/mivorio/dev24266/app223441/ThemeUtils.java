package net.mivorio.dev24266.app223441;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours of the app theme and of the toolbar theme it names. */
public class ThemeUtils {

  /** The resource a theme attribute points at, 0 if the theme has none. */
  public static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static Context wrapTheme(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  /** The primary text colour of the theme, as the toolbar's title shows it. */
  public static int getTitleColor(Context context) {
    return resolveColor(context, android.R.attr.textColorPrimary);
  }

  /** The primary colour half transparent, for inactive states. */
  public static int getSecondaryColor(Context context, int primaryColor) {
    return (primaryColor & 0x00ffffff) | 0x80000000;
  }

  public static int resolveColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[]{attr});
    int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }
}
