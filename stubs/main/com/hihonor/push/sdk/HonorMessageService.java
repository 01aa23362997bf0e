// Stand-in for the Honor push SDK's HonorMessageService (not served).
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives Honor push events: a start carrying a token goes to onNewToken, one carrying a data
 * message (its id and data) to onMessageReceived.
 */
public abstract class HonorMessageService extends Service {
  public static final String ACTION_MESSAGING_EVENT = "com.hihonor.push.action.MESSAGING_EVENT";
  static final String EXTRA_TOKEN = "push_token";
  static final String EXTRA_MSG_ID = "msg_id";
  static final String EXTRA_DATA = "msg_data";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.hasExtra(EXTRA_TOKEN)) {
      onNewToken(intent.getStringExtra(EXTRA_TOKEN));
    } else if (intent != null && intent.hasExtra(EXTRA_DATA)) {
      onMessageReceived(new HonorPushDataMsg(intent.getLongExtra(EXTRA_MSG_ID, 0), intent.getStringExtra(EXTRA_DATA)));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  public void onNewToken(String pushToken) {}

  public void onMessageReceived(HonorPushDataMsg msg) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
