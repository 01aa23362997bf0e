/*
 * Tests drive three React Native video views through their view managers and also exercise the
 * playback clock on its own, all on one-second MP4s that ffmpeg writes into a temporary folder.
 * Each view test builds a view with create, changes it with props and command, and ends it with
 * drop, all through the manager looked up by the view's class name. Progress is checked with
 * waitFor, which polls the recorded JS calls while moving Robolectric's clock on. Tests clear
 * jsCalls before a wait whenever an older event of the same name would otherwise match.
 */
package com.mellabex.cocoai.modules.video.comparev2;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.mellabex.cocoai.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three video views, created by their managers as React Native does, on MP4s made with ffmpeg. */
public class VideoViewsTest extends AppHarness {
  /**
   * Each test gets a fresh folder, so reusing a name such as a.mp4 across tests cannot clash.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void realtimePreviewPlaysSeeksChangesVideoIsReleasedForExportAndFreedOnDrop() throws Exception {
    String uri = "file://" + mp4("a.mp4", true);
    FrameLayout view = create("RNRealtimeVideoPreviewView", 21, Map.of("uri", uri, "paused", false, "muted", true));
    // Returns on whichever event comes first; the child count checked next shows that the view
    // built its content.
    waitFor(21, "topRealtimeVideoReady", "topRealtimeVideoError");
    assertEquals(1, view.getChildCount());
    command(21, view, "seekTo", 300.0);
    // Another video starts from its beginning, not at the position sought in the first.
    props(21, view, Map.of("uri", "file://" + mp4("b.mp4", true)));
    // waitFor scans from the oldest call, so this clear keeps the first video's progress events,
    // possibly at or past 300, from matching.
    jsCalls.clear();
    assertTrue((double) waitFor(21, "topRealtimeVideoProgress").get("currentMs") < 300.0);
    // Sent from the GL thread once it has released the renderer, before the GL view goes.
    command(21, view, "releaseForExport", 0);
    waitFor(21, "topRealtimeVideoResourcesReleased");
    drop(21, view);
    assertEquals(0, view.getChildCount());
  }

  @Test
  public void timelinePreviewPlaysItsClipsSeeksAfterEndOrWithNewClipsAndStopsOnDrop() throws Exception {
    String path = mp4("a.mp4", true).getPath();
    Map<String, Object> clip = Map.of("uri", path, "startMs", 0, "durationMs", 800);
    FrameLayout view = create("RNTimelinePreviewView", 22,
        Map.of("clips", Collections.singletonList(clip), "renderWidth", 64, "renderHeight", 48, "paused", false));
    assertEquals(0, waitFor(22, "topTimelineProgress").get("clipIndex"));
    props(22, view, Map.of("seekMs", 200.0));
    jsCalls.clear();
    waitFor(22, "topTimelineSeek");
    // The player's clock is Robolectric's, moved on while waiting: the first progress is at or after 200.
    assertTrue((double) waitFor(22, "topTimelineProgress").get("clipLocalMs") >= 200.0);
    // At the end, with paused still false, a seek back plays on and reports progress.
    waitFor(22, "topTimelineEnd");
    jsCalls.clear();
    props(22, view, Map.of("seekMs", 100.0));
    waitFor(22, "topTimelineProgress");
    // A seek and new clips in one batch: the seek is reported, though the player it reached is replaced.
    jsCalls.clear();
    // Map.of has no fixed iteration order, so a LinkedHashMap makes the seekMs setter run before
    // the clips setter.
    Map<String, Object> batch = new LinkedHashMap<>(Map.of("seekMs", 300.0));
    batch.put("clips", Collections.singletonList(Map.of("uri", path, "startMs", 0, "durationMs", 500)));
    props(22, view, batch);
    waitFor(22, "topTimelineSeek");
    drop(22, view);
    jsCalls.clear();
    // Nothing at all may be sent, for any tag, during 300 ms of player time after the drop.
    advance(300);
    assertTrue("no progress after drop", jsCalls.isEmpty());
  }

  @Test
  public void compareViewPlaysBothSourcesFromReadyThroughSeekInBackgroundToEnd() throws Exception {
    String raw = "file://" + mp4("raw.mp4", false);
    String result = "file://" + mp4("result.mp4", true);
    RNVideoCompareV2View view = (RNVideoCompareV2View) create("RNVideoCompareV2View", 23,
        Map.of("rawUri", raw, "resultUri", result, "paused", false, "splitRatio", 0.3, "resizeMode", "cover"));
    idle(200);
    assertTrue(view.getChildAt(0) instanceof VideoCompareV2GLSurfaceView);
    // The window surface never comes under Robolectric: play the GL thread's part on this one.
    GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view.getChildAt(0), "mRenderer");
    renderer.onSurfaceCreated(null, null);
    // 64 by 48 matches both the layout size and the generated video.
    renderer.onSurfaceChanged(null, 64, 48);
    Map<String, Object> ready = waitFor(23, "topVideoCompareV2Ready", "topVideoCompareV2Error");
    // Expected values follow from the ffmpeg input: duration=1 gives 1000 ms, size=64x48 gives the
    // dimensions, and rate=10 gives 10 frames a second; dimensions are compared as ints, the rest
    // as doubles.
    assertEquals(Arrays.asList(1000.0, 64, 48, 10.0, 10.0), Arrays.asList(ready.get("durationMs"),
        ready.get("rawWidth"), ready.get("resultHeight"), ready.get("rawFrameRate"), ready.get("resultFrameRate")));
    // A seek while the app is in the background waits for its frame until the GL view resumes.
    host.onHostPause(activity);
    command(23, view, "seekTo", 200.0);
    // 75 steps of 20 ms move on 1500 ms, longer than the whole video, while the host is paused.
    for (int i = 0; i < 75; i++) advance(20);
    host.onHostResume(activity);
    assertEquals(200.0, waitFor(23, "topVideoCompareV2Seek", "topVideoCompareV2Error").get("currentMs"));
    waitFor(23, "topVideoCompareV2Progress");
    waitFor(23, "topVideoCompareV2End");
    // The decoder thread is found by name before the drop so that the join can then prove it ends
    // within 5 s of real time.
    Thread decoder = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().equals("VideoCompareV2Decoder") && t.isAlive()).findFirst().get();
    drop(23, view);
    decoder.join(5_000);
    assertFalse(decoder.isAlive());
    assertEquals(0, view.getChildCount());
  }

  @Test
  public void clockFollowsTheWallClockOrTheResultAudioAndHoldsWhilePaused() throws Exception {
    VideoCompareV2Clock clock = new VideoCompareV2Clock();
    // Positions are in microseconds, so 1_000_000 is one second.
    clock.seekTo(1_000_000L);
    clock.start();
    advance(30);
    // After Robolectric's clock moves on by 30 ms, a running clock is at least 30_000 us ahead.
    assertTrue(clock.getPositionUs() >= 1_030_000L);
    clock.pause();
    long paused = clock.getPositionUs();
    advance(20);
    assertEquals(paused, clock.getPositionUs());

    // A copy-on-write list lets listener appends and the test's reads overlap without a
    // ConcurrentModificationException.
    List<String> audio = new java.util.concurrent.CopyOnWriteArrayList<>();
    VideoCompareV2AudioPlayer player = new VideoCompareV2AudioPlayer(
        new ThemedReactContext((ReactApplicationContext) host.getCurrentReactContext(), activity),
        mp4("a.mp4", true).getPath(), true, new VideoCompareV2AudioPlayer.Listener() {
          @Override public void onAudioReady() { audio.add("ready"); }
          @Override public void onAudioEnded() { audio.add("ended"); }
          @Override public void onAudioError(androidx.media3.common.PlaybackException error) { audio.add("error"); }
        });
    clock.setAudioPlayer(player);
    // With an audio player attached, a seek still reads back at once as the sought position.
    clock.seekTo(500_000L);
    assertEquals(500_000L, clock.getPositionUs());
    // Waits up to 200 steps of 10 ms, that is 2 s of player time, for the audio to be ready before
    // starting.
    for (int i = 0; i < 200 && !audio.contains("ready"); i++) advance(10);
    clock.start();
    for (int i = 0; i < 300 && !audio.contains("ended"); i++) advance(10);
    assertEquals(Arrays.asList("ready", "ended"), audio.subList(0, 2));
    // The audio ends at the one-second mark, so the clock is expected to have passed 0.9 s.
    assertTrue(clock.getPositionUs() >= 900_000L);
    player.release();
    clock.reset();
    assertFalse(clock.isRunning());
    assertEquals(0L, clock.getPositionUs());
  }

  /**
   * Generates a 64x48 test pattern at 10 fps for one second, encoded as H.264 yuv420p; with audio
   * it adds a sine tone in AAC and -shortest to cut both streams to the shorter one. ffmpeg must
   * be on the PATH, and a nonzero exit code fails the test.
   */
  private File mp4(String name, boolean audio) throws Exception {
    File out = new File(tmp.getRoot(), name);
    List<String> cmd = new java.util.ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
        "-i", "testsrc=size=64x48:rate=10:duration=1"));
    if (audio) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac", "-shortest"));
    cmd.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", out.getPath()));
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    return out;
  }

  @SuppressWarnings("unchecked")
  private FrameLayout create(String name, int tag, Map<String, Object> props) throws Exception {
    ViewManager<View> manager = host.getViewManager(name);
    View view = manager.createView(new ThemedReactContext((ReactApplicationContext) host.getCurrentReactContext(), activity));
    // The view id is the tag that waitFor later matches against the first argument of each call.
    view.setId(tag);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
    props(tag, view, props);
    view.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 64, 48);
    return (FrameLayout) view;
  }

  /** Applies props through the manager's @ReactProp setters, as React Native does. */
  @SuppressWarnings("unchecked")
  private void props(int tag, View view, Map<String, Object> props) throws Exception {
    ViewManager<View> manager = managerOf(view);
    for (Map.Entry<String, Object> prop : props.entrySet()) {
      // Every public method is checked, so a prop with no matching @ReactProp setter is skipped
      // without error.
      for (java.lang.reflect.Method m : manager.getClass().getMethods()) {
        com.facebook.react.uimanager.annotations.ReactProp annotation =
            m.getAnnotation(com.facebook.react.uimanager.annotations.ReactProp.class);
        if (annotation == null || !annotation.name().equals(prop.getKey())) continue;
        Object value = prop.getValue();
        // Setters take the view first and the value second, hence index 1.
        Class<?> type = m.getParameterTypes()[1];
        // Lists, such as clips with their nested maps, become native arrays; numbers are widened
        // to double only for double setters, and any other value is passed unchanged.
        if (value instanceof List) value = Arguments.makeNativeArray((List<?>) value);
        else if (type == double.class) value = ((Number) value).doubleValue();
        m.invoke(manager, view, value);
      }
    }
    idle(50);
  }

  private void command(int tag, View view, String name, double arg) {
    // The single double argument is wrapped in a ReadableArray, and the command is sent by its
    // string name.
    managerOf(view).receiveCommand(view, name, (ReadableArray) Arguments.makeNativeArray(Collections.singletonList(arg)));
    idle(50);
  }

  private void drop(int tag, View view) {
    // The manager is told of the drop before the view leaves its parent.
    managerOf(view).onDropViewInstance(view);
    ((ViewGroup) view.getParent()).removeView(view);
    idle(200);
  }

  @SuppressWarnings("unchecked")
  private ViewManager<View> managerOf(View view) {
    // The lookup relies on each view class's simple name being the same as its manager's
    // registered name.
    String name = view.getClass().getSimpleName();
    return host.getViewManager(name);
  }

  /** Runs the main looper with Robolectric's clock moved on by ms, so delayed work comes due. */
  private static void advance(long ms) {
    // idleFor runs every main-looper task that falls due within the given time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    idle(5);
  }

  /** Waits for the first of the named events sent for the view's tag, and returns its payload. */
  @SuppressWarnings("unchecked")
  private Map<String, Object> waitFor(int tag, String... names) {
    // The deadline is 20 s of real time, and each pass moves player time on by 20 ms.
    long end = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < end) {
      for (Object[] call : jsCalls) {
        Object[] args = (Object[]) call[2];
        // A matching call carries three arguments: the tag, the event name and the payload.
        if (args.length == 3 && Integer.valueOf(tag).equals(args[0]) && Arrays.asList(names).contains(args[1])) {
          return (Map<String, Object>) Arguments.toJava(args[2]);
        }
      }
      advance(20);
    }
    // On timeout, the message lists every recorded call's arguments to show what arrived instead.
    throw new AssertionError("no " + Arrays.toString(names) + " among "
        + jsCalls.stream().map(c -> Arrays.toString((Object[]) c[2])).collect(Collectors.joining(", ")));
  }
}
