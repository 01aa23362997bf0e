// Host stand-in for the device's MediaMetadataRetriever: metadata from Debian's ffprobe, frames from ffmpeg.
package com.mellabex.cocoai.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Frames come rotated for display, as the device gives them; OPTION_CLOSEST seeks exactly, the
 * sync options take the key frame at or before the time. Failures give null, as on the device.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFFmpegMetadataRetriever {
  private String path;
  private File copy;
  private JSONObject format = new JSONObject();
  private JSONObject video;
  private JSONObject audio;

  @Implementation
  protected void setDataSource(String source) {
    open(source.startsWith("file://") ? Uri.parse(source).getPath() : source);
  }

  @Implementation
  protected void setDataSource(String uri, Map<String, String> headers) {
    // The headers are ignored here, whereas the platform sends them with the request for a network
    // source.
    setDataSource(uri);
  }

  @Implementation
  protected void setDataSource(Context context, Uri uri) throws Exception {
    if (!"content".equals(uri.getScheme())) {
      setDataSource(uri.toString());
      return;
    }
    copy = copyOf(context, uri, "retriever");
    open(copy.getPath());
  }

  /** The provider's file behind a content uri, copied into a temporary file that the caller deletes. */
  static File copyOf(Context context, Uri uri, String prefix) throws IOException {
    File copy = File.createTempFile(prefix, null);
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return copy;
  }

  private void open(String source) {
    String json = run("ffprobe", "-v", "error", "-of", "json", "-show_format", "-show_streams", source);
    try {
      JSONObject probe = new JSONObject(json);
      format = probe.getJSONObject("format");
      JSONArray streams = probe.getJSONArray("streams");
      for (int i = 0; i < streams.length(); i++) {
        JSONObject stream = streams.getJSONObject(i);
        String type = stream.optString("codec_type");
        if (video == null && type.equals("video") && stream.optJSONObject("disposition") != null
            && stream.getJSONObject("disposition").optInt("attached_pic") == 0) {
          video = stream;
        }
        if (audio == null && type.equals("audio")) audio = stream;
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("setDataSource failed: " + source);
    }
    path = source;
  }

  @Implementation
  protected String extractMetadata(int key) {
    switch (key) {
      case MediaMetadataRetriever.METADATA_KEY_DURATION:
        double seconds = format.optDouble("duration", Double.NaN);
        return Double.isNaN(seconds) ? null : String.valueOf(Math.round(seconds * 1000));
      case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
        String names = format.optString("format_name");
        return names.contains("mp4") ? "video/mp4" : names.contains("matroska") ? "video/x-matroska"
            : names.isEmpty() ? null : "video/" + names.split(",")[0];
      case MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS:
        return String.valueOf(format.optInt("nb_streams"));
      case MediaMetadataRetriever.METADATA_KEY_BITRATE:
        return format.has("bit_rate") ? format.optString("bit_rate") : null;
      case MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE:
        JSONObject tags = format.optJSONObject("tags");
        return tags == null || !tags.has("com.android.capture.fps") ? null : tags.optString("com.android.capture.fps");
      case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
        return audio != null ? "yes" : null;
      case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
        return video != null ? "yes" : null;
      default:
        break;
    }
    if (video == null) return null;
    switch (key) {
      case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
        return String.valueOf(video.optInt("width"));
      case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
        return String.valueOf(video.optInt("height"));
      case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
        return video.has("nb_frames") ? video.optString("nb_frames") : null;
      case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
        return String.valueOf(rotation());
      // Text keys such as title or artist always give null in this stub, whereas the platform
      // reads them from the container.
      default:
        return null;
    }
  }

  /** Clockwise degrees: the display matrix's rotation (counter-clockwise) or an old rotate tag. */
  private int rotation() {
    JSONArray sideData = video.optJSONArray("side_data_list");
    for (int i = 0; sideData != null && i < sideData.length(); i++) {
      JSONObject entry = sideData.optJSONObject(i);
      if (entry != null && entry.has("rotation")) return ((-entry.optInt("rotation")) % 360 + 360) % 360;
    }
    JSONObject tags = video.optJSONObject("tags");
    return tags == null ? 0 : (tags.optInt("rotate") % 360 + 360) % 360;
  }

  @Implementation
  protected Bitmap getFrameAtTime() {
    return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
  }

  @Implementation
  protected Bitmap getFrameAtTime(long timeUs, int option) {
    return frame(timeUs, option, 0, 0);
  }

  @Implementation
  protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
    // The params are ignored here, unlike the platform, which uses BitmapParams to choose the
    // bitmap's pixel config.
    return frame(timeUs, option, 0, 0);
  }

  @Implementation
  protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
    return frame(timeUs, option, dstWidth, dstHeight);
  }

  @Implementation
  protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
      MediaMetadataRetriever.BitmapParams params) {
    return frame(timeUs, option, dstWidth, dstHeight);
  }

  /** One PNG frame from ffmpeg, scaled to fit dstWidth x dstHeight when both are given. */
  private Bitmap frame(long timeUs, int option, int dstWidth, int dstHeight) {
    if (path == null || video == null) return null;
    List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-nostdin"));
    // OPTION_NEXT_SYNC falls here too, so it gives the key frame at or before the time, while the
    // platform gives the one at or after it.
    if (option != MediaMetadataRetriever.OPTION_CLOSEST) command.add("-noaccurate_seek");
    // A negative time is clamped to zero, so the frame at the start comes back; the platform
    // instead lets the retriever return any frame it takes as representative.
    command.addAll(List.of("-ss", String.format(Locale.US, "%.6f", Math.max(0, timeUs) / 1e6), "-i", path,
        "-frames:v", "1", "-an"));
    if (dstWidth > 0 && dstHeight > 0) {
      command.addAll(List.of("-vf", "scale=" + dstWidth + ":" + dstHeight + ":force_original_aspect_ratio=decrease"));
    }
    command.addAll(List.of("-f", "image2pipe", "-c:v", "png", "-"));
    byte[] png = runBytes(command);
    return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
  }

  @Implementation
  protected void release() {
    path = null;
    if (copy != null) copy.delete();
  }

  private static String run(String... command) {
    return new String(runBytes(List.of(command)));
  }

  private static byte[] runBytes(List<String> command) {
    try {
      Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      byte[] out = process.getInputStream().readAllBytes();
      return process.waitFor() == 0 ? out : new byte[0];
    } catch (Exception e) {
      return new byte[0];
    }
  }
}
