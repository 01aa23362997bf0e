// Stand-in for React Native's ProgressRequestBody (not served).
package com.facebook.react.modules.network;

import java.io.IOException;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a RequestBody and reports the bytes written through it.
 */
public class ProgressRequestBody extends RequestBody {
  private final RequestBody requestBody;
  private final ProgressListener progressListener;

  public ProgressRequestBody(RequestBody requestBody, ProgressListener progressListener) {
    this.requestBody = requestBody;
    this.progressListener = progressListener;
  }

  public RequestBody innerBody() {
    return requestBody;
  }

  public ProgressListener progressListener() {
    return progressListener;
  }

  @Override
  public MediaType contentType() {
    return requestBody.contentType();
  }

  @Override
  public long contentLength() throws IOException {
    return requestBody.contentLength();
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    long total = contentLength();
    long[] written = {0};
    BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
      @Override
      public void write(Buffer source, long byteCount) throws IOException {
        super.write(source, byteCount);
        written[0] += byteCount;
        progressListener.onProgress(written[0], total, written[0] == total);
      }
    });
    requestBody.writeTo(counting);
    counting.flush();
    if (total < 0) progressListener.onProgress(written[0], total, true);
  }
}
