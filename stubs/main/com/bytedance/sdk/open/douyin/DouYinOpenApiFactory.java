// Stand-in for the Douyin open SDK (not served): keeps the client key and makes the API for an activity.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
  private static volatile String clientKey;

  public static boolean init(DouYinOpenConfig config) {
    if (config == null || config.clientKey == null || config.clientKey.isEmpty()) {
      return false;
    }
    clientKey = config.clientKey;
    return true;
  }

  public static void initConfig(DouYinOpenSDKConfig config) {
    if (config != null && config.clientKey != null && !config.clientKey.isEmpty()) {
      clientKey = config.clientKey;
    }
  }

  public static DouYinOpenApi create(Activity activity) {
    return new DouYinOpenApi(activity, clientKey);
  }
}
