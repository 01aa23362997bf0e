/*
 * Turns video frames into JPEG files for a React Native bridge and counts frames, resolving each
 * Promise with file paths, request times and sizes, or rejecting with an error code. The
 * frame-list, frame-count and colour-adjusted first-frame calls check their arguments and then run
 * on the injected video executor; getVideoFirstFrame runs on the calling thread. The SDR
 * frame-list workers borrow a single cached MediaMetadataRetriever, hand it back when done, and
 * have it released after a short idle delay, while the other paths open and release their own
 * retriever or extractor. Full-quality requests first try an HDR chain on Android 14 and later:
 * FFmpeg raw P010 extraction, then MediaCodec P010 decoding, then RGBA_F16 bitmaps. Each stage
 * writes files reported as jpeg_r, and a null result or exception from the chain sends the whole
 * request down the plain SDR JPEG path. Timeline requests decode fewer frames, snapped to sync
 * samples, and reuse those files across neighbouring times.
 */
package com.mellabex.cocoai.modules.video;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Gainmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Extracts individual video frames to JPEG files. */
final class VideoFrameExtractor {
  private static final String TAG = "RNVideoModule";
  /**
   * Shared by every instance: one background thread that runs the delayed release of a cached
   * retriever, so an idle retriever is freed without occupying the video work executor.
   */
  private static final ScheduledExecutorService VIDEO_CACHE_RELEASE_EXECUTOR =
      Executors.newSingleThreadScheduledExecutor();
  /**
   * How long a returned retriever stays cached before releaseCachedRetriever frees it; an
   * acquireRetriever call for the same uri inside this window reuses it and skips setting the data
   * source again.
   */
  private static final long RETRIEVER_CACHE_IDLE_RELEASE_MS = 3000L;
  /**
   * Largest range, in microseconds (one second), for which runGetVideoFrameCount probes for a
   * decodable frame after the demuxer counted none; longer ranges keep a zero count.
   */
  private static final long FRAME_COUNT_DECODE_FALLBACK_MAX_RANGE_US = 1_000_000L;
  /**
   * Longest side, in pixels, of the gainmap built by ensureUltraHDRBitmap; smaller frames keep
   * their own size because the scale is capped at 1.
   */
  private static final int ULTRA_HDR_GAINMAP_MAX_SIZE = 512;
  /**
   * Highest HDR-to-SDR luminance ratio the estimated gainmap can encode;
   * writeEstimatedGainmapPixels clamps to it and the Gainmap metadata uses the same value, so
   * stored values decode back on the same scale.
   */
  private static final float ULTRA_HDR_GAINMAP_MAX_RATIO = 4f;

  private final ReactApplicationContext reactContext;
  private final ExecutorService videoWorkExecutor;
  /**
   * Guards cachedRetriever, cachedRetrieverUri and retrieverReleaseTask, which are touched from
   * worker threads and from the release executor thread.
   */
  private final Object retrieverCacheLock = new Object();

  /**
   * At most one idle retriever is held here. While cached it belongs to this class;
   * acquireRetriever clears the slot before handing it out, so a cached retriever is never given
   * to two calls at once.
   */
  private MediaMetadataRetriever cachedRetriever;
  /**
   * Uri string the cached retriever's data source was set from; reuse requires an exact string
   * match.
   */
  private String cachedRetrieverUri;
  /**
   * Pending delayed release of the cached retriever, cancelled whenever the retriever is taken
   * back out or the cache is invalidated.
   */
  private ScheduledFuture<?> retrieverReleaseTask;

  VideoFrameExtractor(
      ReactApplicationContext reactContext, ExecutorService videoWorkExecutor) {
    this.reactContext = reactContext;
    this.videoWorkExecutor = videoWorkExecutor;
  }

  /**
   * Drops the retriever cache: cancels the pending idle release without interrupting a run already
   * in progress, then frees whatever retriever is cached.
   */
  void invalidate() {
    synchronized (retrieverCacheLock) {
      if (retrieverReleaseTask != null) {
        retrieverReleaseTask.cancel(false);
        retrieverReleaseTask = null;
      }
    }
    // Runs after leaving the synchronized block; releaseCachedRetriever takes the lock itself and
    // calls release() only after letting go of it.
    releaseCachedRetriever();
  }

  /**
   * Writes the first frame with an optional colour adjustment. The adjustment is read only when
   * source holds a non-null map under colorAdjustment; any other shape counts as absent. When the
   * parsed settings are an identity, the plain getVideoFirstFrame path runs on the calling thread;
   * otherwise the work moves to the video executor.
   */
  public void getColorAdjustedVideoFirstFrame(
      String videoUri,
      String outputPath,
      ReadableMap source,
      Promise promise) {
    if (TextUtils.isEmpty(videoUri)) {
      promise.reject("INVALID_URI", "Video uri is empty");
      return;
    }
    if (TextUtils.isEmpty(outputPath)) {
      promise.reject("INVALID_OUTPUT", "Output path is empty");
      return;
    }

    ReadableMap colorAdjustment =
        source != null
                && source.hasKey("colorAdjustment")
                && !source.isNull("colorAdjustment")
                && source.getType("colorAdjustment") == ReadableType.Map
            ? source.getMap("colorAdjustment")
            : null;
    VideoColorAdjustment colorAdjustmentSettings =
        VideoColorAdjustment.fromReadableMap(colorAdjustment);
    if (colorAdjustmentSettings.isIdentity()) {
      getVideoFirstFrame(videoUri, outputPath, promise);
      return;
    }

    // The raw ReadableMap, not the parsed settings, is handed on; the worker parses it again right
    // before rendering.
    videoWorkExecutor.execute(
        () ->
            runGetColorAdjustedVideoFirstFrame(videoUri, outputPath, colorAdjustment, promise));
  }

  /**
   * Worker for the adjusted first frame: opens a fresh retriever rather than the shared cache,
   * finds a frame, renders the adjustment, writes a quality-100 JPEG and resolves with the bare
   * path and the written bitmap's size. Every bitmap, the stream and the retriever are freed in
   * finally, whether it resolves or rejects.
   */
  private void runGetColorAdjustedVideoFirstFrame(
      String videoUri,
      String outputPath,
      ReadableMap colorAdjustment,
      Promise promise) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    Bitmap frame = null;
    Bitmap outputFrame = null;
    FileOutputStream out = null;

    try {
      Uri uri = VideoUriUtils.buildUri(videoUri);
      VideoUriUtils.setRetrieverDataSource(reactContext, retriever, videoUri, uri);

      frame = getFirstAvailableFrame(retriever);
      if (frame == null) {
        promise.reject("GET_COLOR_ADJUSTED_FIRST_FRAME_FAILED", "Retriever returned null frame");
        return;
      }

      // A rendering failure is logged and the unadjusted frame is written instead, so the promise
      // still resolves with a file.
      try {
        outputFrame =
            ColorAdjustedVideoFrameRenderer.apply(
                frame, VideoColorAdjustment.fromReadableMap(colorAdjustment));
      } catch (Exception colorAdjustmentError) {
        Log.w(TAG, "apply color to first frame failed, fallback to original", colorAdjustmentError);
        outputFrame = frame;
      }

      String filePath = outputPath;
      if (filePath.startsWith("file://")) filePath = filePath.substring(7);
      File outputFile = new File(filePath);
      File parent = outputFile.getParentFile();
      // Missing parent folders are created; the mkdirs result is not checked, so a failure shows
      // up when FileOutputStream throws and the promise rejects.
      if (parent != null && !parent.exists()) parent.mkdirs();

      out = new FileOutputStream(outputFile);
      outputFrame.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.flush();

      WritableMap result = Arguments.createMap();
      result.putString("uri", filePath);
      result.putInt("width", outputFrame.getWidth());
      result.putInt("height", outputFrame.getHeight());
      promise.resolve(result);
    } catch (Exception e) {
      promise.reject("GET_COLOR_ADJUSTED_FIRST_FRAME_FAILED", e.getMessage(), e);
    } finally {
      // When the fallback made outputFrame the same object as frame, it is skipped here so that
      // bitmap is recycled only once, by the next step.
      if (outputFrame != null && outputFrame != frame) {
        try {
          outputFrame.recycle();
        } catch (Exception ignored) {
        }
      }
      if (frame != null) {
        try {
          frame.recycle();
        } catch (Exception ignored) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception ignored) {
        }
      }
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Writes the first available frame as a quality-100 JPEG and resolves with its bare path, width
   * and height. This runs entirely on the calling thread and uses its own retriever, not the
   * cache.
   */
  public void getVideoFirstFrame(String videoUri, String outputPath, Promise promise) {
    if (TextUtils.isEmpty(videoUri)) {
      promise.reject("INVALID_URI", "Video uri is empty");
      return;
    }
    if (TextUtils.isEmpty(outputPath)) {
      promise.reject("INVALID_OUTPUT", "Output path is empty");
      return;
    }

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    Bitmap frame = null;
    FileOutputStream out = null;

    try {
      Uri uri = VideoUriUtils.buildUri(videoUri);
      VideoUriUtils.setRetrieverDataSource(reactContext, retriever, videoUri, uri);

      frame = getFirstAvailableFrame(retriever);

      if (frame == null) {
        promise.reject("GET_FIRST_FRAME_FAILED", "Retriever returned null frame");
        return;
      }

      String filePath = outputPath;
      if (filePath.startsWith("file://")) filePath = filePath.substring(7);
      File outputFile = new File(filePath);
      File parent = outputFile.getParentFile();
      if (parent != null && !parent.exists()) {
        parent.mkdirs();
      }
      out = new FileOutputStream(outputFile);
      frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.flush();

      WritableMap result = Arguments.createMap();
      result.putString("uri", filePath);
      result.putInt("width", frame.getWidth());
      result.putInt("height", frame.getHeight());
      promise.resolve(result);
    } catch (Exception e) {
      promise.reject("GET_FIRST_FRAME_FAILED", e.getMessage(), e);
    } finally {
      if (frame != null) {
        try {
          frame.recycle();
        } catch (Exception ignored) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception ignored) {
        }
      }
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Tries several early timestamps and seek modes until one of them yields a frame.
   */
  private Bitmap getFirstAvailableFrame(MediaMetadataRetriever retriever) {
    // The duration metadata is in milliseconds; when the parsed value is not positive, only the
    // three fixed early candidates are tried.
    long durationMs =
        VideoFormatUtils.parseLong(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    long durationUs = durationMs > 0 ? durationMs * 1000L : 0L;
    // maxContentUs keeps the proportional candidates one microsecond inside the stream. Example: a
    // 4000 ms video gives candidates 0, 1000, 100000, 400000 and 2000000 µs.
    long maxContentUs = durationUs > 1 ? durationUs - 1 : 0;

    final long[] candidates;
    if (durationUs > 0) {
      candidates =
          new long[] {
            0L,
            1000L,
            100_000L,
            Math.min(durationUs / 10, maxContentUs),
            Math.min(durationUs / 2, maxContentUs),
          };
    } else {
      candidates = new long[] {0L, 1000L, 100_000L};
    }

    // Every timestamp is tried with all four seek modes before moving to the next timestamp, so
    // any frame near time 0 wins over an exact frame later in the video.
    final int[] seekModes = {
      MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
      MediaMetadataRetriever.OPTION_CLOSEST,
      MediaMetadataRetriever.OPTION_NEXT_SYNC,
      MediaMetadataRetriever.OPTION_PREVIOUS_SYNC,
    };

    for (long timeUs : candidates) {
      if (timeUs < 0) continue;
      for (int seekMode : seekModes) {
        try {
          Bitmap frame = retriever.getFrameAtTime(timeUs, seekMode);
          if (frame != null) {
            return frame;
          }
        } catch (Exception ignored) {
          // Try the next seek mode/timestamp.
        }
      }
    }

    // Last resort: the no-argument getFrameAtTime lets the platform choose a frame; if that throws
    // too, null makes the caller reject.
    try {
      return retriever.getFrameAtTime();
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * SDR frame list at JPEG quality 95. A missing uri or output folder rejects; a null or empty
   * times array resolves at once with an empty array without opening the video. startTimeMs acts
   * only as a switch: a positive value turns on the timeline stride in runGetVideoFrames.
   */
  public void getVideoFrames(
      String videoUri,
      ReadableArray times,
      String outputDir,
      int maxWidth,
      int maxHeight,
      double startTimeMs,
      Promise promise) {
    if (TextUtils.isEmpty(videoUri)) {
      promise.reject("INVALID_URI", "Video uri is empty");
      return;
    }
    if (TextUtils.isEmpty(outputDir)) {
      promise.reject("INVALID_OUTPUT", "Output dir is empty");
      return;
    }
    if (times == null || times.size() == 0) {
      promise.resolve(Arguments.createArray());
      return;
    }

    videoWorkExecutor.execute(() -> runGetVideoFrames(
        videoUri, times, outputDir, maxWidth, maxHeight, startTimeMs, 95, promise));
  }

  /**
   * Full-quality frame list: on the executor, HDR output is tried first and plain quality-100 JPEG
   * is the fallback.
   */
  public void getVideoOriginalFrames(
      String videoUri,
      ReadableArray times,
      String outputDir,
      int maxWidth,
      int maxHeight,
      double startTimeMs,
      Promise promise) {
    if (TextUtils.isEmpty(videoUri)) {
      promise.reject("INVALID_URI", "Video uri is empty");
      return;
    }
    if (TextUtils.isEmpty(outputDir)) {
      promise.reject("INVALID_OUTPUT", "Output dir is empty");
      return;
    }
    if (times == null || times.size() == 0) {
      promise.resolve(Arguments.createArray());
      return;
    }

    videoWorkExecutor.execute(() -> runGetVideoOriginalFrames(
        videoUri,
        times,
        outputDir,
        maxWidth,
        maxHeight,
        startTimeMs,
        promise));
  }

  /**
   * Like getVideoOriginalFrames but with a normalized crop box per frame, taken from cropBBoxes at
   * the same index; cropBBoxes may be null or shorter than times, and frames without a valid box
   * are written uncropped.
   */
  public void getVideoOriginalFramesWithCrop(
      String videoUri,
      ReadableArray times,
      ReadableArray cropBBoxes,
      String outputDir,
      int maxWidth,
      int maxHeight,
      double startTimeMs,
      Promise promise) {
    if (TextUtils.isEmpty(videoUri)) {
      promise.reject("INVALID_URI", "Video uri is empty");
      return;
    }
    if (TextUtils.isEmpty(outputDir)) {
      promise.reject("INVALID_OUTPUT", "Output dir is empty");
      return;
    }
    if (times == null || times.size() == 0) {
      promise.resolve(Arguments.createArray());
      return;
    }
    videoWorkExecutor.execute(() -> runGetVideoOriginalFramesWithCrop(
        videoUri, times, cropBBoxes, outputDir, maxWidth, maxHeight, startTimeMs, promise));
  }

  /**
   * Timeline thumbnails: the same worker as getVideoFrames, but at JPEG quality 75.
   */
  public void getVideoTimelineFrames(
      String videoUri,
      ReadableArray times,
      String outputDir,
      int maxWidth,
      int maxHeight,
      double startTimeMs,
      Promise promise) {
    if (TextUtils.isEmpty(videoUri)) {
      promise.reject("INVALID_URI", "Video uri is empty");
      return;
    }
    if (TextUtils.isEmpty(outputDir)) {
      promise.reject("INVALID_OUTPUT", "Output dir is empty");
      return;
    }
    if (times == null || times.size() == 0) {
      promise.resolve(Arguments.createArray());
      return;
    }

    videoWorkExecutor.execute(() -> runGetVideoFrames(
        videoUri, times, outputDir, maxWidth, maxHeight, startTimeMs, 75, promise));
  }

  /**
   * Any exception or null result from the HDR chain is swallowed, and the SDR path below then
   * builds the whole list again from the first time, writing to the same frame_<ms>.jpg names.
   */
  private void runGetVideoOriginalFrames(
      String videoUri,
      ReadableArray times,
      String outputDir,
      int maxWidth,
      int maxHeight,
      double startTimeMs,
      Promise promise) {
    try {
      WritableArray hdrResult = tryGetHDRVideoFrames(
          videoUri,
          times,
          outputDir,
          maxWidth,
          maxHeight);
      if (hdrResult != null) {
        promise.resolve(hdrResult);
        return;
      }
    } catch (Exception ignored) {
      // Fall back to regular frame extraction when the HDR path fails.
    }

    runGetVideoFrames(videoUri, times, outputDir, maxWidth, maxHeight, startTimeMs, 100, promise);
  }

  /**
   * Crop variant of the same fallback: HDR with crops first, then the cropped SDR path at quality
   * 100.
   */
  private void runGetVideoOriginalFramesWithCrop(
      String videoUri,
      ReadableArray times,
      ReadableArray cropBBoxes,
      String outputDir,
      int maxWidth,
      int maxHeight,
      double startTimeMs,
      Promise promise) {
    try {
      WritableArray hdrResult = tryGetHDRVideoFramesWithCrop(
          videoUri,
          times,
          cropBBoxes,
          outputDir,
          maxWidth,
          maxHeight);
      if (hdrResult != null) {
        promise.resolve(hdrResult);
        return;
      }
    } catch (Exception ignored) {
      // Fall back to regular frame extraction when the HDR path fails.
    }

    runGetVideoFramesWithCrop(
        videoUri, times, cropBBoxes, outputDir, maxWidth, maxHeight, startTimeMs, 100, promise);
  }

  /**
   * Shared worker for all SDR frame lists. It borrows the cached retriever, writes one JPEG per
   * decoded time at the given quality and resolves with one item per requested time, in request
   * order, each carrying its requested timeMs. With timeline stride on, an extractor on the first
   * video track is opened so decode times can be snapped to sync samples. A null frame rejects the
   * whole call; the retriever always goes back through releaseRetriever.
   */
  private void runGetVideoFrames(
      String videoUri, ReadableArray times, String outputDir,
      int maxWidth, int maxHeight, double startTimeMs,
      int quality, Promise promise) {
    MediaMetadataRetriever retriever = null;
    MediaExtractor extractor = null;
    try {
      Uri uri = VideoUriUtils.buildUri(videoUri);
      retriever = acquireRetriever(videoUri, uri);

      boolean useTimelineStride = startTimeMs > 0;
      if (useTimelineStride) {
        // Timeline strips decode a smaller evenly sampled subset of the requested
        // times, snapped to sync samples, and map it back onto every request time.
        extractor = new MediaExtractor();
        VideoUriUtils.setExtractorDataSource(reactContext, extractor, videoUri, uri);
        selectVideoTrack(extractor);
      }

      File dir = new File(VideoUriUtils.normalizeFilePath(outputDir));
      if (!dir.exists()) dir.mkdirs();

      int timeCount = times.size();
      // Only the first and last times set the span, so times are expected in ascending order; a
      // descending list gives a span of 0 after the Math.max below.
      long firstFrameMs = Math.round(times.getDouble(0));
      long lastFrameMs = Math.round(times.getDouble(timeCount - 1));
      int decodeCount = timeCount;
      if (useTimelineStride) {
        long durationMs = Math.max(0L, lastFrameMs - firstFrameMs);
        // Example: 10 times from 0 to 2000 ms give a span of 2000 ms and 5 decoded frames.
        decodeCount = getTimelineDecodeFrameCount(timeCount, durationMs);
      }
      String[] decodedUris = new String[decodeCount];
      int[] decodedWidths = new int[decodeCount];
      int[] decodedHeights = new int[decodeCount];
      HashMap<Long, TimelineFrameFile> timelineFrameCache = new HashMap<>();
      WritableArray result = Arguments.createArray();
      for (int i = 0; i < timeCount; i++) {
        long timeMs = Math.round(times.getDouble(i));
        int decodedIndex = i;
        // When fewer frames are decoded than requested, each request maps to the nearest decoded
        // slot. With 10 requests and 5 slots, requests 0–1 map to slot 0, 2–3 to 1, 4–5 to 2, 6–7
        // to 3 and 8–9 to 4.
        if (timeCount > decodeCount && timeCount > 1) {
          decodedIndex = Math.round((i * (decodeCount - 1f)) / (timeCount - 1f));
        }
        // A slot is decoded once, by the first request that reaches it; later requests in the same
        // slot reuse its file and size.
        if (decodedUris[decodedIndex] == null) {
          int sourceIndex = i;
          // The slot decodes the request time it stands for when spread evenly across the list,
          // not the time of request i. With 10 requests and 5 slots, slot 1 uses request round(1 ×
          // 9 / 4) = 2.
          if (timeCount > decodeCount && decodeCount > 1) {
            sourceIndex = Math.round((decodedIndex * (timeCount - 1f)) / (decodeCount - 1f));
          }
          long sourceTimeMs = Math.round(times.getDouble(sourceIndex));
          long decodeTimeUs = sourceTimeMs * 1000L;
          if (useTimelineStride) {
            // Snapping to the closest sync sample matches the closest-sync seek used below, and
            // lets slots that land on the same sync sample share one file through
            // timelineFrameCache.
            decodeTimeUs = getClosestSyncSampleTimeUs(extractor, decodeTimeUs);
          }
          TimelineFrameFile cachedFrame = useTimelineStride
              ? timelineFrameCache.get(decodeTimeUs)
              : null;
          if (cachedFrame != null) {
            decodedUris[decodedIndex] = cachedFrame.uri;
            decodedWidths[decodedIndex] = cachedFrame.width;
            decodedHeights[decodedIndex] = cachedFrame.height;
          } else {
          Bitmap frame = getScaledTimelineFrame(
              retriever,
              decodeTimeUs,
              maxWidth,
              maxHeight,
              useTimelineStride);
          // A missing frame rejects the whole call with a message listing time, duration, seek
          // order and size; files already written stay on disk.
          if (frame == null) {
            promise.reject(
                "GET_VIDEO_FRAMES_FAILED",
                buildNullFrameError(retriever, decodeTimeUs, maxWidth, maxHeight, useTimelineStride));
            return;
          }
          Bitmap outputFrame = frame;
          FileOutputStream out = null;
          try {
            // The retriever may already have scaled the frame; this only scales when the bitmap is
            // still larger than the bounds, as after the full-size fallback.
            outputFrame = scaleBitmapIfNeeded(frame, maxWidth, maxHeight);
            // Files are named by the source time in milliseconds, so two decodes with the same
            // rounded time write to the same file.
            File outFile = new File(dir, "frame_" + sourceTimeMs + ".jpg");
            out = new FileOutputStream(outFile);
            outputFrame.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();

            decodedUris[decodedIndex] = outFile.getAbsolutePath();
            decodedWidths[decodedIndex] = outputFrame.getWidth();
            decodedHeights[decodedIndex] = outputFrame.getHeight();
            if (useTimelineStride) {
              timelineFrameCache.put(
                  decodeTimeUs,
                  new TimelineFrameFile(
                      decodedUris[decodedIndex],
                      decodedWidths[decodedIndex],
                      decodedHeights[decodedIndex]));
            }
          } finally {
            if (out != null) {
              try {
                out.close();
              } catch (Exception ignored) {
              }
            }
            // Recycle order: the scaled copy only when it differs from the decoded frame, then the
            // decoded frame, so neither is recycled twice.
            if (outputFrame != null && outputFrame != frame) {
              try {
                outputFrame.recycle();
              } catch (Exception ignored) {
              }
            }
            if (frame != null) {
              try {
                frame.recycle();
              } catch (Exception ignored) {
              }
            }
          }
          }
        }

        // Every request gets an item, including those reusing another slot's file, so a successful
        // result has exactly times.size() entries.
        WritableMap item = Arguments.createMap();
        item.putString("uri", decodedUris[decodedIndex]);
        item.putDouble("timeMs", timeMs);
        item.putInt("width", decodedWidths[decodedIndex]);
        item.putInt("height", decodedHeights[decodedIndex]);
        result.pushMap(item);
      }

      promise.resolve(result);
    } catch (Exception e) {
      promise.reject("GET_VIDEO_FRAMES_FAILED", e.getMessage(), e);
    } finally {
      // The retriever goes back to the cache for the next call on the same uri; the extractor
      // belongs to this call and is released here.
      releaseRetriever(retriever, videoUri);
      if (extractor != null) {
        try {
          extractor.release();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Cropped SDR list: for each time it decodes within bounds enlarged for the crop, crops by the
   * normalized box, then scales the crop to fit maxWidth × maxHeight before writing. Each time is
   * decoded separately with no slot sharing; startTimeMs only chooses the seek order.
   */
  private void runGetVideoFramesWithCrop(
      String videoUri,
      ReadableArray times,
      ReadableArray cropBBoxes,
      String outputDir,
      int maxWidth,
      int maxHeight,
      double startTimeMs,
      int quality,
      Promise promise) {
    MediaMetadataRetriever retriever = null;
    try {
      Uri uri = VideoUriUtils.buildUri(videoUri);
      retriever = acquireRetriever(videoUri, uri);

      File dir = new File(VideoUriUtils.normalizeFilePath(outputDir));
      if (!dir.exists()) dir.mkdirs();

      WritableArray result = Arguments.createArray();
      for (int i = 0; i < times.size(); i++) {
        long timeMs = Math.round(times.getDouble(i));
        float[] cropBBox = cropBBoxFromCropBBoxes(cropBBoxes, i);
        int[] decodeMaxSize = getDecodeMaxSizeForCrop(maxWidth, maxHeight, cropBBox);
        long timeUs = timeMs * 1000L;
        Bitmap sourceFrame = getScaledTimelineFrame(
            retriever, timeUs, decodeMaxSize[0], decodeMaxSize[1], startTimeMs > 0);
        if (sourceFrame == null) {
          promise.reject(
              "GET_VIDEO_FRAMES_FAILED",
              buildNullFrameError(retriever, timeUs, decodeMaxSize[0], decodeMaxSize[1], startTimeMs > 0));
          return;
        }

        Bitmap croppedFrame = null;
        Bitmap outputFrame = null;
        FileOutputStream out = null;
        try {
          croppedFrame = cropBitmapByBBox(sourceFrame, cropBBox);
          outputFrame = scaleBitmapIfNeeded(croppedFrame, maxWidth, maxHeight);
          File outFile = new File(dir, "frame_" + timeMs + ".jpg");
          out = new FileOutputStream(outFile);
          outputFrame.compress(Bitmap.CompressFormat.JPEG, quality, out);
          out.flush();

          WritableMap item = Arguments.createMap();
          item.putString("uri", outFile.getAbsolutePath());
          item.putDouble("timeMs", timeMs);
          item.putInt("width", outputFrame.getWidth());
          item.putInt("height", outputFrame.getHeight());
          result.pushMap(item);
        } finally {
          if (out != null) {
            try {
              out.close();
            } catch (Exception ignored) {
            }
          }
          if (outputFrame != null && outputFrame != croppedFrame) {
            try {
              outputFrame.recycle();
            } catch (Exception ignored) {
            }
          }
          // cropBitmapByBBox can return the source itself, so the crop is recycled only when it is
          // a separate bitmap.
          if (croppedFrame != null && croppedFrame != sourceFrame) {
            try {
              croppedFrame.recycle();
            } catch (Exception ignored) {
            }
          }
          if (sourceFrame != null) {
            try {
              sourceFrame.recycle();
            } catch (Exception ignored) {
            }
          }
        }
      }

      promise.resolve(result);
    } catch (Exception e) {
      promise.reject("GET_VIDEO_FRAMES_FAILED", e.getMessage(), e);
    } finally {
      releaseRetriever(retriever, videoUri);
    }
  }

  /**
   * Hands out a retriever the caller owns until it passes it to releaseRetriever. A cached one for
   * the same uri string is taken out of the cache and returned without a new setDataSource; a
   * cached one for another uri is released first. Any pending idle release is cancelled in both
   * cases.
   */
  private MediaMetadataRetriever acquireRetriever(String videoUri, Uri uri) {
    synchronized (retrieverCacheLock) {
      if (retrieverReleaseTask != null) {
        retrieverReleaseTask.cancel(false);
        retrieverReleaseTask = null;
      }

      if (cachedRetriever != null && videoUri.equals(cachedRetrieverUri)) {
        MediaMetadataRetriever retriever = cachedRetriever;
        cachedRetriever = null;
        cachedRetrieverUri = null;
        return retriever;
      }

      if (cachedRetriever != null) {
        try {
          cachedRetriever.release();
        } catch (Exception ignored) {
        }
        cachedRetriever = null;
        cachedRetrieverUri = null;
      }
    }

    // A new retriever is set up outside the lock, so slow data-source setup does not block other
    // threads using the cache.
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      VideoUriUtils.setRetrieverDataSource(reactContext, retriever, videoUri, uri);
    } catch (RuntimeException e) {
      // The caller never gets this one, so it is released here.
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
      throw e;
    }
    return retriever;
  }

  /**
   * Takes back a borrowed retriever. If the slot is empty it is cached and a release is scheduled
   * RETRIEVER_CACHE_IDLE_RELEASE_MS later; if the slot already holds another retriever, this one
   * is released at once. A null retriever, left by a failed acquire, is ignored.
   */
  private void releaseRetriever(MediaMetadataRetriever retriever, String videoUri) {
    if (retriever == null) {
      return;
    }

    synchronized (retrieverCacheLock) {
      if (cachedRetriever == null) {
        cachedRetriever = retriever;
        cachedRetrieverUri = videoUri;
        retrieverReleaseTask =
            VIDEO_CACHE_RELEASE_EXECUTOR.schedule(
                this::releaseCachedRetriever,
                RETRIEVER_CACHE_IDLE_RELEASE_MS,
                TimeUnit.MILLISECONDS);
        return;
      }
    }

    try {
      retriever.release();
    } catch (Exception ignored) {
    }
  }

  /**
   * Runs from the release executor after the idle delay, or from invalidate. The slot is cleared
   * under the lock and release() runs after it, so a slow release does not hold up
   * acquireRetriever.
   */
  private void releaseCachedRetriever() {
    MediaMetadataRetriever retriever;
    synchronized (retrieverCacheLock) {
      retrieverReleaseTask = null;
      retriever = cachedRetriever;
      cachedRetriever = null;
      cachedRetrieverUri = null;
    }

    if (retriever != null) {
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Counts video frames whose timestamps fall in [startMs, endMs). An empty or reversed range
   * resolves 0 at once; otherwise counting runs on the executor and resolves a double.
   */
  public void getVideoFrameCount(
      String videoUri, double startMs, double endMs, Promise promise) {
    if (TextUtils.isEmpty(videoUri)) {
      promise.reject("INVALID_URI", "Video uri is empty");
      return;
    }
    if (endMs <= startMs) {
      promise.resolve(0);
      return;
    }

    videoWorkExecutor.execute(
        () -> runGetVideoFrameCount(videoUri, startMs, endMs, promise));
  }

  /**
   * Counts samples with a fresh extractor. When the demuxer counts none, a range of at most one
   * second still reports 1 if the retriever can decode a frame near it; a final zero is logged
   * with the range and whether the fallback ran.
   */
  private void runGetVideoFrameCount(
      String videoUri, double startMs, double endMs, Promise promise) {
    MediaExtractor extractor = new MediaExtractor();
    try {
      Uri uri = VideoUriUtils.buildUri(videoUri);
      VideoUriUtils.setExtractorDataSource(reactContext, extractor, videoUri, uri);

      // Milliseconds become microseconds with rounding: 1000.4 ms becomes 1000400 µs.
      long startUs = Math.round(startMs * 1000.0);
      long endUs = Math.round(endMs * 1000.0);
      long count = countVideoFramesInRange(extractor, startUs, endUs);
      boolean countedByDecodeFallback = false;
      if (count <= 0 && hasDecodableFrameNearRange(videoUri, uri, startUs, endUs)) {
        count = 1;
        countedByDecodeFallback = true;
      }
      if (count <= 0) {
        Log.w(
            TAG,
            "getVideoFrameCount returned 0: uri="
                + videoUri
                + ", startMs="
                + startMs
                + ", endMs="
                + endMs
                + ", fallbackFrame="
                + countedByDecodeFallback);
      }
      promise.resolve((double) count);
    } catch (Exception e) {
      promise.reject("GET_VIDEO_FRAME_COUNT_FAILED", e.getMessage(), e);
    } finally {
      try {
        extractor.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Written file and size for one decoded timeline frame, keyed by its sync-sample time so later
   * slots snapping to the same sample reuse it.
   */
  private static final class TimelineFrameFile {
    final String uri;
    final int width;
    final int height;

    TimelineFrameFile(String uri, int width, int height) {
      this.uri = uri;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Reads box frameIndex as normalized [x1, y1, x2, y2], clamped into 0–1. Null means no crop and
   * comes from a missing array or entry, fewer than four numbers, a NaN or infinite value, or a
   * box that is empty after clamping. Example: [-0.1, 0.2, 0.5, 0.2] clamps x1 to 0 but y2 equals
   * y1, so it returns null.
   */
  private float[] cropBBoxFromCropBBoxes(ReadableArray cropBBoxes, int frameIndex) {
    if (cropBBoxes == null || frameIndex < 0 || frameIndex >= cropBBoxes.size()) {
      return null;
    }
    ReadableArray values;
    try {
      values = cropBBoxes.getArray(frameIndex);
    } catch (Exception ignored) {
      return null;
    }
    if (values == null || values.size() < 4) {
      return null;
    }

    float x1 = (float) values.getDouble(0);
    float y1 = (float) values.getDouble(1);
    float x2 = (float) values.getDouble(2);
    float y2 = (float) values.getDouble(3);
    if (Float.isNaN(x1) || Float.isInfinite(x1)
        || Float.isNaN(y1) || Float.isInfinite(y1)
        || Float.isNaN(x2) || Float.isInfinite(x2)
        || Float.isNaN(y2) || Float.isInfinite(y2)) {
      return null;
    }
    x1 = Math.min(Math.max(x1, 0f), 1f);
    y1 = Math.min(Math.max(y1, 0f), 1f);
    x2 = Math.min(Math.max(x2, 0f), 1f);
    y2 = Math.min(Math.max(y2, 0f), 1f);
    if (x2 <= x1 || y2 <= y1) {
      return null;
    }
    return new float[] {x1, y1, x2, y2};
  }

  /**
   * Grows the decode bounds by the inverse of the crop fraction so the cropped area can still
   * reach the requested size. Example: bounds 512 × 512 with a box 0.25 wide and 0.5 tall decode
   * within 2048 × 1024. The 0.01 floor and 4096 cap limit the growth; no box or non-positive
   * bounds pass the bounds through unchanged.
   */
  private int[] getDecodeMaxSizeForCrop(int maxWidth, int maxHeight, float[] cropBBox) {
    if (cropBBox == null || maxWidth <= 0 || maxHeight <= 0) {
      return new int[] {maxWidth, maxHeight};
    }
    float cropWidth = Math.max(0.01f, cropBBox[2] - cropBBox[0]);
    float cropHeight = Math.max(0.01f, cropBBox[3] - cropBBox[1]);
    int decodeWidth = Math.round(maxWidth / cropWidth);
    int decodeHeight = Math.round(maxHeight / cropHeight);
    return new int[] {
      Math.min(decodeWidth, 4096),
      Math.min(decodeHeight, 4096),
    };
  }

  /**
   * Maps the normalized box to pixels with rounding, keeping at least one pixel each way inside
   * the bitmap. Example: width 1920 with x from 0.25 to 0.75 gives x 480 and width 960.
   * Bitmap.createBitmap may return the source object when the area covers the whole bitmap, which
   * callers check before recycling.
   */
  private Bitmap cropBitmapByBBox(Bitmap bitmap, float[] cropBBox) {
    if (bitmap == null || cropBBox == null) {
      return bitmap;
    }
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int cropX = Math.max(0, Math.min(width - 1, Math.round(cropBBox[0] * width)));
    int cropY = Math.max(0, Math.min(height - 1, Math.round(cropBBox[1] * height)));
    int cropRight = Math.max(cropX + 1, Math.min(width, Math.round(cropBBox[2] * width)));
    int cropBottom = Math.max(cropY + 1, Math.min(height, Math.round(cropBBox[3] * height)));
    return Bitmap.createBitmap(bitmap, cropX, cropY, cropRight - cropX, cropBottom - cropY);
  }

  /**
   * Fits the bitmap inside the bounds keeping its aspect ratio, never enlarging, and returns the
   * same object when no scaling is needed or the bounds are not positive. Example: 1920 × 1080
   * into 640 × 640 uses scale 1/3 and gives 640 × 360.
   */
  private Bitmap scaleBitmapIfNeeded(Bitmap bitmap, int maxWidth, int maxHeight) {
    if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
      return bitmap;
    }
    int sourceWidth = bitmap.getWidth();
    int sourceHeight = bitmap.getHeight();
    if (sourceWidth <= maxWidth && sourceHeight <= maxHeight) {
      return bitmap;
    }

    float scale = Math.min(
        maxWidth / (float) sourceWidth,
        maxHeight / (float) sourceHeight);
    return Bitmap.createScaledBitmap(
        bitmap,
        Math.max(1, Math.round(sourceWidth * scale)),
        Math.max(1, Math.round(sourceHeight * scale)),
        true);
  }

  /**
   * Builds the rejection message; the seek_mode text names the two modes in the order
   * getScaledTimelineFrame tries them for the same flag.
   */
  private String buildNullFrameError(
      MediaMetadataRetriever retriever,
      long timeUs,
      int maxWidth,
      int maxHeight,
      boolean useTimelineStride) {
    String durationMeta = null;
    try {
      durationMeta = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    } catch (Exception ignored) {
    }
    return "Retriever returned null frame: requested_time_ms=" + (timeUs / 1000)
        + ", duration_ms=" + (durationMeta != null ? durationMeta : "unknown")
        + ", seek_mode="
        + (useTimelineStride ? "closest_sync_then_closest" : "closest_then_closest_sync")
        + ", max_size=" + maxWidth + "x" + maxHeight;
  }

  /**
   * Decodes one frame for the SDR lists. Timeline stride prefers the closest sync frame; otherwise
   * the exact closest frame comes first. On Android 8.1 and later with positive bounds the
   * retriever scales while decoding; then comes the full-size frame in the preferred mode, then in
   * the other mode. Null means every attempt gave nothing.
   */
  private Bitmap getScaledTimelineFrame(
      MediaMetadataRetriever retriever,
      long timeUs,
      int maxWidth,
      int maxHeight,
      boolean useTimelineStride) {
    int seekMode = useTimelineStride
        ? MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        : MediaMetadataRetriever.OPTION_CLOSEST;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
        && maxWidth > 0
        && maxHeight > 0) {
      try {
        Bitmap scaledFrame = retriever.getScaledFrameAtTime(
            timeUs, seekMode, maxWidth, maxHeight);
        if (scaledFrame != null) {
          return scaledFrame;
        }
      } catch (Exception ignored) {
        // Fall through to the regular frame path.
      }
    }

    // Exceptions from these two calls are not caught here; they reach the caller's catch, which
    // rejects the promise.
    Bitmap frame = retriever.getFrameAtTime(timeUs, seekMode);
    if (frame != null) {
      return frame;
    }
    return retriever.getFrameAtTime(
        timeUs,
        useTimelineStride
            ? MediaMetadataRetriever.OPTION_CLOSEST
            : MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
  }

  /**
   * Caps how many distinct frames a timeline strip decodes, by its span: up to 3 requests are kept
   * as they are (at least 1), spans up to 1.5 s decode at most 3, up to 3 s at most 5, longer
   * spans at most 8.
   */
  private int getTimelineDecodeFrameCount(int requestedCount, long durationMs) {
    if (requestedCount <= 3) {
      return Math.max(1, requestedCount);
    }
    if (durationMs <= 1_500L) {
      return Math.min(requestedCount, 3);
    }
    if (durationMs <= 3_000L) {
      return Math.min(requestedCount, 5);
    }
    return Math.min(requestedCount, 8);
  }

  /**
   * HDR chain for full-quality frames, only on Android 14 and later and only when a video track
   * reports HDR. Transfer, range, rotation and track size are each read with their own extractor
   * or retriever. It then tries FFmpeg raw P010 extraction, then MediaCodec P010 decoding, then
   * RGBA_F16 bitmaps from the retriever. A null return sends the caller to the SDR path for the
   * whole list.
   */
  private WritableArray tryGetHDRVideoFrames(
      String videoUri,
      ReadableArray times,
      String outputDir,
      int maxWidth,
      int maxHeight) throws Exception {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return null;
    }

    Uri uri = VideoUriUtils.buildUri(videoUri);
    if (!videoContainsHdr(videoUri, uri)) {
      return null;
    }

    int hdrColorTransfer = getVideoHdrColorTransfer(videoUri, uri);
    int hdrColorRange = getVideoHdrColorRange(videoUri, uri);
    int rotation = getVideoRotation(videoUri, uri);
    int[] videoSize = getVideoTrackSize(videoUri, uri);
    WritableArray ffmpegResult = tryGetHDRVideoFramesWithFFmpeg(
        videoUri,
        times,
        outputDir,
        maxWidth,
        maxHeight,
        videoSize[0],
        videoSize[1],
        hdrColorTransfer,
        hdrColorRange,
        rotation);
    if (ffmpegResult != null) {
      return ffmpegResult;
    }

    WritableArray p010Result = tryGetHDRVideoFramesWithP010(
        videoUri,
        uri,
        times,
        outputDir,
        maxWidth,
        maxHeight,
        hdrColorTransfer,
        hdrColorRange,
        rotation);
    if (p010Result != null) {
      return p010Result;
    }

    // Third stage: each frame is decoded as RGBA_F16, scaled, and written either by the native
    // encoder or by attaching a gainmap and compressing as JPEG_R. A failure on any frame ends the
    // stage with null.
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      VideoUriUtils.setRetrieverDataSource(reactContext, retriever, videoUri, uri);
      File dir = new File(VideoUriUtils.normalizeFilePath(outputDir));
      if (!dir.exists()) {
        dir.mkdirs();
      }

      WritableArray result = Arguments.createArray();
      for (int i = 0; i < times.size(); i++) {
        long timeMs = Math.round(times.getDouble(i));
        long timeUs = timeMs * 1000L;
        Bitmap hdrFrame = null;
        Bitmap outputFrame = null;
        Bitmap ultraHDRFrame = null;
        try {
          hdrFrame = getHDRFrameAtTime(retriever, timeUs, maxWidth, maxHeight);
          if (hdrFrame == null) {
            return null;
          }

          outputFrame = scaleBitmapIfNeeded(hdrFrame, maxWidth, maxHeight);
          File outFile = new File(dir, "frame_" + timeMs + ".jpg");
          // The native encoder takes only RGBA_F16 bitmaps and reports false otherwise, so the
          // gainmap path below is the per-frame fallback.
          if (tryWriteUltraHDRJpegWithLibUhdr(outputFrame, outFile, 100, hdrColorTransfer)) {
            WritableMap item = Arguments.createMap();
            item.putString("uri", outFile.getAbsolutePath());
            item.putDouble("timeMs", timeMs);
            item.putInt("width", outputFrame.getWidth());
            item.putInt("height", outputFrame.getHeight());
            item.putBoolean("isHDR", true);
            item.putString("format", "jpeg_r");
            result.pushMap(item);
            continue;
          }

          // ensureUltraHDRBitmap may return outputFrame itself when the decoder already attached a
          // gainmap; the finally block compares references for that reason.
          ultraHDRFrame = ensureUltraHDRBitmap(outputFrame);
          if (ultraHDRFrame == null) {
            return null;
          }
          if (!writeUltraHDRJpeg(ultraHDRFrame, outFile, 100)) {
            return null;
          }

          WritableMap item = Arguments.createMap();
          item.putString("uri", outFile.getAbsolutePath());
          item.putDouble("timeMs", timeMs);
          item.putInt("width", ultraHDRFrame.getWidth());
          item.putInt("height", ultraHDRFrame.getHeight());
          item.putBoolean("isHDR", true);
          item.putString("format", "jpeg_r");
          result.pushMap(item);
        } finally {
          if (ultraHDRFrame != null && ultraHDRFrame != outputFrame) {
            try {
              ultraHDRFrame.recycle();
            } catch (Exception ignored) {
            }
          }
          if (outputFrame != null && outputFrame != hdrFrame) {
            try {
              outputFrame.recycle();
            } catch (Exception ignored) {
            }
          }
          if (hdrFrame != null) {
            try {
              hdrFrame.recycle();
            } catch (Exception ignored) {
            }
          }
        }
      }
      return result;
    } finally {
      // This retriever is created here but handed to releaseRetriever, so it may become the cached
      // retriever for later calls on this uri.
      releaseRetriever(retriever, videoUri);
    }
  }

  /**
   * Crop variant of the HDR chain. Only the retriever RGBA_F16 stage is used, with decode bounds
   * enlarged per crop by getDecodeMaxSizeForCrop; the FFmpeg and MediaCodec P010 stages are not
   * tried.
   */
  private WritableArray tryGetHDRVideoFramesWithCrop(
      String videoUri,
      ReadableArray times,
      ReadableArray cropBBoxes,
      String outputDir,
      int maxWidth,
      int maxHeight) throws Exception {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return null;
    }

    Uri uri = VideoUriUtils.buildUri(videoUri);
    if (!videoContainsHdr(videoUri, uri)) {
      return null;
    }

    int hdrColorTransfer = getVideoHdrColorTransfer(videoUri, uri);
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      VideoUriUtils.setRetrieverDataSource(reactContext, retriever, videoUri, uri);
      File dir = new File(VideoUriUtils.normalizeFilePath(outputDir));
      if (!dir.exists()) {
        dir.mkdirs();
      }

      WritableArray result = Arguments.createArray();
      for (int i = 0; i < times.size(); i++) {
        long timeMs = Math.round(times.getDouble(i));
        float[] cropBBox = cropBBoxFromCropBBoxes(cropBBoxes, i);
        int[] decodeMaxSize = getDecodeMaxSizeForCrop(maxWidth, maxHeight, cropBBox);
        long timeUs = timeMs * 1000L;
        Bitmap hdrFrame = null;
        Bitmap croppedFrame = null;
        Bitmap outputFrame = null;
        Bitmap ultraHDRFrame = null;
        try {
          hdrFrame = getHDRFrameAtTime(retriever, timeUs, decodeMaxSize[0], decodeMaxSize[1]);
          if (hdrFrame == null) {
            return null;
          }

          // Cropping comes before scaling so the scale step fits the crop's own size into the
          // bounds.
          croppedFrame = cropBitmapByBBox(hdrFrame, cropBBox);
          outputFrame = scaleBitmapIfNeeded(croppedFrame, maxWidth, maxHeight);
          File outFile = new File(dir, "frame_" + timeMs + ".jpg");
          if (tryWriteUltraHDRJpegWithLibUhdr(outputFrame, outFile, 100, hdrColorTransfer)) {
            WritableMap item = Arguments.createMap();
            item.putString("uri", outFile.getAbsolutePath());
            item.putDouble("timeMs", timeMs);
            item.putInt("width", outputFrame.getWidth());
            item.putInt("height", outputFrame.getHeight());
            item.putBoolean("isHDR", true);
            item.putString("format", "jpeg_r");
            result.pushMap(item);
            continue;
          }

          ultraHDRFrame = ensureUltraHDRBitmap(outputFrame);
          if (ultraHDRFrame == null) {
            return null;
          }
          if (!writeUltraHDRJpeg(ultraHDRFrame, outFile, 100)) {
            return null;
          }

          WritableMap item = Arguments.createMap();
          item.putString("uri", outFile.getAbsolutePath());
          item.putDouble("timeMs", timeMs);
          item.putInt("width", ultraHDRFrame.getWidth());
          item.putInt("height", ultraHDRFrame.getHeight());
          item.putBoolean("isHDR", true);
          item.putString("format", "jpeg_r");
          result.pushMap(item);
        } finally {
          if (ultraHDRFrame != null && ultraHDRFrame != outputFrame) {
            try {
              ultraHDRFrame.recycle();
            } catch (Exception ignored) {
            }
          }
          if (outputFrame != null && outputFrame != croppedFrame) {
            try {
              outputFrame.recycle();
            } catch (Exception ignored) {
            }
          }
          if (croppedFrame != null && croppedFrame != hdrFrame) {
            try {
              croppedFrame.recycle();
            } catch (Exception ignored) {
            }
          }
          if (hdrFrame != null) {
            try {
              hdrFrame.recycle();
            } catch (Exception ignored) {
            }
          }
        }
      }
      return result;
    } finally {
      releaseRetriever(retriever, videoUri);
    }
  }

  /**
   * True when any track with a video/ mime type has a format VideoFormatUtils reports as HDR. Open
   * or read errors give false, which keeps callers on the SDR path.
   */
  boolean videoContainsHdr(String videoUri, Uri uri) {
    MediaExtractor extractor = new MediaExtractor();
    try {
      VideoUriUtils.setExtractorDataSource(reactContext, extractor, videoUri, uri);
      int trackCount = extractor.getTrackCount();
      for (int i = 0; i < trackCount; i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = VideoFormatUtils.getString(format, MediaFormat.KEY_MIME);
        if (!TextUtils.isEmpty(mime)
            && mime.startsWith("video/")
            && VideoFormatUtils.videoFormatContainsHdr(format)) {
          return true;
        }
      }
      return false;
    } catch (Exception ignored) {
      return false;
    } finally {
      try {
        extractor.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * First HDR stage: FFmpeg writes one raw P010 frame per time, already turned upright, the native
   * encoder makes a JPEG_R file from it with an SDR frame as base, and the raw file is deleted.
   * Null, so the next stage runs, comes from a disabled encoder, unknown track size, an unresolved
   * input, or any failed frame; a temporary input copy from FFmpegInputUtils is deleted in
   * finally.
   */
  private WritableArray tryGetHDRVideoFramesWithFFmpeg(
      String videoUri,
      ReadableArray times,
      String outputDir,
      int maxWidth,
      int maxHeight,
      int width,
      int height,
      int colorTransfer,
      int videoColorRange,
      int rotation) {
    if (!UltraHdrEncoder.isEnabled() || width <= 0 || height <= 0) {
      return null;
    }

    FFmpegInputUtils.InputPath inputPath = FFmpegInputUtils.resolve(reactContext, videoUri);
    if (inputPath == null || TextUtils.isEmpty(inputPath.path)) {
      return null;
    }

    try {
      File dir = new File(VideoUriUtils.normalizeFilePath(outputDir));
      if (!dir.exists()) {
        dir.mkdirs();
      }

      // For 90 and 270 degrees the filter transposes the picture, so the upright size swaps width
      // and height. Example: a 3840 × 2160 track at 90° gives 2160 × 3840 raw frames; with bounds
      // 1080 × 1920 the resize target is 1080 × 1920.
      int sourceWidth = rotation == 90 || rotation == 270 ? height : width;
      int sourceHeight = rotation == 90 || rotation == 270 ? width : height;
      int[] resizeTarget = getResizeTarget(sourceWidth, sourceHeight, maxWidth, maxHeight);
      WritableArray result = Arguments.createArray();
      for (int i = 0; i < times.size(); i++) {
        long timeMs = Math.round(times.getDouble(i));
        // Per-time files: the raw P010 is temporary and removed after encoding or failure; the
        // JPEG uses the same frame_<ms>.jpg name as the SDR path.
        File p010File = new File(dir, "frame_" + timeMs + ".p010");
        File outFile = new File(dir, "frame_" + timeMs + ".jpg");
        boolean encoded;
        try {
          boolean extracted = extractP010FrameWithFFmpeg(
              inputPath.path,
              p010File,
              timeMs,
              rotation,
              sourceWidth,
              sourceHeight);
          if (!extracted) {
            if (p010File.exists()) {
              p010File.delete();
            }
            return null;
          }

          P010Frame p010Frame = readP010Frame(p010File, sourceWidth, sourceHeight);
          if (p010Frame == null) {
            if (p010File.exists()) {
              p010File.delete();
            }
            return null;
          }
          // The SDR base frame comes from a fresh retriever, bounded by the upright size; it may
          // be null, and it is recycled right after encoding whatever the outcome.
          Bitmap sdrFallback = getSDRFrameAtTime(videoUri, timeMs * 1000L, sourceWidth, sourceHeight);
          try {
            // Rotation is passed as 0 because the FFmpeg filter has already turned the pixels; a 0
            // × 0 resize target means keep the source size.
            encoded = UltraHdrEncoder.encodeFromP010(
                p010Frame.yPlane,
                p010Frame.uvPlane,
                sdrFallback,
                p010Frame.width,
                p010Frame.height,
                outFile.getAbsolutePath(),
                100,
                colorTransfer,
                videoColorRange,
                0,
                resizeTarget[0],
                resizeTarget[1]);
          } finally {
            if (sdrFallback != null) {
              sdrFallback.recycle();
            }
          }
        } catch (Throwable error) {
          // Remove the raw frame before propagating the failure.
          if (p010File.exists()) {
            p010File.delete();
          }
          throw error;
        }
        if (!encoded) {
          if (p010File.exists()) {
            p010File.delete();
          }
          return null;
        }

        WritableMap item = Arguments.createMap();
        item.putString("uri", outFile.getAbsolutePath());
        item.putDouble("timeMs", timeMs);
        // The reported size is the resize target when one was set, otherwise the upright source
        // size.
        item.putInt("width", resizeTarget[0] > 0 ? resizeTarget[0] : sourceWidth);
        item.putInt("height", resizeTarget[1] > 0 ? resizeTarget[1] : sourceHeight);
        item.putBoolean("isHDR", true);
        item.putString("format", "jpeg_r");
        result.pushMap(item);
        if (p010File.exists()) {
          p010File.delete();
        }
      }
      return result;
    } finally {
      if (inputPath.tempFile != null && inputPath.tempFile.exists()) {
        inputPath.tempFile.delete();
      }
    }
  }

  /**
   * Runs FFmpegKit synchronously to write the frame at timeMs as raw little-endian P010. Any old
   * file is removed first so the size check cannot pass on stale data. Success needs a successful
   * return code and a file of exactly the expected size; each failure is logged at debug level and
   * reported as false.
   */
  private boolean extractP010FrameWithFFmpeg(
      String videoPath,
      File p010File,
      long timeMs,
      int rotation,
      int width,
      int height) {
    if (p010File.exists()) {
      p010File.delete();
    }

    String filter = getFFmpegP010Filter(rotation);
    // -ss before -i seeks the input, and -noautorotate stops FFmpeg applying the rotation tag
    // itself, so the transpose filter is the only rotation. Only the first video stream is mapped
    // and a single frame written.
    String command = "-y -hide_banner -loglevel error"
        + " -ss " + String.format(Locale.US, "%.3f", timeMs / 1000.0)
        + " -noautorotate -i " + FFmpegInputUtils.shellQuote(videoPath)
        + " -map 0:v:0 -frames:v 1 -an -sn"
        + " -vf " + FFmpegInputUtils.shellQuote(filter)
        + " -pix_fmt p010le -f rawvideo "
        + FFmpegInputUtils.shellQuote(p010File.getAbsolutePath());
    try {
      Session session = FFmpegKit.execute(command);
      ReturnCode returnCode = session.getReturnCode();
      if (!ReturnCode.isSuccess(returnCode)) {
        Log.d(TAG, "extractP010FrameWithFFmpeg fallback: rc=" + returnCode
            + ", output=" + session.getOutput());
        return false;
      }
      long expectedSize = getP010FrameByteSize(width, height);
      if (p010File.length() != expectedSize) {
        Log.d(TAG, "extractP010FrameWithFFmpeg fallback: unexpected raw size="
            + p010File.length() + ", expected=" + expectedSize);
        return false;
      }
      return true;
    } catch (Throwable error) {
      Log.d(TAG, "extractP010FrameWithFFmpeg fallback: " + error.getMessage());
      return false;
    }
  }

  /**
   * Builds the video filter: a 90° track is turned clockwise, 180° by two clockwise turns, 270°
   * counter-clockwise, and any other value adds no turn. The chain always ends by forcing p010le.
   */
  private String getFFmpegP010Filter(int rotation) {
    String filter = "";
    if (rotation == 90) {
      filter = "transpose=clock,";
    } else if (rotation == 180) {
      filter = "transpose=clock,transpose=clock,";
    } else if (rotation == 270) {
      filter = "transpose=cclock,";
    }
    return filter + "format=p010le";
  }

  /**
   * Loads a raw P010 file into separate luma and interleaved chroma arrays. The file must be
   * exactly the expected size; a short read or I/O error gives null.
   */
  private P010Frame readP010Frame(File file, int width, int height) {
    long rawSize = getP010FrameByteSize(width, height);
    if (!file.exists() || file.length() != rawSize) {
      return null;
    }

    // Chroma has half the rows, rounded up, at the same byte width as luma, because each row
    // interleaves U and V 16-bit samples for every second pixel.
    int uvHeight = (height + 1) / 2;
    byte[] yPlane = new byte[width * height * 2];
    byte[] uvPlane = new byte[width * uvHeight * 2];
    FileInputStream input = null;
    try {
      input = new FileInputStream(file);
      if (!readFully(input, yPlane) || !readFully(input, uvPlane)) {
        return null;
      }
    } catch (Exception ignored) {
      return null;
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (Exception ignored) {
        }
      }
    }

    P010Frame frame = new P010Frame();
    frame.yPlane = yPlane;
    frame.uvPlane = uvPlane;
    frame.width = width;
    frame.height = height;
    return frame;
  }

  /**
   * Loops because one read may return fewer bytes than asked; end of stream before the array is
   * full gives false.
   */
  private boolean readFully(FileInputStream input, byte[] bytes) throws Exception {
    int offset = 0;
    while (offset < bytes.length) {
      int read = input.read(bytes, offset, bytes.length - offset);
      if (read < 0) {
        return false;
      }
      offset += read;
    }
    return true;
  }

  /**
   * Size of one P010 frame: two bytes per luma sample plus half as many rows, rounded up, of
   * interleaved chroma at the same row width. Example: 4 × 3 gives 24 + 4 × 2 × 2 = 40 bytes.
   */
  private long getP010FrameByteSize(int width, int height) {
    return width * height * 2L
        + width * ((height + 1) / 2L) * 2L;
  }

  /**
   * Width and height from the first video track's format, or 0 × 0 when none is found or reading
   * fails; the FFmpeg stage treats 0 as unknown and steps aside.
   */
  private int[] getVideoTrackSize(String videoUri, Uri uri) {
    MediaExtractor extractor = new MediaExtractor();
    try {
      VideoUriUtils.setExtractorDataSource(reactContext, extractor, videoUri, uri);
      int trackCount = extractor.getTrackCount();
      for (int i = 0; i < trackCount; i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = VideoFormatUtils.getString(format, MediaFormat.KEY_MIME);
        if (!TextUtils.isEmpty(mime) && mime.startsWith("video/")) {
          return new int[] {
            VideoFormatUtils.getInteger(format, MediaFormat.KEY_WIDTH, 0),
            VideoFormatUtils.getInteger(format, MediaFormat.KEY_HEIGHT, 0),
          };
        }
      }
    } catch (Exception ignored) {
    } finally {
      try {
        extractor.release();
      } catch (Exception ignored) {
      }
    }
    return new int[] {0, 0};
  }

  /**
   * Decodes an ARGB_8888 frame within the bounds using the exact closest frame, for use as the
   * base image of an Ultra HDR encode. Intermediate bitmaps are recycled as soon as a replacement
   * exists; failure gives null and the retriever is always released.
   */
  private Bitmap getSDRFrameAtTime(String videoUri, long timeUs, int maxWidth, int maxHeight) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      Uri uri = VideoUriUtils.buildUri(videoUri);
      VideoUriUtils.setRetrieverDataSource(reactContext, retriever, videoUri, uri);
      Bitmap frame = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
          && maxWidth > 0
          && maxHeight > 0) {
        try {
          frame = retriever.getScaledFrameAtTime(
              timeUs,
              MediaMetadataRetriever.OPTION_CLOSEST,
              maxWidth,
              maxHeight);
        } catch (Exception ignored) {
        }
      }
      if (frame == null) {
        frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
      }
      if (frame == null) {
        return null;
      }
      Bitmap scaled = scaleBitmapIfNeeded(frame, maxWidth, maxHeight);
      if (scaled != frame) {
        frame.recycle();
      }
      Bitmap argb = scaled.getConfig() == Bitmap.Config.ARGB_8888
          ? scaled
          : scaled.copy(Bitmap.Config.ARGB_8888, false);
      if (argb != scaled) {
        scaled.recycle();
      }
      return argb;
    } catch (Exception ignored) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Second HDR stage, Android 12 and later with the encoder enabled: each time is decoded to P010
   * with a fresh extractor and decoder, then encoded to JPEG_R. The decoded frame is not turned,
   * so rotation is handed to the encoder and the reported size uses swapped width and height for
   * 90 and 270. Any failed frame makes the whole stage return null.
   */
  private WritableArray tryGetHDRVideoFramesWithP010(
      String videoUri,
      Uri uri,
      ReadableArray times,
      String outputDir,
      int maxWidth,
      int maxHeight,
      int colorTransfer,
      int colorRange,
      int rotation) {
    if (!UltraHdrEncoder.isEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return null;
    }

    File dir = new File(VideoUriUtils.normalizeFilePath(outputDir));
    if (!dir.exists()) {
      dir.mkdirs();
    }

    WritableArray result = Arguments.createArray();
    for (int i = 0; i < times.size(); i++) {
      long timeMs = Math.round(times.getDouble(i));
      P010Frame p010Frame = decodeP010FrameAtTime(videoUri, uri, timeMs * 1000L);
      if (p010Frame == null) {
        return null;
      }

      int sourceWidth = p010Frame.width;
      int sourceHeight = p010Frame.height;
      if (rotation == 90 || rotation == 270) {
        sourceWidth = p010Frame.height;
        sourceHeight = p010Frame.width;
      }
      int[] resizeTarget = getResizeTarget(sourceWidth, sourceHeight, maxWidth, maxHeight);
      File outFile = new File(dir, "frame_" + timeMs + ".jpg");
      boolean encoded = UltraHdrEncoder.encodeFromP010(
          p010Frame.yPlane,
          p010Frame.uvPlane,
          null,
          p010Frame.width,
          p010Frame.height,
          outFile.getAbsolutePath(),
          100,
          colorTransfer,
          colorRange,
          rotation,
          resizeTarget[0],
          resizeTarget[1]);
      if (!encoded) {
        return null;
      }

      WritableMap item = Arguments.createMap();
      item.putString("uri", outFile.getAbsolutePath());
      item.putDouble("timeMs", timeMs);
      item.putInt("width", resizeTarget[0] > 0 ? resizeTarget[0] : sourceWidth);
      item.putInt("height", resizeTarget[1] > 0 ? resizeTarget[1] : sourceHeight);
      item.putBoolean("isHDR", true);
      item.putString("format", "jpeg_r");
      result.pushMap(item);
    }
    return result;
  }

  /**
   * Decodes the first output frame at or after timeUs from the first video track as P010. It seeks
   * to the previous sync sample, asks the decoder for COLOR_FormatYUVP010, feeds samples until end
   * of stream, and reads output for at most five seconds. Null covers a non-HDR track, a format
   * mismatch, tone-mapping to SDR, a timeout or an exception; decoder and extractor are always
   * released.
   */
  private P010Frame decodeP010FrameAtTime(String videoUri, Uri uri, long timeUs) {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      VideoUriUtils.setExtractorDataSource(reactContext, extractor, videoUri, uri);
      int trackIndex = -1;
      MediaFormat sourceFormat = null;
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = VideoFormatUtils.getString(format, MediaFormat.KEY_MIME);
        if (!TextUtils.isEmpty(mime) && mime.startsWith("video/")) {
          trackIndex = i;
          sourceFormat = format;
          break;
        }
      }
      if (trackIndex < 0 || sourceFormat == null || !VideoFormatUtils.videoFormatContainsHdr(sourceFormat)) {
        return null;
      }
      String mime = VideoFormatUtils.getString(sourceFormat, MediaFormat.KEY_MIME);
      if (TextUtils.isEmpty(mime)) {
        return null;
      }

      extractor.selectTrack(trackIndex);
      // Decoding has to start at a sync sample; frames before timeUs are decoded and then dropped
      // by the output loop.
      extractor.seekTo(Math.max(0L, timeUs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
      try {
        sourceFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUVP010);
      } catch (Exception ignored) {
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // KEY_ALLOW_FRAME_DROP set to 0 asks the codec to keep every output frame, so the one at
        // timeUs is not skipped.
        sourceFormat.setInteger(MediaFormat.KEY_ALLOW_FRAME_DROP, 0);
      }

      codec = MediaCodec.createDecoderByType(mime);
      codec.configure(sourceFormat, null, null, 0);
      codec.start();

      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean sawInputEos = false;
      long deadline = System.currentTimeMillis() + 5_000L;
      while (System.currentTimeMillis() < deadline) {
        if (!sawInputEos) {
          // Each wait is 10 ms, so input and output are polled in turn until the five-second
          // deadline.
          int inputIndex = codec.dequeueInputBuffer(10_000L);
          if (inputIndex >= 0) {
            ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
            if (inputBuffer == null) {
              codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              sawInputEos = true;
            } else {
              inputBuffer.clear();
              int sampleTrackIndex = extractor.getSampleTrackIndex();
              int sampleSize = extractor.readSampleData(inputBuffer, 0);
              // A negative size means the extractor has no more samples; either case queues an
              // empty end-of-stream buffer so the decoder flushes its remaining frames.
              if (sampleSize < 0 || (sampleTrackIndex >= 0 && sampleTrackIndex != trackIndex)) {
                codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                sawInputEos = true;
              } else {
                long sampleTimeUs = Math.max(0L, extractor.getSampleTime());
                codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, 0);
                extractor.advance();
              }
            }
          }
        }

        int outputIndex = codec.dequeueOutputBuffer(info, 10_000L);
        if (outputIndex >= 0) {
          boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          // Codec-config buffers and frames before the target are released unread; the first frame
          // at or after timeUs is copied and returned, and the finally block releases its buffer.
          if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
              && info.presentationTimeUs >= timeUs) {
            Image image = codec.getOutputImage(outputIndex);
            try {
              return copyP010Image(image, codec.getOutputFormat());
            } finally {
              if (image != null) {
                image.close();
              }
              codec.releaseOutputBuffer(outputIndex, false);
            }
          }
          codec.releaseOutputBuffer(outputIndex, false);
          if (eos) {
            break;
          }
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // An SDR transfer on the output means the decoder tone-mapped the stream, so this stage
          // gives up rather than encode SDR data as HDR.
          MediaFormat outputFormat = codec.getOutputFormat();
          int outputColorTransfer = VideoFormatUtils.getInteger(
              outputFormat,
              MediaFormat.KEY_COLOR_TRANSFER,
              0);
          if (outputColorTransfer == MediaFormat.COLOR_TRANSFER_SDR_VIDEO) {
            Log.d(TAG, "decodeP010FrameAtTime fallback: decoder output was tone-mapped to SDR, format="
                + outputFormat);
            return null;
          }
        }
      }
      return null;
    } catch (Exception error) {
      Log.d(TAG, "decodeP010FrameAtTime fallback: " + error.getMessage());
      return null;
    } finally {
      if (codec != null) {
        try {
          codec.stop();
        } catch (Exception ignored) {
        }
        try {
          codec.release();
        } catch (Exception ignored) {
        }
      }
      try {
        extractor.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Copies a decoder image only when it is P010 in both image format and codec colour format and
   * its transfer is not SDR; planes[0] gives luma and planes[1] is read as interleaved chroma
   * rows. Stride padding is dropped so both arrays come out tightly packed, in the same layout
   * readP010Frame produces.
   */
  private P010Frame copyP010Image(Image image, MediaFormat format) {
    if (image == null) {
      return null;
    }
    int colorFormat = VideoFormatUtils.getInteger(
        format,
        MediaFormat.KEY_COLOR_FORMAT,
        0);
    int outputColorTransfer = VideoFormatUtils.getInteger(
        format,
        MediaFormat.KEY_COLOR_TRANSFER,
        0);
    if (image.getFormat() != ImageFormat.YCBCR_P010
        || colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUVP010
        || outputColorTransfer == MediaFormat.COLOR_TRANSFER_SDR_VIDEO) {
      Log.d(TAG, "copyP010Image fallback: imageFormat=" + image.getFormat()
          + ", colorFormat=" + colorFormat + ", colorTransfer="
          + outputColorTransfer);
      return null;
    }

    Image.Plane[] planes = image.getPlanes();
    if (planes.length < 2) {
      return null;
    }
    int width = image.getWidth();
    int height = image.getHeight();
    int rowBytes = width * 2;
    int uvHeight = (height + 1) / 2;
    byte[] yPlane = new byte[rowBytes * height];
    byte[] uvPlane = new byte[rowBytes * uvHeight];
    if (!copyPlaneRows(planes[0], yPlane, rowBytes, height)
        || !copyPlaneRows(planes[1], uvPlane, rowBytes, uvHeight)) {
      return null;
    }

    P010Frame frame = new P010Frame();
    frame.yPlane = yPlane;
    frame.uvPlane = uvPlane;
    frame.width = width;
    frame.height = height;
    return frame;
  }

  /**
   * Copies rowBytes of each row, skipping stride padding between rows; positions are absolute from
   * 0 in the buffer. The capacity check lets the last row end without padding: 1080 rows of 7680
   * bytes at stride 8192 need at least 1079 × 8192 + 7680 bytes.
   */
  private boolean copyPlaneRows(
      Image.Plane plane,
      byte[] dest,
      int rowBytes,
      int rows) {
    ByteBuffer buffer = plane.getBuffer();
    int rowStride = plane.getRowStride();
    if (buffer == null
        || rowStride < rowBytes
        || buffer.capacity() < (Math.max(0, rows - 1) * rowStride + rowBytes)) {
      return false;
    }
    byte[] tempRow = new byte[rowBytes];
    for (int row = 0; row < rows; row++) {
      buffer.position(row * rowStride);
      buffer.get(tempRow, 0, rowBytes);
      System.arraycopy(tempRow, 0, dest, row * rowBytes, rowBytes);
    }
    return true;
  }

  /**
   * Target size for the native encoder, using the same fit-inside rule as scaleBitmapIfNeeded. 0 ×
   * 0 means no resize, both for unknown sizes or bounds and for frames that already fit.
   */
  private int[] getResizeTarget(int width, int height, int maxWidth, int maxHeight) {
    if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
      return new int[] {0, 0};
    }
    if (width <= maxWidth && height <= maxHeight) {
      return new int[] {0, 0};
    }
    float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
    return new int[] {
      Math.max(1, Math.round(width * scale)),
      Math.max(1, Math.round(height * scale)),
    };
  }

  /**
   * Transfer function of the first HDR video track, defaulting to HLG when the key is absent, no
   * HDR track is found, or reading fails.
   */
  private int getVideoHdrColorTransfer(String videoUri, Uri uri) {
    MediaExtractor extractor = new MediaExtractor();
    try {
      VideoUriUtils.setExtractorDataSource(reactContext, extractor, videoUri, uri);
      int trackCount = extractor.getTrackCount();
      for (int i = 0; i < trackCount; i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = VideoFormatUtils.getString(format, MediaFormat.KEY_MIME);
        if (!TextUtils.isEmpty(mime)
            && mime.startsWith("video/")
            && VideoFormatUtils.videoFormatContainsHdr(format)) {
          return VideoFormatUtils.getInteger(
              format,
              MediaFormat.KEY_COLOR_TRANSFER,
              MediaFormat.COLOR_TRANSFER_HLG);
        }
      }
      return MediaFormat.COLOR_TRANSFER_HLG;
    } catch (Exception ignored) {
      return MediaFormat.COLOR_TRANSFER_HLG;
    } finally {
      try {
        extractor.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Colour range of the first HDR video track, defaulting to limited range in the same cases.
   */
  private int getVideoHdrColorRange(String videoUri, Uri uri) {
    MediaExtractor extractor = new MediaExtractor();
    try {
      VideoUriUtils.setExtractorDataSource(reactContext, extractor, videoUri, uri);
      int trackCount = extractor.getTrackCount();
      for (int i = 0; i < trackCount; i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = VideoFormatUtils.getString(format, MediaFormat.KEY_MIME);
        if (!TextUtils.isEmpty(mime)
            && mime.startsWith("video/")
            && VideoFormatUtils.videoFormatContainsHdr(format)) {
          return VideoFormatUtils.getInteger(
              format,
              MediaFormat.KEY_COLOR_RANGE,
              MediaFormat.COLOR_RANGE_LIMITED);
        }
      }
      return MediaFormat.COLOR_RANGE_LIMITED;
    } catch (Exception ignored) {
      return MediaFormat.COLOR_RANGE_LIMITED;
    } finally {
      try {
        extractor.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Rotation in degrees from the retriever's metadata, or 0 when it cannot be read.
   */
  int getVideoRotation(String videoUri, Uri uri) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      VideoUriUtils.setRetrieverDataSource(reactContext, retriever, videoUri, uri);
      return VideoFormatUtils.parseInt(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
    } catch (Exception ignored) {
      return 0;
    } finally {
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Native Ultra HDR write straight from an RGBA_F16 bitmap. False, including for any Throwable
   * such as a native link error, lets the caller try the platform gainmap path.
   */
  private boolean tryWriteUltraHDRJpegWithLibUhdr(
      Bitmap frame,
      File outFile,
      int quality,
      int colorTransfer) {
    if (!UltraHdrEncoder.isEnabled()
        || frame == null
        || outFile == null
        || frame.getConfig() != Bitmap.Config.RGBA_F16) {
      return false;
    }

    try {
      return UltraHdrEncoder.encodeFromRgbaF16Bitmap(
          frame,
          outFile.getAbsolutePath(),
          quality,
          colorTransfer);
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Asks the retriever for RGBA_F16 output so HDR values survive decoding, always with the exact
   * closest frame. The scaled call comes first when bounds are positive, and the full-size call
   * follows if it gives null or throws. Null below Android 14 or when both fail.
   */
  private Bitmap getHDRFrameAtTime(
      MediaMetadataRetriever retriever,
      long timeUs,
      int maxWidth,
      int maxHeight) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return null;
    }

    MediaMetadataRetriever.BitmapParams hdrParams =
        new MediaMetadataRetriever.BitmapParams();
    hdrParams.setPreferredConfig(Bitmap.Config.RGBA_F16);
    if (maxWidth > 0 && maxHeight > 0) {
      try {
        Bitmap frame = retriever.getScaledFrameAtTime(
            timeUs,
            MediaMetadataRetriever.OPTION_CLOSEST,
            maxWidth,
            maxHeight,
            hdrParams);
        if (frame != null) {
          return frame;
        }
      } catch (Exception ignored) {
        // Fall through to the regular HDR frame path.
      }
    }

    try {
      return retriever.getFrameAtTime(
          timeUs,
          MediaMetadataRetriever.OPTION_CLOSEST,
          hdrParams);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * True only on Android 14 and later when the bitmap reports a gainmap and it can be fetched
   * without error.
   */
  private boolean bitmapHasUltraHDRGainmap(Bitmap bitmap) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || bitmap == null) {
      return false;
    }
    try {
      return bitmap.hasGainmap() && bitmap.getGainmap() != null;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Produces a bitmap that JPEG_R compression can write. A frame that already has a gainmap is
   * returned as is. An RGBA_F16 frame gets an 8-bit copy as its base with a small estimated
   * gainmap attached; any other config, a frame with no measurable headroom, or an error gives
   * null and frees anything built here.
   */
  private Bitmap ensureUltraHDRBitmap(Bitmap frame) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || frame == null) {
      return null;
    }
    if (bitmapHasUltraHDRGainmap(frame)) {
      return frame;
    }
    if (frame.getConfig() != Bitmap.Config.RGBA_F16) {
      return null;
    }

    Bitmap baseFrame = null;
    Bitmap gainmapImage = null;
    try {
      baseFrame = frame.copy(Bitmap.Config.ARGB_8888, true);
      if (baseFrame == null) {
        return null;
      }

      int gainmapWidth = getGainmapTargetSize(frame.getWidth(), frame.getHeight(), true);
      int gainmapHeight = getGainmapTargetSize(frame.getWidth(), frame.getHeight(), false);
      gainmapImage = Bitmap.createBitmap(
          gainmapWidth,
          gainmapHeight,
          Bitmap.Config.ARGB_8888);
      boolean hasHDRHeadroom = writeEstimatedGainmapPixels(frame, baseFrame, gainmapImage);
      if (!hasHDRHeadroom) {
        baseFrame.recycle();
        gainmapImage.recycle();
        return null;
      }

      // The metadata must match how writeEstimatedGainmapPixels encodes values: stored values are
      // log(ratio) / log(max) with no gamma curve, for ratios from 1 to
      // ULTRA_HDR_GAINMAP_MAX_RATIO, and full boost applies on displays with that much headroom.
      Gainmap gainmap = new Gainmap(gainmapImage);
      gainmap.setRatioMin(1f, 1f, 1f);
      gainmap.setRatioMax(
          ULTRA_HDR_GAINMAP_MAX_RATIO,
          ULTRA_HDR_GAINMAP_MAX_RATIO,
          ULTRA_HDR_GAINMAP_MAX_RATIO);
      gainmap.setGamma(1f, 1f, 1f);
      gainmap.setEpsilonSdr(0.001f, 0.001f, 0.001f);
      gainmap.setEpsilonHdr(0.001f, 0.001f, 0.001f);
      gainmap.setDisplayRatioForFullHdr(ULTRA_HDR_GAINMAP_MAX_RATIO);
      gainmap.setMinDisplayRatioForHdrTransition(1f);
      baseFrame.setGainmap(gainmap);
      return baseFrame;
    } catch (Exception ignored) {
      if (baseFrame != null) {
        baseFrame.recycle();
      }
      if (gainmapImage != null) {
        gainmapImage.recycle();
      }
      return null;
    }
  }

  /**
   * One side of the gainmap, scaled so the longer side is at most ULTRA_HDR_GAINMAP_MAX_SIZE,
   * never enlarged. Example: 3840 × 2160 gives scale 512 / 3840, so 512 × 288.
   */
  private int getGainmapTargetSize(int sourceWidth, int sourceHeight, boolean width) {
    if (sourceWidth <= 0 || sourceHeight <= 0) {
      return 1;
    }
    float scale = Math.min(
        1f,
        ULTRA_HDR_GAINMAP_MAX_SIZE / (float) Math.max(sourceWidth, sourceHeight));
    int target = width
        ? Math.round(sourceWidth * scale)
        : Math.round(sourceHeight * scale);
    return Math.max(1, target);
  }

  /**
   * Fills the gainmap by sampling the HDR frame and its 8-bit copy at the nearest matching pixel
   * and encoding their luminance ratio. Returns whether any sample shows a boost, so a frame that
   * looks the same in both makes ensureUltraHDRBitmap return null.
   */
  private boolean writeEstimatedGainmapPixels(
      Bitmap hdrFrame,
      Bitmap baseFrame,
      Bitmap gainmapImage) {
    int gainmapWidth = gainmapImage.getWidth();
    int gainmapHeight = gainmapImage.getHeight();
    int hdrWidth = hdrFrame.getWidth();
    int hdrHeight = hdrFrame.getHeight();
    double logMax = Math.log(ULTRA_HDR_GAINMAP_MAX_RATIO);
    boolean hasHDRHeadroom = false;

    for (int y = 0; y < gainmapHeight; y++) {
      // Grid positions spread over the full source range: the first row samples row 0 and the last
      // samples hdrHeight - 1. The Math.max guard covers a gainmap one pixel high.
      int sourceY = Math.min(
          hdrHeight - 1,
          Math.round(y * (hdrHeight - 1f) / Math.max(1, gainmapHeight - 1)));
      for (int x = 0; x < gainmapWidth; x++) {
        int sourceX = Math.min(
            hdrWidth - 1,
            Math.round(x * (hdrWidth - 1f) / Math.max(1, gainmapWidth - 1)));
        Color hdrColor = hdrFrame.getColor(sourceX, sourceY);
        Color baseColor = baseFrame.getColor(sourceX, sourceY);
        float hdrLuma = calcLuma(hdrColor.red(), hdrColor.green(), hdrColor.blue());
        float sdrLuma = calcLuma(baseColor.red(), baseColor.green(), baseColor.blue());
        // The ratio is clamped between 1 and the max, then stored on a log scale. Example: HDR
        // luma twice the SDR luma gives log 2 / log 4 = 0.5, so value 128; any value above 4
        // counts as headroom.
        float ratio = hdrLuma / Math.max(0.001f, sdrLuma);
        float clampedRatio = Math.max(1f, Math.min(ULTRA_HDR_GAINMAP_MAX_RATIO, ratio));
        double normalizedGain = Math.log(clampedRatio) / logMax;
        int value = Math.max(0, Math.min(255, (int) Math.round(normalizedGain * 255.0)));
        if (value > 4) {
          hasHDRHeadroom = true;
        }
        gainmapImage.setPixel(x, y, Color.rgb(value, value, value));
      }
    }
    return hasHDRHeadroom;
  }

  /**
   * Luma with BT.709 weights, floored at 0 so negative components from extended-range colours
   * cannot make the ratio negative.
   */
  private float calcLuma(float red, float green, float blue) {
    return Math.max(0f, 0.2126f * red + 0.7152f * green + 0.0722f * blue);
  }

  /**
   * Compresses with the JPEG_R format, looked up by name so a platform without that constant
   * throws and yields false. Returns compress's own result; every error gives false and the stream
   * is always closed.
   */
  private boolean writeUltraHDRJpeg(Bitmap hdrFrame, File outFile, int quality) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        || hdrFrame == null
        || outFile == null) {
      return false;
    }

    FileOutputStream out = null;
    try {
      Bitmap.CompressFormat jpegRFormat =
          Bitmap.CompressFormat.valueOf("JPEG_R");
      out = new FileOutputStream(outFile);
      boolean compressed = hdrFrame.compress(jpegRFormat, quality, out);
      out.flush();
      return compressed;
    } catch (Exception ignored) {
      return false;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Tightly packed P010 planes: yPlane holds width × height 16-bit samples, uvPlane interleaved
   * chroma for half the rows, rounded up.
   */
  private static final class P010Frame {
    byte[] yPlane;
    byte[] uvPlane;
    int width;
    int height;
  }

  /**
   * Selects the first track with a video/ mime type; when there is none, no track is selected.
   */
  private void selectVideoTrack(MediaExtractor extractor) {
    int trackCount = extractor.getTrackCount();
    for (int i = 0; i < trackCount; i++) {
      MediaFormat format = extractor.getTrackFormat(i);
      String mime = VideoFormatUtils.getString(format, MediaFormat.KEY_MIME);
      if (!TextUtils.isEmpty(mime) && mime.startsWith("video/")) {
        extractor.selectTrack(i);
        return;
      }
    }
  }

  /**
   * Seeks to the sync sample closest to the request and returns its time; a negative time or an
   * error leaves the request unchanged. Example: a request at 1.4 s with sync samples every second
   * snaps to 1.0 s.
   */
  private long getClosestSyncSampleTimeUs(MediaExtractor extractor, long requestedTimeUs) {
    if (extractor == null) {
      return requestedTimeUs;
    }
    try {
      extractor.seekTo(Math.max(0L, requestedTimeUs), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      long syncTimeUs = extractor.getSampleTime();
      return syncTimeUs >= 0 ? syncTimeUs : requestedTimeUs;
    } catch (Exception ignored) {
      return requestedTimeUs;
    }
  }

  private long countVideoFrames(MediaExtractor extractor) {
    int trackCount = extractor.getTrackCount();
    int videoTrackIndex = -1;
    for (int i = 0; i < trackCount; i++) {
      MediaFormat format = extractor.getTrackFormat(i);
      String mime = VideoFormatUtils.getString(format, MediaFormat.KEY_MIME);
      if (!TextUtils.isEmpty(mime) && mime.startsWith("video/")) {
        videoTrackIndex = i;
        break;
      }
    }
    if (videoTrackIndex < 0) {
      return 0;
    }

    try {
      extractor.selectTrack(videoTrackIndex);
      extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      long count = 0;
      while (true) {
        int sampleTrackIndex = extractor.getSampleTrackIndex();
        if (sampleTrackIndex < 0) {
          break;
        }
        if (sampleTrackIndex == videoTrackIndex) {
          count++;
        }
        if (!extractor.advance()) {
          break;
        }
      }
      return count;
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Counts video samples with timestamps in [startUs, endUs), reading in decode order. A positive
   * start seeks to the previous sync sample first, and the time test skips samples before the
   * range. A start of 0 reads from the beginning and also counts samples with negative timestamps.
   * Errors are logged and count as 0.
   */
  private long countVideoFramesInRange(MediaExtractor extractor, long startUs, long endUs) {
    int trackCount = extractor.getTrackCount();
    int videoTrackIndex = -1;
    for (int i = 0; i < trackCount; i++) {
      MediaFormat format = extractor.getTrackFormat(i);
      String mime = VideoFormatUtils.getString(format, MediaFormat.KEY_MIME);
      if (!TextUtils.isEmpty(mime) && mime.startsWith("video/")) {
        videoTrackIndex = i;
        break;
      }
    }
    if (videoTrackIndex < 0) {
      return 0;
    }

    try {
      extractor.selectTrack(videoTrackIndex);
      if (startUs > 0) {
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
      }
      long count = 0;
      boolean warnedNegativeTime = false;
      while (true) {
        int sampleTrackIndex = extractor.getSampleTrackIndex();
        if (sampleTrackIndex < 0) {
          if (count > 0) {
            break;
          }
          Log.w(TAG, "countVideoFramesInRange reached EOS before first sample: videoTrackIndex="
              + videoTrackIndex + ", trackCount=" + trackCount + ", startUs=" + startUs
              + ", endUs=" + endUs);
          break;
        }
        long sampleTimeUs = extractor.getSampleTime();
        // A sample time of -1 is treated as the end of data. In decode order a later picture can
        // come before earlier ones (B-frames), so reading stops at the first sync sample past the end.
        if (sampleTimeUs == -1 || (sampleTimeUs >= endUs
            && (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0)) {
          break;
        }
        if (sampleTimeUs < 0 && !warnedNegativeTime) {
          Log.w(TAG, "countVideoFramesInRange encountered negative sample PTS: sampleTimeUs="
              + sampleTimeUs + ", videoTrackIndex=" + videoTrackIndex + ", startUs="
              + startUs);
          warnedNegativeTime = true;
        }
        // Example at 30 frames per second: a range of 1000 to 2000 ms counts the 30 samples from
        // 1000000 µs up to about 1966667 µs.
        if (sampleTrackIndex == videoTrackIndex && (startUs == 0 || sampleTimeUs >= startUs)
            && sampleTimeUs < endUs) {
          count++;
        }
        if (!extractor.advance()) {
          break;
        }
      }
      return count;
    } catch (Exception error) {
      Log.w(TAG, "countVideoFramesInRange failed: startUs=" + startUs
          + ", endUs=" + endUs, error);
      return 0;
    }
  }

  /**
   * Decode check used when the sample count came out 0. Empty ranges and ranges over one second
   * are not probed. It tries the start, middle and last microsecond of the range, each with the
   * exact closest frame and then the closest sync frame, and returns true at the first bitmap,
   * which is recycled at once. Example: 1000000 to 1033333 µs probes 1000000, 1016666 and 1033332.
   */
  private boolean hasDecodableFrameNearRange(
      String videoUri, Uri uri, long startUs, long endUs) {
    long rangeUs = endUs - startUs;
    if (rangeUs <= 0 || rangeUs > FRAME_COUNT_DECODE_FALLBACK_MAX_RANGE_US) {
      return false;
    }

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      VideoUriUtils.setRetrieverDataSource(reactContext, retriever, videoUri, uri);
      long clampedStartUs = Math.max(0L, startUs);
      long lastFrameUs = Math.max(clampedStartUs, endUs - 1L);
      long rangeDurationUs = Math.max(0L, lastFrameUs - clampedStartUs);
      long[] probeTimesUs = new long[] {
          clampedStartUs,
          clampedStartUs + rangeDurationUs / 2,
          lastFrameUs,
      };
      int[] seekModes = new int[] {
          MediaMetadataRetriever.OPTION_CLOSEST,
          MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
      };

      for (long probeTimeUs : probeTimesUs) {
        for (int seekMode : seekModes) {
          Bitmap frame = null;
          try {
            frame = retriever.getFrameAtTime(probeTimeUs, seekMode);
            if (frame != null) {
              return true;
            }
          } catch (Exception ignored) {
          } finally {
            if (frame != null) {
              try {
                frame.recycle();
              } catch (Exception ignored) {
              }
              frame = null;
            }
          }
        }
      }
    } catch (Exception ignored) {
      return false;
    } finally {
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
    }
    return false;
  }
}
