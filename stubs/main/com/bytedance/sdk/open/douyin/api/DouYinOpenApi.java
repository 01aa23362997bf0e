// Stand-in for the Douyin open SDK (not served): talks to the Douyin app through intents.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;

/**
 * share starts the installed Douyin app's share entry with the request as extras; Douyin answers by
 * starting the request's callerLocalEntry in the caller's package with a Share.Response as extras, which
 * the entry activity hands to handleIntent. Without Douyin installed nothing is sent.
 */
public class DouYinOpenApi {
  /** The Douyin apps that take shares, in the order they are tried. */
  public static final String[] DOUYIN_PACKAGES = {"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"};
  public static final String SHARE_ENTRY = "com.ss.android.ugc.aweme.openapi.ShareEntry";

  private final Activity activity;
  private final String clientKey;

  public DouYinOpenApi(Activity activity, String clientKey) {
    this.activity = activity;
    this.clientKey = clientKey;
  }

  public boolean isAppInstalled() {
    return installedPackage() != null;
  }

  /** Douyin reads content URIs (FileProvider) from Android 7 on. */
  public boolean isShareSupportFileProvider() {
    return isAppInstalled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  public boolean share(Share.Request request) {
    String target = installedPackage();
    if (target == null || clientKey == null || request == null || !request.checkArgs()) {
      return false;
    }
    Bundle extras = new Bundle();
    request.toBundle(extras, activity.getPackageName());
    Intent intent = new Intent().setClassName(target, SHARE_ENTRY).putExtras(extras)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(intent);
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** Hands Douyin's answer to the handler; an intent that is not one goes to onErrorIntent. */
  public boolean handleIntent(Intent intent, IApiEventHandler handler) {
    if (intent == null || handler == null) {
      return false;
    }
    Bundle extras = intent.getExtras();
    if (extras == null || !Share.TYPE_RESPONSE.equals(extras.getString(Share.KEY_TYPE))) {
      handler.onErrorIntent(intent);
      return false;
    }
    handler.onResp(new Share.Response(extras));
    return true;
  }

  private String installedPackage() {
    PackageManager pm = activity.getPackageManager();
    for (String name : DOUYIN_PACKAGES) {
      try {
        pm.getPackageInfo(name, 0);
        return name;
      } catch (PackageManager.NameNotFoundException ignored) {
        // Try the next one.
      }
    }
    return null;
  }
}
