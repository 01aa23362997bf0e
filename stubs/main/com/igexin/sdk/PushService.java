// Stand-in for the Getui SDK's PushService (not served).
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import java.util.UUID;

/**
 * The SDK's push service. On start it registers the device, as Getui's server would: a client id
 * made once per install (32 hex digits) and kept; then it starts the app's GTIntentService (the
 * declared service that extends it) with that id.
 */
public class PushService extends Service {
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences prefs = getSharedPreferences("getui_sdk", MODE_PRIVATE);
    String cid = prefs.getString("cid", null);
    if (cid == null) {
      cid = UUID.randomUUID().toString().replace("-", "");
      prefs.edit().putString("cid", cid).apply();
    }
    String target = intentService();
    if (target == null) {
      PushManager.getInstance().log("no GTIntentService declared, client id " + cid + " not delivered");
    } else {
      PushManager.getInstance().log("online, client id " + cid);
      startService(new Intent().setClassName(this, target).putExtra(GTIntentService.EXTRA_CLIENT_ID, cid));
    }
    return START_STICKY;
  }

  private String intentService() {
    try {
      ServiceInfo[] services = getPackageManager()
          .getPackageInfo(getPackageName(), PackageManager.GET_SERVICES).services;
      for (ServiceInfo s : services == null ? new ServiceInfo[0] : services) {
        if (GTIntentService.class.isAssignableFrom(Class.forName(s.name, false, getClassLoader()))) return s.name;
      }
    } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
      PushManager.getInstance().log("service lookup failed: " + e);
    }
    return null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
