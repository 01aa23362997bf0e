// Stand-in for NetEase's captcha SDK listener (com.netease.nis.captcha, not served).
package com.netease.nis.captcha;

/** What the captcha reports to the app, on the main thread. */
public interface CaptchaListener {
  void onCaptchaShow();

  void onValidate(String result, String validate, String message, String callbackString, String lot);

  void onClose(Captcha.CloseType closeType);

  void onError(int code, String message);
}
