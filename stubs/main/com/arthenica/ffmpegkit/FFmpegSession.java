// Stand-in for FFmpegKit's FFmpegSession (not served): one run of Debian's ffmpeg.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpegSession implements Session {
  private static final AtomicLong NEXT_ID = new AtomicLong(1);

  private final long sessionId = NEXT_ID.getAndIncrement();
  private final String[] arguments;
  private final LogCallback logCallback;
  private final StatisticsCallback statisticsCallback;
  private final StringBuffer output = new StringBuffer();
  private volatile ReturnCode returnCode;
  private volatile String failStackTrace;
  private volatile boolean cancelled;
  private Process process;

  FFmpegSession(String[] arguments, LogCallback logCallback, StatisticsCallback statisticsCallback) {
    this.arguments = arguments;
    this.logCallback = logCallback;
    this.statisticsCallback = statisticsCallback;
  }

  @Override
  public long getSessionId() {
    return sessionId;
  }

  @Override
  public ReturnCode getReturnCode() {
    return returnCode;
  }

  @Override
  public String getOutput() {
    return output.toString();
  }

  @Override
  public String getFailStackTrace() {
    return failStackTrace;
  }

  /**
   * Runs ffmpeg to its end. The device's hardware H.264 encoder is libx264 here; progress comes
   * from -progress on stdout (out_time_us), the log from stderr.
   */
  void run() {
    // Unlike FFmpegKit, which runs its own ffmpeg inside the app process, this stub starts an
    // external ffmpeg process and puts -nostdin and -progress pipe:1 ahead of the caller's
    // arguments.
    List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-progress", "pipe:1"));
    for (int i = 0; i < arguments.length; i++) {
      boolean codec = i > 0 && arguments[i - 1].matches("-(c|codec|vcodec)(:v.*)?");
      // FFmpegKit hands arguments to ffmpeg unchanged, but this stub swaps h264_mediacodec for
      // libx264 when it follows -c, -codec or -vcodec, including stream forms such as -c:v.
      command.add(codec && arguments[i].equals("h264_mediacodec") ? "libx264" : arguments[i]);
    }
    try {
      synchronized (this) {
        if (cancelled) {
          returnCode = new ReturnCode(ReturnCode.CANCEL);
          return;
        }
        process = new ProcessBuilder(command).start();
      }
      Thread log = new Thread(() -> readLog(process));
      log.start();
      try (BufferedReader progress = new BufferedReader(
          new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = progress.readLine()) != null; ) {
          if (line.startsWith("out_time_us=") && statisticsCallback != null) {
            try {
              statisticsCallback.apply(new Statistics(Long.parseLong(line.substring(12)) / 1000d));
            } catch (NumberFormatException ignored) {
              // "N/A" before the first frame.
            }
          }
        }
      }
      int exit = process.waitFor();
      log.join();
      returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exit);
    } catch (Exception e) {
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      failStackTrace = trace.toString();
    }
  }

  private void readLog(Process process) {
    try (BufferedReader err = new BufferedReader(
        new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = err.readLine()) != null; ) {
        output.append(line).append('\n');
        if (logCallback != null) logCallback.apply(new Log(line + "\n"));
      }
    } catch (Exception ignored) {
      // The process ended.
    }
  }

  synchronized void cancel() {
    cancelled = true;
    if (process != null) process.destroy();
  }
}
