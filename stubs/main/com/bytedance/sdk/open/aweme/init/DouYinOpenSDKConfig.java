// Stand-in for the Douyin open SDK (not served): the SDK's start-up settings.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

public class DouYinOpenSDKConfig {
  public final String clientKey;

  private DouYinOpenSDKConfig(Builder builder) {
    this.clientKey = builder.clientKey;
  }

  public static class Builder {
    private String clientKey;

    /** The app's context; the SDK here needs none beyond the activity given to create. */
    public Builder context(Context context) {
      return this;
    }

    public Builder clientKey(String clientKey) {
      this.clientKey = clientKey;
      return this;
    }

    /** Turns the SDK's logging on; nothing is logged here. */
    public Builder debug(boolean debug) {
      return this;
    }

    public DouYinOpenSDKConfig build() {
      return new DouYinOpenSDKConfig(this);
    }
  }
}
