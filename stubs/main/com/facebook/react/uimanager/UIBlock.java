// Stand-in for React Native's UIBlock (not served): work run on the main thread with the view hierarchy.
package com.facebook.react.uimanager;

public interface UIBlock {
  void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
