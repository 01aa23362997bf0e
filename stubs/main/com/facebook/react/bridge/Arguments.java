// Stand-in for React Native's Arguments (not served).
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

/**
 * Map/array factories, plus host-side conversion between plain Java Maps/Lists (e.g. parsed JSON) and
 * readable maps/arrays.
 */
public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /** Host side: copies a Map of null/Boolean/Number/String/Map/List values, nested freely; numbers become doubles. */
  public static WritableNativeMap makeNativeMap(Map<String, ?> map) {
    WritableNativeMap out = new WritableNativeMap();
    if (map != null) {
      for (Map.Entry<String, ?> e : map.entrySet()) out.put(e.getKey(), fromJava(e.getValue()));
    }
    return out;
  }

  /** Host side: copies a List of null/Boolean/Number/String/Map/List values, nested freely; numbers become doubles. */
  public static WritableNativeArray makeNativeArray(List<?> list) {
    WritableNativeArray out = new WritableNativeArray();
    if (list != null) {
      for (Object v : list) out.add(fromJava(v));
    }
    return out;
  }

  /** Host side: a readable map/array becomes a HashMap/ArrayList (nested too); anything else is returned as is. */
  public static Object toJava(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }

  @SuppressWarnings("unchecked")
  private static Object fromJava(Object v) {
    if (v == null || v instanceof Boolean || v instanceof String || v instanceof ReadableMap || v instanceof ReadableArray) {
      return v;
    }
    if (v instanceof Number) return ((Number) v).doubleValue();
    if (v instanceof Map) return makeNativeMap((Map<String, ?>) v);
    if (v instanceof List) return makeNativeArray((List<?>) v);
    throw new IllegalArgumentException("Unsupported value: " + v.getClass().getName());
  }
}
