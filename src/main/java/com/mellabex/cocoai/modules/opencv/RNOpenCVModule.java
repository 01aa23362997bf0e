/*
 * Exposes OpenCV image operations to React Native JavaScript as promise-returning methods. These
 * cover background removal with optional foreground colour estimation, background-only cut-outs,
 * blending, mask conversion and extension, resizing, tone adjustment, contour detection,
 * mask-weighted merging and stamping. Each method reads images from file paths, processes them as
 * OpenCV Mats and writes a result file. It then resolves the promise with a path, a map or a flag,
 * or rejects with an error code. rmbg, keepBgOnly and blendImages are queued on one single-thread
 * executor, while the other methods run on the calling thread. rmbg chains extractMaxRectFromMat,
 * processContoursMask, processContoursPNG and genMaskMap to describe both the whole cut-out and
 * each large region.
 */
package com.mellabex.cocoai.modules.opencv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class RNOpenCVModule extends ReactContextBaseJavaModule {
  /**
   * Static, so it holds the context of the most recently constructed module; generateOutputPath
   * reads the files and cache directories from it.
   */
  private static ReactApplicationContext reactContext;
  /**
   * One worker thread, so jobs submitted by rmbg, keepBgOnly and blendImages run strictly one at a
   * time in submission order.
   */
  private final ExecutorService executorService;

  static {
    // Runs when the class is initialised, before any instance exists; the two native estimator
    // methods resolve against this library, and a missing library makes class loading fail with
    // UnsatisfiedLinkError.
    System.loadLibrary("native-lib");
  }

  /**
   * Each new instance replaces the shared static context and gets its own worker thread.
   */
  public RNOpenCVModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
    this.executorService = Executors.newSingleThreadExecutor();
  }

  @Override
  public String getName() {
    return "RNOpenCVModule";
  }

  @Override
  public void invalidate() {
    // shutdownNow interrupts the running job and discards queued ones without running them; later
    // submit calls are rejected by the executor with RejectedExecutionException.
    executorService.shutdownNow();
    super.invalidate();
  }

  @ReactMethod
  public void rmbg(String path, String maskPath, int model, int boundaryRange, int intensity, Promise promise) {
    // The bridge call returns at once and the result arrives only through the promise; any
    // exception on the worker, such as an OpenCV error, is reported as PROCESS_ERROR.
    this.executorService.submit(() -> {
      try {
        Log.d("rmbg", "ts:" + System.currentTimeMillis());

        // The source comes back upright, in sRGB and as 3-channel BGR, while imread reads the mask
        // as 3-channel BGR with no EXIF rotation, so the mask must already match the upright
        // image.
        Mat src = readImgWithSRGB(path);
        Mat mask = Imgcodecs.imread(maskPath);

        if (mask.empty() || src.empty()) {
          promise.reject("IMAGE_NOT_FOUND", "Could not open or find the images!");
          return;
        }

        // A mask of another size is stretched with bicubic interpolation to the source size so
        // per-pixel steps line up; aspect ratio is not preserved.
        if (mask.size().width != src.size().width || mask.size().height != src.size().height) {
          Imgproc.resize(mask, mask, src.size(), 0, 0, Imgproc.INTER_CUBIC);
        }
        // Extract the first channel of the mask
        Mat maskLayer = new Mat();
        // Channel 0 becomes the alpha: 255 is fully foreground, 0 fully background, values between
        // are soft edges.
        Core.extractChannel(mask, maskLayer, 0);

        Mat dst = null;
        // Model 1: estimate the foreground colours with the native estimator
        if (model == 1) {
          Log.d("rmbg", "start ts:" + System.currentTimeMillis());
          // The estimator choice depends on edge length: maxEdge is twice boundaryRange, capped at
          // 2048, so boundaryRange 300 gives 600 and boundaryRange 1500 gives 2048.
          int maxEdge = Math.min(boundaryRange * 2, 2048);
          Mat resize_img = new Mat();
          Mat resize_mask = new Mat();

          Mat fgImg = new Mat();
          // Images above 1512×1512 pixels are shrunk by one uniform factor. A 4000×3000 photo
          // (12,000,000 px) gets scale sqrt(2,286,144 / 12,000,000) ≈ 0.436, about 1746×1309. The
          // mask is shrunk by the same factor so the two stay aligned.
          double size = (double) src.cols() * src.rows();
          double max_size = 1512 * 1512;
          if (size > max_size) {
            double scale = Math.sqrt(max_size / size);
            Imgproc.resize(src, resize_img, new Size(), scale, scale, Imgproc.INTER_AREA);
            Imgproc.resize(mask, resize_mask, new org.opencv.core.Size(), scale, scale, Imgproc.INTER_AREA);
          } else {
            // Small images are cloned rather than shared because the float branch converts and
            // releases resize_img and resize_mask in place, which must not touch src or mask.
            resize_img = src.clone();
            resize_mask = mask.clone();
          }

          // Both sides must exceed maxEdge for the chunked estimator. For 1746×1309 with maxEdge
          // 2048 the single-pass float estimator is used instead.
          if (resize_img.rows() > maxEdge && resize_img.cols() > maxEdge) {
            // The chunked estimator receives the 8-bit images as read, with 2 and 2 as chunkRows
            // and chunkCols. Unlike the float path below, its result is not rescaled.
            long out_ptr = fbBlurFusionForegroundEstimatorInChunksMCCPP(resize_img.getNativeObjAddr(), resize_mask.getNativeObjAddr(), 2, 2, boundaryRange, intensity);
            fgImg = new Mat(out_ptr);
          } else {
            // The float estimator works on values 0–1, so both inputs are scaled by 1/255 and its
            // output is scaled back by 255 into 8-bit below.
            resize_img.convertTo(resize_img, CvType.CV_32F, 1.0 / 255.0);
            resize_mask.convertTo(resize_mask, CvType.CV_32F, 1.0 / 255.0);
            long out_ptr = fbBlurFusionForegroundEstimator2CPP(resize_img.getNativeObjAddr(), resize_mask.getNativeObjAddr(), boundaryRange, intensity);
            // The converted copies are released right after the native call; the estimate lives in
            // a separate Mat at out_ptr.
            resize_img.release();
            resize_mask.release();

            fgImg = new Mat(out_ptr);
            fgImg.convertTo(fgImg, CvType.CV_8U, 255);
          }
          // The estimate was made at the reduced size, so it is scaled back up to the source size
          // before merging.
          Imgproc.resize(fgImg, fgImg, src.size(), 0, 0, Imgproc.INTER_CUBIC);
          dst = src.clone();
          Mat zeroMask = new Mat();
          // Estimated colours replace source pixels only where the mask is below 255, meaning soft
          // edges and background; fully opaque foreground keeps its original colour.
          Core.compare(maskLayer, new Scalar(255), zeroMask, Core.CMP_LT);
          fgImg.copyTo(dst, zeroMask);
          Log.d("rmbg", "end ts:" + System.currentTimeMillis());
        } else {
          // Any model value other than 1 skips colour estimation and keeps the source colours.
          dst = src.clone();
        }

        // BGR to BGRA adds an opaque alpha channel, which insertChannel then overwrites with the
        // mask values, so transparency comes entirely from the mask.
        Imgproc.cvtColor(dst, dst, Imgproc.COLOR_BGR2BGRA);
        Core.insertChannel(maskLayer, dst, 3);

        // Calculate average color with transparency
        String color = calculateMeanColorWithAlpha(dst);

        // Save the result image
        String prefix = "CocoAI_rmbg_ret";
        String destPath = generatePNGOutputPath(prefix, true);
        Imgcodecs.imwrite(destPath, dst);

        // The crop is the union of bounding boxes of all opaque regions with more than 6 contour
        // points; if none qualifies it is the whole image.
        ContourResult result = extractMaxRectFromMat(dst);
        Rect cropped = result.maxRect;
        // A view into dst rather than a copy, so the crop is written without duplicating pixels.
        Mat croppedMat = new Mat(dst, cropped);
        String destPathCropped = generatePNGOutputPath(prefix + "_cropped", true);
        Imgcodecs.imwrite(destPathCropped, croppedMat);

        // The first array entry describes the whole cut-out and carries the same data as mainMask.
        WritableMap maskMap = genMaskMap(maskPath, destPathCropped, destPath, cropped, color);
        WritableArray maskArr = Arguments.createArray();
        maskArr.pushMap(maskMap);

        // Per-region entries are added only when at least two regions passed the area filter; with
        // one region the first entry already describes it.
        if (result.contours.size() > 1) {
          List<String> maskList = processContoursMask(mask, result.contours);
          List<ContourPNGResult> pngList = processContoursPNG(dst, result.contours, result.boundingRects);
          // Entries are paired by index: contour i, its bounding rect, its mask file and its PNG
          // files all come from position i of parallel lists.
          if (maskList.size() == pngList.size()) {
            for (int i = 0; i < maskList.size(); ++i) {
              Rect rect = result.boundingRects.get(i);
              maskArr.pushMap(genMaskMap(maskList.get(i), pngList.get(i).croppedImgPath, pngList.get(i).imgPath, rect, color));
            }
          }
        }

        WritableMap retMap = Arguments.createMap();
        retMap.putMap("mainMask", genMaskMap(maskPath, destPathCropped, destPath, cropped, color));
        retMap.putArray("contourMasks", maskArr);

        // Release resources
        src.release();
        mask.release();
        dst.release();
        maskLayer.release();
        promise.resolve(retMap);
        Log.d("rmbg", "ts:" + System.currentTimeMillis());
      } catch (Exception e) {
        promise.reject("PROCESS_ERROR", e);
      }
    });
  }

  @ReactMethod
  public void keepBgOnly(String path, String maskPath, Promise promise) {
    this.executorService.submit(() -> {
      try {
        Log.d("keepBgOnly", "ts:" + System.currentTimeMillis());

        Mat src = readImgWithSRGB(path);
        Mat mask = Imgcodecs.imread(maskPath);

        if (mask.empty() || src.empty()) {
          promise.reject("IMAGE_NOT_FOUND", "Could not open or find the images!");
          return;
        }

        if (mask.size().width != src.size().width || mask.size().height != src.size().height) {
          Imgproc.resize(mask, mask, src.size(), 0, 0, Imgproc.INTER_CUBIC);
        }
        Mat dst = src.clone();
        Imgproc.cvtColor(dst, dst, Imgproc.COLOR_BGR2BGRA);
        // Invert the mask so that only the background stays opaque
        Mat maskLayer = new Mat();
        Core.extractChannel(mask, maskLayer, 0);

        // Inverting turns foreground 255 into alpha 0 and background 0 into alpha 255; a soft edge
        // value 200 becomes alpha 55.
        Core.bitwise_not(maskLayer, maskLayer);

        // Overwrites the opaque alpha added by BGR2BGRA with the inverted mask.
        Core.insertChannel(maskLayer, dst, 3);

        String destPath = generatePNGOutputPath("keep_bg_only", true);
        Imgcodecs.imwrite(destPath, dst);

        WritableMap map = Arguments.createMap();
        map.putString("uri", destPath);

        // Release resources
        src.release();
        mask.release();
        dst.release();
        maskLayer.release();
        promise.resolve(map);
        Log.d("rmbg", "ts:" + System.currentTimeMillis());
      } catch (Exception e) {
        promise.reject("PROCESS_ERROR", e);
      }
    });
  }

  @ReactMethod
  public void blendImages(String path1, String path2, double alpha, String outputPath, String outputFormat, Promise promise) {
    this.executorService.submit(() -> {
      Mat img1 = new Mat();
      Mat img2 = new Mat();
      try {
        String path1u = path1.replace("file://", "");
        String path2u = path2.replace("file://", "");
        String outputPathu = outputPath.replace("file://", "");
        boolean exportAsPng = "png".equalsIgnoreCase(outputFormat);

        // alpha arrives as a percentage: 30 becomes 0.3, and values outside 0–100 are clamped to 0
        // or 1.
        double clampedAlpha = Math.max(0.0d, Math.min(1.0d, alpha / 100.0d));

        // PNG output is blended on an Android Canvas and settled inside this branch; the finally
        // block then only releases the still-empty Mats.
        if (exportAsPng) {
          boolean success = blendImagesWithCanvas(path1u, path2u, outputPathu, clampedAlpha);
          if (!success) {
            promise.reject("IMAGE_WRITE_FAILED", "Could not write the image!");
          } else {
            promise.resolve(outputPathu);
          }
          return;
        }

        img1 = readImgWithSRGB(path1u);
        img2 = readImgWithSRGB(path2u);

        if (img1.empty() || img2.empty()) {
          promise.reject("IMAGE_NOT_FOUND", "Could not open or find the images!");
          return;
        }

        // img1 is stretched to img2's size, so the second image sets the output dimensions, as it
        // also does in the Canvas branch.
        if (img1.size().width != img2.size().width || img1.size().height != img2.size().height) {
          Imgproc.resize(img1, img1, img2.size(), 0, 0, Imgproc.INTER_CUBIC);
        }

        double beta = 1.0d - clampedAlpha;
        double gamma = 0.0d;
        // Result = img1·(1−a) + img2·a, written into img2. With a = 0.3, a pixel of 100 in img1
        // and 200 in img2 gives 70 + 60 = 130.
        Core.addWeighted(img1, beta, img2, clampedAlpha, gamma, img2);

        // imwrite picks the encoder from the file extension, so this quality setting only takes
        // effect for JPEG names.
        MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 90);
        boolean success = Imgcodecs.imwrite(outputPathu, img2, params);
        params.release();

        if (!success) {
          promise.reject("IMAGE_WRITE_FAILED", "Could not write the image!");
          return;
        }

        promise.resolve(outputPathu);
      } catch (Exception e) {
        promise.reject("PROCESS_ERROR", e);
      } finally {
        // Runs on every exit, including the early returns, when the Mats may still be empty.
        img1.release();
        img2.release();
      }
    });
  }

  /**
   * Decodes with BitmapFactory, applies the EXIF rotation and returns a 4-channel BGRA Mat with
   * alpha kept; it requests no colour space. Callers use it as the fallback when imread cannot
   * read a file.
   */
  private Mat readImgMatByBitmap(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    Bitmap bmp = BitmapFactory.decodeFile(path, options);
    int rotationDegree = getImageRotation(path);
    if (rotationDegree != 0) {
      Matrix matrix = new Matrix();
      matrix.postRotate(rotationDegree);
      // For 90 and 270 degrees the new bitmap has width and height swapped.
      bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
    Mat mat = new Mat();
    // bitmapToMat yields RGBA order, so the conversion below reorders to OpenCV's BGRA while
    // keeping alpha.
    Utils.bitmapToMat(bmp, mat);
    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGRA);
    return mat;
  }

  /**
   * Same decode-and-rotate path as readImgMatByBitmap, but it requests sRGB on Android 8+ and
   * drops alpha, so callers get upright 3-channel BGR pixels.
   */
  private Mat readImgWithSRGB(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Before Android 8 bitmaps are decoded without colour management, as sRGB.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
    }
    Bitmap bmp = BitmapFactory.decodeFile(path, options);
    int rotationDegree = getImageRotation(path);
    if (rotationDegree != 0) {
      Matrix matrix = new Matrix();
      matrix.postRotate(rotationDegree);
      bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
    Mat mat = new Mat();
    Utils.bitmapToMat(bmp, mat);
    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGR);
    return mat;
  }

  /**
   * Maps the EXIF orientation tag to clockwise degrees. Mirrored or transposed orientations, a
   * missing tag and a file ExifInterface cannot open all give 0.
   */
  private static int getImageRotation(String imagePath) {
    int rotation = 0;
    ExifInterface exif = null;
    try {
      exif = new ExifInterface(imagePath);
    } catch (IOException e) {
      e.printStackTrace();
      return 0;
    }
    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotation = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotation = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotation = 270;
        break;
      default:
        break;
    }
    return rotation;
  }

  /**
   * Draws bitmap1 stretched to bitmap2's size as the base, then bitmap2 over it with paint alpha,
   * and writes PNG. Returns false if either file fails to decode or bitmap2 has no pixels. Every
   * bitmap is recycled on every path.
   */
  private boolean blendImagesWithCanvas(String path1, String path2, String outputPath, double alpha) throws IOException {
    Bitmap bitmap1 = decodeBitmapForCanvas(path1);
    Bitmap bitmap2 = decodeBitmapForCanvas(path2);

    if (bitmap1 == null || bitmap2 == null) {
      if (bitmap1 != null) {
        bitmap1.recycle();
      }
      if (bitmap2 != null) {
        bitmap2.recycle();
      }
      return false;
    }

    Bitmap result = null;
    try {
      int width = bitmap2.getWidth();
      int height = bitmap2.getHeight();

      if (width <= 0 || height <= 0) {
        return false;
      }

      result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(result);
      android.graphics.Rect destRect = new android.graphics.Rect(0, 0, width, height);

      Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
      canvas.drawBitmap(bitmap1, null, destRect, backgroundPaint);

      Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
      // alpha 0.3 gives paint alpha round(76.5) = 77; bitmap2 pixels that are already translucent
      // are weakened further by their own alpha.
      int overlayAlpha = (int) Math.round(Math.max(0.0d, Math.min(1.0d, alpha)) * 255.0d);
      overlayPaint.setAlpha(overlayAlpha);
      canvas.drawBitmap(bitmap2, null, destRect, overlayPaint);

      try (FileOutputStream outputStream = new FileOutputStream(outputPath)) {
        // PNG is lossless, so quality 100 has no effect; the boolean from compress becomes the
        // result after the stream is closed.
        return result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
      }
    } finally {
      if (bitmap1 != null) {
        bitmap1.recycle();
      }
      if (bitmap2 != null) {
        bitmap2.recycle();
      }
      if (result != null) {
        result.recycle();
      }
    }
  }

  /**
   * Returns null when decoding fails, so blendImagesWithCanvas knows which bitmap still needs
   * recycling. A rotated copy replaces the decoded bitmap, which is recycled at once.
   */
  private Bitmap decodeBitmapForCanvas(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // Before Android 8 bitmaps are decoded without colour management, as sRGB.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
    }

    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
    if (bitmap == null) {
      return null;
    }

    int rotationDegree = getImageRotation(path);
    if (rotationDegree == 0) {
      return bitmap;
    }

    Matrix matrix = new Matrix();
    matrix.postRotate(rotationDegree);
    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    bitmap.recycle();
    return rotated;
  }

  /**
   * Builds a path of the form prefix_timestamp_random.extension, with the timestamp to the second.
   * It goes under the app files directory when inFiles is true, else the cache directory. The
   * random part ranges over 100000–999999, so two same-prefix calls in one second collide only on
   * an equal draw.
   */
  private String generateOutputPath(String prefix, String extension, boolean inFiles) {
    File outputDir = inFiles ? reactContext.getFilesDir() : reactContext.getCacheDir();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    Random rand = new Random();
    return outputDir.getAbsolutePath() + File.separator + prefix + "_" + sdf.format(new Date()) + "_" +
            (100000 + rand.nextInt(900000)) + "." + extension;
  }

  private String generatePNGOutputPath(String prefix, boolean inFiles) {
    return generateOutputPath(prefix, "png", inFiles);
  }

  private WritableMap genMaskMap(String maskUri, String croppedPath, String destPath, Rect cropped, String color) {
    WritableMap rect = Arguments.createMap();
    rect.putString("x", String.valueOf(cropped.x));
    rect.putString("y", String.valueOf(cropped.y));
    rect.putString("w", String.valueOf(cropped.width));
    rect.putString("h", String.valueOf(cropped.height));

    WritableMap ret = Arguments.createMap();
    if (Objects.nonNull(destPath)) {
      ret.putString("uriWithoutCropped", "file://" + destPath);
    }
    ret.putString("uri", "file://" + croppedPath);
    ret.putMap("rect", rect);
    ret.putString("meanColor", color);

    WritableMap map = Arguments.createMap();
    map.putString("maskUri", "file://" + maskUri);
    map.putMap("ret", ret);
    return map;
  }

  /**
   * Only 4-channel input is examined; anything else returns an empty rect and empty lists.
   */
  private ContourResult extractMaxRectFromMat(Mat src) {
    ContourResult ret = new ContourResult();
    ret.maxRect = new Rect();
    ret.contours = new ArrayList<>();
    ret.boundingRects = new ArrayList<>();

    int width = src.width();
    int height = src.height();

    if (src.channels() != 4) {
      return ret;
    }

    Mat alpha = new Mat(src.size(), src.type());
    Core.extractChannel(src, alpha, 3);

    Mat binary = new Mat();
    // Any alpha above 0 becomes 255, so even faint semi-transparent pixels count as part of a
    // region.
    Imgproc.threshold(alpha, binary, 0, 255, Imgproc.THRESH_BINARY);

    Mat hierarchy = new Mat();
    List<MatOfPoint> allContours = new ArrayList<>();
    // RETR_EXTERNAL keeps only outermost outlines, so holes and islands inside a region are not
    // reported separately.
    Imgproc.findContours(binary, allContours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

    // Sorting by point count, most first, decides which contours take the 50 slots below when
    // there are more.
    allContours.sort((c1, c2) -> Integer.compare(c2.toArray().length, c1.toArray().length));

    int maxLeft = width;
    int maxTop = height;
    int maxRight = 0;
    int maxBottom = 0;
    for (MatOfPoint contour : allContours) {
      org.opencv.core.Size size = contour.size();
      // A MatOfPoint is an N×1 matrix, so width is 1 and this test passes exactly when the contour
      // has more than 6 points; smaller specks affect neither the box nor the list.
      if (size.width > 6 || size.height > 6) {
        Rect rect = Imgproc.boundingRect(contour);
        if (rect.x < maxLeft) {
          maxLeft = rect.x;
        }
        if (rect.y < maxTop) {
          maxTop = rect.y;
        }
        if (rect.x + rect.width > maxRight) {
          maxRight = rect.x + rect.width;
        }
        if (rect.y + rect.height > maxBottom) {
          maxBottom = rect.y + rect.height;
        }

        // keep contours bigger than 0.25% of the image, at most 50 of them
        double imageArea = width * height;
        // In a 1000×1000 image a contour needs an area above 2,500 pixels (0.25%) to be listed;
        // smaller contours with more than 6 points still widen maxRect.
        double contourArea = Imgproc.contourArea(contour);
        if ((contourArea / imageArea) > 0.0025 && ret.contours.size() < 50) {
          ret.contours.add(contour);
          ret.boundingRects.add(rect);
        }
      }
    }
    // If no contour qualified, maxLeft is still width and maxRight is 0, so this test fails and
    // the crop falls back to the full image.
    if (maxLeft <= maxRight && maxTop <= maxBottom) {
      ret.maxRect = new Rect(maxLeft, maxTop, maxRight - maxLeft, maxBottom - maxTop);
    } else {
      ret.maxRect = new Rect(0, 0, width, height);
    }

    return ret;
  }

  // 将每个轮廓所在的图像部分分割出来并赋值到多份Mat，其他地方透明（仅展示2D轮廓）
  private List<String> processContoursMask(Mat originalMat, List<MatOfPoint> allContours) {
    // Files go to the JVM temp directory, not the app files directory; names within one call share
    // this millisecond stamp and differ by index.
    String path = System.getProperty("java.io.tmpdir");
    long currentTimeMilis = System.currentTimeMillis();

    // 创建容器，用于存储所有分割后的 Mat 对象
    List<String> maskMatList = new ArrayList<>();
    for (int i = 0; i < allContours.size(); i++) {
      // 创建一个空的 Mat 对象
      MatOfPoint contour = allContours.get(i);
      // maskedImage starts black, so the mask file is 0 outside the filled contour and copies the
      // original mask inside it.
      Mat maskedImage = Mat.zeros(originalMat.size(), originalMat.type());
      Mat mask = Mat.zeros(originalMat.size(), CvType.CV_8UC1);

      // 将每个轮廓放入 List<MatOfPoint>
      List<MatOfPoint> singleContour = new ArrayList<>();
      singleContour.add(contour);
      // fillPoly fills the whole interior of the outer contour, including any holes inside it.
      Imgproc.fillPoly(mask, singleContour, new Scalar(255));

      // 将该轮廓对应的区域复制到 maskedImage 中
      originalMat.copyTo(maskedImage, mask);
      String p = path + File.separator + "CocoAI_contour_mask_" + i + "_" + currentTimeMilis + ".png";
      Imgcodecs.imwrite(p, maskedImage);

      maskMatList.add(p);
      maskedImage.release();
      mask.release();
    }

    return maskMatList;
  }

  /**
   * For each contour it writes two PNGs to the app files directory. The first is the full-size
   * BGRA image with everything outside the contour zeroed, so alpha 0 and transparent there. The
   * second is its crop to the bounding rect at the same index, so both lists must be aligned.
   */
  private List<ContourPNGResult> processContoursPNG(Mat originalMat, List<MatOfPoint> allContours, List<Rect> boundingRects) {
    String path = System.getProperty("java.io.tmpdir");
    long currentTimeMilis = System.currentTimeMillis();

    // 创建容器，用于存储所有分割后的 Mat 对象
    List<ContourPNGResult> retList = new ArrayList<>();
    for (int i = 0; i < allContours.size(); i++) {
      // 创建一个空的 Mat 对象
      MatOfPoint contour = allContours.get(i);
      Rect boundingRect = boundingRects.get(i);
      Mat maskedImage = Mat.zeros(originalMat.size(), originalMat.type());
      Mat mask = Mat.zeros(originalMat.size(), CvType.CV_8UC1);

      // 将每个轮廓放入 List<MatOfPoint>
      List<MatOfPoint> singleContour = new ArrayList<>();
      singleContour.add(contour);
      Imgproc.fillPoly(mask, singleContour, new Scalar(255));

      // 将该轮廓对应的区域复制到 maskedImage 中
      originalMat.copyTo(maskedImage, mask);
      String p = generatePNGOutputPath("CocoAI_contour_" + "ret_" + i + "_", true);
      Imgcodecs.imwrite(p, maskedImage);
      // A view into maskedImage, written before maskedImage is released below.
      Mat croppedMat = new Mat(maskedImage, boundingRect);
      String pCropped = generatePNGOutputPath("CocoAI_contour_" + "ret_cropped_" + i + "_", true);
      Imgcodecs.imwrite(pCropped, croppedMat);
      ContourPNGResult cpr = new ContourPNGResult();
      cpr.imgPath = p;
      cpr.croppedImgPath = pCropped;
      retList.add(cpr);

      maskedImage.release();
      mask.release();
      croppedMat.release();
    }

    return retList;
  }

  @ReactMethod
  public void imageToMask(String path, Promise promise) {
    try {
      // IMREAD_UNCHANGED keeps any alpha channel, and imread applies no EXIF orientation, so
      // rotation is done by hand below.
      Mat src = Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED);
      // readImgMatByBitmap has already applied the EXIF rotation.
      boolean exifRotated = src.empty();

      if (src.empty()) {
        src = readImgMatByBitmap(path);
      }
      if (src.empty()) {
        promise.reject("IMAGE_NOT_FOUND", "Could not open or find the images!");
        return;
      }

      int rotationDegree = exifRotated ? 0 : getImageRotation(path);
      if (rotationDegree != 0) {
        // Maps 90 to a clockwise quarter turn, 180 to a half turn and 270 to counter-clockwise,
        // matching getImageRotation's clockwise degrees.
        Core.rotate(src, src, rotationDegree == 90 ? Core.ROTATE_90_CLOCKWISE : rotationDegree == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
      }

      Mat alphaLayer = new Mat();
      // The fourth channel becomes the mask, so opaque pixels are white and transparent ones
      // black.
      if (src.channels() == 4) {
        List<Mat> channels = new ArrayList<>();
        Core.split(src, channels);

        // The three colour planes are released at once; only the alpha plane is kept.
        alphaLayer = channels.get(3);

        for (int i = 0; i < 3; ++i) {
          channels.get(i).release();
        }
      } else {
        // If no alpha channel, assume image is fully opaque (white mask)
        alphaLayer = new Mat(src.rows(), src.cols(), CvType.CV_8UC1, new Scalar(255));
      }

      String destPath = generatePNGOutputPath("image_to_mask", true);
      Imgcodecs.imwrite(destPath, alphaLayer);
      promise.resolve(destPath);

      src.release();
      alphaLayer.release();
    } catch (Exception e) {
      promise.reject("PROCESS_ERROR", e);
    }
  }

  /**
   * Scales to exactly the target width and height, ignoring aspect ratio, and writes a PNG.
   * decodeWithSRGB 1 decodes through BitmapFactory in sRGB and drops alpha; otherwise imread keeps
   * the file's channels and depth.
   */
  @ReactMethod
  public void resize(String path, double dstWidth, double dstHeight, int decodeWithSRGB, int scaleFastMode, int stepIncrementally, Promise promise) {
    try {
      Mat src = null;
      if (decodeWithSRGB == 1) {
        src = readImgWithSRGB(path);
      } else {
        src = Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED);
      }
      // True when the pixels came from a BitmapFactory decoder, which has already applied the EXIF
      // rotation.
      boolean exifRotated = decodeWithSRGB == 1 || src.empty();

      if (src.empty()) {
        src = readImgMatByBitmap(path);
      }
      if (src.empty()) {
        promise.reject("IMAGE_NOT_FOUND", "Could not open or find the images!");
        return;
      }

      // readImgWithSRGB and readImgMatByBitmap have already applied the EXIF rotation, so only the
      // imread path rotates here.
      if (!exifRotated) {
        int rotationDegree = getImageRotation(path);
        if (rotationDegree != 0) {
          Core.rotate(src, src, rotationDegree == 90 ? Core.ROTATE_90_CLOCKWISE : rotationDegree == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
        }
      }
      // Targets are rounded and kept at least 1 pixel: 0.4 becomes 1 and 799.6 becomes 800.
      double dstWi = Math.max(Math.round(dstWidth), 1);
      double dstHi = Math.max(Math.round(dstHeight), 1);
      long maxStep = 1000;

      // default INTER_CUBIC
      int scalingAlgo = Imgproc.INTER_CUBIC;
      // scaleFastMode 1 selects area averaging; every other value uses bicubic.
      if (scaleFastMode == 1) {
        scalingAlgo = Imgproc.INTER_AREA;
      }
      // Each step at most halves a side and removes at most 1000 pixels. Width 5000 to 800 goes
      // 4000, 3000, 2000, 1000, and then the final resize gives 800. A side already at or below
      // its target is left as it is in the loop.
      if (stepIncrementally == 1) {
        // Shrink step by step (at most halving or 1000px per step) while far from the target size
        while ((src.cols() > dstWi && ((src.cols() / dstWi) > 2 || (src.cols() - dstWi) > maxStep)) ||
                (src.rows() > dstHi && ((src.rows() / dstHi) > 2 || (src.rows() - dstHi) > maxStep))) {

          double col, row;
          if (src.cols() > dstWi) {
            col = Math.max(dstWi, Math.max(Math.ceil((double) src.cols() / 2), src.cols() - maxStep));
          } else {
            col = src.cols();
          }
          if (src.rows() > dstHi) {
            row = Math.max(dstHi, Math.max(Math.ceil((double) src.rows() / 2), src.rows() - maxStep));
          } else {
            row = src.rows();
          }
          Imgproc.resize(src, src, new org.opencv.core.Size(col, row), 0, 0, scalingAlgo);
        }
      }
      // The final resize also enlarges any side smaller than its target.
      Imgproc.resize(src, src, new org.opencv.core.Size(dstWi, dstHi), 0, 0, scalingAlgo);

      String destPath = generatePNGOutputPath("CocoAI_cv_resize", true);
      Imgcodecs.imwrite(destPath, src);
      promise.resolve(destPath);

      src.release();
    } catch (Exception e) {
      promise.reject("PROCESS_ERROR", e);
    }
  }

  /**
   * Reports upright dimensions: a 4000×3000 file tagged rotate 90 gives width 3000 and height
   * 4000. The whole image is decoded to learn this.
   */
  @ReactMethod
  public void getImageSize(String path, Promise promise) {
    try {
      Mat src = Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED);
      // readImgMatByBitmap has already applied the EXIF rotation.
      boolean exifRotated = src.empty();

      if (src.empty()) {
        src = readImgMatByBitmap(path);
      }
      if (src.empty()) {
        promise.reject("IMAGE_NOT_FOUND", "Could not open or find the images!");
        return;
      }

      int rotationDegree = exifRotated ? 0 : getImageRotation(path);
      if (rotationDegree != 0) {
        Core.rotate(src, src, rotationDegree == 90 ? Core.ROTATE_90_CLOCKWISE : rotationDegree == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
      }

      WritableMap map = Arguments.createMap();
      map.putInt("width", src.cols());
      map.putInt("height", src.rows());
      promise.resolve(map);
    } catch (Exception e) {
      promise.reject("ERROR", e);
    }
  }

  /**
   * Averages B, G and R over pixels with alpha above 0 and formats them as #rrggbb, truncating
   * each mean. Means of B 10.7, G 20 and R 200 give #c8140a. Input that is not CV_8UC4 gives
   * #000000, and an OpenCV error gives an empty string.
   */
  public String calculateMeanColorWithAlpha(Mat image) {
    try {
      if (image.type() != CvType.CV_8UC4) {
        return "#000000";
      }

      ArrayList<Mat> list = new ArrayList<>();
      Core.split(image, list);

      Mat mask = new Mat();
      // Fully transparent pixels are excluded so the background does not pull the average towards
      // black.
      Core.compare(list.get(3), new Scalar(0), mask, Core.CMP_GT);
      Scalar scalar = Core.mean(image, mask);

      return String.format("#%02x%02x%02x", (int) scalar.val[2], (int) scalar.val[1], (int) scalar.val[0]);
    } catch (CvException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Builds a single-channel canvas of newWidth×newHeight that is black except for the mask,
   * resized to resizedWidth×resizedHeight and pasted at posX,posY. A 300×200 paste at 50,40 fits a
   * 400×300 canvas because 350 ≤ 400 and 240 ≤ 300.
   */
  @ReactMethod
  public void extendMask(String originalImagePath, int posX, int posY, int resizedWidth, int resizedHeight, int newWidth, int newHeight, String outputPath, Promise promise) {
    try {
      // Load the image to be resized
      Mat imageToResize = Imgcodecs.imread(originalImagePath, Imgcodecs.IMREAD_GRAYSCALE);

      if (imageToResize.empty()) {
        promise.reject("IMAGE_NOT_FOUND", "Could not open or find the images!");
        return;
      }

      // Resize the image to the given dimensions
      Size newSize = new Size(resizedWidth, resizedHeight);
      // Default bilinear interpolation; the aspect ratio is not preserved.
      Imgproc.resize(imageToResize, imageToResize, newSize);

      // Create a new result image of size newWidth x newHeight, fill it with pure black
      Mat resultImage = new Mat(newHeight, newWidth, CvType.CV_8UC1, new Scalar(0));

      // Ensure the resized image will fit within the boundaries of the result image
      if (posX + resizedWidth <= newWidth && posY + resizedHeight <= newHeight) {
        // Paste the resized image into the result image at the specified position
        imageToResize.copyTo(resultImage.submat(posY, posY + resizedHeight, posX, posX + resizedWidth));

        // Save the result image to the specified output path
        if (!Imgcodecs.imwrite(outputPath, resultImage)) {
          promise.reject("SAVE_ERROR", "Failed to save the image!");
          return;
        }

        promise.resolve(outputPath);

        imageToResize.release();
        resultImage.release();
      } else {
        promise.reject("OUT_OF_BOUNDS", "Resized image exceeds the boundaries of the result image");
      }
    } catch (Exception e) {
      // Negative offsets pass the bounds check, fail inside submat and arrive here; only the
      // message string is sent to JavaScript.
      promise.reject("PROCESS_ERROR", e.getMessage());
    }
  }

  // Adjusts brightness, saturation and contrast, keeping any alpha channel as it is.
  @ReactMethod
  public void autoHighlight(String inputPath, String outputPath, float brightness, float saturation, float contrast, Promise promise) {
    // Alpha is split off because the HSV conversions only handle colour, and is merged back
    // unchanged afterwards. Brightness is applied first, then saturation and contrast on its
    // output. Single-channel input fails in BGR2HSV and is reported as PROCESS_ERROR.
    try {
      // Read the input image
      Mat inputMat = Imgcodecs.imread(inputPath, Imgcodecs.IMREAD_UNCHANGED);

      // Check if the image is loaded successfully
      if (inputMat.empty()) {
        promise.reject("IMAGE_NOT_FOUND", "Could not open or find the image!");
        return;
      }

      Mat alphaChannel = new Mat();
      if (inputMat.channels() == 4) {
        List<Mat> channels = new ArrayList<>();
        Core.split(inputMat, channels);

        alphaChannel = channels.get(3); // Save the alpha channel
        channels.remove(3);             // Remove the alpha channel from the main image channels
        Core.merge(channels, inputMat); // Merge BGR channels back into inputMat
      }

      // adjust brightness
      Mat brightened = adjustBrightnessInHSV(inputMat, brightness);

      // adjust saturation and contrast
      Mat adjusted = adjustSaturationAndContrast(brightened, saturation, contrast);

      // If the original image had an alpha channel, add it back
      if (!alphaChannel.empty()) {
        List<Mat> channels = new ArrayList<>();
        Core.split(adjusted, channels);
        channels.add(alphaChannel);     // Append the alpha channel to the BGR channels
        Core.merge(channels, adjusted); // Merge the BGR and alpha channels back into adjusted
      }

      // Save the result
      boolean isSaved = Imgcodecs.imwrite(outputPath, adjusted);
      if (!isSaved) {
        promise.reject("SAVE_ERROR", "Failed to save the image!");
        return;
      }

      // Resolves with true rather than a path, since the caller supplied outputPath.
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("PROCESS_ERROR", e.getMessage());
    }
  }

  // Helper function to adjust brightness in HSV space
  private Mat adjustBrightnessInHSV(Mat inputMat, float exponent) {
    // Raises V to the exponent, then min-max stretches it back to 0–255, so the darkest pixel ends
    // at 0 and the brightest at 255. With exponent 0.5, V values 64, 144 and 255 give 8, 12 and
    // about 15.97, which become 0, about 128 and 255. If all V are equal the stretch sets them to
    // 0.
    Mat hsvMat = new Mat();
    // Convert from BGR to HSV
    Imgproc.cvtColor(inputMat, hsvMat, Imgproc.COLOR_BGR2HSV);

    // Split HSV channels
    List<Mat> channels = new ArrayList<>();
    Core.split(hsvMat, channels);
    Mat valueChannel = channels.get(2); // V channel

    // Convert the V channel to CV_32F for better precision
    valueChannel.convertTo(valueChannel, CvType.CV_32F);

    // Apply V' = V^exponent
    Core.pow(valueChannel, exponent, valueChannel);

    // Normalize to 0-255 range
    Core.normalize(valueChannel, valueChannel, 0, 255, Core.NORM_MINMAX);

    // Convert back to CV_8U
    valueChannel.convertTo(valueChannel, CvType.CV_8U);

    // Put the updated V channel back into the channels list
    channels.set(2, valueChannel);

    // Merge channels back to HSV
    Core.merge(channels, hsvMat);

    // Convert back to BGR color space
    Mat outputMat = new Mat();
    Imgproc.cvtColor(hsvMat, outputMat, Imgproc.COLOR_HSV2BGR);

    return outputMat;
  }

  // Helper function to adjust saturation and contrast using the given factors
  private Mat adjustSaturationAndContrast(Mat inputMat, float saturationFactor, float contrastFactor) {
    // Scales S by saturationFactor with an upper clamp at 255, and the 8-bit conversion floors
    // negatives at 0. It then converts to BGR and multiplies every channel by contrastFactor with
    // no offset. A factor of 1.2 turns 100 into 120 and 220 into 255, because convertTo saturates.
    Mat hsvMat = new Mat();
    // Convert from BGR to HSV
    Imgproc.cvtColor(inputMat, hsvMat, Imgproc.COLOR_BGR2HSV);

    // Split HSV channels
    List<Mat> channels = new ArrayList<>();
    Core.split(hsvMat, channels);
    Mat saturationChannel = channels.get(1); // S channel

    // Convert the S channel to CV_32F for precision in floating-point operations
    saturationChannel.convertTo(saturationChannel, CvType.CV_32F);

    // Apply the saturation factor by multiplying all values in the S channel
    Core.multiply(saturationChannel, new Scalar(saturationFactor), saturationChannel);

    // Clamp the saturation to the 0-255 range to maintain valid color space values
    Core.min(saturationChannel, new Scalar(255), saturationChannel);

    // Convert back to CV_8U (unsigned 8-bit)
    saturationChannel.convertTo(saturationChannel, CvType.CV_8U);

    // Put the updated S channel back into the channels list
    channels.set(1, saturationChannel);

    // Merge channels back to HSV
    Core.merge(channels, hsvMat);

    // Convert back to BGR color space
    Mat saturatedMat = new Mat();
    Imgproc.cvtColor(hsvMat, saturatedMat, Imgproc.COLOR_HSV2BGR);

    // Apply contrast adjustment: every pixel value is scaled by contrastFactor
    Mat finalMat = new Mat();
    saturatedMat.convertTo(finalMat, -1, contrastFactor, 0); // -1 means keep the pixel depth, 0 is the beta offset

    return finalMat;
  }

  /**
   * Returns point lists of contours found by Otsu thresholding of a greyscale copy, plus the
   * decoded width and height. BitmapFactory applies no EXIF rotation here, so coordinates follow
   * the stored pixel orientation.
   */
  @ReactMethod
  public void detectContours(String imagePath, Promise promise) {
    try {
      File file = new File(imagePath);
      String absolutePath = file.getAbsolutePath();

      // Load the image using Bitmap (or BitmapFactory)
      Bitmap bitmap = BitmapFactory.decodeFile(absolutePath);
      if (bitmap == null) {
        promise.reject("image_load_error", "无法加载图像");
        return;
      }
      Mat mat = new Mat();
      Utils.bitmapToMat(bitmap, mat);

      Mat gray = new Mat();
      // Convert to grayscale if it's a color image
      if (mat.channels() > 1) {
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
      } else {
        gray = mat.clone(); // If it's already grayscale, just clone it
      }

      // Apply binary thresholding (OTSU method)
      Mat binaryMat = new Mat();
      // With THRESH_OTSU the threshold is taken from the histogram, so the 0 passed here is
      // ignored; pixels above it become 255.
      Imgproc.threshold(gray, binaryMat, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

      // Detect contours in the image
      List<MatOfPoint> contours = new ArrayList<>();
      Mat hierarchy = new Mat(); // Optional for hierarchy information
      // RETR_TREE returns nested contours as well as outer ones, all flattened into one list in
      // the result.
      Imgproc.findContours(binaryMat, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

      // Convert the detected contours into a JavaScript-friendly format
      WritableArray resultArray = Arguments.createArray(); // This will hold all contours

      for (int i = 0; i < contours.size(); i++) {
        double[] hierarchyInfo = hierarchy.get(0, i);

        // Skip contours with fewer than 12 points
        if (contours.get(i).toArray().length < 12) continue;

        WritableArray contourArray = Arguments.createArray(); // Each individual contour

        // Each point is sent as a map of x and y in image pixels.
        for (Point point : contours.get(i).toArray()) {
          WritableMap pointMap = Arguments.createMap();
          pointMap.putDouble("x", point.x);
          pointMap.putDouble("y", point.y);
          contourArray.pushMap(pointMap);
        }

        resultArray.pushArray(contourArray); // Add each contour to the outer array
      }

      // Prepare the result to be sent back to JS
      WritableMap resultMap = Arguments.createMap();
      resultMap.putArray("contours", resultArray); // Contours array
      resultMap.putInt("imageWidth", mat.cols());  // Image width as a number
      resultMap.putInt("imageHeight", mat.rows()); // Image height as a number

      // Release the Mat objects to avoid memory leaks
      mat.release();
      gray.release();
      binaryMat.release();
      hierarchy.release();
      for (MatOfPoint contour : contours) {
        contour.release();
      }

      // Resolve the promise with the result
      promise.resolve(resultMap);  // Resolve with WritableMap directly
    } catch (Exception e) {
      promise.reject("PROCESS_ERROR", e.getMessage(), e);
    }
  }

  /**
   * Blends the mosaic into the source using the mask as weight, with out = (src·(255−m) + mos·m) /
   * 255 in integer division. m 0 keeps the source and 255 takes the mosaic; m 128, src 200 and mos
   * 50 give 31800 / 255 = 124.
   */
  @ReactMethod
  public void retouchMerge(String path, String mosaicPath, String maskPath, String output, Promise promise) {
    try {
      // 读取图像和掩码
      Mat src = readImgWithSRGB(path);
      Mat mos = Imgcodecs.imread(mosaicPath);
      Mat mask = Imgcodecs.imread(maskPath);

      if (mask.empty() || mos.empty() || src.empty()) {
        promise.reject("IMAGE_NOT_FOUND", "Could not open or find the images!");
        return;
      }

      // 调整 mosaicImage 的尺寸与 src 匹配
      if (mos.size().width != src.size().width || mos.size().height != src.size().height) {
        Imgproc.resize(mos, mos, src.size(), 0, 0, Imgproc.INTER_CUBIC);
      }

      // 调整 mask 的尺寸与 src 匹配
      if (mask.size().width != src.size().width || mask.size().height != src.size().height) {
        Imgproc.resize(mask, mask, src.size(), 0, 0, Imgproc.INTER_CUBIC);
      }

      // 提取掩码的灰度通道
      Mat maskLayer = new Mat();
      Core.extractChannel(mask, maskLayer, 0);

      // 获取图像数据
      int numChannels = src.channels();
      // src and mos are both 3-channel 8-bit BGR, from readImgWithSRGB and imread's default, and
      // mos has been resized to src, so one buffer size fits both.
      int imageSize = (int) src.total() * numChannels;
      byte[] srcData = new byte[imageSize];
      byte[] mosData = new byte[imageSize];
      byte[] maskData = new byte[(int) src.total()];

      // Whole images are copied into Java arrays so the loop works on plain bytes; pixel i starts
      // at byte i·numChannels.
      src.get(0, 0, srcData);
      mos.get(0, 0, mosData);
      maskLayer.get(0, 0, maskData);

      // 逐像素按掩码值混合（byte 按 0-255 的无符号整数处理）
      for (int i = 0; i < maskData.length; i++) {
        // Java bytes are signed, so & 0xFF turns -56 back into 200.
        int maskValue = maskData[i] & 0xFF;

        if (maskValue != 0) {
          int mix = 255 - maskValue;
          int idx = i * numChannels;

          for (int j = 0; j < numChannels; j++) {
            int v1 = srcData[idx + j] & 0xFF;
            int v2 = mosData[idx + j] & 0xFF;

            // 根据不透明度进行像素混合
            srcData[idx + j] = (byte) ((v1 * mix + v2 * maskValue) / 255);
          }
        }
      }

      // 将修改后的图像数据放回到 src 中
      src.put(0, 0, srcData);

      // 保存结果
      if (!Imgcodecs.imwrite(output, src)) {
        promise.reject("SAVE_ERROR", "Failed to save the image!");
        return;
      }

      promise.resolve(output);

      // 释放资源
      src.release();
      mos.release();
      mask.release();
      maskLayer.release();

    } catch (Exception e) {
      promise.reject("PROCESS_ERROR", e.getMessage());
    }
  }

  //盖章处理
  @ReactMethod
  public void stampProcess(String imgPath, String mask, String color, String output, Promise promise) {
    // Optionally recolours every visible pixel to one colour, then optionally cuts transparency
    // with a mask, and writes the result. Each step is skipped when its argument is null or empty.
    try {
      Mat original = Imgcodecs.imread(imgPath, Imgcodecs.IMREAD_UNCHANGED);
      if (original.empty()) {
        promise.reject("INVALID_IMAGE", "无法加载原始图像文件");
        return;
      }

      if (color != null && !color.isEmpty()) {
        double[] rgba = hexToRGBA(color);
        if (rgba == null) {
          promise.reject("INVALID_COLOR", "颜色格式无效");
          return;
        }
        List<Mat> channels = new ArrayList<>();
        Core.split(original, channels);

        // The parsed colour is in R, G, B order but OpenCV channels are B, G, R, hence the
        // reversed indices; the parsed alpha is not used.
        Mat scalar = new Mat(original.size(), CvType.CV_8UC3,
                new Scalar(rgba[2], rgba[1], rgba[0]));

        Mat colorMask = new Mat();
        if (channels.size() >= 4) {
          Core.compare(channels.get(3), new Scalar(0), colorMask, Core.CMP_GT);
        } else {
          // Without an alpha channel every pixel is recoloured, because copyTo treats the mask
          // value 1 as selected.
          colorMask = Mat.ones(original.size(), CvType.CV_8UC1);
        }

        List<Mat> scalarChannels = new ArrayList<>();
        Core.split(scalar, scalarChannels);
        // Single-channel images have fewer than 3 channels and are left uncoloured.
        if (channels.size() >= 3) {
          for (int i = 0; i < 3; i++) {
            scalarChannels.get(i).copyTo(channels.get(i), colorMask);
          }
        }

        Core.merge(channels, original);

        colorMask.release();
        scalar.release();
        for (Mat c : channels) c.release();
        for (Mat c : scalarChannels) c.release();
      }

      if (mask != null && !mask.isEmpty()) {
        Mat loadedMask = Imgcodecs.imread(mask);
        if (!loadedMask.empty()) {
          Mat processedMask = new Mat();

          if (loadedMask.channels() > 1) {
            Imgproc.cvtColor(loadedMask, processedMask, Imgproc.COLOR_BGR2GRAY);
          } else {
            processedMask = loadedMask.clone();
          }

          // Inverted so white mask areas become transparent: mask 200 becomes 55, a weight of
          // 55/255 ≈ 0.216.
          Core.bitwise_not(processedMask, processedMask);

          processedMask.convertTo(processedMask, CvType.CV_32F, 1.0 / 255);

          if (!original.size().equals(processedMask.size())) {
            Imgproc.resize(processedMask, processedMask, original.size());
          }

          List<Mat> channels = new ArrayList<>();
          Core.split(original, channels);

          // Existing alpha is multiplied by the weight, so alpha 255 times 0.216 gives 55; without
          // alpha the weight itself becomes a new alpha channel.
          if (channels.size() >= 4) {
            Mat alpha = new Mat();
            channels.get(3).convertTo(alpha, CvType.CV_32F, 1.0 / 255);
            Core.multiply(alpha, processedMask, alpha);
            alpha.convertTo(channels.get(3), CvType.CV_8U, 255);
            alpha.release();
          } else {
            Mat alpha = new Mat();
            processedMask.convertTo(alpha, CvType.CV_8U, 255);
            channels.add(alpha);
          }
          Core.merge(channels, original);

          loadedMask.release();
          processedMask.release();
          for (Mat c : channels) c.release();
        }
      }

      boolean success = Imgcodecs.imwrite(output, original);
      original.release();

      if (success) {
        promise.resolve(output);
      } else {
        promise.reject("SAVE_ERROR", "保存图像失败");
      }
    } catch (Exception e) {
      promise.reject("PROCESS_ERROR", e.getMessage());
    }
  }

  /**
   * Removes every # and accepts 6 or 8 hex digits, returning R, G, B, A in 0–255; six digits get A
   * 255. #FF8000 gives 255, 128, 0, 255 and ff000080 gives 255, 0, 0, 128. Other lengths or
   * non-hex characters return null.
   */
  private double[] hexToRGBA(String hexColor) {
    if (hexColor == null || hexColor.isEmpty()) return null;

    String cleanHex = hexColor.replace("#", "");
    if (cleanHex.length() != 6 && cleanHex.length() != 8) return null;
    if (!cleanHex.matches("[0-9A-Fa-f]+")) return null;

    try {
      // parsed as long so that 8-digit values above 0x7FFFFFFF are accepted
      int rgbaInt = (int) Long.parseLong(cleanHex, 16);
      double[] rgba = new double[4];

      if (cleanHex.length() == 6) {
        rgba[0] = (rgbaInt >> 16) & 0xFF;
        rgba[1] = (rgbaInt >> 8) & 0xFF;
        rgba[2] = rgbaInt & 0xFF;
        rgba[3] = 255;
      } else {
        rgba[0] = (rgbaInt >> 24) & 0xFF;
        rgba[1] = (rgbaInt >> 16) & 0xFF;
        rgba[2] = (rgbaInt >> 8) & 0xFF;
        rgba[3] = rgbaInt & 0xFF;
      }
      return rgba;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  // Native foreground estimators from native-lib; they return the address of the result Mat
  private native long fbBlurFusionForegroundEstimator2CPP(
          long image,
          long alpha,
          int boundaryRange,
          int intensity
  );

  /**
   * Takes the native addresses of the image and alpha Mats plus a chunk grid; rmbg wraps the
   * returned address in a new Mat.
   */
  private native long fbBlurFusionForegroundEstimatorInChunksMCCPP(
          long image,
          long alpha,
          int chunkRows,
          int chunkCols,
          int boundaryRange,
          int intensity
  );

  /**
   * Output of extractMaxRectFromMat: maxRect is the crop for the whole cut-out, and contours and
   * boundingRects are parallel lists whose entry i describes the same region.
   */
  private class ContourResult {
    public Rect maxRect;
    public List<MatOfPoint> contours;
    public List<Rect> boundingRects;

    public ContourResult() {
      this.maxRect = new Rect();
      this.contours = new ArrayList<>();
      this.boundingRects = new ArrayList<>();
    }
  }

  /**
   * Paths written for one contour by processContoursPNG: the full-size PNG and its cropped
   * version.
   */
  private static class ContourPNGResult {
    public String imgPath;
    public String croppedImgPath;

    public ContourPNGResult() {
    }
  }
}
