// Stand-in for the Douyin open SDK (not served): the SDK's start-up settings.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

public class DouYinOpenSDKConfig {
  public final Context context;
  public final String clientKey;

  private DouYinOpenSDKConfig(Builder builder) {
    this.context = builder.context;
    this.clientKey = builder.clientKey;
  }

  public static class Builder {
    private Context context;
    private String clientKey;

    public Builder context(Context context) {
      this.context = context;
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
