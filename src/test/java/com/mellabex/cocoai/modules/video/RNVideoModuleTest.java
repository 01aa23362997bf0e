package com.mellabex.cocoai.modules.video;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.mellabex.cocoai.AppHarness;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** RNVideoModule's FFmpeg and export jobs on clips made by ffmpeg for the run. */
public class RNVideoModuleTest extends AppHarness {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /** 160x120 H.264 at 15 fps, 1 s, with AAC audio; the same without audio; a 64x48 PNG. */
  static File clip;
  static File silentClip;
  static File image;

  @BeforeClass
  public static void makeMedia() throws Exception {
    File dir = Files.createTempDirectory("rnvideo").toFile();
    clip = new File(dir, "clip.mp4");
    silentClip = new File(dir, "silent.mp4");
    image = new File(dir, "image.png");
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-f", "lavfi", "-i", "sine", "-t", "1",
        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", clip.getPath());
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-t", "1", "-c:v", "libx264",
        "-pix_fmt", "yuv420p", silentClip.getPath());
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1", image.getPath());
  }

  static void ffmpeg(String... args) throws Exception {
    List<String> command = new java.util.ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
    command.addAll(List.of(args));
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  /** ffprobe's codec_name, width, height, r_frame_rate and duration lines of a file. */
  static String probe(File file) throws Exception {
    Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
        "stream=codec_name,width,height,r_frame_rate:format=duration", "-of", "default=nw=1",
        file.getPath()).redirectErrorStream(true).start();
    String text = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    return text;
  }

  static double duration(String probe) {
    return Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
  }

  String out(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  List<Object[]> events(String name) {
    return jsCalls.stream().filter(c -> name.equals(((Object[]) c[2])[0])).collect(java.util.stream.Collectors.toList());
  }

  @Test
  public void extractsAudioTrack() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String audio = out("audio.m4a");
    assertEquals(audio, call(p -> video.extractAudio(clip.getPath(), audio, p)).value);
    String probe = probe(new File(audio));
    assertTrue(probe, probe.contains("codec_name=aac") && !probe.contains("h264"));
    assertEquals(1.0, duration(probe), 0.1);
    assertEquals("EXTRACT_AUDIO_FAILED", call(p -> video.extractAudio(silentClip.getPath(), out("none.m4a"), p)).code);
  }

  @Test
  public void createsStillVideoFromImage() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String still = out("still.mp4");
    // JS passes duration (ms), width and height in the places named durationInSeconds, fps, scale.
    assertEquals(still, call(p -> video.createStillVideoFromImage(image.getPath(), 1000, 64, 48, still, p)).value);
    String probe = probe(new File(still));
    assertTrue(probe, probe.contains("codec_name=h264\nwidth=64\nheight=48") && !probe.contains("aac"));
    assertEquals(1.0, duration(probe), 0.15);
  }

  @Test
  public void trimsThroughFFmpegWhenTransformerFails() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String trimmed = out("trim.mp4");
    Result result = call(p -> video.trimVideo("file://" + clip.getPath(), 200, 800, trimmed, p));
    assertEquals("ffmpeg", result.get("processor"));
    assertEquals(trimmed, result.get("uri"));
    String probe = probe(new File(trimmed));
    assertTrue(probe, probe.contains("codec_name=h264\nwidth=160\nheight=120") && probe.contains("aac"));
    assertEquals(0.65, duration(probe), 0.15);
  }

  @Test
  public void trimsLivePhotoVideos() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    // Preview recovery keeps audio when asked (the flag JS names isMuteAudio is includeAudio).
    String preview = out("preview.mp4");
    Result recovered = call(p -> video.trimLivePhotoVideoForPreviewRecovery(clip.getPath(), 0, 500, preview, true, p));
    assertEquals("ffmpeg", recovered.get("processor"));
    assertTrue(probe(new File(preview)).contains("aac"));
    // Huawei and Honor take the Live path: first video stream only, remuxed, the bare path back.
    ShadowBuild.setManufacturer("HUAWEI");
    String live = out("live.mp4");
    assertEquals(live, call(p -> video.trimLivePhotoVideo(clip.getPath(), 200, 800, live, false, p)).value);
    String probe = probe(new File(live));
    assertTrue(probe, probe.contains("codec_name=h264") && !probe.contains("aac"));
    assertFalse(new File(tmp.getRoot(), ".live.mp4.live-backup.mp4").exists());
  }

  @Test
  public void compressesToSizeWithProgress() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String compressed = out("small.mp4");
    assertEquals(compressed, call(p -> video.compressVideoToSize(clip.getPath(), compressed, 120, 90, "job-1", p)).value);
    String probe = probe(new File(compressed));
    assertTrue(probe, probe.contains("codec_name=h264\nwidth=120\nheight=90") && probe.contains("aac"));
    List<Object[]> progress = events("RNVideoModule.compressProgress");
    assertFalse(progress.isEmpty());
    for (Object[] event : progress) {
      Map<String, Object> params = ((ReadableMap) ((Object[]) event[2])[1]).toHashMap();
      assertEquals("job-1", params.get("requestId"));
    }
    Object last = ((ReadableMap) ((Object[]) progress.get(progress.size() - 1)[2])[1]).toHashMap().get("progress");
    assertEquals(1.0, ((Number) last).doubleValue(), 0);
  }

  @Test
  public void compressesCollagePreviewIntoBoxAtCappedRate() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String preview = out("collage-preview.mp4");
    assertEquals(preview, call(p -> video.compressAICollageVideoPreview(clip.getPath(), preview, 120, 160, 10, "job-2", p)).value);
    String probe = probe(new File(preview));
    // The 4:3 source is fitted into the portrait box and padded, at no more than 10 fps.
    assertTrue(probe, probe.contains("width=120\nheight=160\nr_frame_rate=10/1"));
    assertFalse(events("RNVideoModule.compressProgress").isEmpty());
  }

  @Test
  public void busyOutputIsRefusedAndInvalidateStopsFFmpeg() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String still = out("long.mp4");
    Result first = new Result();
    video.createStillVideoFromImage(image.getPath(), 600_000, 640, 480, still, first);
    assertEquals("STILL_VIDEO_BUSY", call(p -> video.createStillVideoFromImage(image.getPath(), 1000, 64, 48, still, p)).code);
    idle(500);
    video.invalidate();
    long end = System.currentTimeMillis() + 10_000;
    while (new File(still).exists() && System.currentTimeMillis() < end) idle(50);
    assertFalse("cancelled output removed", new File(still).exists());
    assertFalse(first.settled);
  }

  @Test
  public void emptyUriOrOutputRejectWithEachJobsCode() {
    RNVideoModule video = module("RNVideoModule");
    String o = out("x.mp4");
    String c = clip.getPath();
    ReadableMap adjust = Arguments.makeNativeMap(Map.of("colorAdjustment", Map.of("contrast", 0.4)));
    assertEquals("INVALID_URI", call(p -> video.extractAudio("", o, p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.extractAudio(c, "", p)).code);
    assertEquals("INVALID_URI", call(p -> video.createStillVideoFromImage("", 1000, 64, 48, o, p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.createStillVideoFromImage(image.getPath(), 1000, 64, 48, "", p)).code);
    assertEquals("INVALID_URI", call(p -> video.trimVideo("", 0, 500, o, p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.trimLivePhotoVideo(c, 0, 500, "", false, p)).code);
    assertEquals("INVALID_RANGE", call(p -> video.trimLivePhotoVideoForPreviewRecovery(c, 500, 500, o, false, p)).code);
    assertEquals("INVALID_URI", call(p -> video.compressVideoToSize("", o, 120, 90, "r", p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.compressAICollageVideoPreview(c, "", 120, 90, 10, "r", p)).code);
    assertEquals("INVALID_URI", call(p -> video.getColorAdjustedVideoFirstFrame("", o, adjust, p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.getColorAdjustedVideoFirstFrame(c, "", adjust, p)).code);
  }

  static ReadableMap map(Object... keysAndValues) {
    Map<String, Object> map = new java.util.HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return Arguments.makeNativeMap(map);
  }

  @Test
  public void subtitleExportChecksSpecFailsWithoutCodecsAndCancelsFromAnyThread() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String output = out("subtitled.mp4");
    List<Object> clips = List.of(Map.of("uri", clip.getPath(), "sourceStartMs", 0, "durationMs", 800));
    Map<String, Object> size = Map.of("width", 160, "height", 120);
    assertEquals("INVALID_SPEC", call(p -> video.exportAIVideoWithSubtitles(map("outputPath", output), "s", p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.exportAIVideoWithSubtitles(map("clips", clips, "outputPath", ""), "s", p)).code);
    assertEquals("INVALID_SPEC", call(p -> video.exportAIVideoWithSubtitles(map("clips", clips, "outputPath", output, "renderSize", size), "s", p)).code);
    ReadableMap spec = map("clips", clips, "outputPath", output, "renderSize", size, "frameRate", 15,
        "colorAdjustment", Map.of("brightness", 0.2, "sharpness", 0.5));
    // No MediaCodec here: every encoder retry fails and the export rejects with its own code.
    Result failed = call(p -> video.exportAIVideoWithSubtitles(spec, "s", p));
    assertEquals("AI_SUBTITLE_EXPORT_FAILED", failed.code);
    assertFalse(new File(output).exists());

    // JS calls cancel from its own thread; the Transformer must only be touched on the main thread.
    Result running = new Result();
    video.exportAIVideoWithSubtitles(spec, "s", running);
    AtomicReference<Throwable> thrown = new AtomicReference<>();
    Thread js = new Thread(() -> {
      try {
        video.cancelAIVideoSubtitleExport(output);
      } catch (Throwable e) {
        thrown.set(e);
      }
    });
    js.start();
    js.join();
    idle(1000);
    assertNull(thrown.get());
    assertFalse("cancelled before it could fail", running.settled);
    assertFalse(new File(output).exists());
  }

  @Test
  public void collageExportChecksSpecFailsWithoutCodecsAndCancelFreesPath() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String output = out("collage.mp4");
    Map<String, Object> page = Map.of("width", 120, "height", 160);
    List<Object> layers = List.of(Map.of("frame", Map.of("x", 10, "y", 10, "width", 100, "height", 140),
        "rotation", 5, "image", Map.of("type", "video", "uri", clip.getPath(), "trim_start_ms", 0,
            "trim_end_ms", 800, "display_width", 100, "display_height", 75)));
    ReadableMap spec = map("document", Map.of("page", page, "layers", layers, "mode", "template"),
        "outputPath", output, "durationMs", 1000, "frameRate", 15, "outputLongSide", 160);
    assertEquals("INVALID_SPEC", call(p -> video.exportAICollageVideo(map("outputPath", output), "c", p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.exportAICollageVideo(map("document", Map.of(), "outputPath", ""), "c", p)).code);
    Result badPage = call(p -> video.exportAICollageVideo(map("document", Map.of("page", Map.of("width", 0, "height", 160),
        "layers", layers), "outputPath", output), "c", p));
    assertEquals("AI_COLLAGE_EXPORT_FAILED", badPage.code);
    Result badSlide = call(p -> video.exportAICollageVideo(map("document", Map.of("page", page, "layers", layers),
        "outputPath", output, "renderSize", Map.of("width", 160, "height", 160),
        "slideViewportAnimation", Map.of("enabled", true, "content_scale", 1, "from_x", 0, "to_x", 40)), "c", p));
    assertEquals("AI collage slide export requires a positive content scale and 3:4 render size", badSlide.message);
    Result failed = call(p -> video.exportAICollageVideo(spec, "c", p));
    assertEquals("AI_COLLAGE_EXPORT_FAILED", failed.code);
    assertFalse(new File(output).exists());

    // One export per output path until it ends or is cancelled.
    Result running = new Result();
    video.exportAICollageVideo(spec, "c", running);
    assertEquals("AI_COLLAGE_EXPORT_IN_PROGRESS", call(p -> video.exportAICollageVideo(spec, "c", p)).code);
    Thread js = new Thread(() -> video.cancelAICollageVideoExport(output));
    js.start();
    js.join();
    Result again = call(p -> video.exportAICollageVideo(spec, "c", p));
    assertEquals("AI_COLLAGE_EXPORT_FAILED", again.code);
  }
}
