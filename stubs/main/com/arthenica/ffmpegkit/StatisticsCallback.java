// Stand-in for FFmpegKit's StatisticsCallback (not served).
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface StatisticsCallback {
  void apply(Statistics statistics);
}
