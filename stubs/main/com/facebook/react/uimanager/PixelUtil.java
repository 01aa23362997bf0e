// Stand-in for React Native's PixelUtil (not served): dp to px with the system display density.
package com.facebook.react.uimanager;

import android.content.res.Resources;

public final class PixelUtil {
  private PixelUtil() {}

  public static float toPixelFromDIP(float value) {
    return value * Resources.getSystem().getDisplayMetrics().density;
  }
}
