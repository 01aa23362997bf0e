// Stand-in for HMS Core's HmsInstanceId (not served).
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessageService;
import java.util.UUID;

/**
 * Gets the push token, as Push Kit's server would give it: made once per install and kept. getToken
 * blocks, so it refuses the main thread; an empty app id or scope is refused too. A newly made token
 * also goes to the app's HmsMessageService (the service declared for
 * {@link HmsMessageService#ACTION_MESSAGING_EVENT}) through onNewToken.
 */
public class HmsInstanceId {
  private final Context context;

  private HmsInstanceId(Context context) {
    this.context = context.getApplicationContext();
  }

  public static HmsInstanceId getInstance(Context context) {
    return new HmsInstanceId(context);
  }

  public String getToken(String appId, String scope) throws ApiException {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new ApiException(1, "getToken must not be called on the main thread");
    }
    if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(scope)) {
      throw new ApiException(2, "app id and scope are required");
    }
    SharedPreferences prefs = context.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
    String token = prefs.getString("token", null);
    if (token == null) {
      token = "IQAAAACy" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
      prefs.edit().putString("token", token).apply();
      Intent intent = new Intent(HmsMessageService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
      ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
      if (service != null) {
        Intent start = intent.setClassName(context, service.serviceInfo.name)
            .putExtra(HmsMessageService.EXTRA_TOKEN, token);
        new Handler(Looper.getMainLooper()).post(() -> context.startService(start));
      }
    }
    return token;
  }
}
