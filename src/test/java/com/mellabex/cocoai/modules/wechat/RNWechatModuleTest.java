/*
 * Drives the WeChat bridge module under Robolectric, first with no WeChat package on the device
 * and then with one installed whose signature is read from the SDK itself. Each promise method is
 * checked through its resolved value or rejection code. Requests that need WeChat's reply leave
 * their Result unsettled until answer() posts a response bundle through the SDK's message channel
 * and builds the app's entry activity from the intent this starts. installWeChat has to run before
 * registerApp, because registration only succeeds when the package is present.
 */
package com.mellabex.cocoai.modules.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.mellabex.cocoai.AppHarness;
import com.mellabex.cocoai.wxapi.WXEntryActivity;
import com.mellabex.cocoai.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RNWechatModuleTest extends AppHarness {
  private static final String PAY_FIELDS = "partnerId,prepayId,nonceStr,timeStamp,package,sign";

  @Test
  public void withoutWeChatNothingIsSent() {
    RNWechatModule wechat = module("RNWechatModule");
    // Before any registerApp call the auth request is refused as unregistered. After the failed
    // registerApp below, the same call fails with WECHAT_SEND_FAILED instead, so these assertions
    // depend on their order.
    assertEquals("WECHAT_NOT_REGISTERED", call(p -> wechat.sendAuthRequest("snsapi_userinfo", "s", p)).code);
    assertEquals(false, call(p -> wechat.isWXAppInstalled(p)).value);
    assertEquals(false, call(p -> wechat.registerApp("wx0123456789abcdef", "", p)).value);
    assertEquals(false, call(p -> wechat.openWXApp(p)).value);
    assertEquals("WECHAT_SEND_FAILED", call(p -> wechat.sendAuthRequest("snsapi_userinfo", "s", p)).code);
    assertEquals("IMAGE_PATH_EMPTY", call(p -> wechat.shareLocalImage(Arguments.makeNativeMap(Map.of("imagePath", "")), p)).code);
    assertEquals("FILE_NOT_FOUND", call(p -> wechat.shareLocalImage(
        Arguments.makeNativeMap(Map.of("imagePath", "file://" + activity.getCacheDir() + "/missing.png")), p)).code);
    // Blanking one required field fails validation. The complete set passes validation and only
    // fails at sending, because WeChat is absent.
    assertEquals("WECHAT_PAY_PARAMS_INVALID", call(p -> wechat.pay(payOptions("nonceStr", ""), p)).code);
    assertEquals("WECHAT_SEND_FAILED", call(p -> wechat.pay(payOptions(null, null), p)).code);
  }

  @Test
  public void answersFromWeChatSettleThePromises() throws Exception {
    // The package is installed before the module is obtained and registered, so both registerApp
    // and isWXAppInstalled resolve true.
    installWeChat();
    RNWechatModule wechat = module("RNWechatModule");
    assertEquals(true, call(p -> wechat.registerApp("wx0123456789abcdef", "", p)).value);
    assertEquals(true, call(p -> wechat.isWXAppInstalled(p)).value);

    Result auth = new Result();
    wechat.sendAuthRequest("snsapi_userinfo", "state-1", auth);
    // The auth promise stays open until a response reaches WXEntryActivity; its code and state are
    // then read from the settled value.
    assertFalse(auth.settled);
    SendAuth.Resp authResp = new SendAuth.Resp();
    authResp.code = "code-1";
    authResp.state = "state-1";
    answer(WXEntryActivity.class, authResp);
    assertEquals(0, ((Number) auth.get("errCode")).intValue());
    assertEquals("code-1", auth.get("code"));
    assertEquals("state-1", auth.get("state"));

    // The image goes to WeChat as a content URI of the app's FileProvider that reads back the file;
    // a file outside the FileProvider's folders cannot be handed over.
    File image = new File(activity.getCacheDir(), "share.png");
    // A temp file in the system temp folder, so it lies outside the app's cache dir that holds the
    // shared image.
    File outside = File.createTempFile("outside", ".png");
    outside.deleteOnExit();
    for (File file : new File[] {image, outside}) {
      try (FileOutputStream out = new FileOutputStream(file)) {
        // Both files hold a real 8x8 PNG, so they differ only in location and the existence check
        // passes for both.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
    assertEquals("WECHAT_SEND_FAILED", call(p -> wechat.shareLocalImage(
        Arguments.makeNativeMap(Map.of("imagePath", outside.getPath())), p)).code);
    Result share = new Result();
    // Scene 1 is expected to arrive as WXSceneTimeline in the request that is decoded back from
    // the started intent's extras.
    wechat.shareLocalImage(Arguments.makeNativeMap(Map.of("imagePath", "file://" + image.getPath(), "scene", 1)), share);
    Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
    SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
    assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
    Uri uri = Uri.parse(((com.tencent.mm.opensdk.modelmsg.WXImageObject) req.message.mediaObject).imagePath);
    assertEquals("com.mellabex.cocoai.fileprovider", uri.getAuthority());
    // Reading the URI back through the content resolver and comparing lengths shows it resolves to
    // the same file that was written.
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      assertEquals(image.length(), in.readAllBytes().length);
    }
    SendMessageToWX.Resp shareResp = new SendMessageToWX.Resp();
    // A cancel from WeChat still settles the share, with ERR_USER_CANCEL passed through unchanged
    // as errCode.
    shareResp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    answer(WXEntryActivity.class, shareResp);
    assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, ((Number) share.get("errCode")).intValue());

    Result pay = new Result();
    // The full option set is sent; the promise settles only once a PayResp reaches
    // WXPayEntryActivity, and its type is the SDK's pay command constant.
    wechat.pay(payOptions(null, null), pay);
    assertFalse(pay.settled);
    PayResp payResp = new PayResp();
    payResp.errCode = BaseResp.ErrCode.ERR_OK;
    answer(WXPayEntryActivity.class, payResp);
    assertEquals(ConstantsAPI.COMMAND_PAY_BY_WX, ((Number) pay.get("type")).intValue());
    assertEquals(0, ((Number) pay.get("errCode")).intValue());
  }

  private static com.facebook.react.bridge.ReadableMap payOptions(String key, String value) {
    java.util.HashMap<String, Object> options = new java.util.HashMap<>();
    // Every field gets "<field>-1", e.g. partnerId becomes "partnerId-1", except timeStamp, which
    // is the Double 1.7e9, the form a JS number takes on the bridge.
    for (String field : PAY_FIELDS.split(",")) options.put(field, field.equals("timeStamp") ? (Object) 1.7e9 : field + "-1");
    // A key overrides one field, e.g. ("nonceStr", "") blanks the nonce; a null key leaves the
    // full valid set.
    if (key != null) options.put(key, value);
    return Arguments.makeNativeMap(options);
  }

  /** WeChat on the device: signed with the certificate the SDK checks for, naming its pay entry. */
  private void installWeChat() throws Exception {
    // The SDK's private static signature constant is read by reflection, so the installed package
    // carries exactly the certificate the SDK compares against.
    Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
    signature.setAccessible(true);
    PackageInfo info = new PackageInfo();
    info.packageName = "com.tencent.mm";
    info.signatures = new Signature[] {new Signature((String) signature.get(null))};
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    info.applicationInfo.metaData = new Bundle();
    info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
    // Installs into Robolectric's package manager, where the SDK's package and signature lookups
    // will find it.
    shadowOf(activity.getPackageManager()).installPackage(info);
  }

  /** WeChat's answer: the response's bundle sent through the SDK's message channel to the app's entry activity. */
  private void answer(Class<? extends Activity> entry, BaseResp resp) {
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    // The SDK's message token is added to the bundle next to the response's own fields.
    bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = activity.getPackageName();
    args.targetClassName = entry.getName();
    args.content = "weixin://sendresp";
    args.bundle = bundle;
    // Delegates everything to the application but reports WeChat's package name, so the message is
    // sent as if WeChat sent it.
    Context weChat = new ContextWrapper(activity.getApplication()) {
      @Override
      public String getPackageName() {
        return "com.tencent.mm";
      }
    };
    // The send only records a started activity in Robolectric; the test takes that intent and
    // builds the entry activity with it, running it through create, start and resume.
    assertTrue(MMessageActV2.send(weChat, args));
    Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertNotNull(intent);
    Robolectric.buildActivity(entry, intent).setup();
    idle(50);
  }
}
