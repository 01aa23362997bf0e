// Stand-in for HMS Core's HmsMessageService (not served).
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Receives Push Kit events; a start that carries a token is handed to onNewToken. */
public class HmsMessageService extends Service {
  public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";
  public static final String EXTRA_TOKEN = "push_token";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.hasExtra(EXTRA_TOKEN)) onNewToken(intent.getStringExtra(EXTRA_TOKEN));
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  public void onNewToken(String token) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
