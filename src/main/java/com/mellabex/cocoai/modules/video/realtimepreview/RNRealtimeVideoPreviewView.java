/*
 * Plays a video with ExoPlayer into a decoder Surface owned by a GL renderer, which draws each
 * frame into a child GLSurfaceView with color adjustment, and reports progress, readiness, seeks,
 * errors and color mode changes to JavaScript as events. Setting a uri rebuilds the whole
 * pipeline: probe the file, evaluate HDR support, build the player, create the GL view, then
 * attach the decode surface once the renderer hands it back on the main thread. A sourceGeneration
 * counter, bumped by every rebuild, release and GL recreation, lets late callbacks from an old
 * renderer see they are stale and do nothing. Window attachment and host resume or pause gate
 * playback, the GL view and the window's HDR color mode. releaseForExport and restoreForPreview
 * free the pipeline and later rebuild it at a saved position.
 */
package com.mellabex.cocoai.modules.video.realtimepreview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.mellabex.cocoai.modules.video.VideoColorAdjustment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public final class RNRealtimeVideoPreviewView extends FrameLayout implements LifecycleEventListener {
  private static final String TAG = "RealtimeVideoPreview";
  /**
   * Progress ticks every 33 ms, about 30 events per second while playing.
   */
  private static final long PROGRESS_INTERVAL_MS = 33;

  private final ThemedReactContext reactContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * The same AtomicReference is handed to each renderer, so setColorAdjustment reaches the current
   * renderer without a rebuild, and the atomic holder makes the swapped value visible across
   * threads.
   */
  private final AtomicReference<VideoColorAdjustment.Parameters> colorParameters =
      new AtomicReference<>(VideoColorAdjustment.Parameters.DEFAULT);

  @Nullable private ExoPlayer player;
  @Nullable private RealtimeVideoRenderer renderer;
  @Nullable private RealtimeVideoGLSurfaceView glSurfaceView;
  /**
   * Handed over by the renderer through onDecodeSurfaceReady; null from each release until the new
   * renderer reports its surface.
   */
  @Nullable private Surface decodeSurface;
  @Nullable private RealtimeVideoHdrCapabilities.SourceInfo sourceInfo;
  /**
   * Null until rebuildSource evaluates the source; later it can be downgraded to SDR by the GL
   * view's fallback callback or by updateActualVideoFormat.
   */
  @Nullable private RealtimeVideoHdrCapabilities.Result colorMode;

  private String uri = "";
  private boolean attached;
  private boolean hostPaused;
  /**
   * Starts paused, so a new source does not play until setPaused(false).
   */
  private boolean paused = true;
  private boolean muted;
  private boolean cover;
  /**
   * Limits topRealtimeVideoReady to once per source, because STATE_READY is entered again after
   * every seek and rebuffer.
   */
  private boolean readyDispatched;
  /**
   * Set when a seek is issued and cleared when the first frame after it arrives, so the seek event
   * waits until a frame is available.
   */
  private boolean pendingSeekEvent;
  /**
   * Set when restoreForPreview runs while detached; onAttachedToWindow consumes it and rebuilds.
   */
  private boolean restoreOnAttach;
  /**
   * Guards the saved color mode: without it a second request would save HDR as the mode to
   * restore.
   */
  private boolean hdrWindowRequested;
  private int previousWindowColorMode = ActivityInfo.COLOR_MODE_DEFAULT;
  /**
   * Each pipeline captures the value current when it was built; callbacks compare it to this field
   * and ignore themselves once it has moved on.
   */
  private int sourceGeneration;
  /**
   * Negative means no pending position; a value of zero or more makes the next rebuildSource seek
   * there.
   */
  private double pendingSeekMs = -1;
  private int sourceWidth;
  private int sourceHeight;
  private int sourceRotation;
  private float sourceFrameRate;

  /**
   * Reschedules itself even while paused or detached-but-not-removed, skipping only the event; the
   * loop is stopped by removeCallbacks on detach and release.
   */
  private final Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      ExoPlayer current = player;
      if (attached && !paused && current != null) {
        WritableMap event = Arguments.createMap();
        // Clamped so JavaScript never sees a negative position.
        event.putDouble("currentMs", Math.max(0, current.getCurrentPosition()));
        dispatchEvent("topRealtimeVideoProgress", event);
      }
      mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
    }
  };

  private final Player.Listener playerListener = new Player.Listener() {
    @Override
    public void onPlaybackStateChanged(int state) {
      if (state == Player.STATE_READY && !readyDispatched) {
        readyDispatched = true;
        dispatchReady();
      } else if (state == Player.STATE_ENDED) {
        dispatchSimpleEvent("topRealtimeVideoEnd");
      }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
      sourceWidth = videoSize.width;
      sourceHeight = videoSize.height;
      // Rotation the decoder did not apply, which the renderer must apply when drawing.
      sourceRotation = videoSize.unappliedRotationDegrees;
      if (renderer != null) {
        renderer.setVideoGeometry(sourceWidth, sourceHeight, sourceRotation);
      }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
      // A selected track can carry a different HDR format than the file probe reported, so the
      // color mode is rechecked here.
      updateActualVideoFormat();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
      dispatchPlayerError(error);
    }
  };

  public RNRealtimeVideoPreviewView(ThemedReactContext context) {
    super(context);
    reactContext = context;
    setBackgroundColor(Color.BLACK);
    context.addLifecycleEventListener(this);
  }

  public void setUri(@Nullable String value) {
    String nextUri = value == null ? "" : value;
    // A null uri is treated as empty. An unchanged uri does not rebuild the player. A new one
    // starts from its beginning, so the old source's stored position is dropped.
    if (TextUtils.equals(uri, nextUri)) return;
    uri = nextUri;
    pendingSeekMs = -1;
    rebuildSource();
  }

  public void setPaused(boolean value) {
    paused = value;
    applyPaused();
  }

  // 非强制跳转：播放器已就绪且已在目标位置时直接回报 seek 完成。
  public void setSeekMs(double value) {
    seekTo(value, false);
  }

  /**
   * Forced variant: always issues a player seek and waits for a new frame, even when already at
   * the target.
   */
  public void seekTo(double value) {
    seekTo(value, true);
  }

  // 释放播放器/GL 资源但 View 不销毁；资源释放事件在 GL 线程的 renderer.release 之后才派发。
  public void releaseForExport() {
    // Bumping the generation first makes any callback from the renderer being torn down a no-op.
    sourceGeneration += 1;
    restoreOnAttach = false;
    releaseHdrWindowMode();
    readyDispatched = false;
    pendingSeekEvent = false;
    releasePlayerAndSurface(() -> dispatchSimpleEvent("topRealtimeVideoResourcesReleased"));
  }

  public void restoreForPreview(double currentMs, boolean nextPaused) {
    // No-op when a player still exists or there is no uri; otherwise the saved position is clamped
    // to zero so the rebuilt player seeks there.
    if (player != null || TextUtils.isEmpty(uri)) return;
    pendingSeekMs = Math.max(0, currentMs);
    paused = nextPaused;
    if (attached) {
      rebuildSource();
    } else {
      restoreOnAttach = true;
    }
  }

  private void seekTo(double value, boolean forceSeek) {
    // Negative targets are ignored. The value is stored even without a player, so a later rebuild
    // starts there.
    if (value < 0) return;
    pendingSeekMs = value;
    ExoPlayer current = player;
    if (current != null) {
      // Rounded to whole milliseconds, e.g. 1234.6 becomes 1235.
      long targetMs = Math.max(0, Math.round(value));
      // When the player is ready and within 1 ms of the target, the seek is reported at once
      // instead of waiting for a new frame.
      if (!forceSeek
          && current.getPlaybackState() == Player.STATE_READY
          && Math.abs(current.getCurrentPosition() - targetMs) <= 1) {
        pendingSeekEvent = false;
        dispatchSimpleEvent("topRealtimeVideoSeek");
        applyPaused();
        return;
      }
      pendingSeekEvent = true;
      current.seekTo(targetMs);
    }
  }

  public void setMuted(boolean value) {
    muted = value;
    if (player != null) player.setVolume(value ? 0f : 1f);
  }

  public void setResizeMode(@Nullable String value) {
    // Any value other than "cover", null included, turns cover off.
    cover = "cover".equals(value);
    if (renderer != null) renderer.setCover(cover);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    layoutGlSurfaceView();
  }

  // 强制 GL 视图占满容器尺寸；尺寸和位置已一致时跳过。
  private void layoutGlSurfaceView() {
    RealtimeVideoGLSurfaceView surface = glSurfaceView;
    int width = getWidth();
    int height = getHeight();
    if (surface == null || width <= 0 || height <= 0) return;
    if (surface.getWidth() == width
        && surface.getHeight() == height
        && surface.getLeft() == 0
        && surface.getTop() == 0) return;
    // Measured with EXACTLY specs and laid out at the origin so the GL view fills this view
    // whatever its own layout params say.
    surface.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    surface.layout(0, 0, width, height);
  }

  public void setColorAdjustment(@Nullable ReadableMap value) {
    colorParameters.set(VideoColorAdjustment.fromReadableMap(value));
    // The GL view renders only when dirty, so a new adjustment would not show until the next video
    // frame without this request.
    if (glSurfaceView != null) glSurfaceView.requestRender();
  }

  public void setIgnoreSilentSwitch(@Nullable String value) {}

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
    // Removing first keeps repeated attaches from running two progress loops.
    mainHandler.removeCallbacks(progressRunnable);
    mainHandler.post(progressRunnable);
    // The GL view resumes only if the host activity is also active; onHostResume covers the other
    // order.
    if (glSurfaceView != null && !hostPaused) glSurfaceView.onResume();
    // A restore requested while detached is carried out now that the view can show it.
    if (restoreOnAttach) {
      restoreOnAttach = false;
      rebuildSource();
    }
    applyHdrWindowMode();
    // Playback state set while detached was not applied to the player, so it is applied here.
    applyPaused();
  }

  @Override
  protected void onDetachedFromWindow() {
    attached = false;
    // Stopping progress and pausing the player keep a detached view silent and idle.
    mainHandler.removeCallbacks(progressRunnable);
    if (player != null) player.pause();
    if (glSurfaceView != null) glSurfaceView.onPause();
    releaseHdrWindowMode();
    super.onDetachedFromWindow();
  }

  @Override
  public void onHostResume() {
    hostPaused = false;
    // Mirrors onAttachedToWindow: the GL view and playback resume only when both conditions hold.
    if (attached && glSurfaceView != null) glSurfaceView.onResume();
    applyHdrWindowMode();
    applyPaused();
  }

  @Override
  public void onHostPause() {
    hostPaused = true;
    if (player != null) player.pause();
    if (glSurfaceView != null) glSurfaceView.onPause();
    releaseHdrWindowMode();
  }

  @Override
  public void onHostDestroy() {
    release();
  }

  public void release() {
    // Full teardown: the generation bump silences pending callbacks, and removing the lifecycle
    // listener stops host events from reaching this view.
    sourceGeneration += 1;
    mainHandler.removeCallbacks(progressRunnable);
    releasePlayerAndSurface();
    releaseHdrWindowMode();
    reactContext.removeLifecycleEventListener(this);
  }

  private void rebuildSource() {
    // Every callback of the pipeline built below captures this generation.
    final int generation = ++sourceGeneration;
    // The window leaves HDR before the old pipeline goes, and is set again only if the new source
    // qualifies.
    releaseHdrWindowMode();
    releasePlayerAndSurface();
    readyDispatched = false;
    pendingSeekEvent = false;
    sourceInfo = null;
    colorMode = null;
    // An empty uri leaves the view with no player and no GL view, showing only the black
    // background.
    if (TextUtils.isEmpty(uri)) return;

    Uri source = buildUri(uri);
    // Probes the file before the player exists so the GL surface can be created in the right HDR
    // mode up front.
    sourceInfo = inspectSource(source);
    colorMode = RealtimeVideoHdrCapabilities.evaluatePreview(reactContext, sourceInfo);
    sourceWidth = sourceInfo.width;
    sourceHeight = sourceInfo.height;
    // Rotation starts at zero; the player reports the real value later through onVideoSizeChanged.
    sourceRotation = 0;
    sourceFrameRate = sourceInfo.frameRate;
    applyHdrWindowMode();

    ExoPlayer exoPlayer = new ExoPlayer.Builder(reactContext)
        .setHandleAudioBecomingNoisy(true)
        .build();
    exoPlayer.addListener(playerListener);
    exoPlayer.setVolume(muted ? 0f : 1f);
    player = exoPlayer;

    // The GL view is built after the player so that a decode surface posted back by the renderer
    // can be attached to it.
    createGlView(generation);
    if (decodeSurface != null) exoPlayer.setVideoSurface(decodeSurface);
    exoPlayer.setMediaItem(new MediaItem.Builder().setUri(source).build());
    exoPlayer.prepare();
    // A position saved by seekTo or restoreForPreview is applied once the media is prepared, and
    // reported through the frame-based seek event.
    if (pendingSeekMs >= 0) {
      pendingSeekEvent = true;
      exoPlayer.seekTo(Math.max(0, Math.round(pendingSeekMs)));
    }
    applyPaused();
    // Reports the initial color mode; dispatchReady sends it again once the player is ready.
    dispatchColorMode();
    applyHdrWindowMode();
  }

  private void createGlView(int generation) {
    // Snapshot taken so the fallback callback reports the HDR type this GL view was created with,
    // even if colorMode changes later.
    final RealtimeVideoHdrCapabilities.Result modeSnapshot = colorMode;
    final boolean hdrRequested = modeSnapshot != null && modeSnapshot.hdr;
    final String hdrType = modeSnapshot == null ? "sdr" : modeSnapshot.hdrType;
    // Called with a reason when the GL view cannot provide HDR output; the work is posted to the
    // main thread, skipped if stale, and downgrades the pipeline to SDR.
    final RealtimeVideoGLSurfaceView nextGlView = new RealtimeVideoGLSurfaceView(reactContext, hdrRequested, hdrType, reason -> mainHandler.post(() -> {
      if (generation != sourceGeneration) return;
      colorMode = new RealtimeVideoHdrCapabilities.Result(false, hdrType, reason);
      // Keeps the source transfer but turns HDR output off in the renderer.
      if (renderer != null) renderer.setColorPipeline(resolveTransfer(sourceInfo), false);
      releaseHdrWindowMode();
      dispatchColorMode();
    }));
    RealtimeVideoRenderer nextRenderer = new RealtimeVideoRenderer(
        new RealtimeVideoRenderer.Listener() {
          @Override
          public void onDecodeSurfaceReady(Surface surface) {
            mainHandler.post(() -> {
              if (generation != sourceGeneration) {
                // A surface from a stale renderer is released here because no player will ever use
                // it.
                surface.release();
                return;
              }
              decodeSurface = surface;
              if (player != null) player.setVideoSurface(surface);
            });
          }

          @Override
          public void requestRender() {
            // Not posted to the main thread; it only checks the generation and asks the GL view to
            // draw.
            if (generation != sourceGeneration) return;
            nextGlView.requestRender();
          }

          @Override
          public void onSourceFrameAvailable() {
            // Ignored unless a seek is waiting, so ordinary frames during playback do not produce
            // seek events.
            if (generation != sourceGeneration || !pendingSeekEvent) return;
            pendingSeekEvent = false;
            // seek 之后第一帧到达时才回报 seek 完成。
            dispatchSimpleEvent("topRealtimeVideoSeek");
            // Reapplies play or pause after the seek, in case it changed while waiting.
            applyPaused();
          }

          @Override
          public void onRendererError(String error) {
            mainHandler.post(() -> {
              if (generation != sourceGeneration) return;
              // Report GL renderer failures through the same error event as playback errors.
              WritableMap event = Arguments.createMap();
              event.putString("code", "GL_RENDERER_ERROR");
              event.putString("codeName", "GL_RENDERER_ERROR");
              event.putString("message", error);
              appendSourceDiagnostics(event);
              dispatchEvent("topRealtimeVideoError", event);
            });
          }
        },
        colorParameters,
        hdrRequested);
    nextGlView.setRenderer(nextRenderer);
    // WHEN_DIRTY draws only on requestRender, which the renderer triggers through its listener.
    nextGlView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    // The new renderer gets the current geometry, color pipeline and resize mode, since it starts
    // without them.
    nextRenderer.setVideoGeometry(sourceWidth, sourceHeight, sourceRotation);
    nextRenderer.setColorPipeline(resolveTransfer(sourceInfo), hdrRequested);
    nextRenderer.setCover(cover);

    renderer = nextRenderer;
    glSurfaceView = nextGlView;
    addView(nextGlView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    layoutGlSurfaceView();
    // A GL view created while detached or host-paused is resumed later by onAttachedToWindow or
    // onHostResume.
    if (attached && !hostPaused) nextGlView.onResume();
  }

  private void releasePlayerAndSurface() {
    releasePlayerAndSurface(null);
  }

  private void releasePlayerAndSurface(@Nullable Runnable afterReleased) {
    // The field is cleared before release so code running during teardown sees no player.
    ExoPlayer oldPlayer = player;
    player = null;
    if (oldPlayer != null) {
      oldPlayer.removeListener(playerListener);
      // The decode surface is detached before the player is released.
      if (decodeSurface != null) oldPlayer.clearVideoSurface(decodeSurface);
      oldPlayer.release();
    }
    decodeSurface = null;

    RealtimeVideoGLSurfaceView oldGlView = glSurfaceView;
    RealtimeVideoRenderer oldRenderer = renderer;
    glSurfaceView = null;
    renderer = null;
    if (oldGlView != null) {
      if (oldRenderer != null) {
        // The renderer is released on the GL thread, where its GL resources live, and the
        // completion callback is posted back to the main thread only after that.
        oldGlView.queueEvent(() -> {
          oldRenderer.release();
          if (afterReleased != null) mainHandler.post(afterReleased);
        });
      } else if (afterReleased != null) {
        mainHandler.post(afterReleased);
      }
      // Pausing the GL view also stops its render thread before the view is removed.
      oldGlView.onPause();
      removeView(oldGlView);
    } else if (afterReleased != null) {
      mainHandler.post(afterReleased);
    }
  }

  /**
   * Rechecks the color mode against the format of the track actually chosen, which can differ from
   * the file probe or be the first real data for network sources.
   */
  private void updateActualVideoFormat() {
    ExoPlayer current = player;
    if (current == null) return;
    Format format = current.getVideoFormat();
    if (format == null) return;

    // Missing color info counts as NO_VALUE, which resolveHdrType maps to sdr unless the mime type
    // is Dolby Vision.
    int transfer = format.colorInfo == null ? Format.NO_VALUE : format.colorInfo.colorTransfer;
    String actualType = resolveHdrType(format.sampleMimeType, transfer);
    // Fields the format leaves unset keep their earlier values instead of being overwritten with
    // zero.
    sourceFrameRate = format.frameRate > 0 ? format.frameRate : sourceFrameRate;
    if (format.width > 0) sourceWidth = format.width;
    if (format.height > 0) sourceHeight = format.height;
    sourceInfo = new RealtimeVideoHdrCapabilities.SourceInfo(
        format.sampleMimeType,
        actualType,
        transfer,
        sourceWidth,
        sourceHeight,
        format.rotationDegrees == Format.NO_VALUE ? 0 : format.rotationDegrees,
        sourceFrameRate);

    RealtimeVideoHdrCapabilities.Result previous = colorMode;
    RealtimeVideoHdrCapabilities.Result actual =
        RealtimeVideoHdrCapabilities.evaluatePreview(reactContext, sourceInfo);
    // HDR is kept only when the surface was created for HDR, the type is unchanged and the device
    // still supports it. For example, probe hlg with HDR, then track pq: sameType is false, the
    // reason becomes track_format_mismatch and an SDR surface is rebuilt.
    boolean sameType = previous != null && TextUtils.equals(previous.hdrType, actualType);
    boolean actualHdr = previous != null && previous.hdr && sameType && actual.hdr;
    if (!actualHdr) {
      if ("sdr".equals(actualType)) {
        actual = new RealtimeVideoHdrCapabilities.Result(
            false, actualType, "source_is_sdr");
      } else if (previous != null && previous.hdr && !sameType) {
        actual = new RealtimeVideoHdrCapabilities.Result(
            false, actualType, "track_format_mismatch");
      } else if (actual.hdr) {
        actual = new RealtimeVideoHdrCapabilities.Result(
            false, actualType, "source_hdr_discovered_after_surface_creation");
      }
    }
    colorMode = actual;
    // The window stays in HDR only while the output is actually HDR.
    if (!actualHdr) releaseHdrWindowMode();
    // A GL view created for HDR output is replaced with an SDR one instead of being reconfigured
    // in place.
    if (previous != null && previous.hdr && !actualHdr) {
      recreateSdrGlSurface();
    }
    // Avoids repeating an unchanged color mode event on every track change.
    if (!sameColorMode(previous, actual)) dispatchColorMode();
    if (renderer != null) {
      renderer.setVideoGeometry(sourceWidth, sourceHeight, sourceRotation);
      // The renderer still gets the source transfer, so it can convert HDR content for SDR output.
      renderer.setColorPipeline(resolveTransfer(sourceInfo), actualHdr);
    }
  }

  /**
   * Tears down only the GL side and keeps the player, which gets the new decode surface through
   * onDecodeSurfaceReady.
   */
  private void recreateSdrGlSurface() {
    if (player != null && decodeSurface != null) {
      player.clearVideoSurface(decodeSurface);
    }
    decodeSurface = null;

    RealtimeVideoGLSurfaceView oldGlView = glSurfaceView;
    RealtimeVideoRenderer oldRenderer = renderer;
    glSurfaceView = null;
    renderer = null;
    if (oldGlView != null) {
      if (oldRenderer != null) oldGlView.queueEvent(oldRenderer::release);
      oldGlView.onPause();
      removeView(oldGlView);
    }

    // The new generation makes callbacks from the replaced renderer stale.
    int generation = ++sourceGeneration;
    createGlView(generation);
  }

  private static boolean sameColorMode(
      @Nullable RealtimeVideoHdrCapabilities.Result left,
      RealtimeVideoHdrCapabilities.Result right) {
    // A null previous mode counts as different, so the first evaluation always dispatches.
    return left != null
        && left.hdr == right.hdr
        && TextUtils.equals(left.hdrType, right.hdrType)
        && TextUtils.equals(left.reason, right.reason);
  }

  private void applyPaused() {
    ExoPlayer current = player;
    // No-op while detached or host-paused; onAttachedToWindow and onHostResume call it again.
    if (current == null || !attached || hostPaused) return;
    current.setPlayWhenReady(!paused);
    if (paused) current.pause(); else current.play();
  }

  private void dispatchReady() {
    ExoPlayer current = player;
    if (current == null) return;
    WritableMap event = Arguments.createMap();
    // getDuration can return a negative unset value before the duration is known, so it is clamped
    // to zero.
    event.putDouble("durationMs", Math.max(0, current.getDuration()));
    event.putInt("width", sourceWidth);
    event.putInt("height", sourceHeight);
    event.putInt("rotation", sourceInfo == null ? 0 : sourceInfo.rotation);
    event.putDouble("frameRate", sourceFrameRate);
    event.putString("hdrType", sourceInfo == null ? "sdr" : sourceInfo.hdrType);
    dispatchEvent("topRealtimeVideoReady", event);
    dispatchColorMode();
  }

  private void dispatchColorMode() {
    if (colorMode == null) return;
    WritableMap event = Arguments.createMap();
    // Any non-HDR mode, including a plain SDR source, is reported as sdr_fallback.
    event.putString("mode", colorMode.hdr ? "hdr" : "sdr_fallback");
    event.putString("hdrType", colorMode.hdrType);
    if (colorMode.reason != null) event.putString("reason", colorMode.reason);
    dispatchEvent("topRealtimeVideoColorModeChange", event);
  }

  private void dispatchPlayerError(PlaybackException error) {
    ExoPlayer player = this.player;
    Format selectedFormat = player == null ? null : player.getVideoFormat();
    String codeName = PlaybackException.getErrorCodeName(error.errorCode);
    String message = error.getMessage() == null ? "Video playback failed" : error.getMessage();
    String diagnosticInfo = buildCauseChain(error);
    MediaCodec.CodecException codecException = findCodecException(error);

    WritableMap event = Arguments.createMap();
    // The numeric code is sent as a string, alongside its readable name from codeName.
    event.putString("code", String.valueOf(error.errorCode));
    event.putString("codeName", codeName);
    event.putString("message", message);
    event.putString("cause", diagnosticInfo);
    event.putInt("playbackState", player == null ? Player.STATE_IDLE : player.getPlaybackState());
    event.putBoolean("playWhenReady", player != null && player.getPlayWhenReady());
    if (selectedFormat != null) {
      event.putString("selectedMimeType", selectedFormat.sampleMimeType);
      event.putString("selectedCodecs", selectedFormat.codecs);
      event.putInt("selectedWidth", selectedFormat.width);
      event.putInt("selectedHeight", selectedFormat.height);
      event.putDouble("selectedFrameRate", selectedFormat.frameRate);
    }
    // Codec details are added only when a MediaCodec.CodecException appears somewhere in the cause
    // chain.
    if (codecException != null) {
      event.putInt("codecErrorCode", codecException.getErrorCode());
      event.putString("diagnosticInfo", codecException.getDiagnosticInfo());
      event.putBoolean("codecRecoverable", codecException.isRecoverable());
      event.putBoolean("codecTransient", codecException.isTransient());
    }
    appendSourceDiagnostics(event);
    dispatchEvent("topRealtimeVideoError", event);
  }

  private void appendSourceDiagnostics(WritableMap event) {
    RealtimeVideoHdrCapabilities.SourceInfo source = sourceInfo;
    if (source != null) {
      event.putString("sourceMimeType", source.mimeType);
      event.putString("sourceHdrType", source.hdrType);
      event.putInt("sourceColorTransfer", source.colorTransfer);
      event.putInt("sourceWidth", source.width);
      event.putInt("sourceHeight", source.height);
      event.putInt("sourceRotation", source.rotation);
      event.putDouble("sourceFrameRate", source.frameRate);
    }
    RealtimeVideoHdrCapabilities.Result mode = colorMode;
    if (mode != null) {
      event.putString("colorMode", mode.hdr ? "hdr" : "sdr_fallback");
      event.putString("colorModeReason", mode.reason);
    }
  }

  @Nullable
  private static MediaCodec.CodecException findCodecException(@Nullable Throwable error) {
    Throwable current = error;
    while (current != null) {
      if (current instanceof MediaCodec.CodecException) {
        return (MediaCodec.CodecException) current;
      }
      current = current.getCause() == current ? null : current.getCause();
    }
    return null;
  }

  /**
   * Joins the chain from outer to inner, e.g. "ExoPlaybackException: boom <- CodecException: bad";
   * empty messages leave only the class name.
   */
  private static String buildCauseChain(Throwable error) {
    StringBuilder result = new StringBuilder();
    Throwable current = error;
    while (current != null) {
      if (result.length() > 0) result.append(" <- ");
      result.append(current.getClass().getSimpleName());
      if (!TextUtils.isEmpty(current.getMessage())) {
        result.append(": ").append(current.getMessage());
      }
      current = current.getCause() == current ? null : current.getCause();
    }
    return result.toString();
  }

  private String describeSourceInfo() {
    RealtimeVideoHdrCapabilities.SourceInfo info = sourceInfo;
    // Yields "unknown" before a source is probed, otherwise a braced summary such as
    // size=1920x1080.
    if (info == null) return "unknown";
    return "{mimeType=" + info.mimeType
        + ", size=" + info.width + "x" + info.height
        + ", frameRate=" + info.frameRate
        + ", rotation=" + info.rotation
        + ", hdrType=" + info.hdrType
        + ", colorTransfer=" + info.colorTransfer + "}";
  }

  private String describeColorMode() {
    RealtimeVideoHdrCapabilities.Result mode = colorMode;
    if (mode == null) return "unknown";
    return "{mode=" + (mode.hdr ? "hdr" : "sdr_fallback")
        + ", hdrType=" + mode.hdrType
        + ", reason=" + mode.reason + "}";
  }

  private void dispatchSimpleEvent(String name) {
    dispatchEvent(name, Arguments.createMap());
  }

  private void dispatchEvent(String name, WritableMap payload) {
    // Events need the React tag; before one is assigned they are dropped.
    if (getId() == NO_ID) return;
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), name, payload);
  }

  private void applyHdrWindowMode() {
    // HDR window mode is requested only while this view is visible in an active host.
    if (!attached || hostPaused) return;
    RealtimeVideoHdrCapabilities.Result mode = colorMode;
    if (mode == null || !mode.hdr || hdrWindowRequested) return;
    Activity activity = reactContext.getCurrentActivity();
    if (activity == null) return;
    Window window = activity.getWindow();
    // The prior mode is saved only on the first request, so releasing restores what the window had
    // before this view.
    previousWindowColorMode = window.getColorMode();
    window.setColorMode(ActivityInfo.COLOR_MODE_HDR);
    hdrWindowRequested = true;
  }

  private void releaseHdrWindowMode() {
    if (!hdrWindowRequested) return;
    Activity activity = reactContext.getCurrentActivity();
    if (activity != null) {
      // If the activity is gone the mode cannot be restored, but the flag is still cleared so the
      // next request saves afresh.
      activity.getWindow().setColorMode(previousWindowColorMode);
    }
    hdrWindowRequested = false;
  }

  private RealtimeVideoHdrCapabilities.SourceInfo inspectSource(Uri source) {
    String scheme = source.getScheme();
    // Network sources are not probed; they get an sdr placeholder and updateActualVideoFormat
    // fills in the real format later.
    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
      return unknownSourceInfo();
    }
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(reactContext, source, null);
      for (int i = 0; i < extractor.getTrackCount(); i += 1) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = format.getString(MediaFormat.KEY_MIME);
        // The first video track decides the source info; audio and other tracks are skipped.
        if (mime != null && mime.startsWith("video/")) {
          return RealtimeVideoHdrCapabilities.SourceInfo.fromMediaFormat(format);
        }
      }
    } catch (IOException | RuntimeException error) {
    } finally {
      extractor.release();
    }
    // Reached when no video track was found or probing threw, giving the sdr placeholder.
    return unknownSourceInfo();
  }

  private static RealtimeVideoHdrCapabilities.SourceInfo unknownSourceInfo() {
    // Empty mime type, sdr, and zero for transfer, size, rotation and frame rate.
    return new RealtimeVideoHdrCapabilities.SourceInfo("", "sdr", 0, 0, 0, 0, 0);
  }

  private static Uri buildUri(String source) {
    if (source.startsWith("file://")) {
      return Uri.fromFile(new File(Uri.decode(source.substring("file://".length()))));
    }
    Uri parsed = Uri.parse(source);
    // A bare path such as "/sdcard/clip.mp4" has no scheme and is treated as a file.
    if (TextUtils.isEmpty(parsed.getScheme())) return Uri.fromFile(new File(source));
    return parsed;
  }

  private static String resolveHdrType(String mime, int transfer) {
    // The Dolby Vision mime type takes priority over any transfer value.
    if (MimeTypes.VIDEO_DOLBY_VISION.equalsIgnoreCase(mime)) return "dolby_vision";
    if (transfer == C.COLOR_TRANSFER_HLG) return "hlg";
    if (transfer == C.COLOR_TRANSFER_ST2084) return "pq";
    return "sdr";
  }

  /**
   * Maps the HDR type to the integer passed to setColorPipeline: sdr and unknown give 0, hlg gives
   * 1, pq and dolby_vision give 2.
   */
  private static int resolveTransfer(@Nullable RealtimeVideoHdrCapabilities.SourceInfo info) {
    if (info == null) return 0;
    if ("hlg".equals(info.hdrType)) return 1;
    if ("pq".equals(info.hdrType) || "dolby_vision".equals(info.hdrType)) return 2;
    return 0;
  }
}
