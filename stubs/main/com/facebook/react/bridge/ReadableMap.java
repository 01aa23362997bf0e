// Stand-in for React Native's ReadableMap (not served): only the members this app calls.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  boolean getBoolean(String name);

  double getDouble(String name);

  int getInt(String name);

  String getString(String name);

  ReadableArray getArray(String name);

  ReadableMap getMap(String name);

  ReadableType getType(String name);

  /** Plain Java copy: nested maps become HashMaps, arrays ArrayLists, numbers stay as stored. */
  HashMap<String, Object> toHashMap();
}
