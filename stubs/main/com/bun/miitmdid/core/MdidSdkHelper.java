// Stand-in for the MSA OAID SDK's MdidSdkHelper (not served).
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.util.UUID;

/**
 * The SDK asks the identifier service of the device's maker for the OAID. This device has one, as it has its
 * maker's push services: InitSdk calls the listener with the OAID (made once per install and kept) before it
 * returns INIT_INFO_RESULT_OK.
 */
public final class MdidSdkHelper {
  private MdidSdkHelper() {}

  public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
    SharedPreferences prefs = context.getSharedPreferences("msa_oaid", Context.MODE_PRIVATE);
    String oaid = prefs.getString("oaid", null);
    if (oaid == null) {
      oaid = UUID.randomUUID().toString();
      prefs.edit().putString("oaid", oaid).apply();
    }
    String id = oaid;
    listener.OnSupport(true, () -> id);
    return InfoCode.INIT_INFO_RESULT_OK;
  }
}
