// Stand-in for FFmpegKit's Session (not served): only the members this app calls.
package com.arthenica.ffmpegkit;

public interface Session {
  long getSessionId();

  /** Null while running, and when ffmpeg could not be started. */
  ReturnCode getReturnCode();

  /** Everything ffmpeg logged. */
  String getOutput();

  /** The stack trace when ffmpeg could not be started, else null. */
  String getFailStackTrace();
}
