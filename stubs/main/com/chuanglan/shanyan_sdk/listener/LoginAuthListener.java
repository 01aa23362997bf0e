// Stand-in for Chuanglan's Shanyan one-key login SDK listener (not served).
package com.chuanglan.shanyan_sdk.listener;

public interface LoginAuthListener {
  void getLoginTokenStatus(int code, String result);
}
