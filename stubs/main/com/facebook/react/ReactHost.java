// Stand-in for React Native's ReactHost (not served).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.Collection;

/**
 * What the activity, the app and the host example call; the lookups and setJSCallListener are
 * host-side additions.
 */
public interface ReactHost {
  /** Creates the context, modules and view managers if there are none yet. */
  void start();

  /** Invalidates every module, drops the context and creates everything again on the main thread. */
  void reload(String reason);

  ReactContext getCurrentReactContext();

  void onHostResume(Activity activity);

  void onHostPause(Activity activity);

  void onHostDestroy(Activity activity);

  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);

  // ---- host side ----

  /** Kept across reloads and handed to every new context. */
  void setJSCallListener(ReactContext.JSCallListener listener);

  NativeModule getNativeModule(String name);

  ViewManager getViewManager(String name);

  Collection<NativeModule> getNativeModules();

  Collection<ViewManager> getViewManagers();
}
