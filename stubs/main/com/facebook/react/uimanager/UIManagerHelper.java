// Stand-in for React Native's UIManagerHelper (not served): only the members this app calls.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;

public final class UIManagerHelper {
  private UIManagerHelper() {}

  /** The context's UIManagerModule (every tag lives in its one map), or null. */
  public static UIManager getUIManagerForReactTag(ReactContext context, int reactTag) {
    return context.getNativeModule(UIManagerModule.class);
  }
}
