package com.mellabex.cocoai.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mellabex.cocoai.modules.douyin.RNDouyinModule;

/** The activity Douyin answers share requests to: hands the answer to RNDouyinModule and closes. */
public class DouYinEntryActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RNDouyinModule.handleIntent(this, getIntent());
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    RNDouyinModule.handleIntent(this, intent);
    finish();
  }
}
