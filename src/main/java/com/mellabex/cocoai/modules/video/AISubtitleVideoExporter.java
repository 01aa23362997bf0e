/*
 * Exports a sequence of video clips to one file with the Media3 Transformer, draws timed subtitle
 * images on top, and reports progress to JavaScript through the event callback. A request is
 * checked and its output file cleared on the calling thread. The composition is then built and
 * started on the main thread, which is also where the maps of transformers, promises and progress
 * pollers are read and written; all three maps are keyed by normalized output path. If an attempt
 * fails, the export restarts with OpenGL tone mapping to SDR and/or H.264; each retry is chained
 * from the previous listener and shares one overlay and one promise. When the remux flag is set,
 * FFmpeg rewrites a successful export with a stream copy on the worker executor before the promise
 * resolves.
 */
package com.mellabex.cocoai.modules.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.OverlaySettings;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.StaticOverlaySettings;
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
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.google.common.collect.ImmutableList;
import com.mellabex.cocoai.modules.video.realtimepreview.RealtimeVideoHdrCapabilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

final class AISubtitleVideoExporter {
    private static final String TAG = "RNVideoModule";
    /**
     * Event name for every progress update; its payload carries requestId, outputUri, stage and
     * progress.
     */
    private static final String AI_SUBTITLE_EXPORT_PROGRESS_EVENT =
            "RNVideoModule.aiSubtitleExportProgress";

    private final ReactApplicationContext reactContext;
    /**
     * Runs the blocking FFmpeg remux, so that work stays off the main thread.
     */
    private final ExecutorService videoWorkExecutor;
    /**
     * Receives progress events; these are only sent when a request id was given.
     */
    private final VideoExportEventCallback eventCallback;
    /**
     * Posts work to the main looper, the thread on which the three maps below are used.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Running transformer per normalized output path. While an entry is present, that path's
     * progress poller keeps rescheduling itself, and cancel treats the export as running. Entries
     * are removed on completion, error, cancel or the end of the remux.
     */
    private final HashMap<String, Transformer> activeAISubtitleExportTransformers = new HashMap<>();
    /**
     * Progress poller per output path, kept so it can be taken off the handler queue by path.
     */
    private final HashMap<String, Runnable> activeAISubtitleExportProgressRunnables = new HashMap<>();
    /**
     * Promise per output path, read by cancel and invalidate to reject a running export; every
     * attempt, retries included, puts the same promise under the same path.
     */
    private final HashMap<String, Promise> activeAISubtitleExportPromises = new HashMap<>();

    AISubtitleVideoExporter(
            ReactApplicationContext reactContext,
            ExecutorService videoWorkExecutor,
            VideoExportEventCallback eventCallback
    ) {
        this.reactContext = reactContext;
        this.videoWorkExecutor = videoWorkExecutor;
        this.eventCallback = eventCallback;
    }

    /**
     * Posted to the main looper, where the export and its progress runnables run. Every running
     * transformer is cancelled, its promise rejected, and all polling stops.
     */
    void invalidate() {
        mainHandler.post(() -> {
            // Pollers are dequeued first, so none of them reschedules itself while the
            // transformers are being cancelled.
            for (Runnable runnable : activeAISubtitleExportProgressRunnables.values()) {
                mainHandler.removeCallbacks(runnable);
            }
            activeAISubtitleExportProgressRunnables.clear();
            for (Transformer transformer : activeAISubtitleExportTransformers.values()) {
                transformer.cancel();
            }
            // Each path that still has a transformer counts as a running export whose promise is
            // rejected.
            for (String path : activeAISubtitleExportTransformers.keySet()) {
                activeAISubtitleExportPromises.get(path)
                        .reject("AI_SUBTITLE_EXPORT_CANCELLED", "AI subtitle export was cancelled");
            }
            activeAISubtitleExportTransformers.clear();
            activeAISubtitleExportPromises.clear();
        });
    }

    /**
     * Checks the required keys and prepares the output location on the caller's thread, then hands
     * the rest of the work to the UI thread, where the Transformer is built and driven. The
     * promise is settled later by a validation failure, the listener or the remux.
     */
    public void exportAIVideoWithSubtitles(
            ReadableMap spec,
            String requestId,
            Promise promise
    ) {
        if (spec == null || !spec.hasKey("clips") || !spec.hasKey("outputPath")) {
            promise.reject("INVALID_SPEC", "Export spec is invalid");
            return;
        }

        final String outputPath = spec.getString("outputPath");
        if (TextUtils.isEmpty(outputPath)) {
            promise.reject("INVALID_OUTPUT", "Output path is empty");
            return;
        }

        // The path is normalized once here and used as the key into every map, so cancel must
        // receive a path that normalizes to the same string.
        final String normalizedOutputPath = VideoUriUtils.normalizeFilePath(outputPath);
        final File outputFile = new File(normalizedOutputPath);
        final File outputDir = outputFile.getParentFile();
        // Missing parent directories are created, and any file already at the path is removed
        // before the export starts.
        if (outputDir != null && !outputDir.exists()) {
            outputDir.mkdirs();
        }
        if (outputFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
        }

        // The rest runs on the UI thread, the same looper as mainHandler, so the maps and the
        // Transformer are all used from one thread.
        UiThreadUtil.runOnUiThread(() -> runExportAIVideoWithSubtitles(
                spec,
                requestId,
                normalizedOutputPath,
                outputFile,
                promise
        ));
    }

    /**
     * Cancels and unregisters the transformer, rejects its export's promise, stops polling and
     * deletes any partial output at the normalized path.
     */
    public void cancelAIVideoSubtitleExport(String outputPath) {
        final String normalizedOutputPath = VideoUriUtils.normalizeFilePath(outputPath);
        // Media3 accepts cancel() only on the thread that built the Transformer (the main thread),
        // where the transformer map and progress runnables are used too.
        mainHandler.post(() -> {
            final Transformer transformer = activeAISubtitleExportTransformers.remove(normalizedOutputPath);
            final Promise promise = activeAISubtitleExportPromises.remove(normalizedOutputPath);
            // The promise is rejected only when a transformer was registered, so cancelling a path
            // that never started or already finished leaves any promise alone.
            if (transformer != null) {
                transformer.cancel();
                promise.reject("AI_SUBTITLE_EXPORT_CANCELLED", "AI subtitle export was cancelled");
            }
            stopAISubtitleExportProgress(normalizedOutputPath);
            // The file is removed even when no export was registered for this path.
            if (!TextUtils.isEmpty(normalizedOutputPath)) {
                File file = new File(normalizedOutputPath);
                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        });
    }

    /**
     * Reads the spec and builds one edited media item per usable clip, with scaling, colour,
     * frame-rate and subtitle effects, then starts the first transformer attempt. Any exception
     * raised before the start is turned into a rejection, after state is cleared and the partial
     * file is deleted.
     */
    private void runExportAIVideoWithSubtitles(
            ReadableMap spec,
            String requestId,
            String normalizedOutputPath,
            File outputFile,
            Promise promise
    ) {
        try {
            ReadableArray clips = spec.getArray("clips");
            ReadableArray subtitleLayers = spec.hasKey("subtitleLayers")
                    ? spec.getArray("subtitleLayers")
                    : null;
            ReadableMap renderSize = spec.hasKey("renderSize")
                    ? spec.getMap("renderSize")
                    : null;
            // Width and height are rounded to ints; a missing size becomes 0 and fails the check
            // below.
            int renderWidthRaw = renderSize != null && renderSize.hasKey("width")
                    ? (int) Math.round(renderSize.getDouble("width"))
                    : 0;
            int renderHeightRaw = renderSize != null && renderSize.hasKey("height")
                    ? (int) Math.round(renderSize.getDouble("height"))
                    : 0;
            // The frame rate is rounded, so 29.97 becomes 30, and a missing or zero rate rejects
            // the spec.
            final int frameRate = (int) Math.round(VideoSpecUtils.getDouble(spec, "frameRate"));
            if (clips == null || clips.size() <= 0 || renderWidthRaw <= 0 || renderHeightRaw <= 0 || frameRate <= 0) {
                promise.reject("INVALID_SPEC", "Export spec is missing clips, render size, or frame rate");
                return;
            }

            final int renderWidth = VideoSpecUtils.evenDimension(renderWidthRaw);
            final int renderHeight = VideoSpecUtils.evenDimension(renderHeightRaw);
            // colorAdjustment counts only when it is present, non-null and a map; without it, HDR
            // cannot be kept below.
            ReadableMap colorAdjustment = spec.hasKey("colorAdjustment")
                    && !spec.isNull("colorAdjustment")
                    && spec.getType("colorAdjustment") == ReadableType.Map
                    ? spec.getMap("colorAdjustment")
                    : null;
            String colorMode = VideoSpecUtils.getString(spec, "colorMode");
            String hdrType = VideoSpecUtils.getString(spec, "hdrType");

            // The export effects are built once and shared by every clip.
            List<Effect> aiExportEffects = ColorAdjustmentEffect.createExportEffects(colorAdjustment, hdrType);
            // The remux path requires both the spec flag and a matching device manufacturer; it
            // forces H.264 and turns off HDR keeping and the H.264 fallback.
            final boolean remuxForHuaweiLivePhoto = spec.hasKey("remuxForLivePhoto")
                    && !spec.isNull("remuxForLivePhoto")
                    && spec.getBoolean("remuxForLivePhoto")
                    && isHuaweiOrHonorDevice();
            String exportMimeType = "video/hevc";
            // HDR is kept only when a colour adjustment is present, colorMode is "hdr", hdrType is
            // not "sdr", the device can keep HDR for HEVC, and no remux is planned. For example,
            // colorMode "hdr" with hdrType "sdr" tone-maps to SDR.
            boolean shouldKeepHdr = colorAdjustment != null
                    && "hdr".equals(colorMode)
                    && !"sdr".equals(hdrType)
                    && RealtimeVideoHdrCapabilities.canKeepHdrForExport(exportMimeType)
                    && !remuxForHuaweiLivePhoto;
            // An SDR HEVC export may retry as H.264. An HDR-keeping export first retries through
            // OpenGL tone mapping, and that retry then allows H.264.
            boolean fallbackToH264 = !shouldKeepHdr && !remuxForHuaweiLivePhoto;
            if (remuxForHuaweiLivePhoto) {
                exportMimeType = "video/avc";
            }

            // One overlay instance is shared by every clip and every retry, and its bitmaps are
            // freed on completion or on the final failure.
            AISubtitleTimelineBitmapOverlay subtitleOverlay =
                    new AISubtitleTimelineBitmapOverlay(subtitleLayers, renderWidth, renderHeight);
            List<EditedMediaItem> editedMediaItems = new ArrayList<>();
            // Clips that are null, have an empty uri or have a non-positive duration are skipped
            // without error.
            for (int i = 0; i < clips.size(); i++) {
                ReadableMap clip = clips.getMap(i);
                if (clip == null) {
                    continue;
                }
                String uri = VideoSpecUtils.getString(clip, "uri");
                // A negative start or duration is clamped to 0. For example, sourceStartMs 1500
                // with durationMs 2000 clips the source to 1500–3500 ms.
                long sourceStartMs = Math.max(0L, Math.round(VideoSpecUtils.getDouble(clip, "sourceStartMs")));
                long durationMs = Math.max(0L, Math.round(VideoSpecUtils.getDouble(clip, "durationMs")));
                if (TextUtils.isEmpty(uri) || durationMs <= 0) {
                    continue;
                }

                MediaItem.ClippingConfiguration clippingConfiguration =
                        new MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(sourceStartMs)
                                .setEndPositionMs(sourceStartMs + durationMs)
                                .build();
                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(VideoUriUtils.buildUri(uri))
                        .setClippingConfiguration(clippingConfiguration)
                        .build();

                List<Effect> videoEffects = new ArrayList<>();
                // Each clip is scaled to fit the render size before the other video effects run.
                videoEffects.add(Presentation.createForWidthAndHeight(
                        renderWidth,
                        renderHeight,
                        Presentation.LAYOUT_SCALE_TO_FIT
                ));
                videoEffects.addAll(aiExportEffects);
                videoEffects.add(new FrameDuplicationEffect(frameRate));
                // The overlay effect is added only when at least one subtitle layer survived
                // parsing.
                if (subtitleOverlay.hasLayers()) {
                    videoEffects.add(new OverlayEffect(ImmutableList.of(subtitleOverlay)));
                }

                // The first list holds audio processors and is left empty.
                Effects effects = new Effects(Collections.emptyList(), videoEffects);
                editedMediaItems.add(new EditedMediaItem.Builder(mediaItem)
                        .setEffects(effects)
                        .build());
            }

            // Every clip was skipped, so no transformer will ever free the overlay; it is freed
            // here.
            if (editedMediaItems.isEmpty()) {
                subtitleOverlay.releaseBitmaps();
                promise.reject("AI_SUBTITLE_EXPORT_FAILED", "No valid video clips");
                return;
            }

            // The first attempt either keeps HDR or tone-maps it through MediaCodec.
            Composition composition = new Composition.Builder(
                    new EditedMediaItemSequence.Builder(editedMediaItems).build()
            ).setHdrMode(shouldKeepHdr
                    ? Composition.HDR_MODE_KEEP_HDR
                    : Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_MEDIACODEC
            ).build();
            // Retry target used when the primary HDR handling fails
            Composition openGlToneMappedComposition = new Composition.Builder(
                    new EditedMediaItemSequence.Builder(editedMediaItems).build()
            ).setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL).build();
            // Starts with the chosen mime type. Passing true allows the OpenGL retry, and passing
            // shouldKeepHdr makes any error trigger that retry when HDR is kept.
            startAISubtitleExportTransformer(
                    composition,
                    openGlToneMappedComposition,
                    subtitleOverlay,
                    requestId,
                    normalizedOutputPath,
                    outputFile,
                    exportMimeType,
                    fallbackToH264,
                    true,
                    shouldKeepHdr,
                    frameRate,
                    remuxForHuaweiLivePhoto,
                    promise
            );
        } catch (Exception exception) {
            // Clears anything a failed setup may have registered and removes a partial file.
            stopAISubtitleExportProgress(normalizedOutputPath);
            activeAISubtitleExportTransformers.remove(normalizedOutputPath);
            if (outputFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            }
            promise.reject("AI_SUBTITLE_EXPORT_FAILED", exception.getMessage(), exception);
        }
    }

    /**
     * Builds a Transformer for one attempt, registers it and its promise under the output path,
     * starts progress polling and begins the export. The fallback flags drive retries from both
     * the listener and the catch block. The OpenGL retry passes a null composition, so it can
     * happen only once, and each H.264 retry passes false for fallbackToH264. For example, a
     * failed HDR HEVC attempt becomes SDR HEVC through OpenGL, then SDR H.264.
     */
    private void startAISubtitleExportTransformer(
            Composition composition,
            Composition openGlToneMappedComposition,
            AISubtitleTimelineBitmapOverlay subtitleOverlay,
            String requestId,
            String normalizedOutputPath,
            File outputFile,
            String exportMimeType,
            boolean fallbackToH264,
            boolean fallbackToOpenGlToneMapping,
            boolean fallbackToSdrOnAnyError,
            int frameRate,
            boolean remuxForHuaweiLivePhoto,
            Promise promise
    ) {
        try {
            // The default encoder factory is wrapped with the target frame rate; these builder
            // settings apply to this attempt only.
            Transformer.Builder builder = new Transformer.Builder(reactContext)
                    .setVideoMimeType(exportMimeType);
            builder.setEncoderFactory(new VideoMedia3Utils.TargetFrameRateEncoderFactory(
                    new DefaultEncoderFactory.Builder(reactContext).build(),
                    frameRate
            ));
            Transformer transformer = builder.addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition completedComposition, ExportResult exportResult) {
                            // Polling stops and the overlay bitmaps are freed before either
                            // resolving or handing off to the remux. During the remux the
                            // transformer entry stays registered, so cancel still finds the path.
                            stopAISubtitleExportProgress(normalizedOutputPath);
                            subtitleOverlay.releaseBitmaps();
                            if (remuxForHuaweiLivePhoto) {
                                // FFmpegKit.execute runs synchronously, so the remux goes to the
                                // worker executor instead of the main thread.
                                videoWorkExecutor.execute(() ->
                                        remuxAISubtitleLivePhotoVideo(
                                                normalizedOutputPath,
                                                outputFile,
                                                requestId,
                                                promise
                                        ));
                                return;
                            }
                            activeAISubtitleExportTransformers.remove(normalizedOutputPath);
                            // A progress of 1 is sent only here and after the remux; the poller
                            // caps its values at 0.99.
                            sendAISubtitleExportProgress(requestId, normalizedOutputPath, 1d);
                            promise.resolve(normalizedOutputPath);
                        }

                        @Override
                        public void onError(
                                Composition failedComposition,
                                ExportResult exportResult,
                                ExportException exportException
                        ) {
                            // Each attempt removes its own registration, poller and partial file
                            // before any retry, so the retry starts on a clear path.
                            Log.e(TAG, "AI subtitle export failed with " + exportMimeType, exportException);
                            stopAISubtitleExportProgress(normalizedOutputPath);
                            activeAISubtitleExportTransformers.remove(normalizedOutputPath);
                            if (outputFile.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                outputFile.delete();
                            }
                            // The OpenGL retry is taken for any error when the first attempt kept
                            // HDR; otherwise it is taken only when the error matches
                            // isHdrToneMappingDecoderUnsupported. It passes null and false flags
                            // so it cannot repeat, but it turns the H.264 fallback back on.
                            if (fallbackToOpenGlToneMapping
                                    && openGlToneMappedComposition != null
                                    && (fallbackToSdrOnAnyError || VideoMedia3Utils.isHdrToneMappingDecoderUnsupported(exportException))) {
                                Log.w(TAG, "HDR export is unsupported, retrying with SDR OpenGL tone mapping", exportException);
                                startAISubtitleExportTransformer(
                                        openGlToneMappedComposition,
                                        null,
                                        subtitleOverlay,
                                        requestId,
                                        normalizedOutputPath,
                                        outputFile,
                                        exportMimeType,
                                        true,
                                        false,
                                        false,
                                        frameRate,
                                        remuxForHuaweiLivePhoto,
                                        promise
                                );
                                return;
                            }
                            // The H.264 retry keeps the current composition and OpenGL options, so
                            // a later OpenGL retry is still possible after it.
                            if (fallbackToH264) {
                                startAISubtitleExportTransformer(
                                        composition,
                                        openGlToneMappedComposition,
                                        subtitleOverlay,
                                        requestId,
                                        normalizedOutputPath,
                                        outputFile,
                                        "video/avc",
                                        false,
                                        fallbackToOpenGlToneMapping,
                                        fallbackToSdrOnAnyError,
                                        frameRate,
                                        remuxForHuaweiLivePhoto,
                                        promise
                                );
                                return;
                            }
                            // With no retry left, the overlay is freed and the promise is rejected
                            // with the formatted export error.
                            subtitleOverlay.releaseBitmaps();
                            promise.reject(
                                    "AI_SUBTITLE_EXPORT_FAILED",
                                    VideoMedia3Utils.buildExportErrorMessage(exportException),
                                    exportException
                            );
                        }
                    })
                    .build();
            // Registration comes before start, so the poller's containsKey check passes on its
            // first run and cancel can find this attempt.
            activeAISubtitleExportTransformers.put(normalizedOutputPath, transformer);
            activeAISubtitleExportPromises.put(normalizedOutputPath, promise);
            // The first poll is posted, not run inline, so it runs after start returns.
            startAISubtitleExportProgress(requestId, normalizedOutputPath, transformer);
            transformer.start(composition, normalizedOutputPath);
        } catch (Exception exception) {
            // Failures while building or starting follow the same retry order. Here, however, the
            // OpenGL retry requires fallbackToSdrOnAnyError and ignores the error type.
            stopAISubtitleExportProgress(normalizedOutputPath);
            activeAISubtitleExportTransformers.remove(normalizedOutputPath);
            if (outputFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            }
            if (fallbackToSdrOnAnyError && openGlToneMappedComposition != null) {
                startAISubtitleExportTransformer(
                        openGlToneMappedComposition,
                        null,
                        subtitleOverlay,
                        requestId,
                        normalizedOutputPath,
                        outputFile,
                        exportMimeType,
                        true,
                        false,
                        false,
                        frameRate,
                        remuxForHuaweiLivePhoto,
                        promise
                );
                return;
            }
            if (fallbackToH264) {
                startAISubtitleExportTransformer(
                        composition,
                        openGlToneMappedComposition,
                        subtitleOverlay,
                        requestId,
                        normalizedOutputPath,
                        outputFile,
                        "video/avc",
                        false,
                        fallbackToOpenGlToneMapping,
                        fallbackToSdrOnAnyError,
                        frameRate,
                        remuxForHuaweiLivePhoto,
                        promise
                );
                return;
            }
            subtitleOverlay.releaseBitmaps();
            // The message is the formatted export error for an ExportException; otherwise it is
            // the exception's message, or its class's simple name when that message is empty.
            promise.reject(
                    "AI_SUBTITLE_EXPORT_FAILED",
                    exception instanceof ExportException
                            ? VideoMedia3Utils.buildExportErrorMessage((ExportException) exception)
                            : TextUtils.isEmpty(exception.getMessage())
                            ? exception.getClass().getSimpleName()
                            : exception.getMessage(),
                    exception
            );
        }
    }

    /**
     * Rewrites the exported file by stream-copying every stream through FFmpeg into a hidden temp
     * file. The result is then swapped in through a backup, so the export survives a failed swap.
     * Runs on the worker executor; the flags record how far the swap got, so the finally block
     * knows whether to restore or clean up.
     */
    private void remuxAISubtitleLivePhotoVideo(
            String normalizedOutputPath,
            File outputFile,
            String requestId,
            Promise promise
    ) {
        File tempFile = null;
        File backupFile = null;
        boolean outputReplaced = false;
        boolean outputBackedUp = false;
        boolean backupRestored = false;
        try {
            File parentDir = outputFile.getParentFile();
            // A bare file name has no parent, so the temp and backup files go to the cache
            // directory instead.
            if (parentDir == null) {
                parentDir = reactContext.getCacheDir();
            }
            // For example, output clip.mp4 gives .clip.mp4.live-remux.mp4 and
            // .clip.mp4.live-backup.mp4. Leftovers from an earlier run must be deletable, or the
            // remux stops here.
            tempFile = new File(parentDir, "." + outputFile.getName() + ".live-remux.mp4");
            backupFile = new File(parentDir, "." + outputFile.getName() + ".live-backup.mp4");
            if (tempFile.exists() && !tempFile.delete()) {
                throw new IOException("Could not clear AI subtitle Live remux temp file");
            }
            if (backupFile.exists() && !backupFile.delete()) {
                throw new IOException("Could not clear AI subtitle Live remux backup file");
            }

            // -map 0 keeps every input stream, -c copy avoids re-encoding, and -y lets FFmpeg
            // overwrite the temp path. The paths go through shellQuote because they are joined
            // into one command string.
            String command = "-y -i "
                    + FFmpegInputUtils.shellQuote(normalizedOutputPath)
                    + " -map 0 -c copy "
                    + FFmpegInputUtils.shellQuote(tempFile.getAbsolutePath());
            Session session = FFmpegKit.execute(command);
            // A success code alone is not accepted: the temp file must also exist and be
            // non-empty. FFmpeg's output is put into the error message.
            if (!ReturnCode.isSuccess(session.getReturnCode()) || !tempFile.exists() || tempFile.length() <= 0) {
                throw new IOException("AI subtitle Live MP4 remux failed: " + session.getOutput());
            }
            // The export is first moved aside to the backup, then the remux result is moved into
            // its place. If the second move fails, the backup is moved back before throwing.
            if (!outputFile.renameTo(backupFile)) {
                throw new IOException("Could not prepare AI subtitle Live remux replacement");
            }
            outputBackedUp = true;
            if (!tempFile.renameTo(outputFile)) {
                backupRestored = backupFile.renameTo(outputFile);
                throw new IOException("Could not replace AI subtitle Live video with remux result");
            }
            // From here on the output has been replaced, so the backup is no longer needed.
            outputReplaced = true;
            //noinspection ResultOfMethodCallIgnored
            backupFile.delete();
            // The map is the main thread's; this runs on the executor.
            mainHandler.post(() -> activeAISubtitleExportTransformers.remove(normalizedOutputPath));
            sendAISubtitleExportProgress(requestId, normalizedOutputPath, 1d);
            promise.resolve(normalizedOutputPath);
        } catch (Exception exception) {
            // On any failure the registration is still removed on the main thread. The exported
            // file is kept or restored, not deleted.
            mainHandler.post(() -> activeAISubtitleExportTransformers.remove(normalizedOutputPath));
            promise.reject("AI_SUBTITLE_LIVE_REMUX_FAILED", exception.getMessage(), exception);
        } finally {
            // Restores the export when it was moved to the backup but nothing took its place, for
            // example when an exception came between the two renames.
            if (!outputReplaced && outputBackedUp && backupFile != null && backupFile.exists() && !outputFile.exists()) {
                backupRestored = backupFile.renameTo(outputFile);
            }
            // The temp file is removed whatever the outcome.
            if (tempFile != null && tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
            // The backup is deleted only when it is no longer the sole copy, that is, when the
            // output was replaced or the backup was restored.
            if (backupFile != null && backupFile.exists() && (outputReplaced || backupRestored)) {
                //noinspection ResultOfMethodCallIgnored
                backupFile.delete();
            }
        }
    }

    /**
     * Compares Build.MANUFACTURER case-insensitively against two fixed names; a null manufacturer
     * gives false.
     */
    private boolean isHuaweiOrHonorDevice() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null
                && ("HUAWEI".equalsIgnoreCase(manufacturer) || "HONOR".equalsIgnoreCase(manufacturer));
    }

    /**
     * Polls transformer progress every 200 ms on the main looper and emits it. Without a request
     * id it does nothing, since sendAISubtitleExportProgress would drop the events anyway.
     */
    private void startAISubtitleExportProgress(
            String requestId,
            String normalizedOutputPath,
            Transformer transformer
    ) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        ProgressHolder progressHolder = new ProgressHolder();
        // The one-element array lets the lambda refer to itself so it can reschedule.
        Runnable[] runnableRef = new Runnable[1];
        runnableRef[0] = () -> {
            // Stops rescheduling once the path's transformer has been unregistered.
            if (!activeAISubtitleExportTransformers.containsKey(normalizedOutputPath)) {
                return;
            }
            if (transformer.getProgress(progressHolder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                sendAISubtitleExportProgress(
                        requestId,
                        normalizedOutputPath,
                        Math.min(progressHolder.progress / 100d, 0.99d)
                );
            }
            // Reschedules even when progress is not yet available, so polling continues until the
            // transformer is unregistered.
            mainHandler.postDelayed(runnableRef[0], 200);
        };
        // Stored so that stop can remove it; a retry stores its own poller after the previous one
        // was stopped.
        activeAISubtitleExportProgressRunnables.put(normalizedOutputPath, runnableRef[0]);
        mainHandler.post(runnableRef[0]);
    }

    /**
     * Removing the stored runnable drops any pending delayed poll for the path; an unknown path
     * does nothing.
     */
    private void stopAISubtitleExportProgress(String normalizedOutputPath) {
        Runnable runnable = activeAISubtitleExportProgressRunnables.remove(normalizedOutputPath);
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Clamps progress into 0..1 and tags every event with stage "compose".
     */
    private void sendAISubtitleExportProgress(
            String requestId,
            String normalizedOutputPath,
            double progress
    ) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        WritableMap event = Arguments.createMap();
        event.putString("requestId", requestId);
        event.putString("outputUri", normalizedOutputPath);
        event.putString("stage", "compose");
        event.putDouble("progress", Math.max(0d, Math.min(1d, progress)));
        eventCallback.emit(AI_SUBTITLE_EXPORT_PROGRESS_EVENT, event);
    }

    /**
     * One subtitle image: the normalized path of its file, the interval in microseconds during
     * which it shows (start inclusive, end exclusive), its rect clipped to render space, and its
     * index in the spec, which sets draw order.
     */
    private static final class AISubtitleOverlayLayer {
        final String path;
        final long startUs;
        final long endUs;
        final Rect rect;
        final int order;

        AISubtitleOverlayLayer(String path, long startUs, long endUs, Rect rect, int order) {
            this.path = path;
            this.startUs = startUs;
            this.endUs = endUs;
            this.rect = rect;
            this.order = order;
        }
    }

    /**
     * Gives Media3 one overlay bitmap per frame: all subtitle images active at that time, composed
     * into a bitmap the size of their union and anchored at the union's top-left corner. Layers
     * are sorted by start time and walked with a cursor plus an active list, so forward playback
     * does linear work. A new frame is composed only when the active set changes.
     */
    private final class AISubtitleTimelineBitmapOverlay extends BitmapOverlay {
        /**
         * Decoded source images kept at once; past this limit, the least recently used one is
         * recycled.
         */
        private static final int MAX_CACHED_SOURCE_BITMAPS = 3;

        private final int renderWidth;
        private final int renderHeight;
        private final List<AISubtitleOverlayLayer> layers = new ArrayList<>();
        private final List<AISubtitleOverlayLayer> activeLayers = new ArrayList<>();
        /**
         * Access order is on, so iteration starts at the least recently used path.
         */
        private final LinkedHashMap<String, Bitmap> sourceBitmaps =
                new LinkedHashMap<>(4, 0.75f, true);
        /**
         * Two composed frames alternate: the one last returned is left alone while the other is
         * recycled and redrawn.
         */
        private final Bitmap[] frameBitmaps = new Bitmap[2];
        /**
         * Returned whenever no layer is active.
         */
        private final Bitmap emptyBitmap;
        private Rect activeRect;
        private float overlayScaleX = 1f;
        private float overlayScaleY = 1f;
        private int nextLayerStartIndex = 0;
        private int frameBitmapIndex = 0;
        /**
         * Starts at the minimum, so the first call is never treated as a rewind.
         */
        private long lastPresentationTimeUs = Long.MIN_VALUE;
        private boolean frameDirty = true;
        private boolean released = false;

        AISubtitleTimelineBitmapOverlay(ReadableArray subtitleLayers, int renderWidth, int renderHeight) {
            this.renderWidth = renderWidth;
            this.renderHeight = renderHeight;
            this.emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            if (subtitleLayers != null) {
                for (int i = 0; i < subtitleLayers.size(); i++) {
                    ReadableMap layer = subtitleLayers.getMap(i);
                    if (layer == null) {
                        continue;
                    }
                    String uri = VideoSpecUtils.getString(layer, "uri");
                    // Milliseconds become microseconds; for example, startMs 1200.4 becomes
                    // 1200400. Layers with an empty uri or zero length are dropped.
                    long startUs = Math.max(0L, Math.round(VideoSpecUtils.getDouble(layer, "startMs") * 1000d));
                    long endUs = Math.max(startUs, Math.round(VideoSpecUtils.getDouble(layer, "endMs") * 1000d));
                    if (TextUtils.isEmpty(uri) || endUs <= startUs) {
                        continue;
                    }

                    int layerWidth = Math.round((float) VideoSpecUtils.getDouble(layer, "width"));
                    int layerHeight = Math.round((float) VideoSpecUtils.getDouble(layer, "height"));
                    int x = Math.round((float) VideoSpecUtils.getDouble(layer, "x"));
                    int y = Math.round((float) VideoSpecUtils.getDouble(layer, "y"));
                    // A missing or non-positive size makes the layer cover the whole render area.
                    if (layerWidth <= 0 || layerHeight <= 0) {
                        x = 0;
                        y = 0;
                        layerWidth = renderWidth;
                        layerHeight = renderHeight;
                    }
                    // The rect is clipped to the render bounds. For example, with a render width
                    // of 1080, x 1000 and width 200 give left 1000 and right 1080. A layer fully
                    // outside becomes empty and is dropped.
                    int left = Math.max(0, Math.min(x, renderWidth));
                    int top = Math.max(0, Math.min(y, renderHeight));
                    int right = Math.max(left, Math.min(x + layerWidth, renderWidth));
                    int bottom = Math.max(top, Math.min(y + layerHeight, renderHeight));
                    if (right > left && bottom > top) {
                        // The order is the index in the spec, so skipped entries leave gaps but
                        // the relative order is kept.
                        layers.add(new AISubtitleOverlayLayer(
                                VideoUriUtils.normalizeFilePath(uri),
                                startUs,
                                endUs,
                                new Rect(left, top, right, bottom),
                                i
                        ));
                    }
                }
            }
            // Collections.sort is stable, so layers with equal starts keep spec order.
            Collections.sort(layers, (layerA, layerB) ->
                    Long.compare(layerA.startUs, layerB.startUs));
        }

        @Override
        public void configure(Size videoSize) {
            // Ratio of the frame size given by Media3 to the render size; it is 1 when the two
            // match.
            overlayScaleX = (float) videoSize.getWidth() / renderWidth;
            overlayScaleY = (float) videoSize.getHeight() / renderHeight;
        }

        @Override
        public OverlaySettings getOverlaySettings(long presentationTimeUs) {
            updateActiveLayers(presentationTimeUs);
            if (activeRect == null) {
                // Default settings paired with the 1x1 empty bitmap returned by getBitmap.
                return new StaticOverlaySettings.Builder().build();
            }
            // Moves the active rect's top-left corner from pixels into coordinates where x runs
            // from -1 to 1 left to right and y from 1 to -1 top to bottom. For example, with
            // render 1080x1920 and a top-left of (540, 1440), the anchor is (0, -0.5); the
            // overlay's own top-left corner (-1, 1) is pinned there.
            float backgroundX =
                    -1f + (activeRect.left * 2f / renderWidth);
            float backgroundY =
                    1f - (activeRect.top * 2f / renderHeight);
            return new StaticOverlaySettings.Builder()
                    .setBackgroundFrameAnchor(backgroundX, backgroundY)
                    .setOverlayFrameAnchor(-1f, 1f)
                    .setScale(overlayScaleX, overlayScaleY)
                    .build();
        }

        @Override
        public Bitmap getBitmap(long presentationTimeUs) {
            // Guards against drawing after the cached and frame bitmaps have been recycled.
            if (released) {
                throw new IllegalStateException("Subtitle overlay has been released");
            }
            updateActiveLayers(presentationTimeUs);
            if (activeRect == null) {
                return emptyBitmap;
            }
            // Reuses the last composed frame when the active set has not changed since then.
            if (!frameDirty && frameBitmaps[frameBitmapIndex] != null) {
                return frameBitmaps[frameBitmapIndex];
            }

            // Flips to the other buffer; the bitmap returned last time is left intact.
            int nextFrameBitmapIndex = 1 - frameBitmapIndex;
            Bitmap nextFrameBitmap = frameBitmaps[nextFrameBitmapIndex];
            if (nextFrameBitmap != null && !nextFrameBitmap.isRecycled()) {
                nextFrameBitmap.recycle();
            }
            Bitmap frameBitmap = Bitmap.createBitmap(
                    activeRect.width(),
                    activeRect.height(),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(frameBitmap);
            for (AISubtitleOverlayLayer layer : activeLayers) {
                // The layer rect is shifted into the frame bitmap's coordinates, and the whole
                // source is drawn scaled into it. Layers are drawn in spec order because
                // activeLayers is sorted by order.
                Rect destinationRect = new Rect(
                        layer.rect.left - activeRect.left,
                        layer.rect.top - activeRect.top,
                        layer.rect.right - activeRect.left,
                        layer.rect.bottom - activeRect.top
                );
                canvas.drawBitmap(loadSourceBitmap(layer.path), null, destinationRect, null);
            }
            frameBitmaps[nextFrameBitmapIndex] = frameBitmap;
            frameBitmapIndex = nextFrameBitmapIndex;
            frameDirty = false;
            return frameBitmap;
        }

        /**
         * Moves the active set to the given time; a time earlier than the last one resets the
         * cursor and rescans from the start. Layers whose start has been reached are added, then
         * any with time at or after their end are dropped. For example, with layers [0,2s) and
         * [1,3s), only the second stays at 2.5s.
         */
        private void updateActiveLayers(long presentationTimeUs) {
            boolean changed = false;
            if (presentationTimeUs < lastPresentationTimeUs) {
                activeLayers.clear();
                nextLayerStartIndex = 0;
                changed = true;
            }
            while (nextLayerStartIndex < layers.size()
                    && layers.get(nextLayerStartIndex).startUs <= presentationTimeUs) {
                activeLayers.add(layers.get(nextLayerStartIndex));
                nextLayerStartIndex++;
                changed = true;
            }
            for (int i = activeLayers.size() - 1; i >= 0; i--) {
                if (presentationTimeUs >= activeLayers.get(i).endUs) {
                    activeLayers.remove(i);
                    changed = true;
                }
            }
            lastPresentationTimeUs = presentationTimeUs;
            // With no change, activeRect and the frame that is already composed remain valid.
            if (!changed) {
                return;
            }

            // Sorting by spec index makes later entries draw over earlier ones.
            Collections.sort(activeLayers, (layerA, layerB) -> Integer.compare(layerA.order, layerB.order));
            Rect nextActiveRect = null;
            for (AISubtitleOverlayLayer layer : activeLayers) {
                // The union of all active rects becomes the frame size; it stays null when nothing
                // is active.
                if (nextActiveRect == null) {
                    nextActiveRect = new Rect(layer.rect);
                } else {
                    nextActiveRect.union(layer.rect);
                }
            }
            activeRect = nextActiveRect;
            frameDirty = true;
        }

        boolean hasLayers() {
            return !layers.isEmpty();
        }

        /**
         * Can be called more than once. It sets released, so any later getBitmap throws instead of
         * touching recycled bitmaps.
         */
        void releaseBitmaps() {
            if (released) {
                return;
            }
            released = true;
            for (Bitmap bitmap : sourceBitmaps.values()) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            sourceBitmaps.clear();
            for (Bitmap bitmap : frameBitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            if (!emptyBitmap.isRecycled()) {
                emptyBitmap.recycle();
            }
        }

        private Bitmap loadSourceBitmap(String path) {
            Bitmap cached = sourceBitmaps.get(path);
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
            Bitmap decoded = BitmapFactory.decodeFile(path);
            // A file that fails to decode throws, instead of silently drawing nothing.
            if (decoded == null) {
                throw new IllegalArgumentException("Failed to decode subtitle image: " + path);
            }
            sourceBitmaps.put(path, decoded);
            // Evicts from the front of the access-ordered map, the least recently used. With the
            // limit of 3, a fourth path recycles the oldest one; the newly decoded bitmap sits
            // last and is kept.
            while (sourceBitmaps.size() > MAX_CACHED_SOURCE_BITMAPS) {
                Iterator<Bitmap> iterator = sourceBitmaps.values().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                Bitmap eldest = iterator.next();
                iterator.remove();
                if (!eldest.isRecycled()) {
                    eldest.recycle();
                }
            }
            return decoded;
        }
    }
}
