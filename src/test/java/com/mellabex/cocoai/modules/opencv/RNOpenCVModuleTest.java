/*
 * Exercises RNOpenCVModule's image jobs on small images written to a temporary folder before each
 * test: a 200x200 photo with a disc and ring, a matching greyscale mask, a PNG sticker with alpha,
 * and a JPEG tagged as rotated. Each test calls a module method through the harness and either
 * checks the rejection code or reads the written image back with OpenCV and tests chosen pixels.
 * The images are laid out so that the same coordinates fall in the disc, the ring or the
 * background of both the photo and the mask. Because pixel values are known exactly, the tests can
 * check mask arithmetic such as inversion or half-and-half mixing.
 */
package com.mellabex.cocoai.modules.opencv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.mellabex.cocoai.AppHarness;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RNOpenCVModuleTest extends AppHarness {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private RNOpenCVModule cv;
  /** 200x200: a red disc of radius 60 in a half red, half blue ring out to 70, on blue. */
  private String photo;
  /** Greyscale mask of the same disc: 255 inside 60, 128 in the ring, 0 outside. */
  private String mask;
  /** 120x80 PNG, transparent but for an opaque green square at 20..60 and a half-transparent band. */
  private String sticker;
  /** 40x30 JPEG, tagged as rotated by 90 degrees. */
  private String rotated;

  @Before
  public void images() throws Exception {
    cv = module("RNOpenCVModule");
    // OpenCV stores channels as blue, green, red, so Scalar(255, 0, 0) paints the background blue,
    // (128, 0, 128) makes the half blue, half red ring and (0, 0, 255) the red disc; the smaller
    // circle is drawn second so that it covers the ring's centre.
    Mat src = new Mat(200, 200, CvType.CV_8UC3, new Scalar(255, 0, 0));
    Imgproc.circle(src, new Point(100, 100), 70, new Scalar(128, 0, 128), -1);
    Imgproc.circle(src, new Point(100, 100), 60, new Scalar(0, 0, 255), -1);
    photo = path("photo.png");
    Imgcodecs.imwrite(photo, src);
    // The mask is drawn circle for circle like the photo, so mask values and photo colours line up
    // pixel for pixel: at (100, 35), 65 pixels above the centre, both are in the ring.
    Mat grey = Mat.zeros(200, 200, CvType.CV_8UC1);
    Imgproc.circle(grey, new Point(100, 100), 70, new Scalar(128), -1);
    Imgproc.circle(grey, new Point(100, 100), 60, new Scalar(255), -1);
    mask = path("mask.png");
    Imgcodecs.imwrite(mask, grey);

    // The band is drawn with alpha 128, which imageToMask later reports as mask value 128 at (90,
    // 40).
    Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setColor(Color.GREEN);
    canvas.drawRect(20, 20, 60, 60, paint);
    paint.setColor(Color.argb(128, 255, 0, 0));
    canvas.drawRect(80, 10, 100, 70, paint);
    sticker = path("sticker.png");
    try (FileOutputStream out = new FileOutputStream(sticker)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    rotated = path("rotated.jpg");
    try (FileOutputStream out = new FileOutputStream(rotated)) {
      // A new ARGB bitmap is fully transparent, and a JPEG stores no alpha channel, so imageToMask
      // has no alpha to take from this file.
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // The orientation tag is written into the existing JPEG while its stored pixels stay 40x30, so
    // any 30x40 result shows that the module applied the tag.
    ExifInterface exif = new ExifInterface(rotated);
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
  }

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  private static Mat read(Object uri) {
    return Imgcodecs.imread(String.valueOf(uri).replace("file://", ""), Imgcodecs.IMREAD_UNCHANGED);
  }

  /**
   * Mat.get takes the row and then the column, so y goes first; each channel is rounded to an int,
   * giving for example {0, 0, 255, 255} for an opaque red BGRA pixel.
   */
  private static int[] px(Mat image, int x, int y) {
    double[] v = image.get(y, x);
    int[] out = new int[v.length];
    for (int i = 0; i < v.length; i++) out[i] = (int) Math.round(v[i]);
    return out;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void rmbgCutsOutAndEstimatesEdgeColoursWithModelOne() {
    // A boundaryRange of 0 also selects model 0 in the call below, while 200 and 40 both run model
    // 1.
    for (int boundaryRange : new int[] {0, 200, 40}) {
      // Model 0 keeps the colours; model 1 takes the float path (boundary 200) or the chunked one (40).
      Result r = call(p -> cv.rmbg(photo, mask, boundaryRange == 0 ? 0 : 1, boundaryRange, 6, p));
      Map<String, Object> ret = (Map<String, Object>) ((Map<String, Object>) r.get("mainMask")).get("ret");
      // The ring reaches 70 pixels from the centre at 100, so the bounding box runs from 30 to 170
      // inclusive, which is 141 pixels each way.
      assertEquals(Map.of("x", "30", "y", "30", "w", "141", "h", "141"), ret.get("rect"));
      assertEquals(1, ((List<?>) r.get("contourMasks")).size());
      Mat out = read(ret.get("uriWithoutCropped"));
      assertArrayEquals(new int[] {0, 0, 255, 255}, px(out, 100, 100));
      assertEquals(0, px(out, 5, 5)[3]);
      // (100, 35) is 65 pixels above the centre, inside the ring where the mask is 128, so the
      // cut-out keeps it half transparent.
      int[] edge = px(out, 100, 35);
      assertEquals(128, edge[3]);
      // Model 0 copies the ring's mixed colour unchanged; model 1 must move it toward the red of
      // the disc that it borders.
      if (boundaryRange == 0) {
        assertArrayEquals(new int[] {128, 0, 128}, new int[] {edge[0], edge[1], edge[2]});
      } else {
        assertTrue("foreground red recovered: " + edge[2] + ", blue " + edge[0], edge[2] > 200 && edge[0] < 60);
      }
      // uri is the copy cropped to the 141-pixel box; uriWithoutCropped keeps the full frame,
      // which is why (100, 100) above is still the disc's centre.
      assertEquals(141, read(ret.get("uri")).cols());
    }
  }

  @Test
  public void keepBgOnlyMakesTheSubjectTransparent() {
    Mat out = read(call(p -> cv.keepBgOnly(photo, mask, p)).get("uri"));
    // The alpha is the mask inverted: 255 - 255 = 0 on the disc, 255 - 128 = 127 in the ring, and
    // 255 - 0 = 255 on the blue background, where the colour is kept.
    assertEquals(0, px(out, 100, 100)[3]);
    assertEquals(127, px(out, 100, 35)[3]);
    assertArrayEquals(new int[] {255, 0, 0, 255}, px(out, 5, 5));
  }

  @Test
  public void blendImagesAsPngAndJpegTakeTheSecondImagesSize() {
    String png = path("blend.png");
    assertEquals(png, call(p -> cv.blendImages("file://" + photo, sticker, 40, png, "png", p)).value);
    Mat out = read(png);
    // The output takes the sticker's 120x80 size, so the photo is scaled to it: sticker pixel (40,
    // 40) maps to about (67, 100) of the photo, 33 pixels from the centre and inside the red disc.
    assertEquals(120, out.cols());
    // The opaque green square at 40% over the photo's red disc.
    int[] mixed = px(out, 40, 40);
    // A weight of 40 keeps 40% of the green, 0.4 * 255 = 102, and 60% of the red, 0.6 * 255 = 153,
    // with blue near 0.
    assertTrue(mixed[0] < 10 && Math.abs(mixed[1] - 102) < 8 && Math.abs(mixed[2] - 153) < 8);
    String jpg = path("blend.jpg");
    // The second image is now the rotated JPEG, so its tag sets the output to 30 wide by 40 high
    // even at a weight of 150.
    assertEquals(jpg, call(p -> cv.blendImages(photo, rotated, 150, jpg, "jpg", p)).value);
    out = read(jpg);
    assertEquals(30, out.cols());
    assertEquals(40, out.rows());
    // Blue stays under 10 at (15, 20), so the photo's blue background does not show through at a
    // weight of 150.
    assertTrue(px(out, 15, 20)[0] < 10);
  }

  @Test
  public void imageToMaskTakesAlphaOrWhite() {
    Mat alpha = read(call(p -> cv.imageToMask(sticker, p)).value);
    assertEquals(1, alpha.channels());
    // (40, 40) is in the opaque green square, (90, 40) is in the band drawn with alpha 128, and
    // (5, 5) was never painted.
    assertEquals(255, px(alpha, 40, 40)[0]);
    assertEquals(128, px(alpha, 90, 40)[0]);
    assertEquals(0, px(alpha, 5, 5)[0]);
    // The JPEG has no alpha, so the mask is white everywhere; 30 columns shows that the
    // orientation tag was applied.
    Mat white = read(call(p -> cv.imageToMask(rotated, p)).value);
    assertEquals(30, white.cols());
    assertEquals(255, px(white, 3, 3)[0]);
  }

  @Test
  public void resizeAndGetImageSizeFollowTheExifRotation() throws Exception {
    Result size = call(p -> cv.getImageSize(rotated, p));
    // The stored JPEG is 40x30, and the tag turns it by 90 degrees, so the width and height are
    // reported swapped.
    assertEquals(Map.of("width", 30, "height", 40), size.value);
    assertEquals(Map.of("width", 120, "height", 80), call(p -> cv.getImageSize(sticker, p)).value);
    // The loop runs resize once with both flags at 0 and once with both at 1, and each run must
    // give the same size.
    for (int srgb = 0; srgb <= 1; srgb++) {
      int mode = srgb;
      // Sizes are in display orientation: 15 by 19.6, where 19.6 comes out as 20 rows.
      Mat out = read(call(p -> cv.resize(rotated, 15, 19.6, mode, mode, 1, p)).value);
      assertEquals(15, out.cols());
      assertEquals(20, out.rows());
    }
    // A PNG that only BitmapFactory reads (its IEND is cut off): its left half, opaque, comes out on top.
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < 20; x++) for (int y = 0; y < 30; y++) bitmap.setPixel(x, y, Color.RED);
    String cut = path("cut.png");
    try (FileOutputStream out = new FileOutputStream(cut)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    ExifInterface exif = new ExifInterface(cut);
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    // A PNG ends with the 12-byte IEND chunk (length, type and CRC), so cutting off the last 12
    // bytes removes exactly that chunk.
    try (RandomAccessFile file = new RandomAccessFile(cut, "rw")) {
      file.setLength(file.length() - 12);
    }
    // Size, mask and resize all still read the cut file and apply its tag: the 40x30 picture
    // becomes 30x40 with the red left half on top, so row 5 is opaque and row 35 is transparent.
    assertEquals(Map.of("width", 30, "height", 40), call(p -> cv.getImageSize(cut, p)).value);
    Mat mask = read(call(p -> cv.imageToMask(cut, p)).value);
    assertEquals(255, px(mask, 15, 5)[0]);
    assertEquals(0, px(mask, 15, 35)[0]);
    // Resizing to 15x20 halves each side, so the opaque half covers rows 0 to 9, and rows 2 and 17
    // fall on either side of that edge.
    Mat resized = read(call(p -> cv.resize(cut, 15, 20, 0, 0, 0, p)).value);
    assertEquals(255, px(resized, 7, 2)[3]);
    assertEquals(0, px(resized, 7, 17)[3]);

    // A width of 1000.4 gives 1000 columns, a height of 0.2 still gives one row, and the sticker's
    // alpha channel is kept.
    Mat big = read(call(p -> cv.resize(sticker, 1000.4, 0.2, 0, 0, 1, p)).value);
    assertEquals(1000, big.cols());
    assertEquals(1, big.rows());
    assertEquals(4, big.channels());
  }

  @Test
  public void extendMaskPastesIntoABlackCanvasWithinBounds() {
    String out = path("extended.png");
    // The 200x200 mask is pasted as a 100x100 box at (10, 20) on a 150x130 black canvas, so the
    // disc's centre lands at (10 + 50, 20 + 50) = (60, 70).
    assertEquals(out, call(p -> cv.extendMask(mask, 10, 20, 100, 100, 150, 130, out, p)).value);
    Mat extended = read(out);
    assertEquals(150, extended.cols());
    assertEquals(130, extended.rows());
    assertEquals(255, px(extended, 60, 70)[0]);
    assertEquals(0, px(extended, 5, 5)[0]);
    // At x = 60 the box would reach 60 + 100 = 160, which is past the canvas width of 150.
    assertEquals("OUT_OF_BOUNDS", call(p -> cv.extendMask(mask, 60, 20, 100, 100, 150, 130, out, p)).code);
  }

  @Test
  public void autoHighlightKeepsAlpha() {
    String out = path("highlight.png");
    // This method resolves with true rather than with a path, and the written image must keep the
    // sticker's alpha.
    assertEquals(true, call(p -> cv.autoHighlight(sticker, out, 0.8f, 1.2f, 1.1f, p)).value);
    Mat image = read(out);
    assertEquals(4, image.channels());
    assertEquals(255, px(image, 40, 40)[3]);
    assertEquals(0, px(image, 5, 5)[3]);
    // Half the saturation turns the pure green square pale green.
    call(p -> cv.autoHighlight(sticker, out, 1f, 0.5f, 1f, p));
    // Pure green has full value and full saturation, so halving the saturation raises blue and red
    // to about half of 255 while green stays at 255.
    int[] pale = px(read(out), 40, 40);
    assertTrue(Math.abs(pale[0] - 127) < 3 && pale[1] == 255 && Math.abs(pale[2] - 127) < 3);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void detectContoursFindsTheDiscAndItsRing() {
    Result r = call(p -> cv.detectContours(mask, p));
    assertEquals(200, (int) r.get("imageWidth"));
    List<List<Map<String, Double>>> contours = r.get("contours");
    // top starts at the image height, so every contour point can only lower it; the outermost edge
    // is the ring's, 70 pixels above the centre at y = 30.
    double top = 200;
    for (List<Map<String, Double>> contour : contours) {
      for (Map<String, Double> point : contour) top = Math.min(top, point.get("y"));
    }
    assertEquals(30, top, 1);
  }

  @Test
  public void retouchMergeBlendsTheMosaicByTheMask() {
    Mat mosaic = new Mat(100, 100, CvType.CV_8UC3, new Scalar(0, 255, 0));
    String mosaicPath = path("mosaic.png");
    Imgcodecs.imwrite(mosaicPath, mosaic);
    String out = path("retouch.png");
    // The mosaic is a single colour, so its 100x100 size does not change which colour is mixed in.
    assertEquals(out, call(p -> cv.retouchMerge(photo, mosaicPath, mask, out, p)).value);
    Mat merged = read(out);
    // Where the mask is 255 the mosaic replaces the photo, and where it is 0 the photo stays; a
    // value of 128 mixes the two roughly half and half, so green 255 becomes 128 and the ring's
    // 128 in blue and red becomes 63.
    assertArrayEquals(new int[] {0, 255, 0}, px(merged, 100, 100));
    assertArrayEquals(new int[] {63, 128, 63}, px(merged, 100, 35));
    assertArrayEquals(new int[] {255, 0, 0}, px(merged, 5, 5));
  }

  @Test
  public void stampProcessRecoloursVisiblePixelsAndMasksThem() {
    String out = path("stamp.png");
    // An empty mask string means no mask is used; #FF8000 is red 255, green 128, blue 0, which
    // reads back in BGRA order as {0, 128, 255, 255} on visible pixels, while transparent pixels
    // stay at alpha 0.
    assertEquals(out, call(p -> cv.stampProcess(sticker, "", "#FF8000", out, p)).value);
    Mat stamp = read(out);
    assertArrayEquals(new int[] {0, 128, 255, 255}, px(stamp, 40, 40));
    assertEquals(0, px(stamp, 5, 5)[3]);
    // White in the mask (the disc, stretched over the sticker) makes pixels transparent.
    call(p -> cv.stampProcess(sticker, mask, null, out, p));
    // The 200x200 mask is stretched to 120x80: sticker pixel (40, 40) maps near the disc and turns
    // transparent, while (21, 21) maps to about (35, 52), some 80 pixels out where the mask is 0,
    // so it stays green; a null colour leaves the colours unchanged.
    stamp = read(out);
    assertEquals(0, px(stamp, 40, 40)[3]);
    assertArrayEquals(new int[] {0, 255, 0, 255}, px(stamp, 21, 21));
    assertEquals("INVALID_COLOR", call(p -> cv.stampProcess(sticker, "", "#12345", out, p)).code);
    // none.png is never written, so the input image cannot be read.
    assertEquals("INVALID_IMAGE", call(p -> cv.stampProcess(path("none.png"), "", "", out, p)).code);
  }

  @Test
  public void missingInputsReject() {
    // Each method rejects with its own code, and blendImages differs by which input is missing: a
    // missing second image gives PROCESS_ERROR, and a missing first image gives
    // IMAGE_WRITE_FAILED.
    String missing = path("missing.png");
    assertEquals("PROCESS_ERROR", call(p -> cv.rmbg(missing, mask, 1, 200, 6, p)).code);
    assertEquals("IMAGE_NOT_FOUND", call(p -> cv.keepBgOnly(photo, missing, p)).code);
    assertEquals("PROCESS_ERROR", call(p -> cv.blendImages(photo, missing, 40, path("o.jpg"), "jpg", p)).code);
    assertEquals("IMAGE_WRITE_FAILED", call(p -> cv.blendImages(missing, photo, 40, path("o.png"), "png", p)).code);
    assertEquals("IMAGE_NOT_FOUND", call(p -> cv.extendMask(missing, 0, 0, 1, 1, 2, 2, path("e.png"), p)).code);
    assertEquals("image_load_error", call(p -> cv.detectContours(missing, p)).code);
    assertEquals("IMAGE_NOT_FOUND", call(p -> cv.retouchMerge(photo, missing, mask, path("r.png"), p)).code);
    assertEquals("ERROR", call(p -> cv.getImageSize(missing, p)).code);
  }
}
