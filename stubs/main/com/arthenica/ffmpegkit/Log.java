// Stand-in for FFmpegKit's Log (not served): one line that ffmpeg logged.
package com.arthenica.ffmpegkit;

public class Log {
  private final String message;

  public Log(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
