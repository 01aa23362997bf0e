// Stand-in for React Native's UIManager (not served): only the members this app calls.
package com.facebook.react.bridge;

import android.view.View;

public interface UIManager {
  View resolveView(int reactTag);
}
