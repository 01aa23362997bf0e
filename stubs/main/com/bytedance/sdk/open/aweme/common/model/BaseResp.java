// Stand-in for the Douyin open SDK (not served): Douyin's answer; error code 0 is success.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
  public int errorCode;
  public String errorMsg;

  public boolean isSuccess() {
    return errorCode == 0;
  }
}
