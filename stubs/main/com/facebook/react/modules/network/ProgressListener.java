// Stand-in for React Native's network ProgressListener (not served): progress of a request body being written.
package com.facebook.react.modules.network;

public interface ProgressListener {
  void onProgress(long bytesWritten, long contentLength, boolean done);
}
