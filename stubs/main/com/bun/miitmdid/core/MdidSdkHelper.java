// Stand-in for the MSA OAID SDK's MdidSdkHelper (not served).
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * The SDK asks the identifier service of the device's maker for the OAID. This device (Robolectric) has
 * none, so InitSdk answers as on a device without one: INIT_ERROR_DEVICE_NOSUPPORT, the listener is not called.
 */
public final class MdidSdkHelper {
  private MdidSdkHelper() {}

  public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
    return InfoCode.INIT_ERROR_DEVICE_NOSUPPORT;
  }
}
