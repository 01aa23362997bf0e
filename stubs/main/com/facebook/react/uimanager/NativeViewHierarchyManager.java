// Stand-in for React Native's NativeViewHierarchyManager (not served): resolves views by tag.
package com.facebook.react.uimanager;

import android.view.View;
import java.util.Map;

public class NativeViewHierarchyManager {
  private final Map<Integer, View> views;

  NativeViewHierarchyManager(Map<Integer, View> views) {
    this.views = views;
  }

  public View resolveView(int tag) {
    return views.get(tag);
  }
}
