/*
 * Exercises RNVideoModule's media jobs on real files. Before the class runs, the ffmpeg command
 * line writes a 1 s clip with audio, a 14-frame silent clip, a copy of the first clip tagged with
 * a rotation, and a PNG; each test then gets the module from the harness. Outputs go to the
 * per-test TemporaryFolder and are checked with ffprobe, by decoding the images, or through the
 * events captured on their way to JS. Jobs that need codecs the host lacks are checked only for
 * their argument checks, failure codes and cancellation, including cancellation from another
 * thread and through invalidate. The helpers start ffmpeg and ffprobe as processes, so both must
 * be on the PATH.
 */
package com.mellabex.cocoai.modules.video;

import androidx.core.content.FileProvider;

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
@SuppressWarnings("unchecked")
public class RNVideoModuleTest extends AppHarness {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * 160x120 H.264 at 15 fps, 1 s, key frames every 5 frames, with AAC audio; 14 frames without
   * audio (its last packet is a B-frame); the first with a rotation tag; a 64x48 PNG.
   */
  static File clip;
  static File silentClip;
  static File rotatedClip;
  static File image;

  @BeforeClass
  public static void makeMedia() throws Exception {
    // The media are shared by every test, so they are made once for the class in a directory of
    // their own rather than in the per-test folder.
    File dir = Files.createTempDirectory("rnvideo").toFile();
    clip = new File(dir, "clip.mp4");
    silentClip = new File(dir, "silent.mp4");
    rotatedClip = new File(dir, "rotated.mp4");
    image = new File(dir, "image.png");
    // testsrc gives a moving pattern and sine a tone; -t 1 cuts both to 1 s, and -g 5 places a key
    // frame every 5 frames, which is every third of a second at 15 fps.
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-f", "lavfi", "-i", "sine", "-t", "1",
        "-c:v", "libx264", "-g", "5", "-pix_fmt", "yuv420p", "-c:a", "aac", clip.getPath());
    // -c copy keeps the streams unchanged and only adds the rotation tag.
    ffmpeg("-i", clip.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=90", rotatedClip.getPath());
    // -frames:v 14 makes 14 frames, just under a second at 15 fps, and no audio input is given.
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-frames:v", "14", "-c:v", "libx264",
        "-g", "5", "-pix_fmt", "yuv420p", silentClip.getPath());
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1", image.getPath());
  }

  static void ffmpeg(String... args) throws Exception {
    // -v error limits output to errors and -y overwrites existing files; a nonzero exit fails the
    // test.
    List<String> command = new java.util.ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
    command.addAll(List.of(args));
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  /** ffprobe's codec_name, width, height, r_frame_rate and duration lines of a file. */
  static String probe(File file) throws Exception {
    // default=nw=1 prints bare key=value lines without section wrappers, so tests can look for
    // runs such as codec_name=h264, width=160, height=120 on consecutive lines.
    return ffprobe("-show_entries", "stream=codec_name,width,height,r_frame_rate:format=duration",
        "-of", "default=nw=1", file.getPath());
  }

  static String ffprobe(String... args) throws Exception {
    List<String> command = new java.util.ArrayList<>(List.of("ffprobe", "-v", "error"));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The output is read to the end before waitFor so that a full pipe cannot stall the process;
    // stderr is merged in so that errors show up in the text.
    String text = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    return text;
  }

  static double duration(String probe) {
    // (?s) lets .* cross line breaks, so the number after duration= is taken from the whole probe
    // text.
    return Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
  }

  String out(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  List<Object[]> events(String name) {
    // Each captured JS call holds the event name and its payload at index 2.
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
    // The silent clip has no audio track to extract.
    assertEquals("EXTRACT_AUDIO_FAILED", call(p -> video.extractAudio(silentClip.getPath(), out("none.m4a"), p)).code);
  }

  @Test
  public void createsStillVideoFromImage() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String still = out("still.mp4");
    // JS passes the duration in ms, then the width and height.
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
    // Preview recovery keeps audio when asked.
    String preview = out("preview.mp4");
    Result recovered = call(p -> video.trimLivePhotoVideoForPreviewRecovery(clip.getPath(), 0, 500, preview, true, p));
    assertEquals("ffmpeg", recovered.get("processor"));
    // With keep-audio set to true, the recovered preview still has its AAC track.
    assertTrue(probe(new File(preview)).contains("aac"));
    // Huawei and Honor take the Live path: first video stream only, remuxed, the bare path back.
    ShadowBuild.setManufacturer("HUAWEI");
    String live = out("live.mp4");
    assertEquals(live, call(p -> video.trimLivePhotoVideo(clip.getPath(), 200, 800, live, false, p)).value);
    String probe = probe(new File(live));
    assertTrue(probe, probe.contains("codec_name=h264") && !probe.contains("aac"));
    // The backup name is the hidden output name plus .live-backup.mp4, and the file must be gone
    // once the job ends.
    assertFalse(new File(tmp.getRoot(), ".live.mp4.live-backup.mp4").exists());
  }

  @Test
  public void compressesToSizeWithProgress() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String compressed = out("small.mp4");
    // The target of 120x90 keeps the clip's 4:3 shape at three quarters of its 160x120 size, and
    // the audio is kept.
    assertEquals(compressed, call(p -> video.compressVideoToSize(clip.getPath(), compressed, 120, 90, "job-1", p)).value);
    String probe = probe(new File(compressed));
    assertTrue(probe, probe.contains("codec_name=h264\nwidth=120\nheight=90") && probe.contains("aac"));
    List<Object[]> progress = events("RNVideoModule.compressProgress");
    assertFalse(progress.isEmpty());
    for (Object[] event : progress) {
      // Payloads are read back as maps: every progress event names the job-1 request, and the last
      // one reports 1.0.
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
    // Fitting 160x120 into the 120-wide box scales it to 120x90, which leaves 70 rows of padding
    // to fill 160 rows; the 15 fps clip is capped to 10.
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
    // 600 000 ms at 640x480 keeps ffmpeg busy long enough for the checks below, and the job is
    // started without call() so that it stays pending.
    video.createStillVideoFromImage(image.getPath(), 600_000, 640, 480, still, first);
    // A second job on the same output path is refused while the first is still running.
    assertEquals("STILL_VIDEO_BUSY", call(p -> video.createStillVideoFromImage(image.getPath(), 1000, 64, 48, still, p)).code);
    idle(500);
    // invalidate stops the running job, which must delete its partial output and leave the first
    // promise unsettled.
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
    // A valid adjustment map means that only the URI or the output path can be at fault in the two
    // calls that use it.
    ReadableMap adjust = Arguments.makeNativeMap(Map.of("colorAdjustment", Map.of("contrast", 0.4)));
    assertEquals("INVALID_URI", call(p -> video.extractAudio("", o, p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.extractAudio(c, "", p)).code);
    assertEquals("INVALID_URI", call(p -> video.createStillVideoFromImage("", 1000, 64, 48, o, p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.createStillVideoFromImage(image.getPath(), 1000, 64, 48, "", p)).code);
    assertEquals("INVALID_URI", call(p -> video.trimVideo("", 0, 500, o, p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.trimLivePhotoVideo(c, 0, 500, "", false, p)).code);
    // A range that starts and ends at 500 ms is empty and is rejected.
    assertEquals("INVALID_RANGE", call(p -> video.trimLivePhotoVideoForPreviewRecovery(c, 500, 500, o, false, p)).code);
    assertEquals("INVALID_URI", call(p -> video.compressVideoToSize("", o, 120, 90, "r", p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.compressAICollageVideoPreview(c, "", 120, 90, 10, "r", p)).code);
    assertEquals("INVALID_URI", call(p -> video.getColorAdjustedVideoFirstFrame("", o, adjust, p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.getColorAdjustedVideoFirstFrame(c, "", adjust, p)).code);
  }

  /**
   * The arguments alternate between key and value, and nested Java maps and lists are converted
   * along with the outer map.
   */
  static ReadableMap map(Object... keysAndValues) {
    Map<String, Object> map = new java.util.HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return Arguments.makeNativeMap(map);
  }

  @Test
  public void subtitleExportChecksSpecFailsWithoutCodecsAndCancelsFromAnyThreadOrOnInvalidate() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String output = out("subtitled.mp4");
    List<Object> clips = List.of(Map.of("uri", clip.getPath(), "sourceStartMs", 0, "durationMs", 800));
    Map<String, Object> size = Map.of("width", 160, "height", 120);
    // A spec without clips is invalid, clips with an empty outputPath fail on the output, and a
    // spec with clips, output and renderSize but without the full spec's frameRate and
    // colorAdjustment is still invalid.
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
    // The export is started without call() so that it is still running when another thread cancels
    // it by its output path.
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
    // The idle second gives the export time to settle after the cancel before its code is read.
    idle(1000);
    assertNull(thrown.get());
    assertEquals("cancelled before it could fail", "AI_SUBTITLE_EXPORT_CANCELLED", running.code);
    assertFalse(new File(output).exists());
    Result invalidated = new Result();
    video.exportAIVideoWithSubtitles(spec, "s", invalidated);
    // invalidate cancels an export that is still running, and the promise gets the same code as an
    // explicit cancel.
    video.invalidate();
    idle(200);
    assertEquals("AI_SUBTITLE_EXPORT_CANCELLED", invalidated.code);
  }

  @Test
  public void collageExportChecksSpecFailsWithoutCodecsAndCancelFreesPath() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String output = out("collage.mp4");
    Map<String, Object> page = Map.of("width", 120, "height", 160);
    List<Object> layers = List.of(Map.of("frame", Map.of("x", 10, "y", 10, "width", 100, "height", 140),
        "rotation", 5, "image", Map.of("type", "video", "uri", clip.getPath(), "trim_start_ms", 0,
            "trim_end_ms", 800, "display_width", 100, "display_height", 75)));
    // The collage spec has one slightly rotated video layer, trimmed to 0 to 800 ms, inside a
    // 120x160 page, exported for 1000 ms at 15 fps with a long side of 160.
    ReadableMap spec = map("document", Map.of("page", page, "layers", layers, "mode", "template"),
        "outputPath", output, "durationMs", 1000, "frameRate", 15, "outputLongSide", 160);
    assertEquals("INVALID_SPEC", call(p -> video.exportAICollageVideo(map("outputPath", output), "c", p)).code);
    assertEquals("INVALID_OUTPUT", call(p -> video.exportAICollageVideo(map("document", Map.of(), "outputPath", ""), "c", p)).code);
    // A page width of 0 passes the spec checks but makes the export itself fail.
    Result badPage = call(p -> video.exportAICollageVideo(map("document", Map.of("page", Map.of("width", 0, "height", 160),
        "layers", layers), "outputPath", output), "c", p));
    assertEquals("AI_COLLAGE_EXPORT_FAILED", badPage.code);
    // With slide animation on, a 160x160 renderSize is not 3:4, so the export is refused with this
    // message even though content_scale 1 is positive.
    Result badSlide = call(p -> video.exportAICollageVideo(map("document", Map.of("page", page, "layers", layers),
        "outputPath", output, "renderSize", Map.of("width", 160, "height", 160),
        "slideViewportAnimation", Map.of("enabled", true, "content_scale", 1, "from_x", 0, "to_x", 40)), "c", p));
    assertEquals("AI collage slide export requires a positive content scale and 3:4 render size", badSlide.message);
    Result failed = call(p -> video.exportAICollageVideo(spec, "c", p));
    assertEquals("AI_COLLAGE_EXPORT_FAILED", failed.code);
    // A failed export leaves no file at the output path.
    assertFalse(new File(output).exists());

    // One export per output path until it ends or is cancelled.
    Result running = new Result();
    video.exportAICollageVideo(spec, "c", running);
    // While the first export runs, a second one to the same output path is refused.
    assertEquals("AI_COLLAGE_EXPORT_IN_PROGRESS", call(p -> video.exportAICollageVideo(spec, "c", p)).code);
    Thread js = new Thread(() -> video.cancelAICollageVideoExport(output));
    js.start();
    js.join();
    // After the cancel the path is free again: the new export runs and fails for lack of codecs
    // instead of being refused, and the first export reports that it was cancelled.
    Result again = call(p -> video.exportAICollageVideo(spec, "c", p));
    assertEquals("AI_COLLAGE_EXPORT_FAILED", again.code);
    assertEquals("AI_COLLAGE_EXPORT_CANCELLED", running.code);
    Result invalidated = new Result();
    video.exportAICollageVideo(spec, "c", invalidated);
    video.invalidate();
    idle(200);
    assertEquals("AI_COLLAGE_EXPORT_CANCELLED", invalidated.code);
  }

  // The jobs below read real files through the device stand-ins (MediaExtractor, MediaMuxer,
  // MediaMetadataRetriever) of stubs/host.

  @Test
  public void readsMetadataAsFfprobeSeesIt() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    // 15 frames at 15 fps over 1000 ms.
    Result meta = call(p -> video.getVideoMeta(clip.getPath(), p));
    assertEquals(160, ((Number) meta.get("width")).intValue());
    assertEquals(120, ((Number) meta.get("height")).intValue());
    assertEquals(1000, ((Number) meta.get("durationMs")).intValue());
    assertEquals(15, ((Number) meta.get("frameRate")).intValue());
    assertEquals(15, ((Number) meta.get("frameCount")).intValue());
    assertEquals("video/avc", meta.get("videoCodec"));
    assertEquals(true, meta.get("hasAudio"));
    // The display matrix turns the picture; width and height are reported as displayed.
    int turned = Integer.parseInt(ffprobe("-select_streams", "v", "-show_entries", "stream_side_data=rotation",
        "-of", "csv=p=0", rotatedClip.getPath()).trim());
    // The module reports the rotation in the opposite direction to ffprobe, so a printed -90 would
    // give (360 + 90) % 360 = 90; the displayed width is the stored height of 120.
    Result rotated = call(p -> video.getVideoMeta(rotatedClip.getPath(), p));
    assertEquals((360 - turned) % 360, ((Number) rotated.get("rotation")).intValue());
    assertEquals(120, ((Number) rotated.get("width")).intValue());
    Result basic = call(p -> video.getVideoBasicMeta("file://" + silentClip.getPath(), p));
    assertEquals(false, basic.get("hasAudio"));
    assertEquals(0, ((Number) basic.get("audioTrackCount")).intValue());
  }

  @Test
  public void decodeSupportComesFromTheHostsCodecList() {
    RNVideoModule video = module("RNVideoModule");
    // A 1080p, 30 fps AVC request is matched below against the one registered hardware decoder,
    // which has High profile at level 4.2.
    ReadableMap spec = map("width", 1920, "height", 1080, "fps", 30, "mimeType", "video/avc");
    android.media.MediaCodecInfo.CodecProfileLevel level = new android.media.MediaCodecInfo.CodecProfileLevel();
    level.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
    level.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel42;
    // Robolectric's ShadowMediaCodecList holds the codecs the module can find; only this AVC
    // decoder is added, so an HEVC request finds no decoder.
    org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
        .setName("c2.vendor.avc.decoder").setIsEncoder(false).setIsHardwareAccelerated(true)
        .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(android.media.MediaFormat.createVideoFormat("video/avc", 1920, 1080))
            .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {level})
            .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
            .build())
        .build());
    ReadableMap hevc = map("width", 1920, "height", 1080, "fps", 30, "mimeType", "video/hevc");
    assertEquals("NO_DECODER_FOR_MIME", call(p -> video.isVideoDecodeSupported(hevc, p)).get("reason"));
    Result supported = call(p -> video.isVideoDecodeSupported(spec, p));
    // The whole result serves as the failure message, so its reason shows if hardware is not
    // reported.
    assertEquals(String.valueOf(supported.value), true, supported.get("hardware"));
    assertEquals("c2.vendor.avc.decoder", supported.get("decoderName"));
  }

  @Test
  public void extractsFirstFrames() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    // The rotated clip's frame is reported and written upright: 120 wide, in a JPEG 160 pixels
    // high.
    Result first = call(p -> video.getVideoFirstFrame(rotatedClip.getPath(), out("first.jpg"), p));
    assertEquals(120, ((Number) first.get("width")).intValue());
    assertEquals(160, android.graphics.BitmapFactory.decodeFile(out("first.jpg")).getHeight());
    // With adjustments the frame goes through the GL renderer; with no GPU here the plain frame is
    // written, as the job does when rendering fails.
    ReadableMap adjust = map("colorAdjustment", Map.of("contrast", 0.4, "curve", List.of(List.of(0, 0.1), List.of(1, 0.9))));
    Result adjusted = call(p -> video.getColorAdjustedVideoFirstFrame(clip.getPath(), out("adjusted.jpg"), adjust, p));
    assertEquals(160, ((Number) adjusted.get("width")).intValue());
    assertTrue(new File(out("adjusted.jpg")).length() > 0);
    // An empty adjustment map writes the plain frame at the stored 160x120 size.
    Result plain = call(p -> video.getColorAdjustedVideoFirstFrame(clip.getPath(), out("plain.jpg"), map(), p));
    assertEquals(120, ((Number) plain.get("height")).intValue());
  }

  /** Mean absolute difference of two same-size bitmaps' pixels, 0 to 255. */
  static double difference(android.graphics.Bitmap a, android.graphics.Bitmap b) {
    // The low three bytes of an ARGB int are blue, green and red, and the alpha byte above them is
    // left out; the sum is divided by three times the pixel count, and b must be at least as large
    // as a.
    long sum = 0;
    for (int y = 0; y < a.getHeight(); y++) {
      for (int x = 0; x < a.getWidth(); x++) {
        int p = a.getPixel(x, y);
        int q = b.getPixel(x, y);
        for (int shift = 0; shift < 24; shift += 8) sum += Math.abs((p >> shift & 255) - (q >> shift & 255));
      }
    }
    return sum / (3.0 * a.getWidth() * a.getHeight());
  }

  @Test
  public void extractsFramesOfTheAskedTimes() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    List<Object> times = List.of(0, 600);
    Result frames = call(p -> video.getVideoFrames(clip.getPath(), Arguments.makeNativeArray(times), out("frames"), 80, 60, 0, p));
    List<Map<String, Object>> items = (List<Map<String, Object>>) frames.value;
    File reference = new File(tmp.getRoot(), "ref.png");
    // ffmpeg's own frame at 0.6 s, scaled to the same 80x60, is the reference, and the module's
    // 600 ms frame must be closer to it than its 0 ms frame.
    ffmpeg("-ss", "0.6", "-i", clip.getPath(), "-frames:v", "1", "-vf", "scale=80:60", reference.getPath());
    android.graphics.Bitmap expected = android.graphics.BitmapFactory.decodeFile(reference.getPath());
    android.graphics.Bitmap at600 = android.graphics.BitmapFactory.decodeFile((String) items.get(1).get("uri"));
    android.graphics.Bitmap at0 = android.graphics.BitmapFactory.decodeFile((String) items.get(0).get("uri"));
    assertTrue(difference(at600, expected) < difference(at0, expected));

    Result original = call(p -> video.getVideoOriginalFrames(rotatedClip.getPath(), Arguments.makeNativeArray(times), out("orig"), 80, 60, 0, p));
    // The rotated clip displays as 120x160, so fitted into 80x60 its height becomes 60 and its
    // width 120 * 60 / 160 = 45.
    assertEquals(45, ((Number) ((List<Map<String, Object>>) original.value).get(0).get("width")).intValue());
    // The crop box is given in fractions of the frame: 0.25 of 160 is 40 wide and 0.5 of 120 is 60
    // high, which already fits within 80x60.
    Result cropped = call(p -> video.getVideoOriginalFramesWithCrop(clip.getPath(), Arguments.makeNativeArray(List.of(500)),
        Arguments.makeNativeArray(List.of(List.of(0, 0, 0.25, 0.5))), out("crop"), 80, 60, 0, p));
    Map<String, Object> crop = ((List<Map<String, Object>>) cropped.value).get(0);
    assertEquals(40, ((Number) crop.get("width")).intValue());
    assertEquals(60, ((Number) crop.get("height")).intValue());

    // Timeline strips snap each time to the key frame at or before it (every 5 frames here).
    Result timeline = call(p -> video.getVideoTimelineFrames(clip.getPath(), Arguments.makeNativeArray(List.of(0, 100, 400, 800)),
        out("timeline"), 40, 30, 1, p));
    // Key frames fall about 333 ms apart, so 0 and 100 ms snap to the first, 400 ms to the one at
    // 333 ms, and 800 ms to the one at 667 ms; the first and last images therefore differ, and
    // 160x120 fitted into 40x30 is 30 high.
    List<Map<String, Object>> strip = (List<Map<String, Object>>) timeline.value;
    assertEquals(4, strip.size());
    assertFalse(strip.get(0).get("uri").equals(strip.get(3).get("uri")));
    assertEquals(30, android.graphics.BitmapFactory.decodeFile((String) strip.get(3).get("uri")).getHeight());
  }

  @Test
  public void countsFramesInRange() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    // The expected count is the number of video packets timed from 0.2 s up to but not including
    // 0.5 s; moving both limits down by 1e-4 absorbs rounding in ffprobe's printed times.
    long expected = java.util.Arrays.stream(ffprobe("-select_streams", "v", "-show_entries", "packet=pts_time",
        "-of", "csv=p=0", clip.getPath()).trim().split("\\s+")).mapToDouble(Double::parseDouble)
        .filter(t -> t >= 0.2 - 1e-4 && t < 0.5 - 1e-4).count();
    // The range ends inside a GOP whose B-frames come after a later picture in decode order.
    assertEquals(expected, ((Number) call(p -> video.getVideoFrameCount(clip.getPath(), 200, 500, p)).value).longValue());
    // A provider's uri (its index after the samples) is read through the provider, as a picked video is.
    File shared = new File(activity.getCacheDir(), "clip.mp4");
    // The copy in the cache folder is shared through the app's FileProvider authority, which gives
    // a content URI for the whole clip.
    Files.copy(clip.toPath(), shared.toPath());
    String uri = FileProvider.getUriForFile(activity, "com.mellabex.cocoai.fileprovider", shared).toString();
    // The full 0 to 1000 ms range counts all 15 frames.
    assertEquals(15, ((Number) call(p -> video.getVideoFrameCount(uri, 0, 1000, p)).value).intValue());
  }

  @Test
  public void sdrH264NeedsNoToneMappingNorRemux() {
    RNVideoModule video = module("RNVideoModule");
    assertEquals(false, call(p -> video.needsHdrToneMapping(clip.getPath(), p)).value);
    assertEquals(false, call(p -> video.needsHevcBaseRemux(clip.getPath(), p)).value);
    // JS passes the video, the output path and the request id in that order.
    assertEquals(clip.getPath(), call(p -> video.remuxHevcBaseTrack(clip.getPath(), out("base.mp4"), "r1", p)).value);
    // An SDR H.264 clip resolves with its own path, and no base.mp4 is written, though a progress
    // event is still sent.
    assertFalse(new File(out("base.mp4")).exists());
    assertFalse(events("RNVideoModule.hevcBaseRemuxProgress").isEmpty());
  }

  @Test
  public void concatenatesClipsIntoOnePlayableMp4() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    String joined = out("joined.mp4");
    // The silent 14-frame clip comes first, followed by the 15-frame clip with audio.
    assertEquals(joined, call(p -> video.concatVideos(Arguments.makeNativeArray(List.of(silentClip.getPath(), clip.getPath())), joined, p)).value);
    String probe = probe(new File(joined));
    // Only the first clip decides the tracks: no audio.
    assertTrue(probe, probe.contains("codec_name=h264\nwidth=160\nheight=120") && !probe.contains("aac"));
    // The durations add up: 14 / 15 s plus 1 s is about 1.93 s.
    assertEquals(14 / 15.0 + 1, duration(probe), 0.1);
    // The first clip ends on a B-frame in decode order: the second must still start after its
    // latest picture, not overlap it.
    double[] pts = java.util.Arrays.stream(ffprobe("-select_streams", "v", "-show_entries", "packet=pts_time",
        "-of", "csv=p=0", joined).trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
    // 14 + 15 = 29 video packets, of which the first 14 belong to the first clip.
    assertEquals(29, pts.length);
    double firstEnd = java.util.Arrays.stream(pts, 0, 14).max().getAsDouble();
    assertTrue(java.util.Arrays.toString(pts), pts[14] >= firstEnd);
    List<Object[]> progress = events("RNVideoModule.concatProgress");
    Map<String, Object> last = ((ReadableMap) ((Object[]) progress.get(progress.size() - 1)[2])[1]).toHashMap();
    assertEquals(joined, last.get("outputUri"));
    // The last concat event carries the output URI and a progress of 1.0.
    assertEquals(1.0, ((Number) last.get("progress")).doubleValue(), 0);
  }

  @Test
  public void frameRateUnderTheCapComesBackAsIs() {
    RNVideoModule video = module("RNVideoModule");
    // The clip's 15 fps is under the cap of 30, so the input path comes back unchanged, and a
    // progress event is still sent.
    assertEquals(clip.getPath(), call(p -> video.limitVideoFrameRate(clip.getPath(), out("capped.mp4"), 30, "f1", p)).value);
    assertFalse(events("RNVideoModule.frameRateProgress").isEmpty());
  }

  @Test
  public void capturesAndReleasesMountedPlayerPreview() throws Exception {
    RNVideoModule video = module("RNVideoModule");
    com.facebook.react.bridge.ReactContext react = host.getCurrentReactContext();
    com.brentvatne.exoplayer.ReactExoplayerView player = new com.brentvatne.exoplayer.ReactExoplayerView(
        new com.facebook.react.uimanager.ThemedReactContext((com.facebook.react.bridge.ReactApplicationContext) react, activity));
    player.setSourceUri(clip.getPath());
    ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(player);
    // Registering the player under tag 7 lets captureVideoPreview find it, while tag 8 is never
    // registered and fails below.
    react.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class).registerView(7, player);
    // An exact 160x120 measure and layout give the view a size to snapshot.
    player.measure(android.view.View.MeasureSpec.makeMeasureSpec(160, android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(120, android.view.View.MeasureSpec.EXACTLY));
    player.layout(0, 0, 160, 120);
    String png = (String) call(p -> video.captureVideoPreview(7, p)).value;
    // The snapshot comes back as a URI whose PNG is as wide as the player view.
    assertEquals(player.getWidth(), android.graphics.BitmapFactory.decodeFile(android.net.Uri.parse(png).getPath()).getWidth());
    assertNull(call(p -> video.releaseVideoPreview(7, p)).code);
    assertEquals("VIDEO_PREVIEW_SNAPSHOT_FAILED", call(p -> video.captureVideoPreview(8, p)).code);
  }

  @Test
  public void missingFileOrEmptyUriGiveEachJobsCode() {
    RNVideoModule video = module("RNVideoModule");
    String missing = out("missing.mp4");
    // Each job names its own failure for a missing file, while an empty URI gives INVALID_URI for
    // frame counting and INVALID_ARGUMENT for the HEVC check.
    assertEquals("GET_VIDEO_META_FAILED", call(p -> video.getVideoMeta(missing, p)).code);
    assertEquals("GET_FIRST_FRAME_FAILED", call(p -> video.getVideoFirstFrame(missing, out("x.jpg"), p)).code);
    assertEquals("GET_VIDEO_FRAMES_FAILED", call(p -> video.getVideoFrames(missing, Arguments.makeNativeArray(List.of(0)), out("f"), 80, 60, 0, p)).code);
    assertEquals("CONCAT_VIDEO_FAILED", call(p -> video.concatVideos(Arguments.makeNativeArray(List.of(missing)), out("c.mp4"), p)).code);
    assertEquals("INVALID_URI", call(p -> video.getVideoFrameCount("", 0, 1000, p)).code);
    assertEquals("INVALID_ARGUMENT", call(p -> video.needsHevcBaseRemux("", p)).code);
  }
}
