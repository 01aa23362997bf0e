package com.mellabex.cocoai.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mellabex.cocoai.modules.wechat.RNWechatModule;

/** The activity WeChat answers auth and share requests to: hands the answer to RNWechatModule and closes. */
public class WXEntryActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RNWechatModule.handleIntent(getIntent());
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    RNWechatModule.handleIntent(intent);
    finish();
  }
}
