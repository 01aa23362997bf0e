// Stand-in for React Native's ReadableArray (not served): only the members this app calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  boolean isNull(int index);

  boolean getBoolean(int index);

  double getDouble(int index);

  String getString(int index);

  ReadableArray getArray(int index);

  ReadableMap getMap(int index);

  ReadableType getType(int index);

  /** Plain Java copy: nested maps become HashMaps, arrays ArrayLists, numbers stay as stored. */
  ArrayList<Object> toArrayList();
}
