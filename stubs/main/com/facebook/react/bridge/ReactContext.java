// Stand-in for React Native's ReactContext (not served).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A ContextWrapper keeping the current activity, lifecycle and activity-event listeners and the native
 * modules; getJSModule hands every JavaScript call to the one JSCallListener the host sets.
 */
public class ReactContext extends ContextWrapper {
  /** Host side: receives every call made on a getJSModule proxy (module = the interface's simple name). */
  public interface JSCallListener {
    void onJSCall(String module, String method, Object[] args);
  }

  private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<ActivityEventListener> activityListeners = new CopyOnWriteArraySet<>();
  private final Map<Class<?>, Object> nativeModules = new ConcurrentHashMap<>();
  private volatile Activity currentActivity;
  private volatile JSCallListener jsCallListener;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  /** Returns a proxy of the JavaScript module interface; every call goes to the JSCallListener. */
  public <T> T getJSModule(Class<T> moduleInterface) {
    String module = moduleInterface.getSimpleName();
    Object proxy = Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[] {moduleInterface},
        (self, method, args) -> {
          if (method.getDeclaringClass() == Object.class) return objectMethod(self, method, args, module);
          JSCallListener listener = getJSCallListener();
          if (listener != null) listener.onJSCall(module, method.getName(), args == null ? new Object[0] : args);
          return null;
        });
    return moduleInterface.cast(proxy);
  }

  private static Object objectMethod(Object self, Method method, Object[] args, String module) {
    switch (method.getName()) {
      case "equals": return self == args[0];
      case "hashCode": return System.identityHashCode(self);
      default: return "JSModule " + module;
    }
  }

  /** Returns the native module registered for this class (or a subclass of it), or null. */
  public <T> T getNativeModule(Class<T> moduleClass) {
    Object module = nativeModules.get(moduleClass);
    if (module == null) {
      for (Object candidate : nativeModules.values()) {
        if (moduleClass.isInstance(candidate)) return moduleClass.cast(candidate);
      }
    }
    return moduleClass.cast(module);
  }

  // ---- host side ----

  public void setJSCallListener(JSCallListener listener) {
    jsCallListener = listener;
  }

  public JSCallListener getJSCallListener() {
    return jsCallListener;
  }

  public void registerNativeModule(Object module) {
    nativeModules.put(module.getClass(), module);
  }

  /** The activity becomes current and every lifecycle listener hears onHostResume. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener l : lifecycleListeners) l.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener l : lifecycleListeners) l.onHostPause();
  }

  /** Every lifecycle listener hears onHostDestroy, then there is no current activity. */
  public void onHostDestroy() {
    for (LifecycleEventListener l : lifecycleListeners) l.onHostDestroy();
    currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener l : activityListeners) l.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener l : activityListeners) l.onNewIntent(intent);
  }
}
