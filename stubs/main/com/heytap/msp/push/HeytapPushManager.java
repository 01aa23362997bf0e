// Stand-in for the Heytap (OPPO) push SDK's HeytapPushManager (not served).
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.heytap.msp.push.callback.ICallBackResultService;
import java.util.UUID;

/**
 * Registers the app with the device's push service. The answer comes later, on the main thread, to
 * the callback: onRegister with code 0 and the register id Heytap's server would give (made once per
 * install and kept); register before init, or without an app key or secret, gets onError.
 */
public class HeytapPushManager {
  private static volatile Context context;

  public static void init(Context context, boolean needLog) {
    HeytapPushManager.context = context.getApplicationContext();
  }

  public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    Handler main = new Handler(Looper.getMainLooper());
    String pkg = context.getPackageName();
    if (HeytapPushManager.context == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
      main.post(() -> callback.onError(-2, "not initialized or no app key/secret", pkg, null));
      return;
    }
    SharedPreferences prefs = context.getSharedPreferences("heytap_push", Context.MODE_PRIVATE);
    String regId = prefs.getString("register_id", null);
    if (regId == null) {
      regId = "OPPO_CN_" + UUID.randomUUID().toString().replace("-", "");
      prefs.edit().putString("register_id", regId).apply();
    }
    String id = regId;
    main.post(() -> callback.onRegister(0, id, pkg, null));
  }
}
