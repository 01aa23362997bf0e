// Stand-in for React Native's WritableArray (not served): only the members this app calls.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushArray(ReadableArray array);

  void pushMap(ReadableMap map);
}
