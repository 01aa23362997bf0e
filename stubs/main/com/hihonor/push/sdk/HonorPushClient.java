// Stand-in for the Honor push SDK's HonorPushClient (not served).
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;

/**
 * The SDK's entry point on a device whose Honor push service is present. getPushToken answers on the
 * main thread with the token Honor's server would give (made once per install and kept), or fails
 * before init; a newly made token also goes to the app's HonorMessageService (the service declared
 * for {@link HonorMessageService#ACTION_MESSAGING_EVENT}) through onNewToken.
 */
public class HonorPushClient {
  private static final HonorPushClient INSTANCE = new HonorPushClient();
  private volatile Context context;

  public static HonorPushClient getInstance() {
    return INSTANCE;
  }

  public boolean checkSupportHonorPush(Context context) {
    return true;
  }

  public void init(Context context, boolean autoInitEnabled) {
    this.context = context.getApplicationContext();
  }

  public void getPushToken(HonorPushCallback<String> callback) {
    Handler main = new Handler(Looper.getMainLooper());
    Context app = context;
    if (app == null) {
      main.post(() -> callback.onFailure(8001, "push sdk not initialized"));
      return;
    }
    SharedPreferences prefs = app.getSharedPreferences("honor_push", Context.MODE_PRIVATE);
    String stored = prefs.getString("token", null);
    String token = stored != null ? stored
        : UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    if (stored == null) {
      prefs.edit().putString("token", token).apply();
      Intent intent = new Intent(HonorMessageService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
      ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
      if (service != null) {
        app.startService(intent.setClassName(app, service.serviceInfo.name)
            .putExtra(HonorMessageService.EXTRA_TOKEN, token));
      }
    }
    main.post(() -> callback.onSuccess(token));
  }
}
