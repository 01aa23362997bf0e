// Stand-in for NetEase's captcha SDK (com.netease.nis.captcha, not served).
package com.netease.nis.captcha;

import android.os.Handler;
import android.os.Looper;

/**
 * The captcha is a page loaded from NetEase's captcha server, which is not reachable from here: validate
 * answers as the SDK does when the page cannot load, with onError on the main thread, and no dialog stays up.
 */
public class Captcha {
  /** The error code reported when the captcha page cannot be loaded. */
  public static final int ERROR_NETWORK = 2001;

  public enum CloseType { USER_CLOSE, VERIFY_SUCCESS_CLOSE, TIP_CLOSE }

  private static final Captcha INSTANCE = new Captcha();
  private final Handler main = new Handler(Looper.getMainLooper());
  private CaptchaConfiguration configuration;

  public static Captcha getInstance() {
    return INSTANCE;
  }

  public void init(CaptchaConfiguration configuration) {
    this.configuration = configuration;
  }

  public void validate() {
    if (configuration == null) {
      throw new IllegalStateException("Captcha.init has not been called");
    }
    CaptchaListener listener = configuration.listener;
    String captchaId = configuration.captchaId;
    main.post(() -> {
      if (listener != null) {
        listener.onError(ERROR_NETWORK, "captcha " + captchaId + ": captcha server unreachable");
      }
    });
  }

  /** Closes the captcha's dialogs without a close callback; none is up here. */
  public void dismissAllDialog() {
  }
}
