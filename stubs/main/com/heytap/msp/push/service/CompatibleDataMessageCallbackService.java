// Stand-in for the Heytap push SDK's CompatibleDataMessageCallbackService (not served).
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import com.heytap.msp.push.mode.DataMessage;

/**
 * The service the device's push service starts with a transparent message (extra "content");
 * the message goes to processMessage.
 */
public class CompatibleDataMessageCallbackService extends Service {
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.hasExtra("content")) {
      processMessage(this, new DataMessage(intent.getStringExtra("content")));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  /** The SDK's own handling of a transparent message: none beyond handing it to the app. */
  public void processMessage(Context context, DataMessage message) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
