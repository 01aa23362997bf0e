// Stand-in for React Native's DeviceEventManagerModule (not served).
package com.facebook.react.modules.core;

/**
 * Holds only the RCTDeviceEventEmitter JavaScript module interface, reached through
 * ReactContext.getJSModule.
 */
public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
