/*
 * Plays two video sources, a raw one and a result one, in a single React Native view, decoding
 * both in step and drawing them through a GL surface that mixes them at a split ratio. Setters and
 * lifecycle callbacks run on the main thread. A change of URI starts a rebuild: the old decoders
 * are torn down on a dedicated decoder thread, then a new GL view is created, and its renderer
 * hands back two decode surfaces on which the decoder thread opens both decoders. A 4 ms loop on
 * the decoder thread polls the pairer for matched frames and submits one pair at a time to the
 * renderer, waiting for its presented callback before the next. A clock, driven by the result's
 * audio player when the result has audio, sets the target time. Seeks pass through a barrier so
 * that only frames of the latest operation count. Posted tasks carry a pipeline generation and do
 * nothing once a rebuild or release has moved past it; ready, progress, seek, end and error reach
 * JavaScript as events.
 */
package com.mellabex.cocoai.modules.video.comparev2;

import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.PlaybackException;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public final class RNVideoCompareV2View extends FrameLayout implements LifecycleEventListener {
    private static final String LIFECYCLE_TAG = "VideoCompareV2Life";
    private static final String DIAGNOSTIC_TAG = "VideoCompareV2Diag";

    /**
     * About 30 progress events per second while playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 33L;
    private static final long SCHEDULER_INTERVAL_MS = 4L;
    /**
     * The playback clock must move at least 12 ms past the last presented timestamp before a new
     * pair is requested. For example, with the last pair at 1,000,000 us and the clock at
     * 1,010,000 us, the loop waits.
     */
    private static final long MIN_FRAME_ADVANCE_US = 12_000L;
    /**
     * Longest wait for the renderer to report an in-flight pair while the GL view is running; past
     * it the decoder loop throws.
     */
    private static final long SURFACE_PAIR_TIMEOUT_MS = 1_000L;
    /**
     * Tags every scheduled decoder run so that scheduleDecoder can drop the pending one and keep
     * at most one queued.
     */
    private static final Object SCHEDULER_TOKEN = new Object();

    private final ThemedReactContext reactContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread decoderThread = new HandlerThread("VideoCompareV2Decoder", Process.THREAD_PRIORITY_DISPLAY);
    private final Handler decoderHandler;
    private final VideoCompareV2Clock clock = new VideoCompareV2Clock();

    private String rawUri = "";
    private String resultUri = "";
    private boolean paused = true;
    /**
     * Written on the main thread and read on the decoder thread, where it stops the pair timeout
     * from counting while the host is paused.
     */
    private volatile boolean hostPaused;
    private boolean muted;
    private boolean cover;
    private float splitRatio = 0.5f;
    private boolean released;
    private volatile boolean attached;
    /**
     * Coalesces several URI changes in one main-thread pass into a single rebuild.
     */
    private boolean rebuildPending;
    private boolean readyDispatched;
    private boolean audioReady;
    private boolean endDispatched;

    /**
     * Bumped by every rebuild and by release. Posted work compares its captured copy with this
     * value and becomes a no-op once they differ.
     */
    private volatile int pipelineGeneration;
    /**
     * Bumped by every seek, rebuild and release. The renderer's barrier and the seek event use it
     * so that only the newest operation's frames and completion are acted on.
     */
    private volatile long operationGeneration;
    private volatile VideoCompareV2Renderer renderer;
    private VideoCompareV2GLSurfaceView glView;
    private volatile VideoCompareV2AudioPlayer audioPlayer;
    private volatile long durationUs;

    /**
     * Fields from here to inFlightClockUs are read and written on the decoder thread, apart from
     * the diagnostic counters, sourceMetadata and lastPresentedRealtimeNs, which the main thread
     * also resets.
     */
    private VideoCompareV2Decoder rawDecoder;
    private VideoCompareV2Decoder resultDecoder;
    private VideoCompareV2Pairer pairer;
    private boolean decoderInitialized;
    private boolean pairInFlight;
    private RequestedSeek requestedSeek;
    private long decoderOperationGeneration;
    /**
     * Operation generation of a seek whose first frame pair has not yet been presented; -1 means
     * none.
     */
    private long seekAwaitingGeneration = -1L;
    private long targetUs;
    /**
     * Timestamp of the last pair the renderer confirmed for the current operation; -1 means none
     * since the last seek or init.
     */
    private long lastPresentedUs = -1L;
    /**
     * True while the next pair must match targetUs exactly (after init or a seek); it becomes
     * false once a pair is presented and the clock drives the target.
     */
    private boolean strictTarget = true;
    private boolean firstPairPresented;
    private long pairReleasedAtMs;
    /**
     * Minimum spacing between submitted pairs from setMaxPlaybackFps; 0 disables the cap.
     */
    private volatile long minimumPlaybackFrameIntervalNs;
    private long lastPairSubmittedNs;
    private long lastPresentedRealtimeNs;
    private SourceMetadata sourceMetadata;
    private long diagnosticFrameCount;
    private long diagnosticAnomalyCount;
    private long diagnosticMaxWallDeviationUs;
    private boolean inFlightContainsRaw;
    /**
     * Snapshot of the pair now in flight, kept so that handlePairPresented can mark the right
     * sides and the diagnostics can report source timestamps and the clock at release.
     */
    private boolean inFlightContainsResult;
    private long inFlightRawPtsUs;
    private long inFlightResultPtsUs;
    private long inFlightClockUs;

    /**
     * Generation handed from scheduleDecoder to decoderRunnable, since the runnable is a shared
     * instance and cannot capture it.
     */
    private volatile int scheduledDecoderGeneration;

    public RNVideoCompareV2View(ThemedReactContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        setBackgroundColor(Color.BLACK);
        // The decoder thread must be started before its looper is read for decoderHandler.
        decoderThread.start();
        decoderHandler = new Handler(decoderThread.getLooper());
        reactContext.addLifecycleEventListener(this);
        Log.i(LIFECYCLE_TAG, "view created");
    }

    public void setRawUri(String value) {
        // Null is stored as an empty string; a rebuild is requested only when the value actually
        // changes.
        String next = value == null ? "" : value;
        if (!TextUtils.equals(rawUri, next)) {
            rawUri = next;
            Log.i(LIFECYCLE_TAG, "raw uri set, empty=" + TextUtils.isEmpty(next));
            requestRebuild();
        }
    }

    public void setResultUri(String value) {
        String next = value == null ? "" : value;
        if (!TextUtils.equals(resultUri, next)) {
            resultUri = next;
            Log.i(LIFECYCLE_TAG, "result uri set, empty=" + TextUtils.isEmpty(next));
            requestRebuild();
        }
    }

    public void setIgnoreSilentSwitch(String ignoreSilentSwitch) {
    }

    /**
     * Converts a frame-rate cap to a minimum frame interval, rounding up. For example, 30 fps
     * gives ceil(1e9 / 30) = 33,333,334 ns. Zero, negative, NaN or infinite values give 0, which
     * turns the cap off.
     */
    public void setMaxPlaybackFps(double value) {
        minimumPlaybackFrameIntervalNs = Double.isNaN(value)
                || Double.isInfinite(value)
                || value <= 0.0
                ? 0L
                : Math.max(1L, (long) Math.ceil(1_000_000_000.0 / value));
    }

    public void setPaused(boolean value) {
        paused = value;
        applyPlaybackState();
    }

    public void setMuted(boolean value) {
        muted = value;
        VideoCompareV2AudioPlayer player = audioPlayer;
        if (player != null) {
            player.setMuted(value);
        }
    }

    public void setSplitRatio(double value) {
        // Clamped to [0, 1], so 1.4 becomes 1.0 and -0.2 becomes 0.0, and forwarded to the live
        // renderer if there is one.
        splitRatio = (float) Math.max(0.0, Math.min(1.0, value));
        VideoCompareV2Renderer activeRenderer = renderer;
        if (activeRenderer != null) {
            activeRenderer.setSplitRatio(splitRatio);
        }
    }

    public void setResizeMode(String value) {
        // Only the exact string "cover" enables cover mode; null or any other value selects the
        // non-cover mode.
        cover = "cover".equals(value);
        VideoCompareV2Renderer activeRenderer = renderer;
        if (activeRenderer != null) {
            activeRenderer.setCover(cover);
        }
    }

    /**
     * Negative positions and calls after release are ignored. Milliseconds are rounded to
     * microseconds (1500.4 ms becomes 1,500,400 us) and clamped to the duration once it is known.
     * The clock is paused here and restarted only after the seek's first pair is shown.
     */
    public void seekTo(double milliseconds) {
        if (milliseconds < 0 || released) {
            return;
        }
        long requestedUs = Math.max(0L, Math.round(milliseconds * 1_000.0));
        long boundedUs = durationUs > 0L ? Math.min(requestedUs, durationUs) : requestedUs;
        // Each seek gets a fresh operation generation; this lets a later seek supersede one still
        // pending and suppresses the older seek event.
        long nextGeneration = ++operationGeneration;
        int generation = pipelineGeneration;
        endDispatched = false;
        clock.pause();
        decoderHandler.post(() -> requestSeekOnDecoder(generation, new RequestedSeek(nextGeneration, boundedUs)));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutGlView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        Log.i(LIFECYCLE_TAG, "view attached, glReady=" + (glView != null));
        // Remove before posting so that repeated attaches never leave two progress loops running.
        mainHandler.removeCallbacks(progressRunnable);
        mainHandler.post(progressRunnable);
        if (glView != null && !hostPaused) {
            glView.onResume();
        }
        applyPlaybackState();
        // Starts a rebuild when both URIs are set but no GL view exists yet.
        if (glView == null && !TextUtils.isEmpty(rawUri) && !TextUtils.isEmpty(resultUri)) {
            requestRebuild();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching only pauses; decoders and the GL view stay alive so a reattach can continue.
        // Resources are freed only by release.
        attached = false;
        Log.i(LIFECYCLE_TAG, "view detached");
        mainHandler.removeCallbacks(progressRunnable);
        clock.pause();
        if (glView != null) {
            glView.onPause();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onHostResume() {
        hostPaused = false;
        if (attached && glView != null) {
            glView.onResume();
        }
        applyPlaybackState();
    }

    @Override
    public void onHostPause() {
        // Set before pausing the GL view so the decoder thread stops counting the pair timeout
        // while nothing can be drawn.
        hostPaused = true;
        clock.pause();
        if (glView != null) {
            glView.onPause();
        }
    }

    @Override
    public void onHostDestroy() {
        release();
    }

    /**
     * Runs once only. Bumping both generations first turns every already-posted task into a no-op.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        Log.i(LIFECYCLE_TAG, "view release requested");
        pipelineGeneration++;
        operationGeneration++;
        mainHandler.removeCallbacks(rebuildRunnable);
        mainHandler.removeCallbacks(progressRunnable);
        releaseAudioPlayer();
        clock.reset();
        // Decoders are released on the thread that owns them, then the GL view is removed on the
        // main thread. quitSafely ends the decoder thread after messages already due have run.
        decoderHandler.post(() -> {
            releaseDecodersOnThread();
            mainHandler.post(this::releaseGlView);
            decoderThread.quitSafely();
        });
        reactContext.removeLifecycleEventListener(this);
    }

    private final Runnable rebuildRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before rebuilding so that URI changes made during the rebuild can queue
            // another one.
            rebuildPending = false;
            rebuildPipeline();
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (attached && readyDispatched && !paused && !hostPaused) {
                WritableMap event = Arguments.createMap();
                event.putDouble("currentMs", clock.getPositionUs() / 1_000.0);
                dispatchEvent("topVideoCompareV2Progress", event);
            }
            // Reposts itself unconditionally, so the loop keeps ticking while paused and emits
            // only when ready and playing.
            mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private final Runnable decoderRunnable = new Runnable() {
        @Override
        public void run() {
            // Read on the decoder thread when the run fires; it holds the generation of the most
            // recent scheduleDecoder call.
            int generation = scheduledDecoderGeneration;
            try {
                runDecoder(generation);
            } catch (RuntimeException error) {
                handleDecoderFailure(generation, error);
            }
        }
    };

    private void requestRebuild() {
        if (!rebuildPending && !released) {
            rebuildPending = true;
            mainHandler.post(rebuildRunnable);
        }
    }

    /**
     * Runs on the main thread. It resets all per-source state, drops the audio player and resets
     * the clock at once, then hands decoder teardown to the decoder thread before the GL view is
     * replaced.
     */
    private void rebuildPipeline() {
        final int generation = ++pipelineGeneration;
        Log.i(LIFECYCLE_TAG, "rebuild requested, generation=" + generation
                + ", rawEmpty=" + TextUtils.isEmpty(rawUri)
                + ", resultEmpty=" + TextUtils.isEmpty(resultUri));
        operationGeneration++;
        readyDispatched = false;
        endDispatched = false;
        audioReady = false;
        durationUs = 0L;
        sourceMetadata = null;
        diagnosticFrameCount = 0L;
        diagnosticAnomalyCount = 0L;
        diagnosticMaxWallDeviationUs = 0L;
        lastPresentedRealtimeNs = 0L;
        releaseAudioPlayer();
        clock.reset();
        decoderHandler.post(() -> {
            releaseDecodersOnThread();
            // Back on the main thread only after the decoders, which were opened on the renderer's
            // surfaces, have been released; the old GL view and renderer go only then.
            mainHandler.post(() -> {
                // A newer rebuild or a release queued meanwhile makes this one stale.
                if (generation != pipelineGeneration || released) {
                    Log.i(LIFECYCLE_TAG, "rebuild skipped, generation=" + generation
                            + ", current=" + pipelineGeneration
                            + ", released=" + released);
                    return;
                }
                releaseGlView();
                // With either URI empty the view is left without a GL view and shows only its
                // black background.
                if (!TextUtils.isEmpty(rawUri) && !TextUtils.isEmpty(resultUri)) {
                    Log.i(LIFECYCLE_TAG, "creating GL pipeline, generation=" + generation);
                    createGlPipeline(generation);
                }
            });
        });
    }

    /**
     * Builds a fresh GL view and renderer. Every listener callback carries this pipeline's
     * generation, so late callbacks from a replaced renderer are ignored on arrival.
     */
    private void createGlPipeline(int generation) {
        if (generation != pipelineGeneration || released) {
            return;
        }
        Log.i(LIFECYCLE_TAG, "GL pipeline create start, generation=" + generation);
        VideoCompareV2GLSurfaceView nextGlView = new VideoCompareV2GLSurfaceView(reactContext);
        VideoCompareV2Renderer nextRenderer = new VideoCompareV2Renderer(new VideoCompareV2Renderer.Listener() {
            @Override
            public void onDecodeSurfacesReady(Surface raw, Surface result) {
                Log.i(LIFECYCLE_TAG, "decode surfaces ready, generation=" + generation);
                // The renderer supplies the decode surfaces; decoders can only be opened after
                // this callback.
                decoderHandler.post(() -> initializeDecoders(generation, raw, result));
            }

            @Override
            public void onPairPresented(long operationGeneration, long presentationTimeUs) {
                // Presentation is handled on the decoder thread, which owns pairInFlight and the
                // pairing state.
                decoderHandler.post(() -> handlePairPresented(generation, operationGeneration, presentationTimeUs));
            }

            @Override
            public void onRendererError(String message) {
                mainHandler.post(() -> dispatchError(generation, "GL_RENDERER_ERROR", message));
            }
        });
        nextRenderer.setGlView(nextGlView);
        nextGlView.attachRenderer(nextRenderer);
        // Frames are drawn on request rather than continuously.
        nextGlView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        nextRenderer.setSplitRatio(splitRatio);
        nextRenderer.setCover(cover);
        // Starts the barrier under the current operation generation, the same value
        // initializeDecoders copies into decoderOperationGeneration, so the first pair is tied to
        // it.
        nextRenderer.beginBarrier(operationGeneration);
        glView = nextGlView;
        renderer = nextRenderer;
        addView(nextGlView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutGlView();
        Log.i(LIFECYCLE_TAG, "GL view added, attached=" + attached + ", size=" + nextGlView.getWidth() + "x" + nextGlView.getHeight());
        // The GL thread is resumed only when the view is on screen and the host is active;
        // otherwise onAttachedToWindow or onHostResume resumes it later.
        if (attached && !hostPaused) {
            nextGlView.onResume();
        }
    }

    /**
     * Forces the GL view to exactly fill this view at (0,0). Nothing happens while this view has
     * zero size or when the child already matches.
     */
    private void layoutGlView() {
        VideoCompareV2GLSurfaceView view = glView;
        int width = getWidth();
        int height = getHeight();
        // Only re-measure and re-layout the GL view when its bounds actually differ.
        if (view != null && width > 0 && height > 0 && (
                view.getWidth() != width
                        || view.getHeight() != height
                        || view.getLeft() != 0
                        || view.getTop() != 0)) {
            view.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
    }

    /**
     * Runs on the decoder thread once the renderer's surfaces exist. If either open throws, both
     * decoders are released, a DECODER_INIT_ERROR is reported and decoderInitialized stays false,
     * so the loop never runs.
     */
    private void initializeDecoders(int generation, Surface rawSurface, Surface resultSurface) {
        if (generation != pipelineGeneration || released) {
            return;
        }
        Log.i(LIFECYCLE_TAG, "decoder initialize start, generation=" + generation);
        // Captured before releaseDecodersOnThread clears requestedSeek, so that a seek made before
        // the decoders existed survives and is restored below.
        RequestedSeek initialSeek = requestedSeek;
        releaseDecodersOnThread();
        VideoCompareV2Decoder nextRaw = new VideoCompareV2Decoder("raw");
        VideoCompareV2Decoder nextResult = new VideoCompareV2Decoder("result");
        try {
            nextRaw.open(reactContext, rawUri, rawSurface);
            nextResult.open(reactContext, resultUri, resultSurface);
        } catch (Exception error) {
            nextRaw.release();
            nextResult.release();
            postDecoderError(generation, "DECODER_INIT_ERROR", error);
            return;
        }
        rawDecoder = nextRaw;
        resultDecoder = nextResult;
        pairer = new VideoCompareV2Pairer(nextRaw.getFrameRate(), nextResult.getFrameRate());
        decoderInitialized = true;
        Log.i(LIFECYCLE_TAG, "decoder initialize success, generation=" + generation);
        pairInFlight = false;
        firstPairPresented = false;
        strictTarget = true;
        // Matches the barrier begun in createGlPipeline. seekAwaitingGeneration stays -1 here, but
        // firstPairPresented is false, so the barrier still holds until the first pair.
        decoderOperationGeneration = operationGeneration;
        seekAwaitingGeneration = -1L;
        targetUs = 0L;
        lastPresentedUs = -1L;
        SourceMetadata metadata = new SourceMetadata(nextRaw, nextResult);
        // Metadata is read here on the decoder thread and applied on the main thread, which owns
        // the duration, renderer geometry and audio setup.
        mainHandler.post(() -> applySourceMetadata(generation, metadata));
        if (initialSeek != null) {
            requestedSeek = initialSeek;
        }
        if (requestedSeek != null) {
            try {
                applyRequestedSeek(generation);
            } catch (RuntimeException error) {
                handleDecoderFailure(generation, error);
                return;
            }
        }
        scheduleDecoder(generation);
    }

    /**
     * Runs on the main thread and sets the duration from the result source. A result audio track
     * means an audio player will drive the clock; with no audio, playback is allowed as soon as
     * ready fires, using the clock on its own.
     */
    private void applySourceMetadata(int generation, SourceMetadata metadata) {
        if (generation != pipelineGeneration || released) {
            return;
        }
        if (audioPlayer != null) {
            releaseAudioPlayer();
            clock.reset();
        }
        durationUs = metadata.durationUs;
        sourceMetadata = metadata;
        VideoCompareV2Renderer activeRenderer = renderer;
        if (activeRenderer != null) {
            activeRenderer.setVideoGeometry(
                    metadata.rawWidth,
                    metadata.rawHeight,
                    metadata.rawRotation,
                    metadata.resultWidth,
                    metadata.resultHeight,
                    metadata.resultRotation);
        }
        VideoCompareV2GLSurfaceView view = glView;
        if (view != null) {
            // Use the slower of the two frame rates when both are known, otherwise whichever is known.
            float contentFps = metadata.rawFrameRate > 0f && metadata.resultFrameRate > 0f
                    ? Math.min(metadata.rawFrameRate, metadata.resultFrameRate)
                    : Math.max(metadata.rawFrameRate, metadata.resultFrameRate);
            view.setContentFrameRate(contentFps);
        }
        if (metadata.hasResultAudio) {
            createAudioPlayer(generation);
        } else {
            audioReady = true;
            clock.setAudioPlayer(null);
        }
    }

    private void createAudioPlayer(int generation) {
        // Read before the player exists so that a position already set by a seek is carried into
        // the new player.
        long requestedUs = clock.getPositionUs();
        VideoCompareV2AudioPlayer nextPlayer = new VideoCompareV2AudioPlayer(
                reactContext,
                resultUri,
                muted,
                new VideoCompareV2AudioPlayer.Listener() {
                    @Override
                    public void onAudioReady() {
                        if (generation == pipelineGeneration && !released) {
                            audioReady = true;
                            applyPlaybackState();
                        }
                    }

                    @Override
                    public void onAudioEnded() {
                        // Only the audio player's end reports the end of a source with audio;
                        // checkMonotonicEnd covers sources without it.
                        if (generation == pipelineGeneration) {
                            dispatchEnd();
                        }
                    }

                    @Override
                    public void onAudioError(PlaybackException error) {
                        dispatchError(generation, "AUDIO_PLAYER_ERROR",
                                error.getMessage() == null ? "Result audio playback failed" : error.getMessage());
                    }
                });
        audioPlayer = nextPlayer;
        clock.setAudioPlayer(nextPlayer);
        clock.seekTo(requestedUs);
    }

    /**
     * A newer seek overwrites any pending one. It is applied now only if the decoders are ready
     * and no pair is in flight; otherwise handlePairPresented or initializeDecoders applies it
     * later.
     */
    private void requestSeekOnDecoder(int generation, RequestedSeek seek) {
        if (generation != pipelineGeneration) {
            return;
        }
        requestedSeek = seek;
        if (decoderInitialized && !pairInFlight) {
            try {
                applyRequestedSeek(generation);
            } catch (RuntimeException error) {
                handleDecoderFailure(generation, error);
            }
        }
    }

    /**
     * Resets the pairer, seeks both decoders to the same target, and raises the renderer barrier
     * under the seek's generation so pairs from earlier operations no longer count. The clock is
     * moved on the main thread, and only if no rebuild has happened meanwhile.
     */
    private void applyRequestedSeek(int generation) {
        RequestedSeek seek = requestedSeek;
        VideoCompareV2Decoder raw = rawDecoder;
        VideoCompareV2Decoder result = resultDecoder;
        VideoCompareV2Pairer pairingState = pairer;
        if (seek == null || raw == null || result == null || pairingState == null) {
            return;
        }
        requestedSeek = null;
        pairingState.reset(raw, result, true);
        raw.seekTo(seek.targetUs);
        result.seekTo(seek.targetUs);
        decoderOperationGeneration = seek.operationGeneration;
        seekAwaitingGeneration = seek.operationGeneration;
        targetUs = seek.targetUs;
        strictTarget = true;
        lastPresentedUs = -1L;
        lastPresentedRealtimeNs = 0L;
        VideoCompareV2Renderer activeRenderer = renderer;
        if (activeRenderer != null) {
            activeRenderer.beginBarrier(seek.operationGeneration);
        }
        mainHandler.post(() -> {
            if (generation == pipelineGeneration) {
                clock.seekTo(seek.targetUs);
            }
        });
        scheduleDecoder(generation);
    }

    /**
     * A single decoder step, rescheduled every 4 ms. It applies any pending seek, waits out an
     * in-flight pair, picks a target time, respects the frame-rate cap, then submits at most one
     * pair to the renderer.
     */
    private void runDecoder(int generation) {
        if (generation != pipelineGeneration || !decoderInitialized || released) {
            return;
        }
        if (requestedSeek != null && !pairInFlight) {
            applyRequestedSeek(generation);
        }
        if (pairInFlight) {
            // Only one pair may be in flight. If the renderer has not reported it within 1 s of the
            // GL view running, the exception is caught by decoderRunnable and reported as a decoder
            // failure. A paused GL view draws nothing, so the wait starts again until it resumes.
            if (hostPaused || !attached) {
                // While the host is paused or the view is detached the GL view draws nothing, so
                // the timeout start is pushed forward and the wait starts over.
                pairReleasedAtMs = SystemClock.elapsedRealtime();
            } else if (SystemClock.elapsedRealtime() - pairReleasedAtMs >= SURFACE_PAIR_TIMEOUT_MS) {
                throw new IllegalStateException("Timed out waiting for paired SurfaceTexture frames");
            }
            scheduleDecoder(generation);
            return;
        }
        // The barrier holds until the first pair ever, and again until a seek's first pair. While
        // it holds the target stays at the seek or start position and the clock is ignored.
        boolean seekBarrierActive = !firstPairPresented || seekAwaitingGeneration == decoderOperationGeneration;
        if (!seekBarrierActive) {
            if (!clock.isRunning()) {
                scheduleDecoder(generation);
                return;
            }
            // Outside the barrier the target follows the clock, capped at the duration, and only
            // once the clock has moved MIN_FRAME_ADVANCE_US past the last presented pair.
            targetUs = Math.min(durationUs, clock.getPositionUs());
            if (lastPresentedUs >= 0L && targetUs - lastPresentedUs < MIN_FRAME_ADVANCE_US) {
                checkMonotonicEnd();
                scheduleDecoder(generation);
                return;
            }
            strictTarget = false;
        }
        VideoCompareV2Decoder raw = rawDecoder;
        VideoCompareV2Decoder result = resultDecoder;
        VideoCompareV2Pairer pairingState = pairer;
        VideoCompareV2Renderer activeRenderer = renderer;
        if (raw == null || result == null || pairingState == null || activeRenderer == null) {
            return;
        }

        long minimumFrameIntervalNs = minimumPlaybackFrameIntervalNs;
        // Frame-rate cap. For example, with a 33,333,334 ns interval and 20 ms since the last
        // submit, no pair is polled this step. The cap never applies during a seek barrier.
        if (!seekBarrierActive
                && minimumFrameIntervalNs > 0L
                && lastPairSubmittedNs > 0L
                && System.nanoTime() - lastPairSubmittedNs < minimumFrameIntervalNs) {
            // Keep preparing candidates while waiting for the next frame slot.
            pairingState.prepareCandidates(targetUs, false, raw, result);
            checkMonotonicEnd();
            scheduleDecoder(generation);
            return;
        }

        VideoCompareV2Pairer.Pair pair = pairingState.poll(targetUs, strictTarget, raw, result);
        if (pair != null) {
            // Once playback is clock-driven, a pair that is not newer than the last presented one
            // is released without rendering.
            if (!strictTarget && lastPresentedUs >= 0L && pair.presentationTimeUs <= lastPresentedUs) {
                raw.releaseOutput(pair.raw, false);
                result.releaseOutput(pair.result, false);
                scheduleDecoder(generation);
                return;
            }
            long clockUs = clock.getPositionUs();
            long nowNs = System.nanoTime();
            // Decoder output is released 1 ms ahead. The renderer's deadline is how far the pair
            // leads the clock, clamped to 1–50 ms. For example, 20,000 us ahead gives 20 ms, a
            // pair behind the clock gives 1 ms, and 80,000 us ahead gives 50 ms.
            long releaseAtNs = nowNs + 1_000_000L;
            long deadlineNs = nowNs + Math.max(1_000_000L, Math.min(50_000L, Math.max(0L, pair.presentationTimeUs - clockUs)) * 1_000L);
            long releaseAtUs = releaseAtNs / 1_000L;
            // Frames kept from the previous pair use the renderer's retained marker instead of a release timestamp.
            long rawFrameMarker = pair.keepsRawFrame
                    ? VideoCompareV2Renderer.retainedFrameMarker()
                    : releaseAtUs;
            long resultFrameMarker = pair.keepsResultFrame
                    ? VideoCompareV2Renderer.retainedFrameMarker()
                    : releaseAtUs;
            // Told to the renderer before the buffers are released, so it knows which generation,
            // timestamp and frames make up the pair it must present together.
            activeRenderer.expectPair(decoderOperationGeneration, pair.presentationTimeUs,
                    rawFrameMarker, resultFrameMarker, deadlineNs);
            lastPairSubmittedNs = nowNs;
            // From here until handlePairPresented, no other pair is submitted and seeks wait.
            pairInFlight = true;
            pairReleasedAtMs = SystemClock.elapsedRealtime();
            inFlightContainsRaw = pair.raw != null;
            inFlightContainsResult = pair.result != null;
            inFlightRawPtsUs = pair.rawPresentationTimeUs;
            inFlightResultPtsUs = pair.resultPresentationTimeUs;
            inFlightClockUs = clockUs;
            raw.releaseOutputAt(pair.raw, releaseAtNs);
            result.releaseOutputAt(pair.result, releaseAtNs);
        } else {
            checkMonotonicEnd();
        }
        scheduleDecoder(generation);
    }

    /**
     * Runs on the decoder thread for each pair the renderer reports. It frees the in-flight slot
     * and applies any pending seek first. A pair from an older operation generation only
     * reschedules the loop. Otherwise it records the timestamp, marks the sides that carried new
     * frames and fires ready or seek events when due.
     */
    private void handlePairPresented(int generation, long operationGen, long presentationTimeUs) {
        if (generation != pipelineGeneration || !decoderInitialized) {
            return;
        }
        pairInFlight = false;
        if (requestedSeek != null) {
            try {
                applyRequestedSeek(generation);
            } catch (RuntimeException error) {
                handleDecoderFailure(generation, error);
            }
            return;
        }
        if (operationGen != decoderOperationGeneration) {
            scheduleDecoder(generation);
            return;
        }
        // Called before lastPresentedUs is updated, so the diagnostic delta is measured from the
        // previous pair.
        diagnosePresentedPair(presentationTimeUs);
        lastPresentedUs = presentationTimeUs;
        strictTarget = false;
        if (inFlightContainsRaw) {
            VideoCompareV2Pairer activePairer = pairer;
            if (activePairer != null) {
                activePairer.markRawFramePresented();
            }
        }
        if (inFlightContainsResult) {
            VideoCompareV2Pairer activePairer = pairer;
            if (activePairer != null) {
                activePairer.markResultFramePresented();
            }
        }
        if (!firstPairPresented) {
            firstPairPresented = true;
            mainHandler.post(() -> dispatchReady(generation));
        }
        // A seek counts as complete only when its own first pair is on screen; dispatchSeek then
        // restarts the clock.
        if (seekAwaitingGeneration == operationGen) {
            seekAwaitingGeneration = -1L;
            mainHandler.post(() -> dispatchSeek(generation, operationGen, presentationTimeUs));
        }
        scheduleDecoder(generation);
    }

    /**
     * End detection for sources without an audio player. It fires when the clock reaches the
     * result duration. dispatchEnd's flag keeps repeated posts from emitting more than once.
     */
    private void checkMonotonicEnd() {
        if (audioPlayer == null && durationUs > 0L && clock.getPositionUs() >= durationUs) {
            mainHandler.post(this::dispatchEnd);
        }
    }

    /**
     * Logs presented pairs that look off against the slower source's frame interval. At 30 fps
     * (33,333 us) a pair is flagged when the timeline steps back or jumps more than 66,666 us, the
     * two sources differ by over 33,333 us, or wall time strays from the timeline step by over
     * 16,666 us.
     */
    private void diagnosePresentedPair(long presentationTimeUs) {
        long nowNs = SystemClock.elapsedRealtimeNanos();
        long timelineDeltaUs = lastPresentedUs >= 0L ? presentationTimeUs - lastPresentedUs : 0L;
        long wallDeltaUs = lastPresentedRealtimeNs > 0L ? (nowNs - lastPresentedRealtimeNs) / 1_000L : 0L;
        // Read once: a rebuild on the main thread may null the field meanwhile.
        SourceMetadata metadata = sourceMetadata;
        long expectedIntervalUs = metadata == null
                ? VideoCompareV2Pairer.DEFAULT_FRAME_US
                : Math.max(frameIntervalUs(metadata.rawFrameRate), frameIntervalUs(metadata.resultFrameRate));
        long sourceGapUs = Math.abs(inFlightRawPtsUs - inFlightResultPtsUs);
        long wallDeviationUs = timelineDeltaUs > 0L && wallDeltaUs > 0L
                ? Math.abs(wallDeltaUs - timelineDeltaUs)
                : 0L;
        boolean anomaly = timelineDeltaUs < 0
                || timelineDeltaUs > expectedIntervalUs * 2L
                || sourceGapUs > expectedIntervalUs
                || wallDeviationUs > Math.max(MIN_FRAME_ADVANCE_US, expectedIntervalUs / 2L);

        diagnosticFrameCount++;
        diagnosticMaxWallDeviationUs = Math.max(diagnosticMaxWallDeviationUs, wallDeviationUs);
        if (anomaly) {
            diagnosticAnomalyCount++;
            Log.w(DIAGNOSTIC_TAG, "frame anomaly, frame=" + diagnosticFrameCount
                    + ", timelineUs=" + presentationTimeUs
                    + ", timelineDeltaUs=" + timelineDeltaUs
                    + ", wallDeltaUs=" + wallDeltaUs
                    + ", wallDeviationUs=" + wallDeviationUs
                    + ", rawPtsUs=" + inFlightRawPtsUs
                    + ", resultPtsUs=" + inFlightResultPtsUs
                    + ", sourceGapUs=" + sourceGapUs
                    + ", clockAtReleaseUs=" + inFlightClockUs);
        }
        // Logs a summary every 120 presented pairs; the peak wall deviation restarts for each
        // window, while the anomaly count keeps growing.
        if (diagnosticFrameCount % 120L == 0L) {
            Log.i(DIAGNOSTIC_TAG, "frame summary, frames=" + diagnosticFrameCount
                    + ", anomalies=" + diagnosticAnomalyCount
                    + ", maxWallDeviationUs=" + diagnosticMaxWallDeviationUs
                    + ", lastTimelineUs=" + presentationTimeUs);
            diagnosticMaxWallDeviationUs = 0L;
        }

        // Zeroed elsewhere on seeks and pauses, so the next wall delta is skipped and never spans
        // a gap.
        lastPresentedRealtimeNs = nowNs;
    }

    /**
     * Frame interval in microseconds, rounded; for example, 24 fps gives 41,667 us. Unknown or
     * invalid rates fall back to the pairer's default.
     */
    private static long frameIntervalUs(float frameRate) {
        if (frameRate <= 0f || Float.isNaN(frameRate) || Float.isInfinite(frameRate)) {
            return VideoCompareV2Pairer.DEFAULT_FRAME_US;
        }
        return Math.max(1L, Math.round(1_000_000.0 / frameRate));
    }

    private void scheduleDecoder(int generation) {
        scheduledDecoderGeneration = generation;
        // Drops any queued run so that at most one decoder step is pending.
        decoderHandler.removeCallbacksAndMessages(SCHEDULER_TOKEN);
        decoderHandler.postAtTime(decoderRunnable, SCHEDULER_TOKEN, SystemClock.uptimeMillis() + SCHEDULER_INTERVAL_MS);
    }

    /**
     * Stale failures are ignored. Otherwise the decoders are released, leaving decoderInitialized
     * false so later scheduled runs return at once, and a DECODER_RUNTIME_ERROR is reported.
     */
    private void handleDecoderFailure(int generation, RuntimeException error) {
        if (generation != pipelineGeneration) {
            return;
        }
        releaseDecodersOnThread();
        postDecoderError(generation, "DECODER_RUNTIME_ERROR", error);
    }

    /**
     * The clock runs only when the view is unreleased, unpaused, attached, in an active host, and
     * both ready and audio-ready; otherwise it pauses and the wall-time reference is cleared.
     */
    private void applyPlaybackState() {
        if (released || paused || !attached || hostPaused || !readyDispatched || !audioReady) {
            clock.pause();
            lastPresentedRealtimeNs = 0L;
        } else {
            clock.start();
        }
    }

    /**
     * Fired once per pipeline after the first pair is presented. durationMs and resultDurationMs
     * both follow the result source, and width and height repeat the result size.
     */
    private void dispatchReady(int generation) {
        if (generation != pipelineGeneration || readyDispatched || released) {
            return;
        }
        readyDispatched = true;
        WritableMap event = Arguments.createMap();
        event.putDouble("durationMs", durationUs / 1_000.0);
        SourceMetadata metadata = sourceMetadata;
        if (metadata != null) {
            event.putDouble("rawDurationMs", metadata.rawDurationUs / 1_000.0);
            event.putDouble("resultDurationMs", metadata.durationUs / 1_000.0);
            event.putInt("width", metadata.resultWidth);
            event.putInt("height", metadata.resultHeight);
            event.putInt("rawWidth", metadata.rawWidth);
            event.putInt("rawHeight", metadata.rawHeight);
            event.putDouble("rawFrameRate", metadata.rawFrameRate);
            event.putInt("resultWidth", metadata.resultWidth);
            event.putInt("resultHeight", metadata.resultHeight);
            event.putDouble("resultFrameRate", metadata.resultFrameRate);
        }
        dispatchEvent("topVideoCompareV2Ready", event);
        applyPlaybackState();
    }

    private void dispatchSeek(int generation, long operationGen, long currentUs) {
        // Dropped if a newer seek or rebuild has bumped operationGeneration, so JavaScript only
        // sees the newest seek completing.
        if (generation != pipelineGeneration || operationGen != operationGeneration || released) {
            return;
        }
        WritableMap event = Arguments.createMap();
        event.putDouble("currentMs", currentUs / 1_000.0);
        event.putDouble("generation", operationGen);
        dispatchEvent("topVideoCompareV2Seek", event);
        applyPlaybackState();
    }

    private void dispatchEnd() {
        // Emitted at most once until a seek or rebuild clears the flag, and never before ready.
        if (endDispatched || !readyDispatched || released) {
            return;
        }
        endDispatched = true;
        clock.pause();
        dispatchEvent("topVideoCompareV2End", Arguments.createMap());
    }

    private void postDecoderError(int generation, String code, Throwable error) {
        // Falls back to the exception's class name when it has no message.
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        mainHandler.post(() -> dispatchError(generation, code, message));
    }

    private void dispatchError(int generation, String code, String message) {
        if (generation != pipelineGeneration || released) {
            return;
        }
        // Any error pauses the clock; decoder and renderer errors both come through here on the
        // main thread.
        clock.pause();
        WritableMap event = Arguments.createMap();
        event.putString("code", code);
        event.putString("message", message);
        dispatchEvent("topVideoCompareV2Error", event);
    }

    private void dispatchEvent(String name, WritableMap event) {
        // No event can be addressed until the view has an id.
        if (getId() == NO_ID) {
            return;
        }
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), name, event);
    }

    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Fields are cleared first so setters stop reaching the old renderer. Its release is queued
     * onto the GL thread before the view is paused and removed.
     */
    private void releaseGlView() {
        VideoCompareV2GLSurfaceView view = glView;
        VideoCompareV2Renderer activeRenderer = renderer;
        glView = null;
        renderer = null;
        if (view != null) {
            if (activeRenderer != null) {
                view.queueEvent(activeRenderer::release);
            }
            view.onPause();
            removeView(view);
        }
    }

    /**
     * Called only on the decoder thread. Clearing the flags first stops the loop and any pending
     * seek. The pairer is reset while both decoders still exist, and only then are the decoders
     * released.
     */
    private void releaseDecodersOnThread() {
        decoderInitialized = false;
        pairInFlight = false;
        requestedSeek = null;
        if (pairer != null && rawDecoder != null && resultDecoder != null) {
            pairer.reset(rawDecoder, resultDecoder, false);
        }
        pairer = null;
        if (rawDecoder != null) {
            rawDecoder.release();
            rawDecoder = null;
        }
        if (resultDecoder != null) {
            resultDecoder.release();
            resultDecoder = null;
        }
    }

    /**
     * Immutable snapshot built on the decoder thread and handed to the main thread, so both
     * threads read the same values.
     */
    private static final class SourceMetadata {
        final long durationUs;
        final long rawDurationUs;
        final int rawWidth;
        final int rawHeight;
        final int rawRotation;
        final float rawFrameRate;
        final int resultWidth;
        final int resultHeight;
        final int resultRotation;
        final float resultFrameRate;
        final boolean hasResultAudio;

        SourceMetadata(VideoCompareV2Decoder raw, VideoCompareV2Decoder result) {
            // The playback duration follows the result stream, which is also the only source checked for audio.
            durationUs = result.getDurationUs();
            rawDurationUs = raw.getDurationUs();
            rawWidth = raw.getWidth();
            rawHeight = raw.getHeight();
            rawRotation = raw.getRotation();
            rawFrameRate = raw.getFrameRate();
            resultWidth = result.getWidth();
            resultHeight = result.getHeight();
            resultRotation = result.getRotation();
            resultFrameRate = result.getFrameRate();
            hasResultAudio = result.hasAudioTrack();
        }
    }

    /**
     * Pairs a seek target with the operation generation it was issued under, so a superseded seek
     * can be recognised.
     */
    private static final class RequestedSeek {
        final long operationGeneration;
        final long targetUs;

        RequestedSeek(long operationGeneration, long targetUs) {
            this.operationGeneration = operationGeneration;
            this.targetUs = targetUs;
        }
    }
}
