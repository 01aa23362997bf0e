// Stand-in for VasDolly's ChannelReaderUtil (not served).
package com.tencent.vasdolly.helper;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads a V1 channel from the installed APK at {@code context.getApplicationInfo().sourceDir}.
 *
 * <p>Layout: the channel is kept in the ZIP end-of-central-directory comment of the APK:
 * <pre>
 *   comment = [channel, UTF-8 bytes][channel byte length, 2 bytes little-endian][magic "ltlovezh", ASCII]
 * </pre>
 * The comment is read backwards from its end; the channel is trimmed. A missing file, comment or magic,
 * or a bad length, gives "".
 */
public final class ChannelReaderUtil {
  private static final byte[] MAGIC = "ltlovezh".getBytes(StandardCharsets.US_ASCII);
  private static final int EOCD_SIZE = 22; // fixed part of the end-of-central-directory record
  private static final int EOCD_SIGNATURE = 0x06054b50;

  private ChannelReaderUtil() {}

  public static String getChannel(Context context) {
    if (context == null || context.getApplicationInfo() == null) return "";
    String path = context.getApplicationInfo().sourceDir;
    if (path == null || !new File(path).isFile()) return "";
    try {
      byte[] comment = readZipComment(new File(path));
      return comment == null ? "" : channelFromComment(comment);
    } catch (IOException e) {
      return "";
    }
  }

  private static String channelFromComment(byte[] comment) {
    int magicStart = comment.length - MAGIC.length;
    if (magicStart < 2) return "";
    for (int i = 0; i < MAGIC.length; i++) {
      if (comment[magicStart + i] != MAGIC[i]) return "";
    }
    int length = (comment[magicStart - 2] & 0xFF) | ((comment[magicStart - 1] & 0xFF) << 8);
    int start = magicStart - 2 - length;
    if (length == 0 || start < 0) return "";
    return new String(comment, start, length, StandardCharsets.UTF_8).trim();
  }

  /** Finds the end-of-central-directory record from the end (its comment is at most 65535 bytes). */
  private static byte[] readZipComment(File apk) throws IOException {
    try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
      long size = file.length();
      if (size < EOCD_SIZE) return null;
      int window = (int) Math.min(size, EOCD_SIZE + 0xFFFF);
      byte[] tail = new byte[window];
      file.seek(size - window);
      file.readFully(tail);
      for (int pos = window - EOCD_SIZE; pos >= 0; pos--) {
        if (readInt(tail, pos) != EOCD_SIGNATURE) continue;
        int commentLength = (tail[pos + 20] & 0xFF) | ((tail[pos + 21] & 0xFF) << 8);
        if (pos + EOCD_SIZE + commentLength != window) continue; // the record must end the file
        byte[] comment = new byte[commentLength];
        System.arraycopy(tail, pos + EOCD_SIZE, comment, 0, commentLength);
        return comment;
      }
      return null;
    }
  }

  private static int readInt(byte[] b, int pos) {
    return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8) | ((b[pos + 2] & 0xFF) << 16) | ((b[pos + 3] & 0xFF) << 24);
  }
}
