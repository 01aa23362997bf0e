/*
 * Drives RNStrokeModule's stroke sessions on a 1000x800 transparent PNG that holds one opaque
 * disc. A session is created from the image path, and renderStrokePaths is then called on it with
 * a style name, optional length overrides, a request id and an optional SVG output path. The
 * returned layers carry SVG path data in source pixel coordinates, and radii() turns that data
 * into distances from the disc's centre. Request ids order the renders within a session, so an id
 * lower than one already seen comes back stale, and a released session can no longer render.
 */
package com.mellabex.cocoai.modules.opencv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.mellabex.cocoai.AppHarness;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RNStrokeModuleTest extends AppHarness {
  /**
   * These are the style names the module must accept; any other name, such as neon below, is
   * rejected as INVALID_STYLE.
   */
  private static final String[] STYLES = {"fill_freq_sdf", "outline_zero_sdf", "polygon_sdf", "outline_sdf",
      "dashed_sdf", "fill_freq_dual_sdf", "outline_dual_sdf", "paper260811_fill_freq_sdf"};
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private RNStrokeModule stroke;
  /** 1000x800 PNG, transparent but for an opaque disc of radius 150 at (500, 400). */
  private String disc;

  @Before
  public void image() throws Exception {
    stroke = module("RNStrokeModule");
    Bitmap bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
    // Anti-aliasing softens only the edge pixels; the disc spans 350 to 650 across and 250 to 550
    // down.
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLUE);
    new Canvas(bitmap).drawCircle(500, 400, 150, paint);
    disc = new File(tmp.getRoot(), "disc.png").getPath();
    try (FileOutputStream out = new FileOutputStream(disc)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  private String session() {
    // Every session here uses the path mode, and only its sessionId is read back.
    return call(p -> stroke.createStrokeSession(disc, "path", p)).get("sessionId");
  }

  private Result render(String session, String style, WritableMap styles, double requestId, String out) {
    return call(p -> stroke.renderStrokePaths(session, style, styles, requestId, out, p));
  }

  /** Every coordinate pair of an SVG path, as distances from the disc's centre. */
  private static List<Double> radii(String path) {
    // The SVG commands M, C, L and Z become spaces, leaving a flat list of numbers; pairing them
    // in order counts curve control points as well as end points, and the loop bound skips a
    // trailing odd number.
    String[] numbers = path.replaceAll("[MCLZ]", " ").trim().split("\\s+");
    List<Double> out = new ArrayList<>();
    for (int i = 0; i + 1 < numbers.length; i += 2) {
      out.add(Math.hypot(Double.parseDouble(numbers[i]) - 500, Double.parseDouble(numbers[i + 1]) - 400));
    }
    return out;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void everyStyleOutlinesTheSubjectInSourceCoordinates() throws Exception {
    Result created = call(p -> stroke.createStrokeSession(disc, "path", p));
    assertEquals(Map.of("width", 1000, "height", 800), created.get("sourceSize"));
    // The working copy is scaled to a long side of 768, so 1000 becomes 768 and 800 * 0.768 =
    // 614.4 becomes 614, while the paths still come back in 1000x800 source coordinates.
    assertEquals(Map.of("width", 768, "height", 614), created.get("workingSize"));
    String session = created.get("sessionId");
    String svg = new File(tmp.getRoot(), "stroke.svg").getPath();
    // The ids rise with each style, so no render in this loop is stale.
    double id = 1;
    for (String style : STYLES) {
      Result r = render(session, style, null, id++, svg);
      assertEquals(false, r.get("stale"));
      List<Map<String, Object>> layers = r.get("layers");
      assertFalse(style, layers.isEmpty());
      for (Map<String, Object> layer : layers) {
        List<Double> radii = radii((String) layer.get("svgPath"));
        assertFalse(style, radii.isEmpty());
        // Around the disc, not further than the widest default (outline_dual's 12% of 800 plus a line).
        for (double radius : radii) assertTrue(style + " " + radius, radius > 150 && radius < 260);
      }
      String written = new String(Files.readAllBytes(new File(svg).toPath()));
      // Splitting on "<path " gives one more piece than there are path elements, so the file must
      // hold exactly one element per layer.
      assertEquals(style, layers.size(), written.split("<path ").length - 1);
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  public void lengthsInPixelsAndPercentPlaceTheLine() {
    String session = session();
    WritableMap styles = Arguments.createMap();
    // Each length is a map of a value and a unit, and px means source pixels.
    styles.putMap("offset", Arguments.makeNativeMap(Map.of("value", 20.0, "unit", "px")));
    styles.putMap("line_width", Arguments.makeNativeMap(Map.of("value", 10.0, "unit", "px")));
    Result r = render(session, "outline_sdf", styles, 1, null);
    Map<String, Object> layer = ((List<Map<String, Object>>) r.get("layers")).get(0);
    assertEquals(10.0, (double) layer.get("lineWidth"), 0.01);
    // The stroke's middle: 150 + 20 + 10 / 2 source pixels from the centre.
    for (double radius : radii((String) layer.get("svgPath"))) assertEquals(175, radius, 3);

    // The same map is reused, so line_width stays at 10 px, and the stroke's middle moves to 150 +
    // 40 + 10 / 2 = 195.
    styles.putMap("offset", Arguments.makeNativeMap(Map.of("value", 5.0, "unit", "%")));
    styles.putDouble("second_width", 2);
    styles.putDouble("spacing", 1);
    layer = ((List<Map<String, Object>>) render(session, "dashed_sdf", styles, 2, null).get("layers")).get(0);
    // 5% of the shorter side (800) is 40; dash and gap are 2% and 1% of it.
    for (double radius : radii((String) layer.get("svgPath"))) assertEquals(195, radius, 3);
    assertEquals(16, (double) layer.get("dashLength"), 0.1);
    assertEquals(8, (double) layer.get("dashGap"), 0.1);
  }

  @Test
  public void staleUnknownReleasedAndMissingRequestsReport() {
    String session = session();
    assertEquals("INVALID_STYLE", render(session, "neon", null, 1, null).code);
    // Id 5 becomes the latest, so id 3 comes back stale with no layers, and id 6, being above 5,
    // renders normally.
    render(session, "outline_sdf", null, 5, null);
    Result stale = render(session, "outline_sdf", null, 3, null);
    assertEquals(true, stale.get("stale"));
    assertTrue(((List<?>) stale.get("layers")).isEmpty());
    assertEquals(false, render(session, "outline_sdf", null, 6, null).get("stale"));

    // After release the id no longer names a session, so rendering fails with an error instead of
    // returning a stale result.
    stroke.releaseStrokeSession(session);
    assertEquals("RENDER_SESSION_FAILED", render(session, "outline_sdf", null, 7, null).code);
    String missing = new File(tmp.getRoot(), "missing.png").getPath();
    assertEquals("CREATE_SESSION_FAILED", call(p -> stroke.createStrokeSession(missing, "path", p)).code);
    assertEquals("IMAGE_NOT_FOUND", call(p -> stroke.prepareStickerImage(missing, 5, missing, p)).code);
  }

  @Test
  public void prepareStickerImageCropsToTheSubjectWithPadding() {
    String out = new File(tmp.getRoot(), "sticker.png").getPath();
    Result r = call(p -> stroke.prepareStickerImage(disc, 10, out, p));
    assertEquals(out, r.get("uri"));
    Map<String, Object> frame = r.get("sourceFrame");
    // The disc covers 300 pixels from 350; 10% of that is a 30-pixel border.
    assertEquals(Map.of("x", 320, "y", 220, "w", 360, "h", 360), frame);
    // The crop is 300 + 2 * 30 = 360 pixels square starting at (350 - 30, 250 - 30); the written
    // image's corner lies outside the disc and stays transparent, while (180, 180) is the disc's
    // centre.
    Mat image = Imgcodecs.imread(out, Imgcodecs.IMREAD_UNCHANGED);
    assertEquals(360, image.cols());
    assertEquals(0, image.get(5, 5)[3], 0);
    assertEquals(255, image.get(180, 180)[3], 0);
  }
}
