// Stand-in for NetEase's captcha SDK configuration (com.netease.nis.captcha, not served).
package com.netease.nis.captcha;

import android.content.Context;

/** The captcha id and the listener; preloading and the look of the dialog are not kept, no page is loaded here. */
public class CaptchaConfiguration {
  final String captchaId;
  final CaptchaListener listener;

  private CaptchaConfiguration(Builder builder) {
    this.captchaId = builder.captchaId;
    this.listener = builder.listener;
  }

  public static class Builder {
    private String captchaId;
    private CaptchaListener listener;

    public Builder captchaId(String captchaId) {
      this.captchaId = captchaId;
      return this;
    }

    public Builder openPreLoad(boolean preload) {
      return this;
    }

    public Builder size(String size) {
      return this;
    }

    public Builder hideCloseButton(boolean hide) {
      return this;
    }

    public Builder isShowInnerClose(boolean show) {
      return this;
    }

    public Builder listener(CaptchaListener listener) {
      this.listener = listener;
      return this;
    }

    public CaptchaConfiguration build(Context context) {
      return new CaptchaConfiguration(this);
    }
  }
}
