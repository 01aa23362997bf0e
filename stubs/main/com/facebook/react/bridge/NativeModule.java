// Stand-in for React Native's NativeModule (not served): what a host needs to name, start and stop a module.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  void invalidate();
}
