// Stand-in for FFmpegKit's FFmpegSessionCompleteCallback (not served).
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface FFmpegSessionCompleteCallback {
  void apply(FFmpegSession ffmpegsession);
}
