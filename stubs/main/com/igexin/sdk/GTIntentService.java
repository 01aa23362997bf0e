// Stand-in for the Getui SDK's GTIntentService (not served).
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * The app's bridge service: each start carries one thing from the SDK (a client id or a transparent
 * message), handed to the matching callback with this service as the context.
 */
public abstract class GTIntentService extends Service {
  static final String EXTRA_CLIENT_ID = "clientid";
  static final String EXTRA_MESSAGE = "transmit";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.hasExtra(EXTRA_CLIENT_ID)) {
      onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
    } else if (intent != null && intent.hasExtra(EXTRA_MESSAGE)) {
      onReceiveMessageData(this, (GTTransmitMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public abstract void onReceiveServicePid(Context context, int pid);

  public abstract void onReceiveClientId(Context context, String clientid);

  public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

  public abstract void onReceiveOnlineState(Context context, boolean online);

  public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

  public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

  public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);
}
