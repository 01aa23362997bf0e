// Stand-in for Chuanglan's Shanyan one-key login SDK (com.chuanglan.shanyan_sdk, not served).
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.LoginAuthListener;

import org.json.JSONObject;

/**
 * One-key login takes the phone number's token from the carrier's gateway over the SIM's mobile data.
 * init keeps the app id, which only Chuanglan's server confirms; that server is not reachable from this
 * device, so init answers 1023. getPhoneInfo asks the carrier, which is not reachable either, and answers
 * 1023; loginAuth needs a pre-fetched number, so it answers 1023 too.
 * Failures carry a JSON result; every answer comes on the main thread, as the SDK's do.
 */
public class OneKeyLoginManager {
  private static final int FAILED = 1023;
  private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

  private final Handler main = new Handler(Looper.getMainLooper());
  private Context context;
  private String appId;

  public static OneKeyLoginManager getInstance() {
    return INSTANCE;
  }

  public void init(Context context, String appId, InitListener listener) {
    this.context = context.getApplicationContext();
    this.appId = appId == null || appId.isEmpty() ? null : appId;
    String why = this.appId == null ? "appId is empty" : "Chuanglan server unreachable";
    main.post(() -> listener.getInitStatus(FAILED, result(why)));
  }

  public void getPhoneInfo(GetPhoneInfoListener listener) {
    String why = appId == null ? "not initialized" : carrierUnreachable();
    main.post(() -> listener.getPhoneInfoStatus(FAILED, result(why)));
  }

  public void loginAuth(LoginAuthListener listener) {
    String why = appId == null ? "not initialized" : "no pre-fetched phone number: " + carrierUnreachable();
    main.post(() -> listener.getLoginTokenStatus(FAILED, result(why)));
  }

  private String carrierUnreachable() {
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY
        ? "no SIM card" : "carrier gateway unreachable";
  }

  private static String result(String message) {
    try {
      return new JSONObject().put("innerDesc", message).toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
