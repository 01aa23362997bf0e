// Stand-in for React Native's ReactApplication (not served): the Application that owns the ReactHost.
package com.facebook.react;

public interface ReactApplication {
  ReactHost getReactHost();
}
