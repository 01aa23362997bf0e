// Stand-in for the Getui SDK's PushManager (not served).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Starts the SDK: initialize starts the app's PushService (the service the manifest declares for
 * {@link #ACTION_SERVICE}), which registers the device and hands the client id to the app's
 * GTIntentService. Without a declared PushService nothing starts, as on a device.
 */
public class PushManager {
  public static final String ACTION_SERVICE = "com.igexin.sdk.action.service.message";
  private static final PushManager INSTANCE = new PushManager();
  private volatile IUserLoggerInterface logger;

  public static PushManager getInstance() {
    return INSTANCE;
  }

  public void preInit(Context context) {
    log("preInit " + context.getPackageName());
  }

  public void setDebugLogger(Context context, IUserLoggerInterface logger) {
    this.logger = logger;
  }

  public void initialize(Context context) {
    Intent intent = new Intent(ACTION_SERVICE).setPackage(context.getPackageName());
    ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
    if (service == null) {
      log("initialize failed: no PushService declared for " + ACTION_SERVICE);
      return;
    }
    log("initialize, starting " + service.serviceInfo.name);
    context.startService(intent.setClassName(context, service.serviceInfo.name));
  }

  void log(String line) {
    IUserLoggerInterface l = logger;
    if (l != null) l.log(line);
  }
}
