// Stand-in for the Douyin open SDK (not served): the share request and Douyin's answer, as intent extras.
package com.bytedance.sdk.open.aweme.share;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import java.util.ArrayList;

public class Share {
  public static final String KEY_TYPE = "douyin.type";
  public static final String TYPE_REQUEST = "share.request";
  public static final String TYPE_RESPONSE = "share.response";
  public static final String KEY_CLIENT_KEY = "douyin.client_key";
  public static final String KEY_CALLER_PACKAGE = "douyin.caller_package";
  public static final String KEY_CALLER_LOCAL_ENTRY = "douyin.caller_local_entry";
  public static final String KEY_HASHTAGS = "douyin.hashtags";
  public static final String KEY_ERROR_CODE = "douyin.error_code";
  public static final String KEY_ERROR_MSG = "douyin.error_msg";
  public static final String KEY_STATE = "douyin.state";
  public static final String KEY_SUB_ERROR_CODE = "douyin.sub_error_code";

  public static class Request extends BaseReq {
    public String mClientKey;
    public MediaContent mMediaContent;
    /** The caller's activity that Douyin answers to. */
    public String callerLocalEntry;
    public ArrayList<String> mHashTagList;

    public boolean checkArgs() {
      return mClientKey != null && !mClientKey.isEmpty() && mMediaContent != null
          && mMediaContent.mMediaObject != null && mMediaContent.mMediaObject.checkArgs();
    }

    public void toBundle(Bundle bundle, String callerPackage) {
      bundle.putString(KEY_TYPE, TYPE_REQUEST);
      bundle.putString(KEY_CLIENT_KEY, mClientKey);
      bundle.putString(KEY_CALLER_PACKAGE, callerPackage);
      bundle.putString(KEY_CALLER_LOCAL_ENTRY, callerLocalEntry);
      bundle.putStringArrayList(KEY_HASHTAGS, mHashTagList);
      mMediaContent.mMediaObject.serialize(bundle);
    }
  }

  public static class Response extends BaseResp {
    public String state;
    public int subErrorCode;

    public Response() {
    }

    public Response(Bundle bundle) {
      errorCode = bundle.getInt(KEY_ERROR_CODE);
      errorMsg = bundle.getString(KEY_ERROR_MSG);
      state = bundle.getString(KEY_STATE);
      subErrorCode = bundle.getInt(KEY_SUB_ERROR_CODE);
    }

    /** What Douyin puts in the intent it answers with. */
    public void toBundle(Bundle bundle) {
      bundle.putString(KEY_TYPE, TYPE_RESPONSE);
      bundle.putInt(KEY_ERROR_CODE, errorCode);
      bundle.putString(KEY_ERROR_MSG, errorMsg);
      bundle.putString(KEY_STATE, state);
      bundle.putInt(KEY_SUB_ERROR_CODE, subErrorCode);
    }
  }
}
