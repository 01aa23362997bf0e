package com.mellabex.cocoai.modules.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * One instance serves several exports at once; each export is tracked by its own
 * AICollageExportJob, and the only shared state between jobs is the map of active jobs.
 */
final class AICollageVideoExporter {

  private static final String TAG = "RNVideoModule";
  /**
   * Event name passed to eventCallback with a map holding requestId, outputUri and a progress
   * value between 0 and 1.
   */
  private static final String AI_COLLAGE_EXPORT_PROGRESS_EVENT =
      "RNVideoModule.aiCollageExportProgress";
  /**
   * Largest number of video layer sequences one Transformer run may decode together; a collage
   * with more video layers is split into chained stages by createAICollageExportStages.
   */
  private static final int AI_COLLAGE_MAX_CONCURRENT_VIDEO_DECODERS = 3;

  private final ReactApplicationContext reactContext;
  private final ExecutorService videoWorkExecutor;
  private final VideoExportEventCallback eventCallback;
  /**
   * Main-looper handler used for progress polling and for cancel work, because transformers are
   * started and cancelled on the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Active jobs keyed by normalized output path, guarded by synchronizing on the map itself; a
   * path can hold at most one running job, and cancel finds its job through the same key.
   */
  private final HashMap<String, AICollageExportJob> activeAICollageExportJobs =
      new HashMap<>();

  /**
   * Per-export state read by the executor thread, the main thread and the FFmpeg remux task.
   */
  private static final class AICollageExportJob {
    /**
     * Volatile because it is set on the caller or main thread and polled by the executor and remux
     * threads between steps.
     */
    volatile boolean cancelled;
    Promise promise;
    /**
     * Transformer of the stage now running; it is replaced for each stage and for an OpenGL retry,
     * and finishAICollageJob sets it to null.
     */
    Transformer transformer;
    Runnable progressRunnable;
    /**
     * Every temporary file made for this job; guarded by locking the list, so that
     * createAICollageTempFile and releaseAICollageTemporaryFiles cannot interleave.
     */
    final List<File> temporaryFiles = new ArrayList<>();
  }

  /**
   * One Transformer run: the composition to export, an optional OpenGL tone-mapped alternative,
   * and the file it writes.
   */
  private static final class AICollageExportStage {
    final Composition composition;
    /**
     * Null when no HDR video needs tone mapping; the onError fallback only retries when this is
     * present.
     */
    final Composition openGlToneMappedComposition;
    final String outputPath;

    AICollageExportStage(
        Composition composition, Composition openGlToneMappedComposition, String outputPath) {
      this.composition = composition;
      this.openGlToneMappedComposition = openGlToneMappedComposition;
      this.outputPath = outputPath;
    }
  }

  AICollageVideoExporter(
      ReactApplicationContext reactContext,
      ExecutorService videoWorkExecutor,
      VideoExportEventCallback eventCallback) {
    this.reactContext = reactContext;
    this.videoWorkExecutor = videoWorkExecutor;
    this.eventCallback = eventCallback;
  }

  void invalidate() {
    // Runs on the main thread, where transformers are cancelled, and cancels every running job at
    // once. Each job's promise is rejected here, as the cancel path does.
    mainHandler.post(
        () -> {
          synchronized (activeAICollageExportJobs) {
            for (AICollageExportJob job : activeAICollageExportJobs.values()) {
              job.cancelled = true;
              if (job.progressRunnable != null) {
                mainHandler.removeCallbacks(job.progressRunnable);
              }
              if (job.transformer != null) {
                job.transformer.cancel();
              }
              releaseAICollageTemporaryFiles(job);
              job.promise.reject("AI_COLLAGE_EXPORT_CANCELLED", "AI collage export was cancelled");
            }
            // Clearing after the loop makes any later finishAICollageJob call for these jobs find
            // no matching entry, so it leaves the map alone.
            activeAICollageExportJobs.clear();
          }
        });
  }

  /**
   * Entry point: only checks that the spec has a document and an output path, registers the job,
   * and returns at once; the promise is settled later by the preparation, transformer or remux
   * steps, or by a cancel.
   */
  @SuppressLint("UnsafeOptInUsageError")
  public void exportAICollageVideo(ReadableMap spec, String requestId, Promise promise) {
    if (spec == null || !spec.hasKey("document") || !spec.hasKey("outputPath")) {
      promise.reject("INVALID_SPEC", "AI collage export spec is invalid");
      return;
    }

    String outputPathInput = VideoSpecUtils.getString(spec, "outputPath");
    if (TextUtils.isEmpty(outputPathInput)) {
      promise.reject("INVALID_OUTPUT", "AI collage output path is empty");
      return;
    }
    // cancelAICollageVideoExport normalizes its argument the same way, so both calls meet on the
    // same map key.
    String normalizedOutputPath = VideoUriUtils.normalizeFilePath(outputPathInput);
    File outputFile = new File(normalizedOutputPath);
    AICollageExportJob job = new AICollageExportJob();
    job.promise = promise;
    // The check and the insert happen under one lock, so two calls for the same path cannot both
    // register; the second is rejected with AI_COLLAGE_EXPORT_IN_PROGRESS.
    synchronized (activeAICollageExportJobs) {
      if (activeAICollageExportJobs.containsKey(normalizedOutputPath)) {
        promise.reject(
            "AI_COLLAGE_EXPORT_IN_PROGRESS", "The AI collage output path is already exporting");
        return;
      }
      activeAICollageExportJobs.put(normalizedOutputPath, job);
    }

    File parentFile = outputFile.getParentFile();
    if (parentFile != null && !parentFile.exists()) {
      parentFile.mkdirs();
    }
    // Any file already at the output path is removed before the job starts, so an earlier file is
    // not left behind if this export fails.
    if (outputFile.exists()) {
      outputFile.delete();
    }

    // All decoding, bitmap work and composition building happen on the executor, away from the
    // React Native caller thread.
    videoWorkExecutor.execute(
        () ->
            prepareAICollageExport(
                spec, requestId, normalizedOutputPath, outputFile, job, promise));
  }

  /**
   * Removes the job from the map at once, so the path can be exported again straight away. Setting
   * cancelled makes the executor and transformer paths stop at their next check and skip their own
   * reject calls, leaving the rejection to this method.
   */
  public void cancelAICollageVideoExport(String outputPath) {
    String normalizedOutputPath = VideoUriUtils.normalizeFilePath(outputPath);
    AICollageExportJob job;
    synchronized (activeAICollageExportJobs) {
      job = activeAICollageExportJobs.remove(normalizedOutputPath);
    }
    if (job == null) {
      return;
    }

    job.cancelled = true;
    // Posted because the transformer and the progress runnable belong to the main thread; the
    // partial output file and temporary files are deleted there too.
    mainHandler.post(
        () -> {
          if (job.progressRunnable != null) {
            mainHandler.removeCallbacks(job.progressRunnable);
          }
          if (job.transformer != null) {
            job.transformer.cancel();
          }
          releaseAICollageTemporaryFiles(job);
          new File(normalizedOutputPath).delete();
          job.promise.reject("AI_COLLAGE_EXPORT_CANCELLED", "AI collage export was cancelled");
        });
  }

  /**
   * Runs on the executor. It builds every sequence bottom to top (background, layers, foreground),
   * groups them into stages, and hands the stages to the main thread; any exception ends the job
   * through the catch block.
   */
  @SuppressLint("UnsafeOptInUsageError")
  private void prepareAICollageExport(
      ReadableMap spec,
      String requestId,
      String normalizedOutputPath,
      File outputFile,
      AICollageExportJob job,
      Promise promise) {
    try {
      ReadableMap document = spec.getMap("document");
      ReadableMap page = document == null ? null : document.getMap("page");
      ReadableArray layers = document == null ? null : document.getArray("layers");
      if (document == null || page == null || layers == null) {
        throw new IllegalArgumentException("AI collage document is incomplete");
      }

      double pageWidth = VideoSpecUtils.getDouble(page, "width");
      double pageHeight = VideoSpecUtils.getDouble(page, "height");
      // Duration is clamped to at least 1 ms, and a frame rate of 1 or less becomes 30, so a spec
      // of 0.4 ms and 0 fps exports 1 ms at 30 fps.
      long durationMs =
          Math.max(1L, Math.round(VideoSpecUtils.getDouble(spec, "durationMs")));
      int requestedFrameRate = (int) Math.round(VideoSpecUtils.getDouble(spec, "frameRate"));
      int frameRate = requestedFrameRate <= 1 ? 30 : requestedFrameRate;
      int outputLongSide = (int) Math.round(VideoSpecUtils.getDouble(spec, "outputLongSide"));
      if (pageWidth <= 0 || pageHeight <= 0) {
        throw new IllegalArgumentException("AI collage page size is invalid");
      }
      // A long side of 2 or less falls back to 720 pixels.
      if (outputLongSide <= 2) {
        outputLongSide = 720;
      }

      int renderWidth;
      int renderHeight;
      ReadableMap renderSize = spec.hasKey("renderSize") ? spec.getMap("renderSize") : null;
      double requestedRenderWidth = renderSize == null
          ? 0d
          : VideoSpecUtils.getDouble(renderSize, "width");
      double requestedRenderHeight = renderSize == null
          ? 0d
          : VideoSpecUtils.getDouble(renderSize, "height");
      // An explicit renderSize with both sides positive wins; otherwise the page is scaled so its
      // longer side equals outputLongSide.
      if (requestedRenderWidth > 0 && requestedRenderHeight > 0) {
        renderWidth = VideoSpecUtils.evenDimension(requestedRenderWidth);
        renderHeight = VideoSpecUtils.evenDimension(requestedRenderHeight);
      } else {
        // Example: a 300 x 400 page with outputLongSide 720 gives scale 1.8 and 540 x 720, before
        // evenDimension is applied.
        double scale = outputLongSide / Math.max(pageWidth, pageHeight);
        renderWidth =
            VideoSpecUtils.evenDimension((int) Math.round(pageWidth * scale));
        renderHeight =
            VideoSpecUtils.evenDimension((int) Math.round(pageHeight * scale));
      }
      long durationUs = durationMs * 1000L;

      ReadableMap slideAnimationMap =
          spec.hasKey("slideViewportAnimation") ? spec.getMap("slideViewportAnimation") : null;
      boolean slideAnimationEnabled =
          slideAnimationMap != null
              && slideAnimationMap.hasKey("enabled")
              && slideAnimationMap.getBoolean("enabled");
      float slideContentScale =
          slideAnimationEnabled
              ? (float) VideoSpecUtils.getDouble(slideAnimationMap, "content_scale")
              : 0f;
      float slideFromX =
          slideAnimationEnabled
              ? (float) VideoSpecUtils.getDouble(slideAnimationMap, "from_x")
              : 0f;
      float slideToX =
          slideAnimationEnabled
              ? (float) VideoSpecUtils.getDouble(slideAnimationMap, "to_x")
              : 0f;
      // Slide export needs a finite positive content scale, finite start and end positions, and a
      // render size within 2 of 3:4; 540 x 720 gives |2160 - 2160| = 0 and passes, while 720 x
      // 1280 gives |2880 - 3840| = 960 and throws.
      if (slideAnimationEnabled
          && (slideContentScale <= 0f
              || Float.isNaN(slideContentScale)
              || Float.isInfinite(slideContentScale)
              || Float.isNaN(slideFromX)
              || Float.isInfinite(slideFromX)
              || Float.isNaN(slideToX)
              || Float.isInfinite(slideToX)
              || Math.abs((renderWidth * 4) - (renderHeight * 3)) > 2)) {
        throw new IllegalArgumentException(
            "AI collage slide export requires a positive content scale and 3:4 render size");
      }
      AICollageTransformEffect.SlideViewportAnimation slideViewportAnimation =
          slideAnimationEnabled
              ? new AICollageTransformEffect.SlideViewportAnimation(
                  true, slideContentScale, slideFromX, slideToX, durationUs)
              : null;
      // With the slide animation, page coordinates are scaled by the content scale instead of the render size.
      float scaleX = slideAnimationEnabled ? slideContentScale : renderWidth / (float) pageWidth;
      float scaleY = slideAnimationEnabled ? slideContentScale : renderHeight / (float) pageHeight;
      // sequences collects the layers in the order they are added, from the bottom up.
      // videoSequences records which of them decode video; it is an identity set because the stage
      // splitter looks up the same instances.
      List<EditedMediaItemSequence> sequences = new ArrayList<>();
      Set<EditedMediaItemSequence> videoSequences =
          Collections.newSetFromMap(new IdentityHashMap<>());
      // Checked once for the whole collage; if any video layer needs it, every stage is built with
      // MediaCodec tone mapping first and an OpenGL alternative.
      boolean shouldToneMapHdr = shouldToneMapHdr(layers);
      if (shouldToneMapHdr) {
        Log.i(TAG, "AI collage export uses MediaCodec HDR to SDR tone mapping");
      }
      ReadableMap staticScenes =
          spec.hasKey("staticScenes") ? spec.getMap("staticScenes") : null;
      String backgroundStaticUri =
          staticScenes == null ? "" : VideoSpecUtils.getString(staticScenes, "backgroundUri");
      String foregroundStaticUri =
          staticScenes == null ? "" : VideoSpecUtils.getString(staticScenes, "foregroundUri");
      // Scene size is the page scaled by the content scale, e.g. 300 x 400 at 2.0 gives 600 x 800;
      // without slide animation the scale is 0 and these values are not used.
      float staticSceneWidth = (float) (pageWidth * slideContentScale);
      float staticSceneHeight = (float) (pageHeight * slideContentScale);
      // Slide export requires both static scenes, drawn with the slide effect below and above all
      // layers; without slide, a static background is drawn full canvas if given, and otherwise a
      // generated colour.
      if (slideAnimationEnabled) {
        if (TextUtils.isEmpty(backgroundStaticUri)) {
          throw new IllegalArgumentException(
              "AI collage slide export requires a static background scene");
        }
        if (TextUtils.isEmpty(foregroundStaticUri)) {
          throw new IllegalArgumentException(
              "AI collage slide export requires a static foreground scene");
        }
        sequences.add(
            createAICollageImageSequence(
                backgroundStaticUri,
                durationUs,
                frameRate,
                createAICollageSlideStaticSceneEffect(
                    renderWidth,
                    renderHeight,
                    staticSceneWidth,
                    staticSceneHeight,
                    slideViewportAnimation)));
      } else if (!TextUtils.isEmpty(backgroundStaticUri)) {
        sequences.add(
            createAICollageImageSequence(
                backgroundStaticUri,
                durationUs,
                frameRate,
                createAICollageFullCanvasEffect(renderWidth, renderHeight, null)));
      } else {
        // With no background map the colour defaults to black; the colour is written to a tiny
        // bitmap that the full-canvas effect stretches over the frame.
        ReadableMap background = page.hasKey("background") ? page.getMap("background") : null;
        String backgroundColor =
            background == null ? "#000000" : VideoSpecUtils.getString(background, "color");
        File colorFile = createAICollageColorBitmap(backgroundColor, job);
        sequences.add(
            createAICollageImageSequence(
                Uri.fromFile(colorFile).toString(),
                durationUs,
                frameRate,
                createAICollageFullCanvasEffect(renderWidth, renderHeight, null)));
        // An image background is added after the colour sequence, so it sits above the colour.
        if (background != null && "image".equals(VideoSpecUtils.getString(background, "type"))) {
          String imageUri = VideoSpecUtils.getString(background, "image_uri");
          if (!TextUtils.isEmpty(imageUri)) {
            sequences.add(
                createAICollageImageSequence(
                    imageUri,
                    durationUs,
                    frameRate,
                    createAICollageFullCanvasEffect(renderWidth, renderHeight, null)));
          }
        }
      }

      String mode = VideoSpecUtils.getString(document, "mode");
      double radiusPercent = VideoSpecUtils.getDouble(page, "radius_percent");
      // Layers are added in array order, so a later layer sits above an earlier one.
      for (int index = 0; index < layers.size(); index += 1) {
        ReadableMap layer = layers.getMap(index);
        ReadableMap image = layer == null ? null : layer.getMap("image");
        ReadableMap frame = layer == null ? null : layer.getMap("frame");
        // Layers without an image or frame map are skipped without an error.
        if (layer == null || image == null || frame == null) {
          continue;
        }

        // In "free" mode no template mask is loaded; otherwise a layer with a mask URI that cannot
        // be decoded fails the whole export.
        AICollageTransformEffect.MaskTextureData maskTextureData =
            "free".equals(mode) ? null : loadAICollageMaskTexture(layer);
        AICollageTransformEffect layerEffect =
            createAICollageLayerEffect(
                layer,
                image,
                mode,
                radiusPercent,
                renderWidth,
                renderHeight,
                scaleX,
                scaleY,
                maskTextureData,
                slideViewportAnimation);

        if ("video".equals(VideoSpecUtils.getString(image, "type"))) {
          EditedMediaItemSequence videoSequence =
              createAICollageVideoSequence(
                  image,
                  durationMs,
                  durationUs,
                  frameRate,
                  layerEffect,
                  renderWidth,
                  renderHeight,
                  layer,
                  mode,
                  radiusPercent,
                  scaleX,
                  scaleY,
                  maskTextureData,
                  slideViewportAnimation,
                  job);
          // A video layer with no usable URI yields null and is dropped, so it neither counts
          // toward the decoder limit nor appears in the output.
          if (videoSequence != null) {
            sequences.add(videoSequence);
            videoSequences.add(videoSequence);
          }
        } else {
          String imageUri = VideoSpecUtils.getString(image, "uri");
          if (!TextUtils.isEmpty(imageUri)) {
            sequences.add(createAICollageImageSequence(imageUri, durationUs, frameRate, layerEffect));
          }
        }
      }

      // Foreground order mirrors the background: the slide scene, or a static foreground, or else
      // overlays followed by the template foreground, which therefore sits above the overlays.
      if (slideAnimationEnabled) {
        sequences.add(
            createAICollageImageSequence(
                foregroundStaticUri,
                durationUs,
                frameRate,
                createAICollageSlideStaticSceneEffect(
                    renderWidth,
                    renderHeight,
                    staticSceneWidth,
                    staticSceneHeight,
                    slideViewportAnimation)));
      } else if (!TextUtils.isEmpty(foregroundStaticUri)) {
        sequences.add(
            createAICollageImageSequence(
                foregroundStaticUri,
                durationUs,
                frameRate,
                createAICollageFullCanvasEffect(renderWidth, renderHeight, null)));
      } else {
        ReadableArray overlayLayers =
            document.hasKey("overlay_layers") ? document.getArray("overlay_layers") : null;
        appendAICollageOverlaySequences(
            overlayLayers,
            sequences,
            durationUs,
            frameRate,
            renderWidth,
            renderHeight,
            scaleX,
            scaleY,
            null,
            job);
        ReadableMap template = document.hasKey("template") ? document.getMap("template") : null;
        String foregroundUri =
            template == null ? "" : VideoSpecUtils.getString(template, "foreground_uri");
        if (!TextUtils.isEmpty(foregroundUri)) {
          sequences.add(
              createAICollageImageSequence(
                  foregroundUri,
                  durationUs,
                  frameRate,
                  createAICollageFullCanvasEffect(renderWidth, renderHeight, null)));
        }
      }
      // Last cancel check before the main thread takes over; no reject here because the cancel
      // path has already rejected the promise.
      if (job.cancelled) {
        releaseAICollageTemporaryFiles(job);
        outputFile.delete();
        return;
      }
      // Reversal puts the foreground sequences first and the background last; the stage splitter
      // works from the end of the list, so its first stage holds the background and the lowest
      // layers.
      Collections.reverse(sequences);
      // Base sequence from a colour whose alpha is 00 after parseAICollageColor reorders it, i.e.
      // a fully transparent canvas at index 0; it always lands in the last stage, which starts at
      // index 0.
      EditedMediaItemSequence baseSequence =
          createAICollageImageSequence(
              Uri.fromFile(createAICollageColorBitmap("#00000000", job)).toString(),
              durationUs,
              frameRate,
              createAICollageFullCanvasEffect(renderWidth, renderHeight, null));
      sequences.add(0, baseSequence);
      List<AICollageExportStage> stages =
          createAICollageExportStages(
              sequences,
              videoSequences,
              durationMs,
              renderWidth,
              renderHeight,
              normalizedOutputPath,
              job,
              shouldToneMapHdr);
      // The FFmpeg remux runs only when the spec asks for it with a non-null true value and the
      // device maker matches isHuaweiOrHonorDevice.
      boolean remuxForLivePhoto =
          spec.hasKey("remuxForLivePhoto")
              && !spec.isNull("remuxForLivePhoto")
              && spec.getBoolean("remuxForLivePhoto")
              && isHuaweiOrHonorDevice();
      // Starts stage 0 on the main thread with the first-choice composition; later stages and
      // retries are chained from the transformer listener.
      UiThreadUtil.runOnUiThread(
          () ->
              startAICollageTransformer(
                  stages,
                  0,
                  requestId,
                  normalizedOutputPath,
                  outputFile,
                  frameRate,
                  remuxForLivePhoto,
                  job,
                  promise,
                  false));
    } catch (Exception exception) {
      // Passing outputFile deletes any partial output; the reject is skipped after a cancel, which
      // has already settled the promise.
      finishAICollageJob(normalizedOutputPath, job, outputFile);
      if (!job.cancelled) {
        promise.reject("AI_COLLAGE_EXPORT_FAILED", exception.getMessage(), exception);
      }
    }
  }

  @SuppressLint("UnsafeOptInUsageError")
  private boolean shouldToneMapHdr(ReadableArray layers) {
    for (int index = 0; index < layers.size(); index += 1) {
      ReadableMap layer = layers.getMap(index);
      ReadableMap image = layer == null ? null : layer.getMap("image");
      if (image == null || !"video".equals(VideoSpecUtils.getString(image, "type"))) {
        continue;
      }
      String sourceUri = VideoSpecUtils.getString(image, "source_uri");
      if (TextUtils.isEmpty(sourceUri)) {
        sourceUri = VideoSpecUtils.getString(image, "uri");
      }
      if (!TextUtils.isEmpty(sourceUri)
          && VideoHdrUtils.shouldToneMapHdr(reactContext, sourceUri)) {
        return true;
      }
    }
    return false;
  }

  // Splits the composition into chained stages so that no stage decodes more videos at once
  // than the decoder limit; each stage's output feeds the next stage as a single video.
  @SuppressLint("UnsafeOptInUsageError")
  private List<AICollageExportStage> createAICollageExportStages(
      List<EditedMediaItemSequence> sequences,
      Set<EditedMediaItemSequence> videoSequences,
      long durationMs,
      int renderWidth,
      int renderHeight,
      String finalOutputPath,
      AICollageExportJob job,
      boolean shouldToneMapHdr)
      throws IOException {
    // With three or fewer video layers, a single stage writes straight to the final path.
    if (videoSequences.size() <= AI_COLLAGE_MAX_CONCURRENT_VIDEO_DECODERS) {
      return Collections.singletonList(
          createAICollageExportStage(sequences, finalOutputPath, shouldToneMapHdr));
    }

    List<AICollageExportStage> stages = new ArrayList<>();
    EditedMediaItemSequence previousStageVideo = null;
    // Each pass takes a slice ending at remaining and moves remaining down to the slice start,
    // until the slice reaches index 0 and writes the final file.
    int remaining = sequences.size();
    while (remaining > 0) {
      // After the first stage, the previous stage's video is added to the slice and uses one
      // decoder, so only two direct video layers fit.
      int allowedDirectVideo =
          previousStageVideo == null
              ? AI_COLLAGE_MAX_CONCURRENT_VIDEO_DECODERS
              : AI_COLLAGE_MAX_CONCURRENT_VIDEO_DECODERS - 1;
      int directVideoInCurrentStage = 0;
      int start = remaining;
      // Walks backward and takes non-video sequences freely; it stops before the first video that
      // would exceed the allowance. Example, list [base, fg, V, V, V, V, V, bg]: stage 0 takes
      // indexes 4 to 7 (three videos), stage 1 takes indexes 0 to 3 (two videos) plus the stage 0
      // video, and writes the final path.
      while (start > 0) {
        EditedMediaItemSequence sequence = sequences.get(start - 1);
        if (videoSequences.contains(sequence)
            && directVideoInCurrentStage >= allowedDirectVideo) {
          break;
        }
        start -= 1;
        if (videoSequences.contains(sequence)) {
          directVideoInCurrentStage += 1;
        }
      }

      // Copied because subList is only a view of sequences and the previous stage's video is
      // appended to it.
      List<EditedMediaItemSequence> stageSequences =
          new ArrayList<>(sequences.subList(start, remaining));
      // Appended at the end of the slice, where the lower layers it replaces sat in the list
      // order.
      if (previousStageVideo != null) {
        stageSequences.add(previousStageVideo);
      }
      String stageOutputPath;
      if (start == 0) {
        stageOutputPath = finalOutputPath;
      } else {
        // Intermediate outputs are registered with the job, so finishAICollageJob deletes them
        // after success or failure.
        File temporaryOutput = createAICollageTempFile("stage", ".mp4", job);
        // createTempFile leaves an empty file; it is removed so the stage writes a new file at
        // that path, and a failed delete aborts the export.
        if (temporaryOutput.exists() && !temporaryOutput.delete()) {
          throw new IOException("Could not prepare AI collage stage output");
        }
        stageOutputPath = temporaryOutput.getAbsolutePath();
      }
      stages.add(createAICollageExportStage(stageSequences, stageOutputPath, shouldToneMapHdr));
      // Wraps this stage's output as a full-canvas video for the next slice, clipped to the export
      // duration.
      previousStageVideo =
          createAICollageIntermediateVideoSequence(
              stageOutputPath, durationMs, renderWidth, renderHeight);
      // Stages are returned bottom-first, so running them in index order produces each input
      // before the stage that reads it.
      remaining = start;
    }
    return stages;
  }

  // When tone mapping is needed, MediaCodec tone mapping is tried first and an OpenGL
  // composition is kept as a fallback.
  @SuppressLint("UnsafeOptInUsageError")
  private AICollageExportStage createAICollageExportStage(
      List<EditedMediaItemSequence> sequences, String outputPath, boolean shouldToneMapHdr) {
    Composition composition =
        new Composition.Builder(sequences)
            .setHdrMode(
                shouldToneMapHdr
                    ? Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_MEDIACODEC
                    : Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
            .build();
    // The fallback shares the same sequence list and differs only in HDR mode.
    Composition openGlToneMappedComposition =
        shouldToneMapHdr
            ? new Composition.Builder(sequences)
                .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                .build()
            : null;
    return new AICollageExportStage(composition, openGlToneMappedComposition, outputPath);
  }

  @SuppressLint("UnsafeOptInUsageError")
  private EditedMediaItemSequence createAICollageIntermediateVideoSequence(
      String path, long durationMs, int renderWidth, int renderHeight) {
    Effects effects =
        new Effects(
            Collections.emptyList(),
            Collections.singletonList(
                createAICollageFullCanvasEffect(renderWidth, renderHeight, null)));
    MediaItem mediaItem =
        new MediaItem.Builder()
            .setUri(VideoUriUtils.buildUri(path))
            .setClippingConfiguration(
                new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(0L)
                    .setEndPositionMs(Math.max(1L, durationMs))
                    .build())
            .build();
    return new EditedMediaItemSequence.Builder(
            new EditedMediaItem.Builder(mediaItem)
                .setRemoveAudio(false)
                .setEffects(effects)
                .build())
        .build();
  }

  @SuppressLint("UnsafeOptInUsageError")
  private EditedMediaItemSequence createAICollageVideoSequence(
      ReadableMap image,
      long durationMs,
      long durationUs,
      int frameRate,
      AICollageTransformEffect effect,
      int renderWidth,
      int renderHeight,
      ReadableMap layer,
      String mode,
      double radiusPercent,
      float scaleX,
      float scaleY,
      AICollageTransformEffect.MaskTextureData maskTextureData,
      AICollageTransformEffect.SlideViewportAnimation slideViewportAnimation,
      AICollageExportJob job)
      throws Exception {
    String sourceUri = VideoSpecUtils.getString(image, "source_uri");
    String uri =
        TextUtils.isEmpty(sourceUri) ? VideoSpecUtils.getString(image, "uri") : sourceUri;
    // Trim start is clamped to 0, and trim end is kept at least 1 ms after it, so the clip is
    // never empty.
    long trimStartMs =
        Math.max(0L, Math.round(VideoSpecUtils.getDouble(image, "trim_start_ms")));
    long trimEndMs =
        Math.max(
            trimStartMs + 1L,
            Math.round(VideoSpecUtils.getDouble(image, "trim_end_ms")));
    long mediaDurationMs = trimEndMs - trimStartMs;
    if (TextUtils.isEmpty(uri) || mediaDurationMs <= 0) {
      return null;
    }

    ArrayList<Effect> effects = new ArrayList<>();
    effects.add(effect);
    Effects mediaEffects = new Effects(Collections.emptyList(), effects);
    // Muted layers drop their audio; the other video layers keep theirs.
    boolean removeAudio = image.hasKey("muted") && image.getBoolean("muted");
    List<EditedMediaItem> items = new ArrayList<>();

    // Looping example: a 3000 ms clip in a 10000 ms export becomes items of 3000, 3000, 3000 and
    // 1000 ms, each starting at the trim start.
    if (image.hasKey("looping") && image.getBoolean("looping")) {
      long remainingTargetDuration = durationMs;
      while (remainingTargetDuration > 0L) {
        long itemDuration = Math.min(mediaDurationMs, remainingTargetDuration);
        items.add(
            createAICollageVideoItem(
                uri,
                trimStartMs,
                trimStartMs + itemDuration,
                removeAudio,
                mediaEffects));
        remainingTargetDuration -= itemDuration;
      }
      return new EditedMediaItemSequence.Builder(items).build();
    }

    // A clip longer than the export is cut at the export duration, as the looping path does.
    items.add(createAICollageVideoItem(uri, trimStartMs,
        trimStartMs + Math.min(durationMs, mediaDurationMs), removeAudio, mediaEffects));
    // Holds the last frame as a still image for the rest of the export duration.
    long remainingMs = durationMs - Math.min(durationMs, mediaDurationMs);
    if (remainingMs > 0L) {
      // The still is taken at the trim end, the last shown frame, and saved as a temporary JPEG
      // owned by the job.
      File freezeFile = createAICollageFrozenFrame(uri, trimEndMs, job);
      // A separate effect built from the same inputs, so the still is placed, masked and animated
      // exactly like the clip.
      AICollageTransformEffect freezeEffect =
          createAICollageLayerEffect(
              layer,
              image,
              mode,
              radiusPercent,
              renderWidth,
              renderHeight,
              scaleX,
              scaleY,
              maskTextureData,
              slideViewportAnimation);
      items.add(
          createAICollageImageItem(
              Uri.fromFile(freezeFile).toString(), remainingMs * 1000L, frameRate, freezeEffect));
    }
    return new EditedMediaItemSequence.Builder(items).build();
  }

  @SuppressLint("UnsafeOptInUsageError")
  private EditedMediaItem createAICollageVideoItem(
      String uri, long startMs, long endMs, boolean removeAudio, Effects effects) {
    MediaItem mediaItem =
        new MediaItem.Builder()
            .setUri(VideoUriUtils.buildUri(uri))
            .setClippingConfiguration(
                new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs)
                    .setEndPositionMs(endMs)
                    .build())
            .build();
    return new EditedMediaItem.Builder(mediaItem)
        .setRemoveAudio(removeAudio)
        .setEffects(effects)
        .build();
  }

  @SuppressLint("UnsafeOptInUsageError")
  private EditedMediaItemSequence createAICollageImageSequence(
      String uri, long durationUs, int frameRate, Effect effect) {
    return new EditedMediaItemSequence.Builder(
            createAICollageImageItem(uri, durationUs, frameRate, effect))
        .build();
  }

  @SuppressLint("UnsafeOptInUsageError")
  private EditedMediaItem createAICollageImageItem(
      String uri, long durationUs, int frameRate, Effect effect) {
    MediaItem mediaItem =
        new MediaItem.Builder()
            .setUri(VideoUriUtils.buildUri(uri))
            .setImageDurationMs(Math.max(1L, durationUs / 1000L))
            .build();
    return new EditedMediaItem.Builder(mediaItem)
        .setFrameRate(frameRate)
        .setRemoveAudio(true)
        .setEffects(
            new Effects(
                Collections.emptyList(), Collections.singletonList(effect)))
        .build();
  }

  /**
   * Returns null when the layer has no template mask URI, and throws when the URI cannot be
   * decoded. The bitmap is recycled as soon as the constructor returns, so MaskTextureData must
   * take what it needs during construction.
   */
  private AICollageTransformEffect.MaskTextureData loadAICollageMaskTexture(ReadableMap layer)
      throws IOException {
    ReadableMap templateMask =
        layer.hasKey("template_mask") ? layer.getMap("template_mask") : null;
    String maskUri = templateMask == null ? "" : VideoSpecUtils.getString(templateMask, "uri");
    if (TextUtils.isEmpty(maskUri)) {
      return null;
    }
    Bitmap bitmap = decodeAICollageBitmap(maskUri);
    if (bitmap == null) {
      throw new IOException("Failed to decode AI collage template mask");
    }
    try {
      return new AICollageTransformEffect.MaskTextureData(bitmap);
    } finally {
      bitmap.recycle();
    }
  }

  /**
   * Picks a reader by URI scheme: no scheme or file reads a path, http and https open a
   * connection, and anything else goes through the content resolver. BitmapFactory returns null
   * for data it cannot decode.
   */
  private Bitmap decodeAICollageBitmap(String source) throws IOException {
    Uri uri = VideoUriUtils.buildUri(source);
    String scheme = uri.getScheme();
    if (scheme == null || "file".equalsIgnoreCase(scheme)) {
      String path = scheme == null ? source : uri.getPath();
      return TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
    }
    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
      // Connect and read timeouts of 15 and 30 seconds keep a stalled download from holding the
      // executor indefinitely.
      URLConnection connection = new URL(source).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      try (InputStream inputStream = connection.getInputStream()) {
        return BitmapFactory.decodeStream(inputStream);
      }
    }
    try (InputStream inputStream = reactContext.getContentResolver().openInputStream(uri)) {
      // openInputStream may return null, which this method also reports as null.
      return inputStream == null ? null : BitmapFactory.decodeStream(inputStream);
    }
  }

  /**
   * Converts a layer from page units to render pixels. The frame is the clipping box; the content
   * is the image inside it, which can be larger, offset and rotated.
   */
  private AICollageTransformEffect createAICollageLayerEffect(
      ReadableMap layer,
      ReadableMap image,
      String mode,
      double radiusPercent,
      int renderWidth,
      int renderHeight,
      float scaleX,
      float scaleY,
      AICollageTransformEffect.MaskTextureData maskTextureData,
      AICollageTransformEffect.SlideViewportAnimation slideViewportAnimation) {
    ReadableMap frame = layer.getMap("frame");
    float frameLeft = (float) VideoSpecUtils.getDouble(frame, "x") * scaleX;
    float frameTop = (float) VideoSpecUtils.getDouble(frame, "y") * scaleY;
    // Frame and content sizes are at least 1 pixel, so a zero or negative size in the spec still
    // yields a drawable quad.
    float frameWidth =
        Math.max(1f, (float) VideoSpecUtils.getDouble(frame, "width") * scaleX);
    float frameHeight =
        Math.max(1f, (float) VideoSpecUtils.getDouble(frame, "height") * scaleY);
    float frameRotation = (float) VideoSpecUtils.getDouble(layer, "rotation");
    float frameScaleX = (float) VideoSpecUtils.getDouble(layer, "scale_x");
    // A scale_x near zero becomes 1, while a negative value keeps its sign.
    if (Math.abs(frameScaleX) < 0.0001f) {
      frameScaleX = 1f;
    }

    // In "free" mode the content fills the frame with no rotation or rounded corners.
    float contentLeft = frameLeft;
    float contentTop = frameTop;
    float contentWidth = frameWidth;
    float contentHeight = frameHeight;
    float contentRotation = 0f;
    float cornerRadius = 0f;
    if (!"free".equals(mode)) {
      float imageScale = (float) VideoSpecUtils.getDouble(image, "scale");
      // An image scale of zero or below is treated as 1.
      if (imageScale <= 0f) {
        imageScale = 1f;
      }
      contentWidth =
          Math.max(
              1f,
              (float) VideoSpecUtils.getDouble(image, "display_width")
                  * imageScale
                  * scaleX);
      contentHeight =
          Math.max(
              1f,
              (float) VideoSpecUtils.getDouble(image, "display_height")
                  * imageScale
                  * scaleY);
      // Centers the content inside the frame, then applies the image offset.
      contentLeft =
          frameWidth / 2f + frameLeft - contentWidth / 2f
              + (float) VideoSpecUtils.getDouble(image, "offset_x") * scaleX;
      contentTop =
          frameHeight / 2f + frameTop - contentHeight / 2f
              + (float) VideoSpecUtils.getDouble(image, "offset_y") * scaleY;
      contentRotation =
          (float) VideoSpecUtils.getDouble(image, "rotation");
      // Radius is the short frame side times radius_percent over 200; a 200 x 300 frame at 10
      // gives 200 x 10 / 200 = 10 pixels, and negative percentages give 0.
      cornerRadius =
          Math.min(frameWidth, frameHeight) * Math.max(0f, (float) radiusPercent) / 200f;
    }

    return new AICollageTransformEffect(
        renderWidth,
        renderHeight,
        frameLeft,
        frameTop,
        frameWidth,
        frameHeight,
        frameRotation,
        frameScaleX,
        contentLeft,
        contentTop,
        contentWidth,
        contentHeight,
        contentRotation,
        cornerRadius,
        maskTextureData,
        slideViewportAnimation);
  }

  /**
   * Frame and content both cover the whole render area with no rotation, mask or radius; used for
   * backgrounds, foregrounds and intermediate stage videos.
   */
  private AICollageTransformEffect createAICollageFullCanvasEffect(
      int renderWidth,
      int renderHeight,
      AICollageTransformEffect.SlideViewportAnimation slideViewportAnimation) {
    return new AICollageTransformEffect(
        renderWidth,
        renderHeight,
        0f,
        0f,
        renderWidth,
        renderHeight,
        0f,
        1f,
        0f,
        0f,
        renderWidth,
        renderHeight,
        0f,
        0f,
        null,
        slideViewportAnimation);
  }

  /**
   * Places a static scene of the scaled page size at the origin; the slide animation then moves it
   * with the layers.
   */
  private AICollageTransformEffect createAICollageSlideStaticSceneEffect(
      int renderWidth,
      int renderHeight,
      float sceneWidth,
      float sceneHeight,
      AICollageTransformEffect.SlideViewportAnimation slideViewportAnimation) {
    return new AICollageTransformEffect(
        renderWidth,
        renderHeight,
        0f,
        0f,
        sceneWidth,
        sceneHeight,
        0f,
        1f,
        0f,
        0f,
        sceneWidth,
        sceneHeight,
        0f,
        0f,
        null,
        slideViewportAnimation);
  }

  /**
   * Adds one full-duration image sequence per overlay, in array order. Text overlays are first
   * drawn to a PNG, and overlays without a frame or URI are skipped.
   */
  private void appendAICollageOverlaySequences(
      ReadableArray overlayLayers,
      List<EditedMediaItemSequence> sequences,
      long durationUs,
      int frameRate,
      int renderWidth,
      int renderHeight,
      float scaleX,
      float scaleY,
      AICollageTransformEffect.SlideViewportAnimation slideViewportAnimation,
      AICollageExportJob job)
      throws IOException {
    if (overlayLayers == null) {
      return;
    }
    for (int index = 0; index < overlayLayers.size(); index += 1) {
      ReadableMap overlay = overlayLayers.getMap(index);
      ReadableMap frame = overlay == null ? null : overlay.getMap("frame");
      if (overlay == null || frame == null) {
        continue;
      }

      String uri;
      if ("text".equals(VideoSpecUtils.getString(overlay, "type"))) {
        File textFile = createAICollageTextBitmap(overlay, scaleX, scaleY, job);
        uri = Uri.fromFile(textFile).toString();
      } else {
        uri = VideoSpecUtils.getString(overlay, "uri");
      }
      if (TextUtils.isEmpty(uri)) {
        continue;
      }

      // Only text overlays use their scale value, with a floor of 0.01; image overlays always use
      // 1.
      float textScale =
          "text".equals(VideoSpecUtils.getString(overlay, "type"))
              ? Math.max(0.01f, (float) VideoSpecUtils.getDouble(overlay, "scale"))
              : 1f;
      float overlayWidth =
          Math.max(
              1f, (float) VideoSpecUtils.getDouble(frame, "width") * scaleX * textScale);
      float overlayHeight =
          Math.max(
              1f, (float) VideoSpecUtils.getDouble(frame, "height") * scaleY * textScale);
      // The overlay is centred on the scaled frame centre. Example: frame x 10, y 20, 100 x 40,
      // page scale 2, text scale 1.5 gives a 300 x 120 box centred on (120, 80), so its corner is
      // (-30, 20).
      float frameCenterX =
          ((float) VideoSpecUtils.getDouble(frame, "x")
                  + (float) VideoSpecUtils.getDouble(frame, "width") / 2f)
              * scaleX;
      float frameCenterY =
          ((float) VideoSpecUtils.getDouble(frame, "y")
                  + (float) VideoSpecUtils.getDouble(frame, "height") / 2f)
              * scaleY;
      float overlayX = frameCenterX - overlayWidth / 2f;
      float overlayY = frameCenterY - overlayHeight / 2f;
      // Same near-zero rule as layers: scale_x near 0 becomes 1.
      float overlayScaleX = (float) VideoSpecUtils.getDouble(overlay, "scale_x");
      if (Math.abs(overlayScaleX) < 0.0001f) {
        overlayScaleX = 1f;
      }
      sequences.add(
          createAICollageImageSequence(
              uri,
              durationUs,
              frameRate,
              new AICollageTransformEffect(
                  renderWidth,
                  renderHeight,
                  overlayX,
                  overlayY,
                  overlayWidth,
                  overlayHeight,
                  (float) VideoSpecUtils.getDouble(overlay, "rotation"),
                  overlayScaleX,
                  overlayX,
                  overlayY,
                  overlayWidth,
                  overlayHeight,
                  0f,
                  0f,
                  null,
                  slideViewportAnimation)));
    }
  }

  /**
   * Draws a text overlay into a bitmap sized to its frame at render scale, at least 2 x 2 pixels,
   * and writes it as a temporary PNG; the overlay's own scale is applied later when the PNG is
   * placed.
   */
  private File createAICollageTextBitmap(
      ReadableMap overlay,
      float scaleX,
      float scaleY,
      AICollageExportJob job)
      throws IOException {
    ReadableMap frame = overlay.getMap("frame");
    int width =
        Math.max(2, (int) Math.ceil(VideoSpecUtils.getDouble(frame, "width") * scaleX));
    int height =
        Math.max(2, (int) Math.ceil(VideoSpecUtils.getDouble(frame, "height") * scaleY));
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ReadableMap textProps = overlay.hasKey("text_props") ? overlay.getMap("text_props") : null;
    paint.setColor(
        parseAICollageColor(
            textProps == null ? "#FFFFFF" : VideoSpecUtils.getString(textProps, "color"),
            Color.WHITE));
    // Font size is 62% of the bitmap height with a 12 pixel floor, so a 40 pixel tall frame gets
    // 24.8 pixel text.
    paint.setTextSize(Math.max(12f, height * 0.62f));
    if (textProps != null && textProps.hasKey("bold") && textProps.getBoolean("bold")) {
      paint.setTypeface(
          Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }
    // Alignment also sets the x anchor: 0 for left, the middle for center, the right edge for
    // right; unknown values fall back to left.
    String textAlign =
        textProps == null ? "left" : VideoSpecUtils.getString(textProps, "textAlign");
    if ("center".equals(textAlign)) {
      paint.setTextAlign(Paint.Align.CENTER);
    } else if ("right".equals(textAlign)) {
      paint.setTextAlign(Paint.Align.RIGHT);
    }
    float textX;
    if (paint.getTextAlign() == Paint.Align.CENTER) {
      textX = width / 2f;
    } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
      textX = width;
    } else {
      textX = 0f;
    }
    Paint.FontMetrics metrics = paint.getFontMetrics();
    // The baseline puts the middle of the font's top-to-bottom span at the bitmap's middle, but
    // never higher than -top, so the tallest glyphs are not cut off at the top.
    float textY = Math.max(-metrics.top, (height - metrics.bottom - metrics.top) / 2f);
    canvas.drawText(VideoSpecUtils.getString(overlay, "text"), textX, textY, paint);
    File textFile = createAICollageTempFile("text", ".png", job);
    try (FileOutputStream stream = new FileOutputStream(textFile)) {
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
        throw new IOException("Failed to write AI collage text bitmap");
      }
    } finally {
      bitmap.recycle();
    }
    return textFile;
  }

  /**
   * Captures one frame of a video as a temporary JPEG at quality 95; throws when no frame is
   * returned, and always releases the retriever and bitmap.
   */
  private File createAICollageFrozenFrame(String videoUri, long frameTimeMs, AICollageExportJob job)
      throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    Bitmap bitmap = null;
    try {
      Uri uri = VideoUriUtils.buildUri(videoUri);
      VideoUriUtils.setRetrieverDataSource(reactContext, retriever, videoUri, uri);
      // Seeks 1 ms before the given time, converted to microseconds: a trim end of 4000 ms becomes
      // 3,999,000 us. OPTION_CLOSEST takes the frame nearest that time, not just the nearest sync
      // frame.
      long frameTimeUs = Math.max(0L, frameTimeMs - 1L) * 1000L;
      bitmap = retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST);
      if (bitmap == null) {
        throw new IOException("Failed to decode AI collage frozen frame");
      }
      File frameFile = createAICollageTempFile("freeze", ".jpg", job);
      try (FileOutputStream stream = new FileOutputStream(frameFile)) {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
          throw new IOException("Failed to write AI collage frozen frame");
        }
      }
      return frameFile;
    } finally {
      if (bitmap != null) {
        bitmap.recycle();
      }
      retriever.release();
    }
  }

  /**
   * A 2 x 2 bitmap filled with one colour is enough, because the full-canvas effect stretches it
   * over the frame; colours that do not parse become black.
   */
  private File createAICollageColorBitmap(String color, AICollageExportJob job) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(parseAICollageColor(color, Color.BLACK));
    File file = createAICollageTempFile("background", ".png", job);
    try (FileOutputStream stream = new FileOutputStream(file)) {
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
        throw new IOException("Failed to write AI collage background");
      }
    } finally {
      bitmap.recycle();
    }
    return file;
  }

  /**
   * Creates the file in the app cache and registers it with the job. Under the list lock it
   * re-checks cancelled, so a file made after a cancel has released the list is deleted here
   * rather than left behind.
   */
  private File createAICollageTempFile(String prefix, String suffix, AICollageExportJob job)
      throws IOException {
    File file =
        File.createTempFile(
            "ai_collage_" + prefix + "_",
            suffix,
            reactContext.getCacheDir());
    synchronized (job.temporaryFiles) {
      if (job.cancelled) {
        file.delete();
        throw new IOException("AI collage export was cancelled");
      }
      job.temporaryFiles.add(file);
    }
    return file;
  }

  /**
   * Returns the fallback for empty or unparseable input; nine-character hex strings are reordered
   * first, e.g. "#FF000080" becomes "#80FF0000".
   */
  private int parseAICollageColor(String color, int fallback) {
    if (TextUtils.isEmpty(color)) {
      return fallback;
    }
    try {
      String normalized = color;
      // Converts #RRGGBBAA to the #AARRGGBB form expected by Color.parseColor.
      if (normalized.length() == 9 && normalized.charAt(0) == '#') {
        normalized =
            "#"
                + normalized.substring(7, 9)
                + normalized.substring(1, 7);
      }
      return Color.parseColor(normalized);
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * Runs one stage on the main thread. The listener starts the next stage, retries this stage with
   * OpenGL tone mapping, or finishes the job.
   */
  @SuppressLint("UnsafeOptInUsageError")
  private void startAICollageTransformer(
      List<AICollageExportStage> stages,
      int stageIndex,
      String requestId,
      String normalizedOutputPath,
      File outputFile,
      int frameRate,
      boolean remuxForHuaweiLivePhoto,
      AICollageExportJob job,
      Promise promise,
      boolean useOpenGlToneMapping) {
    // A cancel between stages stops the chain here.
    if (job.cancelled) {
      finishAICollageJob(normalizedOutputPath, job, outputFile);
      return;
    }

    try {
      if (stageIndex < 0 || stageIndex >= stages.size()) {
        throw new IllegalArgumentException("AI collage export stage is invalid");
      }
      AICollageExportStage stage = stages.get(stageIndex);
      // On a retry, a stage without the OpenGL composition fails with IllegalStateException
      // instead of running.
      Composition composition =
          useOpenGlToneMapping ? stage.openGlToneMappedComposition : stage.composition;
      if (composition == null) {
        throw new IllegalStateException("AI collage OpenGL HDR tone mapping is unavailable");
      }
      // Every stage is encoded as H.264 video and AAC audio; the encoder factory wrapper is given
      // the target frame rate.
      Transformer transformer =
          new Transformer.Builder(reactContext)
              .setVideoMimeType(MimeTypes.VIDEO_H264)
              .setAudioMimeType(MimeTypes.AUDIO_AAC)
              .setEncoderFactory(
                  new VideoMedia3Utils.TargetFrameRateEncoderFactory(
                      new DefaultEncoderFactory.Builder(reactContext).build(),
                      frameRate))
              .addListener(
                  new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition composition, ExportResult exportResult) {
                      // Progress after a finished stage is its share of 0.99; with two stages,
                      // finishing stage 0 reports (1 x 0.99) / 2 = 0.495. The next stage always
                      // starts with the MediaCodec composition.
                      if (stageIndex + 1 < stages.size()) {
                        sendAICollageExportProgress(
                            requestId,
                            normalizedOutputPath,
                            ((stageIndex + 1d) * 0.99d) / stages.size());
                        startAICollageTransformer(
                            stages,
                            stageIndex + 1,
                            requestId,
                            normalizedOutputPath,
                            outputFile,
                            frameRate,
                            remuxForHuaweiLivePhoto,
                            job,
                            promise,
                            false);
                        return;
                      }
                      // Remux runs FFmpeg, so it is moved off the main thread; it resolves or
                      // rejects the promise itself.
                      if (remuxForHuaweiLivePhoto) {
                        videoWorkExecutor.execute(
                            () ->
                                remuxAICollageLivePhotoVideo(
                                    normalizedOutputPath, outputFile, requestId, job, promise));
                        return;
                      }
                      // Passing null keeps the output file while still deleting temporary files
                      // and stopping progress polling.
                      finishAICollageJob(normalizedOutputPath, job, null);
                      sendAICollageExportProgress(requestId, normalizedOutputPath, 1d);
                      promise.resolve(normalizedOutputPath);
                    }

                    @Override
                    public void onError(
                        Composition composition, ExportResult exportResult, ExportException exception) {
                      // The fallback applies only on the first attempt of a stage that has an
                      // OpenGL composition, and only for the tone-mapping decoder error; a second
                      // failure of the same stage ends the job.
                      if (!useOpenGlToneMapping
                          && stage.openGlToneMappedComposition != null
                          && VideoMedia3Utils.isHdrToneMappingDecoderUnsupported(exception)) {
                        // Any partial output of the failed attempt is removed before the stage
                        // runs again.
                        if (new File(stage.outputPath).exists()) {
                          new File(stage.outputPath).delete();
                        }
                        Log.w(
                            TAG,
                            "AI collage MediaCodec HDR tone mapping is unsupported, retrying stage with OpenGL",
                            exception);
                        startAICollageTransformer(
                            stages,
                            stageIndex,
                            requestId,
                            normalizedOutputPath,
                            outputFile,
                            frameRate,
                            remuxForHuaweiLivePhoto,
                            job,
                            promise,
                            true);
                        return;
                      }
                      // Any other error deletes the output and temporary files; the reject is
                      // skipped after a cancel.
                      finishAICollageJob(normalizedOutputPath, job, outputFile);
                      if (!job.cancelled) {
                        String errorMessage = VideoMedia3Utils.buildExportErrorMessage(exception);
                        Log.e(
                            TAG,
                            "AI collage export failed: " + errorMessage,
                            exception);
                        promise.reject("AI_COLLAGE_EXPORT_FAILED", errorMessage, exception);
                      }
                    }
                  })
              .build();
      // Stored before start so a cancel can reach this transformer; replacing it also stops the
      // previous stage's progress poller, which compares against it.
      job.transformer = transformer;
      startAICollageExportProgress(
          requestId, normalizedOutputPath, transformer, job, stageIndex, stages.size());
      transformer.start(composition, stage.outputPath);
    } catch (Exception exception) {
      finishAICollageJob(normalizedOutputPath, job, outputFile);
      if (!job.cancelled) {
        promise.reject("AI_COLLAGE_EXPORT_FAILED", exception.getMessage(), exception);
      }
    }
  }

  /**
   * Copies every stream of the finished MP4 into a new MP4 with FFmpeg, then swaps it in through a
   * backup rename. Runs on the executor and settles the promise unless the job was cancelled.
   */
  private void remuxAICollageLivePhotoVideo(
      String normalizedOutputPath,
      File outputFile,
      String requestId,
      AICollageExportJob job,
      Promise promise) {
    File parentFile = outputFile.getParentFile();
    if (parentFile == null) {
      parentFile = reactContext.getCacheDir();
    }
    // Hidden names derived from the output name, placed next to it, so the renames stay in one
    // directory.
    File remuxFile = new File(parentFile, "." + outputFile.getName() + ".live-remux.mp4");
    File backupFile = new File(parentFile, "." + outputFile.getName() + ".live-backup.mp4");
    boolean replaced = false;
    try {
      if (job.cancelled) {
        return;
      }
      if (remuxFile.exists() && !remuxFile.delete()) {
        throw new IOException("Could not clear AI collage Live remux temp file");
      }
      if (backupFile.exists() && !backupFile.delete()) {
        throw new IOException("Could not clear AI collage Live remux backup file");
      }
      StringBuilder command = new StringBuilder();
      // "-map 0 -c copy" copies all input streams without re-encoding, and "-y" overwrites; both
      // paths are shell-quoted because they go into one command string.
      command
          .append("-y -i ")
          .append(FFmpegInputUtils.shellQuote(normalizedOutputPath))
          .append(" -map 0 -c copy ")
          .append(FFmpegInputUtils.shellQuote(remuxFile.getAbsolutePath()));
      Session session = FFmpegKit.execute(command.toString());
      // A zero return code alone is not trusted; the output file must also exist and be non-empty.
      if (!ReturnCode.isSuccess(session.getReturnCode())
          || !remuxFile.exists()
          || remuxFile.length() <= 0) {
        throw new IOException("AI collage Live MP4 remux failed: " + session.getOutput());
      }
      if (job.cancelled) {
        return;
      }
      // The original is moved aside first; if the remuxed file cannot take its place, the backup
      // is renamed back so the export still leaves a file.
      if (!outputFile.renameTo(backupFile)) {
        throw new IOException("Could not prepare AI collage Live remux replacement");
      }
      if (!remuxFile.renameTo(outputFile)) {
        backupFile.renameTo(outputFile);
        throw new IOException("Could not replace AI collage Live video with remux result");
      }
      replaced = true;
      backupFile.delete();
      if (job.cancelled) {
        return;
      }
      finishAICollageJob(normalizedOutputPath, job, null);
      sendAICollageExportProgress(requestId, normalizedOutputPath, 1d);
      promise.resolve(normalizedOutputPath);
    } catch (Exception exception) {
      finishAICollageJob(normalizedOutputPath, job, outputFile);
      if (!job.cancelled) {
        promise.reject("AI_COLLAGE_LIVE_REMUX_FAILED", exception.getMessage(), exception);
      }
    } finally {
      if (remuxFile.exists()) {
        remuxFile.delete();
      }
      if (backupFile.exists()) {
        backupFile.delete();
      }
      // If a cancel arrived after the swap, the replaced output is removed; the cancel path has
      // already rejected the promise.
      if (job.cancelled && replaced && outputFile.exists()) {
        outputFile.delete();
      }
    }
  }

  /**
   * Case-insensitive match of Build.MANUFACTURER against the two maker names; a null value gives
   * false.
   */
  private boolean isHuaweiOrHonorDevice() {
    String manufacturer = Build.MANUFACTURER;
    return manufacturer != null
        && ("HUAWEI".equalsIgnoreCase(manufacturer)
            || "HONOR".equalsIgnoreCase(manufacturer));
  }

  /**
   * Polls the transformer every 200 ms on the main thread and reports the overall progress, capped
   * at 0.99 so that only completion reports 1. Example: stage 1 of 2 at 50% reports ((1 + 0.5) x
   * 0.99) / 2 = 0.7425.
   */
  private void startAICollageExportProgress(
      String requestId,
      String normalizedOutputPath,
      Transformer transformer,
      AICollageExportJob job,
      int stageIndex,
      int stageCount) {
    ProgressHolder progressHolder = new ProgressHolder();
    // A one-element array lets the lambda post itself again, since a lambda cannot refer to the
    // variable it is being assigned to.
    Runnable[] progressRunnable = new Runnable[1];
    progressRunnable[0] =
        () -> {
          // The poller stops itself once the job is cancelled or a newer transformer has replaced
          // this one.
          if (job.cancelled || job.transformer != transformer) {
            return;
          }
          if (transformer.getProgress(progressHolder)
              == Transformer.PROGRESS_STATE_AVAILABLE) {
            sendAICollageExportProgress(
                requestId,
                normalizedOutputPath,
                Math.min(
                    0.99d,
                    ((stageIndex + progressHolder.progress / 100d) * 0.99d)
                        / Math.max(1, stageCount)));
          }
          mainHandler.postDelayed(progressRunnable[0], 200);
        };
    job.progressRunnable = progressRunnable[0];
    mainHandler.post(progressRunnable[0]);
  }

  /**
   * Ends a job in every path: removes the map entry, stops polling, drops the transformer, and
   * deletes temporary files, plus the output when outputFile is not null.
   */
  private void finishAICollageJob(
      String normalizedOutputPath, AICollageExportJob job, File outputFile) {
    synchronized (activeAICollageExportJobs) {
      // Removes the entry only if it still holds this job, because after a cancel the same path
      // may already belong to a new export.
      if (activeAICollageExportJobs.get(normalizedOutputPath) == job) {
        activeAICollageExportJobs.remove(normalizedOutputPath);
      }
    }
    if (job.progressRunnable != null) {
      mainHandler.removeCallbacks(job.progressRunnable);
      job.progressRunnable = null;
    }
    job.transformer = null;
    releaseAICollageTemporaryFiles(job);
    if (outputFile != null) {
      outputFile.delete();
    }
  }

  /**
   * Deletes every registered file and empties the list under its lock, so a file added at the same
   * moment is either deleted now or refused by createAICollageTempFile.
   */
  private void releaseAICollageTemporaryFiles(AICollageExportJob job) {
    synchronized (job.temporaryFiles) {
      for (File file : job.temporaryFiles) {
        if (file != null) {
          file.delete();
        }
      }
      job.temporaryFiles.clear();
    }
  }

  /**
   * Sends nothing when the request has no id, and clamps progress to the range 0 to 1 before
   * emitting.
   */
  private void sendAICollageExportProgress(
      String requestId, String normalizedOutputPath, double progress) {
    if (TextUtils.isEmpty(requestId)) {
      return;
    }
    WritableMap event = Arguments.createMap();
    event.putString("requestId", requestId);
    event.putString("outputUri", normalizedOutputPath);
    event.putDouble("progress", Math.max(0d, Math.min(1d, progress)));
    eventCallback.emit(AI_COLLAGE_EXPORT_PROGRESS_EVENT, event);
  }
}
