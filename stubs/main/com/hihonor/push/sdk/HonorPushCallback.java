// Stand-in for the Honor push SDK's HonorPushCallback (not served).
package com.hihonor.push.sdk;

/** The answer to an asynchronous Honor push call, given on the main thread. */
public interface HonorPushCallback<T> {
  void onSuccess(T result);

  void onFailure(int errorCode, String errorString);
}
