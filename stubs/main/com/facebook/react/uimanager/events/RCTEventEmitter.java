// Stand-in for React Native's RCTEventEmitter (not served): the JavaScript module view events go to.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter {
  void receiveEvent(int targetTag, String eventName, WritableMap event);
}
