// Stand-in for FFmpegKit's Statistics (not served): one progress report of a running session.
package com.arthenica.ffmpegkit;

public class Statistics {
  private final double time;

  public Statistics(double time) {
    this.time = time;
  }

  /** Output time reached so far, in milliseconds. */
  public double getTime() {
    return time;
  }
}
