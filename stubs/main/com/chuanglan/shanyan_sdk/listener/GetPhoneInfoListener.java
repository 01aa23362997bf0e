// Stand-in for Chuanglan's Shanyan one-key login SDK listener (not served).
package com.chuanglan.shanyan_sdk.listener;

public interface GetPhoneInfoListener {
  void getPhoneInfoStatus(int code, String result);
}
