// Stand-in for React Native's UIManagerModule (not served).
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.UIManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tag-to-View map the host fills, and UI blocks run on the main thread.
 */
public class UIManagerModule extends ReactContextBaseJavaModule implements UIManager {
  private final Map<Integer, View> views = new ConcurrentHashMap<>();
  private final NativeViewHierarchyManager hierarchy = new NativeViewHierarchyManager(views);
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public UIManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  /** Host side: the view mounted under a tag; a null view unregisters the tag. */
  public void registerView(int tag, View view) {
    if (view == null) views.remove(tag);
    else views.put(tag, view);
  }

  @Override
  public View resolveView(int tag) {
    return views.get(tag);
  }

  public void addUIBlock(UIBlock block) {
    mainHandler.post(() -> block.execute(hierarchy));
  }
}
