// Stand-in for React Native's UiThreadUtil (not served): only the members this app calls.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
  private static volatile Handler mainHandler;

  private UiThreadUtil() {}

  /** Always posts to the main Looper, even from the main thread. */
  public static void runOnUiThread(Runnable runnable) {
    if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(runnable);
  }
}
