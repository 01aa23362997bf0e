// Stand-in for FFmpegKit (not served): runs Debian's ffmpeg with FFmpegKit's argument splitting.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class FFmpegKit {
  private static final Map<Long, FFmpegSession> RUNNING = new ConcurrentHashMap<>();

  private FFmpegKit() {}

  /** Runs the command and returns once ffmpeg has ended. */
  public static FFmpegSession execute(String command) {
    FFmpegSession session = new FFmpegSession(parseArguments(command), null, null);
    run(session);
    return session;
  }

  /** Runs the command on the executor; the callbacks are called from its thread. */
  public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
      LogCallback logCallback, StatisticsCallback statisticsCallback, ExecutorService executorService) {
    FFmpegSession session = new FFmpegSession(parseArguments(command), logCallback, statisticsCallback);
    RUNNING.put(session.getSessionId(), session);
    executorService.execute(() -> {
      run(session);
      if (completeCallback != null) completeCallback.apply(session);
    });
    return session;
  }

  /** Stops the session if it is still waiting or running; it then ends with return code 255. */
  public static void cancel(long sessionId) {
    FFmpegSession session = RUNNING.get(sessionId);
    if (session != null) session.cancel();
  }

  private static void run(FFmpegSession session) {
    RUNNING.put(session.getSessionId(), session);
    try {
      session.run();
    } finally {
      RUNNING.remove(session.getSessionId());
    }
  }

  /**
   * Splits at spaces outside single or double quotes; a quote opens or closes its group and is dropped,
   * but a quote right after a backslash is a literal quote and the backslash stays (so 'it'\''s' is one
   * argument, it\'s).
   */
  static String[] parseArguments(String command) {
    List<String> arguments = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean started = false;
    char quote = 0;
    for (int i = 0; i < command.length(); i++) {
      char c = command.charAt(i);
      boolean escaped = i > 0 && command.charAt(i - 1) == '\\';
      if ((c == '\'' || c == '"') && !escaped && (quote == 0 || quote == c)) {
        quote = quote == 0 ? c : 0;
        started = true;
      } else if (c == ' ' && quote == 0) {
        if (started) arguments.add(current.toString());
        current.setLength(0);
        started = false;
      } else {
        current.append(c);
        started = true;
      }
    }
    if (started) arguments.add(current.toString());
    return arguments.toArray(new String[0]);
  }
}
