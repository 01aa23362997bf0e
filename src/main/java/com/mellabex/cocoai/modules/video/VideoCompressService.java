/*
 * Compresses videos to H.264 at a target size and capped frame rate, and turns a single image into
 * a still video, settling a React Native promise with the output path. Compression first runs a
 * Media3 Transformer on the main thread. On failure it may retry once with OpenGL HDR tone
 * mapping, then falls back to FFmpegKit with the h264_mediacodec encoder on the worker executor.
 * Still videos go straight to FFmpeg. Every job is keyed by its normalized output path in
 * activeCompressTasks, and a per-job AtomicBoolean lets exactly one path settle the promise. The
 * shared invalidated flag is rechecked at each thread hop, and teardown needs prepareInvalidate
 * followed by invalidateOnMainThread.
 */
package com.mellabex.cocoai.modules.video;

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
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;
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
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class VideoCompressService {
    private static final String TAG = "RNVideoModule";
    private static final String COMPRESS_PROGRESS_EVENT = "RNVideoModule.compressProgress";
    /**
     * Upper bound for output frame rate and the rate used in the bitrate estimate;
     * compressVideoToSize always uses it, while collage previews may go lower.
     */
    private static final float COMPRESS_VIDEO_MAX_FRAME_RATE = 30f;
    /**
     * Bounds that calculateCompressVideoBitrate clamps its estimate into, in bits per second.
     */
    private static final int COMPRESS_VIDEO_MIN_BITRATE = 2_000_000;
    private static final int COMPRESS_VIDEO_MAX_BITRATE = 5_000_000;
    /**
     * Fixed bitrate for AI collage previews, which skip the size-based estimate.
     */
    private static final int COLLAGE_PREVIEW_BITRATE = 2_000_000;

    private final ReactApplicationContext reactContext;
    private final ExecutorService videoWorkExecutor;
    /**
     * Shared with the owner of this service; once true, every stage stops work, deletes partial
     * output and stops emitting progress.
     */
    private final AtomicBoolean invalidated;
    private final VideoExportEventCallback eventCallback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Touched only from the main thread (Transformer setup, its listener and the progress poller),
     * so a plain HashMap is used; an entry's presence also keeps that path's progress polling
     * alive.
     */
    private final HashMap<String, Transformer> activeCompressTransformers = new HashMap<>();
    /**
     * Written from the worker executor and FFmpeg callbacks, so every access synchronizes on this
     * map itself.
     */
    private final HashMap<String, FFmpegSession> activeCompressFFmpegSessions = new HashMap<>();
    /**
     * Maps each normalized output path to its job's settled flag, and doubles as the per-path busy
     * lock, so a second request for the same path is rejected until the first is removed.
     */
    private final ConcurrentHashMap<String, AtomicBoolean> activeCompressTasks = new ConcurrentHashMap<>();
    /**
     * Progress poll runnables by output path, touched only on the main thread so they can be
     * removed from mainHandler.
     */
    private final HashMap<String, Runnable> activeCompressProgressRunnables = new HashMap<>();
    /**
     * Output paths collected by prepareInvalidate and deleted again by invalidateOnMainThread
     * after Transformers are cancelled.
     */
    private final List<String> invalidatedOutputPaths = new ArrayList<>();

    VideoCompressService(ReactApplicationContext reactContext,
                         ExecutorService videoWorkExecutor,
                         AtomicBoolean invalidated,
                         VideoExportEventCallback eventCallback) {
        this.reactContext = reactContext;
        this.videoWorkExecutor = videoWorkExecutor;
        this.invalidated = invalidated;
        this.eventCallback = eventCallback;
    }

    /**
     * First teardown step, run before invalidateOnMainThread because it fills
     * invalidatedOutputPaths. It claims every unsettled job flag, clears the task map, cancels all
     * FFmpeg sessions and deletes the outputs of the jobs it claimed.
     */
    void prepareInvalidate() {
        List<String> incompleteCompressOutputPaths = new ArrayList<>();
        for (Map.Entry<String, AtomicBoolean> item : activeCompressTasks.entrySet()) {
            // Winning this compareAndSet means no callback has settled the job yet. Claiming the
            // flag here stops any later callback from resolving or rejecting that job's promise.
            // Jobs that already finished keep their files.
            if (item.getValue().compareAndSet(false, true)) {
                incompleteCompressOutputPaths.add(item.getKey());
            }
        }
        activeCompressTasks.clear();
        // Same monitor as the FFmpeg callbacks and registration blocks, so a session cannot be
        // added after this loop clears the map.
        synchronized (activeCompressFFmpegSessions) {
            for (FFmpegSession session : activeCompressFFmpegSessions.values()) {
                FFmpegKit.cancel(session.getSessionId());
            }
            activeCompressFFmpegSessions.clear();
        }
        for (String outputPath : incompleteCompressOutputPaths) {
            File outputFile = new File(outputPath);
            if (outputFile.exists()) {
                outputFile.delete();
            }
        }
        invalidatedOutputPaths.clear();
        // Kept so the main-thread step can delete these files again once a cancelled Transformer
        // stops writing.
        invalidatedOutputPaths.addAll(incompleteCompressOutputPaths);
    }

    /**
     * Second teardown step, run on the main thread because the progress runnables and Transformers
     * belong to it. It stops polling, cancels every Transformer, then deletes the outputs
     * collected by prepareInvalidate.
     */
    void invalidateOnMainThread() {
        for (Runnable runnable : activeCompressProgressRunnables.values()) {
            mainHandler.removeCallbacks(runnable);
        }
        activeCompressProgressRunnables.clear();
        for (Transformer transformer : activeCompressTransformers.values()) {
            transformer.cancel();
        }
        activeCompressTransformers.clear();
        // Deleting after cancel catches files a running Transformer may still have been writing
        // when prepareInvalidate deleted them.
        for (String outputPath : invalidatedOutputPaths) {
            File outputFile = new File(outputPath);
            if (outputFile.exists()) {
                outputFile.delete();
            }
        }
        invalidatedOutputPaths.clear();
    }

    /**
     * Estimates about 0.14 bits per pixel per frame at 30 fps, then clamps the result to between 2
     * and 5 Mbps. For 1280x720: 921600 * 30 * 0.14 = 3,870,720, which is kept. 640x360 gives
     * 967,680, raised to 2,000,000. 1920x1080 gives 8,709,120, cut to 5,000,000.
     */
    private static int calculateCompressVideoBitrate(int width, int height) {
        // The double math keeps large sizes from overflowing int before the clamp.
        double estimated = (double) width * height * COMPRESS_VIDEO_MAX_FRAME_RATE * 0.14d;
        long rounded = Math.round(estimated);
        return (int) Math.min(
                COMPRESS_VIDEO_MAX_BITRATE,
                Math.max(COMPRESS_VIDEO_MIN_BITRATE, rounded)
        );
    }

    /**
     * Matches Build.MANUFACTURER case-insensitively; only still-video output on these devices goes
     * through the remux step.
     */
    private static boolean isHuaweiOrHonorDevice() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null
                && ("HUAWEI".equalsIgnoreCase(manufacturer) || "HONOR".equalsIgnoreCase(manufacturer));
    }

    /**
     * Plain compression: the frame rate is capped at 30, the bitrate comes from the output size,
     * and no HDR tone mapping is done.
     */
    public void compressVideoToSize(String uri, String dstPath, double targetWidth, double targetHeight,
            String progressRequestId, Promise promise) {
        startCompressVideo(uri, dstPath, targetWidth, targetHeight, COMPRESS_VIDEO_MAX_FRAME_RATE,
                false, progressRequestId, promise);
    }

    /**
     * Collage preview path. The frame rate is the smaller of 30 and the caller's value, so 60
     * becomes 30 and 24 stays 24. A NaN input stays NaN through Math.min and is rejected by
     * startCompressVideo's check.
     */
    public void compressAICollageVideoPreview(String uri, String dstPath, double targetWidth, double targetHeight,
            double maxFrameRate, String progressRequestId, Promise promise) {
        startCompressVideo(uri, dstPath, targetWidth, targetHeight, Math.min(COMPRESS_VIDEO_MAX_FRAME_RATE, maxFrameRate),
                true, progressRequestId, promise);
    }

    /**
     * Checks its inputs, claims the output path, then runs the FFmpeg encode on the worker
     * executor. The promise resolves with the normalized path or rejects with a code naming the
     * failing step.
     */
    public void createStillVideoFromImage(String uri, double duration, double targetWidth, double targetHeight,
            String dstPath, Promise promise) {
        if (invalidated.get()) {
            promise.reject("MODULE_INVALIDATED", "RNVideoModule is no longer active");
            return;
        }
        if (TextUtils.isEmpty(uri)) {
            promise.reject("INVALID_URI", "Image uri is empty");
            return;
        }
        if (TextUtils.isEmpty(dstPath)) {
            promise.reject("INVALID_OUTPUT", "Output path is empty");
            return;
        }
        // duration is later rounded as milliseconds, so this only rules out zero, negative and
        // non-finite values.
        if (duration <= 0 || Double.isNaN(duration) || Double.isInfinite(duration)) {
            promise.reject("INVALID_DURATION", "Still video duration must be greater than 0");
            return;
        }
        if (targetWidth <= 0 || targetHeight <= 0 || Double.isNaN(targetWidth)
                || Double.isInfinite(targetWidth) || Double.isNaN(targetHeight)
                || Double.isInfinite(targetHeight)) {
            promise.reject("INVALID_SIZE", "Still video size must be greater than 0");
            return;
        }

        String normalizedDstPath = VideoUriUtils.normalizeFilePath(dstPath);
        AtomicBoolean taskSettled = new AtomicBoolean(false);
        // putIfAbsent makes claiming the path atomic, so two concurrent calls for the same output
        // cannot both proceed.
        if (activeCompressTasks.putIfAbsent(normalizedDstPath, taskSettled) != null) {
            promise.reject("STILL_VIDEO_BUSY", "The output path is already being encoded");
            return;
        }

        videoWorkExecutor.execute(() -> {
            File outputFile = new File(normalizedDstPath);
            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is not checked; a missing directory surfaces later as an
                // FFmpeg failure.
                parent.mkdirs();
            }
            if (outputFile.exists()) {
                outputFile.delete();
            }
            int width = VideoSpecUtils.evenDimension(targetWidth);
            int height = VideoSpecUtils.evenDimension(targetHeight);
            // Rounds the millisecond duration with a floor of 1 ms. For example, 1500.4 becomes
            // 1500 and is passed as "-t 1.500"; 0.3 rounds to 0 and is raised to 1, giving "-t
            // 0.001".
            long durationMs = Math.max(1L, Math.round(duration));
            runStillVideoWithFFmpeg(uri, durationMs, width, height, normalizedDstPath, outputFile,
                    taskSettled, promise);
        });
    }

    /**
     * Resolves the image to a file path FFmpeg can read, builds the command and starts it
     * asynchronously. The completion callback checks the result, runs the optional remux and
     * settles the promise. Any setup exception deletes output and the temp input and rejects.
     */
    private void runStillVideoWithFFmpeg(String uri, long durationMs, int width, int height,
            String normalizedDstPath, File outputFile, AtomicBoolean taskSettled, Promise promise) {
        if (invalidated.get()) {
            // remove(key, value) only drops the entry while it still holds this job's flag, so a
            // newer job on the same path is left alone.
            activeCompressTasks.remove(normalizedDstPath, taskSettled);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            return;
        }

        FFmpegInputUtils.InputPath inputPath = null;
        try {
            inputPath = FFmpegInputUtils.resolve(reactContext, uri);
            if (inputPath == null || TextUtils.isEmpty(inputPath.path)) {
                throw new IOException("Could not resolve still video image input");
            }
            int bitrate = calculateCompressVideoBitrate(width, height);
            // Loops the single image at 30 fps for the requested time, scales it to the exact even
            // size and encodes it with the device MediaCodec H.264 encoder. The command keeps a
            // keyframe every 60 frames, drops audio, clears rotation metadata and moves the index
            // to the front of the file. Paths are shell-quoted because FFmpegKit splits the
            // command string.
            String command = "-y -loop 1 -framerate 30 -i " + FFmpegInputUtils.shellQuote(inputPath.path)
                    + " -t " + String.format(Locale.US, "%.3f", durationMs / 1000d)
                    + " -map 0:v:0 -vf scale=" + width + ":" + height
                    + " -c:v h264_mediacodec -pix_fmt nv12 -b:v " + bitrate
                    + " -g 60 -an -metadata:s:v:0 rotate=0 -avoid_negative_ts make_zero"
                    + " -movflags +faststart "
                    + FFmpegInputUtils.shellQuote(normalizedDstPath);
            final FFmpegInputUtils.InputPath activeInputPath = inputPath;
            // The callback can fire before executeAsync returns. This flag tells the registration
            // block below not to register a session that already ended.
            AtomicBoolean sessionCompleted = new AtomicBoolean(false);
            // Filled only after executeAsync returns. A callback that runs earlier sees null,
            // which matches the absent map entry, so the remove is harmless.
            AtomicReference<FFmpegSession> sessionRef = new AtomicReference<>();
            final FFmpegSession[] sessionHolder = new FFmpegSession[1];
            sessionHolder[0] = FFmpegKit.executeAsync(command, session -> {
                // Set before anything else so registration below sees completion even if the map
                // check races with it.
                sessionCompleted.set(true);
                synchronized (activeCompressFFmpegSessions) {
                    if (activeCompressFFmpegSessions.get(normalizedDstPath) == sessionRef.get()) {
                        activeCompressFFmpegSessions.remove(normalizedDstPath);
                    }
                }
                try {
                    if (invalidated.get()) {
                        taskSettled.compareAndSet(false, true);
                        activeCompressTasks.remove(normalizedDstPath, taskSettled);
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        return;
                    }
                    // A zero return code alone is not trusted; the output must also exist as a
                    // regular, non-empty file.
                    if (!ReturnCode.isSuccess(session.getReturnCode())
                            || !outputFile.isFile()
                            || outputFile.length() <= 0) {
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        // Every settle path uses this compareAndSet so the promise is settled
                        // once, even if teardown claimed the flag first.
                        if (taskSettled.compareAndSet(false, true)) {
                            activeCompressTasks.remove(normalizedDstPath, taskSettled);
                            promise.reject("STILL_VIDEO_CREATE_FAILED", getFFmpegSessionError(session));
                        }
                        return;
                    }
                    if (isHuaweiOrHonorDevice()) {
                        try {
                            // Rewrites the finished file in place on these devices; any exception
                            // deletes the output and rejects with its own code.
                            LivePhotoVideoRemuxer.remux(outputFile);
                        } catch (Exception e) {
                            if (outputFile.exists()) {
                                outputFile.delete();
                            }
                            if (taskSettled.compareAndSet(false, true)) {
                                activeCompressTasks.remove(normalizedDstPath, taskSettled);
                                promise.reject("STILL_VIDEO_LIVE_REMUX_FAILED", e.getMessage(), e);
                            }
                            return;
                        }
                    }
                    // Rechecked because the remux can take long enough for teardown to start in
                    // between.
                    if (invalidated.get()) {
                        taskSettled.compareAndSet(false, true);
                        activeCompressTasks.remove(normalizedDstPath, taskSettled);
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        return;
                    }
                    if (taskSettled.compareAndSet(false, true)) {
                        activeCompressTasks.remove(normalizedDstPath, taskSettled);
                        promise.resolve(normalizedDstPath);
                    }
                } finally {
                    // The temp copy of the input is deleted on every callback exit, including the
                    // invalidated and failed branches.
                    deleteFFmpegTempInput(activeInputPath);
                }
            }, null, null, videoWorkExecutor);
            sessionRef.set(sessionHolder[0]);
            // Registration shares the teardown lock. A session started just as invalidation begins
            // is cancelled here, and one that already completed is never left in the map.
            synchronized (activeCompressFFmpegSessions) {
                if (invalidated.get()) {
                    FFmpegKit.cancel(sessionHolder[0].getSessionId());
                } else if (!sessionCompleted.get()) {
                    activeCompressFFmpegSessions.put(normalizedDstPath, sessionHolder[0]);
                }
            }
        } catch (Exception e) {
            if (outputFile.exists()) {
                outputFile.delete();
            }
            // inputPath may be null if resolve itself threw; deleteFFmpegTempInput accepts null.
            deleteFFmpegTempInput(inputPath);
            if (taskSettled.compareAndSet(false, true)) {
                activeCompressTasks.remove(normalizedDstPath, taskSettled);
                promise.reject("STILL_VIDEO_CREATE_FAILED", e.getMessage(), e);
            }
        }
    }

    /**
     * Runs HDR detection on the worker executor so file probing stays off the caller's thread; any
     * exception becomes an HDR_DETECT_FAILED rejection.
     */
    public void needsHdrToneMapping(String uri, Promise promise) {
        videoWorkExecutor.execute(() -> {
            try {
                promise.resolve(VideoHdrUtils.shouldToneMapHdr(reactContext, uri));
            } catch (Exception e) {
                promise.reject("HDR_DETECT_FAILED", e.getMessage(), e);
            }
        });
    }

    /**
     * Shared entry for both compress calls. It checks inputs and claims the path on the calling
     * thread, does file and HDR work on the worker executor, then hops to the UI thread to start
     * the Transformer. forceToneMapHdr marks the collage preview, which gets the fixed bitrate and
     * HDR checks.
     */
    private void startCompressVideo(String uri, String dstPath, double targetWidth, double targetHeight,
            double maxFrameRate, boolean forceToneMapHdr, String progressRequestId, Promise promise) {
        if (invalidated.get()) {
            promise.reject("MODULE_INVALIDATED", "RNVideoModule is no longer active");
            return;
        }
        if (TextUtils.isEmpty(uri)) {
            promise.reject("INVALID_URI", "Video uri is empty");
            return;
        }
        if (TextUtils.isEmpty(dstPath)) {
            promise.reject("INVALID_OUTPUT", "Output path is empty");
            return;
        }
        if (targetWidth <= 0 || Double.isNaN(targetWidth) || Double.isInfinite(targetWidth)
                || targetHeight <= 0 || Double.isNaN(targetHeight) || Double.isInfinite(targetHeight)) {
            promise.reject("INVALID_SIZE", "target size must be greater than 0");
            return;
        }
        if (maxFrameRate <= 0 || Double.isNaN(maxFrameRate) || Double.isInfinite(maxFrameRate)) {
            promise.reject("INVALID_FRAME_RATE", "target frame rate must be greater than 0");
            return;
        }

        String normalizedDstPath = VideoUriUtils.normalizeFilePath(dstPath);
        AtomicBoolean taskSettled = new AtomicBoolean(false);
        if (activeCompressTasks.putIfAbsent(normalizedDstPath, taskSettled) != null) {
            promise.reject("COMPRESS_VIDEO_BUSY", "The output path is already being compressed");
            return;
        }
        // Starts at -1 so the first report, even 0, passes the monotonic check. It is shared by
        // every attempt of this job, so progress never moves backward when a retry or the FFmpeg
        // fallback starts over.
        AtomicReference<Double> lastProgress = new AtomicReference<>(-1d);

        videoWorkExecutor.execute(() -> {
            if (invalidated.get()) {
                taskSettled.compareAndSet(false, true);
                activeCompressTasks.remove(normalizedDstPath, taskSettled);
                return;
            }
            File outputFile = new File(normalizedDstPath);
            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (outputFile.exists()) {
                outputFile.delete();
            }
            int width = VideoSpecUtils.evenDimension(targetWidth);
            int height = VideoSpecUtils.evenDimension(targetHeight);
            // Collage previews use the fixed 2 Mbps; other jobs use the size-based estimate with
            // even dimensions.
            int videoBitrate = forceToneMapHdr
                    ? COLLAGE_PREVIEW_BITRATE
                    : calculateCompressVideoBitrate(width, height);
            Uri videoUri = VideoUriUtils.buildUri(uri);
            // HDR detection only runs for collage previews. It runs here, off the main thread,
            // before the hop to the UI thread.
            boolean toneMapHdr = forceToneMapHdr && VideoHdrUtils.shouldToneMapHdr(reactContext, uri);
            if (toneMapHdr) {
                Log.i(TAG, "AI collage preview uses MediaCodec HDR to SDR tone mapping");
            }
            // The Transformer is built on this thread, so its listener callbacks and the progress
            // poller share the main thread with activeCompressTransformers.
            UiThreadUtil.runOnUiThread(() -> {
                if (invalidated.get()) {
                    taskSettled.compareAndSet(false, true);
                    activeCompressTasks.remove(normalizedDstPath, taskSettled);
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    return;
                }
                runCompressVideoWithTransformer(uri, videoUri, normalizedDstPath, outputFile, width, height,
                        maxFrameRate, videoBitrate, progressRequestId, taskSettled, lastProgress,
                        promise, toneMapHdr, false);
            });
        });
    }

    /**
     * Builds a Media3 export that drops frames to maxFrameRate and scales to fit the size,
     * optionally tone mapping HDR to SDR, and starts it with progress polling. If MediaCodec tone
     * mapping is unsupported, the listener retries once with OpenGL. Other failures, including
     * setup exceptions, go to the FFmpeg fallback with the Media3 message attached.
     */
    private void runCompressVideoWithTransformer(String uri, Uri videoUri, String normalizedDstPath,
            File outputFile, int width, int height, double maxFrameRate, int videoBitrate,
            String progressRequestId, AtomicBoolean taskSettled, AtomicReference<Double> lastProgress,
            Promise promise, boolean toneMapHdr, boolean forceHdrOpenGlToneMapping) {
        if (invalidated.get()) {
            taskSettled.compareAndSet(false, true);
            activeCompressTasks.remove(normalizedDstPath, taskSettled);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            return;
        }

        try {
            MediaItem mediaItem = new MediaItem.Builder().setUri(videoUri).build();
            EditedMediaItem.Builder editedMediaItemBuilder = new EditedMediaItem.Builder(mediaItem);
            float outputFrameRate = (float) maxFrameRate;
            // Frame dropping runs before the resize, and LAYOUT_SCALE_TO_FIT keeps the source
            // aspect ratio inside width x height.
            List<Effect> videoEffects = ImmutableList.of(
                    FrameDropEffect.createDefaultFrameDropEffect(outputFrameRate),
                    Presentation.createForWidthAndHeight(
                            width,
                            height,
                            Presentation.LAYOUT_SCALE_TO_FIT
                    )
            );
            // The empty list means no audio processors, so audio is left as the Transformer
            // handles it by default.
            editedMediaItemBuilder.setEffects(new Effects(Collections.emptyList(), videoEffects));
            EditedMediaItem editedMediaItem = editedMediaItemBuilder.build();
            // HDR mode 2 tone maps with OpenGL, 1 with MediaCodec
            Composition hdrComposition = toneMapHdr
                    ? new Composition.Builder(new EditedMediaItemSequence.Builder(editedMediaItem).build())
                            .setHdrMode(forceHdrOpenGlToneMapping
                                    ? Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL
                                    : Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_MEDIACODEC)
                            .build()
                    : null;
            // Wrapped so the encoder is asked for the target frame rate and bitrate instead of the
            // defaults.
            DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(reactContext).build();
            VideoMedia3Utils.TargetFrameRateEncoderFactory targetFrameRateEncoderFactory =
                    new VideoMedia3Utils.TargetFrameRateEncoderFactory(
                            encoderFactory,
                            outputFrameRate,
                            videoBitrate
                    );
            Transformer.Builder transformerBuilder = new Transformer.Builder(reactContext)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setEncoderFactory(targetFrameRateEncoderFactory);

            Transformer transformer = transformerBuilder
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult exportResult) {
                            // Polling stops and the map entry goes away before settling, so the
                            // poller cannot post a lower value after the final 1.0.
                            stopCompressProgress(normalizedDstPath);
                            activeCompressTransformers.remove(normalizedDstPath);
                            if (invalidated.get()) {
                                taskSettled.compareAndSet(false, true);
                                activeCompressTasks.remove(normalizedDstPath, taskSettled);
                                if (outputFile.exists()) {
                                    outputFile.delete();
                                }
                                return;
                            }
                            if (taskSettled.compareAndSet(false, true)) {
                                activeCompressTasks.remove(normalizedDstPath, taskSettled);
                                // The 1.0 report is sent only here, since polled values are capped
                                // at 0.99.
                                sendMonotonicCompressProgress(progressRequestId, uri, normalizedDstPath,
                                        lastProgress, 1d);
                                promise.resolve(normalizedDstPath);
                            }
                        }

                        @Override
                        public void onError(Composition composition, ExportResult exportResult,
                                ExportException exportException) {
                            stopCompressProgress(normalizedDstPath);
                            activeCompressTransformers.remove(normalizedDstPath);
                            if (outputFile.exists()) {
                                outputFile.delete();
                            }
                            String message = VideoMedia3Utils.buildExportErrorMessage(exportException);
                            // Only the first attempt with MediaCodec tone mapping can retry this
                            // way; the retry passes true for the OpenGL flag, so it cannot loop.
                            if (toneMapHdr
                                    && !forceHdrOpenGlToneMapping
                                    && VideoMedia3Utils.isHdrToneMappingDecoderUnsupported(exportException)) {
                                Log.w(TAG, "AI collage preview MediaCodec HDR tone mapping is unsupported, retrying with OpenGL",
                                        exportException);
                                // The retry reuses taskSettled and lastProgress, so the same
                                // promise and progress stream carry over; the path stays claimed
                                // in activeCompressTasks.
                                runCompressVideoWithTransformer(uri, videoUri, normalizedDstPath, outputFile,
                                        width, height, maxFrameRate, videoBitrate, progressRequestId, taskSettled,
                                        lastProgress, promise, true, true);
                                return;
                            }
                            Log.w(TAG, "Media3 compress failed, retry with FFmpeg: " + message, exportException);
                            if (invalidated.get()) {
                                taskSettled.compareAndSet(false, true);
                                activeCompressTasks.remove(normalizedDstPath, taskSettled);
                                return;
                            }
                            // The Media3 message is passed on so a later FFmpeg failure reports
                            // both causes.
                            runCompressVideoWithFFmpeg(uri, normalizedDstPath, outputFile, width, height,
                                    maxFrameRate, videoBitrate, progressRequestId, message, taskSettled,
                                    lastProgress, promise);
                        }
                    })
                    .build();
            // Added before the progress start because the poll runnable exits as soon as this
            // entry is missing.
            activeCompressTransformers.put(normalizedDstPath, transformer);
            startCompressProgress(progressRequestId, uri, normalizedDstPath, transformer, lastProgress);
            // A Composition is only needed to set the HDR mode; otherwise the edited item is
            // started directly.
            if (hdrComposition != null) {
                transformer.start(hdrComposition, normalizedDstPath);
            } else {
                transformer.start(editedMediaItem, normalizedDstPath);
            }
        } catch (Exception e) {
            stopCompressProgress(normalizedDstPath);
            activeCompressTransformers.remove(normalizedDstPath);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            // Some exceptions have no message, so the class name is used to keep the fallback
            // error readable.
            String message = TextUtils.isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
            Log.w(TAG, "Media3 compress setup failed, retry with FFmpeg: " + message, e);
            if (invalidated.get()) {
                taskSettled.compareAndSet(false, true);
                activeCompressTasks.remove(normalizedDstPath, taskSettled);
                return;
            }
            runCompressVideoWithFFmpeg(uri, normalizedDstPath, outputFile, width, height,
                    maxFrameRate, videoBitrate, progressRequestId, message, taskSettled, lastProgress, promise);
        }
    }

    /**
     * Runs on the worker executor. It resolves the source, reads its duration for progress, and
     * runs an FFmpeg encode that letterboxes to the exact size, caps the frame rate and copies the
     * first audio track as AAC. Settling follows the same once-only rules as the other paths, and
     * error messages combine the Media3 and FFmpeg causes.
     */
    private void runCompressVideoWithFFmpeg(String uri, String normalizedDstPath, File outputFile,
            int width, int height, double maxFrameRate, int videoBitrate, String progressRequestId,
            String mediaErrorMessage, AtomicBoolean taskSettled, AtomicReference<Double> lastProgress,
            Promise promise) {
        videoWorkExecutor.execute(() -> {
            if (invalidated.get()) {
                taskSettled.compareAndSet(false, true);
                activeCompressTasks.remove(normalizedDstPath, taskSettled);
                return;
            }
            FFmpegInputUtils.InputPath inputPath = null;
            try {
                inputPath = FFmpegInputUtils.resolve(reactContext, uri);
                if (inputPath == null || TextUtils.isEmpty(inputPath.path)) {
                    throw new IOException("Failed to parse FFmpeg video input");
                }
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                // Returns 0 if the duration cannot be read, which turns off intermediate FFmpeg
                // progress so only 0 and 1 are sent.
                long totalDurationMs = getVideoDurationMs(uri);
                // Scales down inside the box, then pads to center it. For example, 1600x900 into
                // 800x800 becomes 800x450 with a 175-pixel band above and below. format=nv12
                // matches the pix_fmt given to the MediaCodec encoder.
                String scaleFilter = "scale=" + width + ":" + height
                        + ":force_original_aspect_ratio=decrease,pad=" + width + ":" + height
                        + ":(ow-iw)/2:(oh-ih)/2,format=nv12";
                long fps = Math.round(maxFrameRate);
                // The trailing "?" on the audio map lets sources without audio still encode. The
                // keyframe interval is two seconds' worth of frames, for example 60 at 30 fps.
                String command = "-y -hide_banner -loglevel error -stats -i "
                        + FFmpegInputUtils.shellQuote(inputPath.path)
                        + " -map 0:v:0 -map 0:a:0?"
                        + " -vf " + FFmpegInputUtils.shellQuote(scaleFilter)
                        + " -fpsmax " + fps
                        + " -c:v h264_mediacodec -pix_fmt nv12 -b:v " + videoBitrate
                        + " -g " + Math.round(2.0 * maxFrameRate)
                        + " -c:a aac -b:a 128k"
                        + " -metadata:s:v:0 rotate=0"
                        + " -movflags +faststart"
                        + " " + FFmpegInputUtils.shellQuote(normalizedDstPath);
                final FFmpegInputUtils.InputPath activeInputPath = inputPath;
                AtomicBoolean sessionCompleted = new AtomicBoolean(false);
                AtomicReference<FFmpegSession> sessionRef = new AtomicReference<>();
                // Sends an explicit 0 because there may be no FFmpeg statistics if the duration is
                // unknown.
                sendMonotonicCompressProgress(progressRequestId, uri, normalizedDstPath, lastProgress, 0d);
                final FFmpegSession[] sessionHolder = new FFmpegSession[1];
                sessionHolder[0] = FFmpegKit.executeAsync(command, session -> {
                    sessionCompleted.set(true);
                    synchronized (activeCompressFFmpegSessions) {
                        if (activeCompressFFmpegSessions.get(normalizedDstPath) == sessionRef.get()) {
                            activeCompressFFmpegSessions.remove(normalizedDstPath);
                        }
                    }
                    try {
                        if (invalidated.get()) {
                            taskSettled.compareAndSet(false, true);
                            activeCompressTasks.remove(normalizedDstPath, taskSettled);
                            if (outputFile.exists()) {
                                outputFile.delete();
                            }
                            return;
                        }
                        if (!ReturnCode.isSuccess(session.getReturnCode())
                                || !outputFile.isFile()
                                || outputFile.length() <= 0) {
                            if (outputFile.exists()) {
                                outputFile.delete();
                            }
                            String errorMessage = "Media3: " + mediaErrorMessage + "; FFmpeg: "
                                    + getFFmpegSessionError(session);
                            Log.e(TAG, "Compress video fallback failed: " + errorMessage);
                            if (taskSettled.compareAndSet(false, true)) {
                                activeCompressTasks.remove(normalizedDstPath, taskSettled);
                                promise.reject("COMPRESS_VIDEO_FAILED", errorMessage);
                            }
                            return;
                        }
                        if (taskSettled.compareAndSet(false, true)) {
                            activeCompressTasks.remove(normalizedDstPath, taskSettled);
                            sendMonotonicCompressProgress(progressRequestId, uri, normalizedDstPath, lastProgress, 1d);
                            promise.resolve(normalizedDstPath);
                        }
                    } finally {
                        deleteFFmpegTempInput(activeInputPath);
                    }
                }, null, statistics -> sendFFmpegCompressProgress(statistics, totalDurationMs,
                        progressRequestId, uri, normalizedDstPath, lastProgress), videoWorkExecutor);
                sessionRef.set(sessionHolder[0]);
                synchronized (activeCompressFFmpegSessions) {
                    if (invalidated.get()) {
                        FFmpegKit.cancel(sessionHolder[0].getSessionId());
                    } else if (!sessionCompleted.get()) {
                        activeCompressFFmpegSessions.put(normalizedDstPath, sessionHolder[0]);
                    }
                }
            } catch (Exception e) {
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                deleteFFmpegTempInput(inputPath);
                String message = "Media3: " + mediaErrorMessage + "; FFmpeg setup: "
                        + (TextUtils.isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage());
                Log.e(TAG, "Compress video fallback setup failed: " + message, e);
                // When invalidated, or when someone else already settled the job, only the path
                // entry is released; otherwise this branch rejects.
                if (invalidated.get() || !taskSettled.compareAndSet(false, true)) {
                    activeCompressTasks.remove(normalizedDstPath, taskSettled);
                    return;
                }
                activeCompressTasks.remove(normalizedDstPath, taskSettled);
                promise.reject("COMPRESS_VIDEO_FAILED", message, e);
            }
        });
    }

    /**
     * Treats the statistics time as the same millisecond unit as the metadata duration, so 4500 of
     * 9000 gives 0.5. Results are clipped to [0, 0.99], leaving 1.0 for completion.
     */
    private void sendFFmpegCompressProgress(Statistics statistics, long totalDurationMs, String progressRequestId,
            String uri, String dstPath, AtomicReference<Double> lastProgress) {
        if (statistics == null || totalDurationMs <= 0) {
            return;
        }
        double progress = statistics.getTime() / (double) totalDurationMs;
        double clippedProgress = Math.min(0.99d, Math.max(0d, progress));
        sendMonotonicCompressProgress(progressRequestId, uri, dstPath, lastProgress, clippedProgress);
    }

    /**
     * Any failure while reading metadata returns 0 instead of throwing, so callers treat unknown
     * duration as no progress.
     */
    private long getVideoDurationMs(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Uri videoUri = VideoUriUtils.buildUri(uri);
        try {
            VideoUriUtils.setRetrieverDataSource(reactContext, retriever, uri, videoUri);
            return VideoFormatUtils.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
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
     * Prefers the session output, then the fail stack trace, then the return code, and keeps only
     * the last 4000 characters. A 5000-character log keeps characters 1000 to 4999, where FFmpeg's
     * final error lines usually appear.
     */
    private String getFFmpegSessionError(FFmpegSession session) {
        if (session == null) {
            return "Session is unavailable";
        }
        String output = session.getOutput();
        String failStackTrace = session.getFailStackTrace();
        String message = TextUtils.isEmpty(output) ? failStackTrace : output;
        if (TextUtils.isEmpty(message)) {
            message = "returnCode=" + (session.getReturnCode() == null
                    ? "unknown"
                    : session.getReturnCode().toString());
        }
        if (message.length() > 4000) {
            return message.substring(message.length() - 4000);
        }
        return message;
    }

    /**
     * Only a temp copy made while resolving the input is deleted; a direct file path has no
     * tempFile.
     */
    private void deleteFFmpegTempInput(FFmpegInputUtils.InputPath inputPath) {
        if (inputPath != null && inputPath.tempFile != null && inputPath.tempFile.exists()) {
            inputPath.tempFile.delete();
        }
    }

    /**
     * Polls the Transformer every 200 ms on mainHandler and reports percent / 100 capped at 0.99.
     * It stops when the path leaves activeCompressTransformers or stopCompressProgress removes the
     * runnable. Nothing is polled without a request id.
     */
    private void startCompressProgress(String progressRequestId, String uri, String dstPath,
            Transformer transformer, AtomicReference<Double> lastProgress) {
        if (TextUtils.isEmpty(progressRequestId)) {
            return;
        }
        ProgressHolder progressHolder = new ProgressHolder();
        // The array lets the lambda post itself again; a lambda cannot refer to its own variable.
        final Runnable[] runnableHolder = new Runnable[1];
        Runnable runnable = () -> {
            if (!activeCompressTransformers.containsKey(dstPath)) {
                return;
            }
            int progressState = transformer.getProgress(progressHolder);
            if (progressState == Transformer.PROGRESS_STATE_AVAILABLE) {
                sendMonotonicCompressProgress(progressRequestId, uri, dstPath, lastProgress,
                        Math.min(progressHolder.progress / 100d, 0.99d));
            }
            // It reposts even when progress is unavailable, since Transformer may report
            // NOT_STARTED or WAITING early in the export.
            mainHandler.postDelayed(runnableHolder[0], 200L);
        };
        runnableHolder[0] = runnable;
        activeCompressProgressRunnables.put(dstPath, runnable);
        mainHandler.post(runnable);
    }

    /**
     * Removing pending posts alone would not stop a run already in progress; the map check in the
     * runnable covers that case.
     */
    private void stopCompressProgress(String dstPath) {
        Runnable runnable = activeCompressProgressRunnables.remove(dstPath);
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Clips the value to [0, 1] and forwards it only if it is strictly greater than the last one
     * sent. For example, 0.42 then 0.40 sends only 0.42, and a repeated 0.42 is dropped.
     */
    private void sendMonotonicCompressProgress(String progressRequestId, String uri, String dstPath,
            AtomicReference<Double> lastProgress, double progress) {
        if (invalidated.get()) {
            return;
        }
        double clippedProgress = Math.max(0d, Math.min(1d, progress));
        // Locking on the job's own reference makes the compare, set and send atomic between the
        // main-thread poller and FFmpeg statistics callbacks.
        synchronized (lastProgress) {
            if (clippedProgress <= lastProgress.get()) {
                return;
            }
            lastProgress.set(clippedProgress);
            sendCompressProgress(progressRequestId, uri, dstPath, clippedProgress);
        }
    }

    /**
     * Emits the progress event with the request id, source uri, output path and clipped progress.
     * A missing request id means the caller did not ask for progress.
     */
    private void sendCompressProgress(String progressRequestId, String uri, String outputUri, double progress) {
        if (TextUtils.isEmpty(progressRequestId)) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("requestId", progressRequestId);
        params.putString("uri", uri);
        params.putString("outputUri", outputUri);
        params.putDouble("progress", Math.max(0d, Math.min(1d, progress)));
        eventCallback.emit(COMPRESS_PROGRESS_EVENT, params);
    }

}
