// Stand-in for React Native's ReactActivity (not served).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * An Activity that starts the app's ReactHost and tells it about its lifecycle, results and new
 * intents.
 */
public class ReactActivity extends Activity {
  protected String getMainComponentName() {
    return null;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) getApplication()).getReactHost();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike React Native's ReactActivity, this creates no root view and sets no content; it only
    // starts the host.
    getReactHost().start();
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactHost().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    getReactHost().onHostPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getReactHost().onHostDestroy(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    getReactHost().onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    getReactHost().onNewIntent(intent);
  }
}
