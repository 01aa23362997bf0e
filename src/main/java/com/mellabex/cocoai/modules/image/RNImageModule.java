/*
 * Exposes image utilities to React Native JavaScript as one native module, each call settling the
 * Promise it is given. A set of caller tokens decides whether the current activity's window asks
 * for HDR color mode, and the lifecycle hooks reapply or clear that choice. Pixel sampling reads
 * from a bitmap cached in a field until release() recycles it, while cropping, EXIF edits and the
 * transparency check decode files on the calling thread. Horizontal stitching and the palette
 * background are validated on the calling thread and then run one at a time on a single worker
 * thread. Both write a hidden temp PNG and rename it over the target, so the output appears in one
 * step.
 */
package com.mellabex.cocoai.modules.image;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as a lifecycle listener in the constructor so that resume and destroy can
 * reapply or clear the window color mode; invalidate() removes that registration.
 */
public class RNImageModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Static, so every instance shares it and the most recently constructed module's context is
     * the one kept.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Filled by getPixelColorOfImage on first use and reused by later calls until release()
     * recycles it and sets it back to null.
     */
    private Bitmap bitmap; // 定义一个类变量来存储图片
    /**
     * Tokens of callers that currently want HDR; the window is HDR while this set is non-empty,
     * guarded by the instance lock that every synchronized method here shares.
     */
    private final Set<String> hdrColorModeTokens = new HashSet<>();
    /**
     * One worker thread, so stitch and palette jobs run strictly in submission order and never
     * decode large bitmaps at the same time.
     */
    private final ExecutorService imageWorkExecutor = Executors.newSingleThreadExecutor();

    public RNImageModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        reactContext.addLifecycleEventListener(this);
    }

    @NonNull
    @Override
    public String getName() {
        return "RNImageModule";
    }

    /**
     * Adding a token already in the set changes nothing, so a token counts once however often it
     * is requested.
     */
    @ReactMethod
    public synchronized void requestHdrColorMode(String token) {
        if (token == null || token.isEmpty()) return;
        hdrColorModeTokens.add(token);
        applyHdrColorModeIfNeeded();
    }

    /**
     * Removing one token keeps HDR on while others remain; for example, with tokens A and B held,
     * releasing A leaves the window in HDR until B is released too.
     */
    @ReactMethod
    public synchronized void releaseHdrColorMode(String token) {
        if (token == null || token.isEmpty()) return;
        hdrColorModeTokens.remove(token);
        applyHdrColorModeIfNeeded();
    }

    /**
     * Reapplied on resume because the current activity may be a new one whose window has not yet
     * received the mode.
     */
    @Override
    public synchronized void onHostResume() {
        applyHdrColorModeIfNeeded();
    }

    @Override
    public void onHostPause() {}

    /**
     * Dropping every token here means the mode reverts to default even if callers never released
     * their tokens.
     */
    @Override
    public synchronized void onHostDestroy() {
        hdrColorModeTokens.clear();
        applyHdrColorModeIfNeeded();
    }

    /**
     * Clears tokens and resets the window before shutting the worker down; shutdownNow discards
     * queued stitch or palette jobs and interrupts a running one.
     */
    @Override
    public synchronized void invalidate() {
        hdrColorModeTokens.clear();
        applyHdrColorModeIfNeeded();
        imageWorkExecutor.shutdownNow();
        reactContext.removeLifecycleEventListener(this);
        super.invalidate();
    }

    /**
     * Safe to call with no activity attached, in which case nothing changes until the next resume
     * reapplies the mode.
     */
    private synchronized void applyHdrColorModeIfNeeded() {
        // Windows have a color mode from Android 8 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Activity activity = getCurrentActivity();
        if (activity == null) return;

        // Any held token means HDR; an empty set restores the default mode.
        final int colorMode = hdrColorModeTokens.isEmpty()
                ? ActivityInfo.COLOR_MODE_DEFAULT
                : ActivityInfo.COLOR_MODE_HDR;

        // Window changes are posted to the UI thread because this may be called from the React
        // Native module thread.
        activity.runOnUiThread(() -> activity.getWindow().setColorMode(colorMode));
    }

    /**
     * Resolves a color string or an empty string, never rejects; failures to decode, out-of-range
     * coordinates and IO errors all resolve "".
     */
    @ReactMethod
    public void getPixelColorOfImage(String imageUrl, int x, int y, Promise promise) {
        try {
            // 加载图片
            URL url = new URL(imageUrl);

            // The URL is only opened when no bitmap is cached, so later calls sample the already
            // cached image whatever URL they pass, until release() clears it.
            if (bitmap == null) {
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
            // decodeStream returns null for data it cannot decode, which is reported as an empty
            // result.
            if (bitmap == null) {
                promise.resolve("");
                return;
            }

            // 检查坐标是否在图片范围内
            if (x < 0 || x >= bitmap.getWidth() || y < 0 || y >= bitmap.getHeight()) {
                // Coordinates are zero-based, so for a 100-pixel-wide image x must be 0 to 99.
                promise.resolve("");
                return;
            }

            // 获取像素颜色
            int pixel = bitmap.getPixel(x, y);

            int redValue = Color.red(pixel);
            int blueValue = Color.blue(pixel);
            int greenValue = Color.green(pixel);
            int alpha = Color.alpha(pixel);
            // The result is RGBA hex with alpha last, not Android's ARGB order; for example pixel
            // 0x80FF0000 (alpha 128, pure red) becomes "#FF000080".
            String pixelColorString = String.format("#%02X%02X%02X%02X", redValue, greenValue, blueValue, alpha);

            promise.resolve(pixelColorString);
        } catch (IOException e) {
            // 处理异常
            promise.resolve("");
        }
    }

    /**
     * Always resolves null, including when nothing was cached or the cached bitmap was already
     * recycled.
     */
    @ReactMethod
    public void release(Promise promise) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        promise.resolve(null);
    }

    /**
     * Decodes the file, applies the EXIF rotation, clamps the requested rectangle into the rotated
     * image, then copies and saves it; coordinates are in the rotated image's space.
     */
    @ReactMethod
    public void cropImage(String imagePath, int x, int y, int width, int height, String outputPath, Promise promise) {
        Bitmap originalBitmap = null;
        Bitmap rotatedBitmap = null;
        Bitmap croppedBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // ARGB_8888 is requested so the crop copy and its encoding work from a full-precision
            // 32-bit buffer.
            originalBitmap = BitmapFactory.decodeFile(imagePath, options);

            if (originalBitmap == null) {
                promise.reject("IMAGE_NOT_FOUND", "Image not found or failed to load");
                return;
            }

            // May return the same bitmap object when no rotation applies, which the finally block
            // relies on to avoid recycling it twice.
            rotatedBitmap = rotateBitmapByExif(originalBitmap, imagePath);

            // Clamps the origin into the image; for a 100x80 image, x=150 becomes 99 and y=-5
            // becomes 0.
            x = Math.max(0, Math.min(x, rotatedBitmap.getWidth() - 1));
            y = Math.max(0, Math.min(y, rotatedBitmap.getHeight() - 1));
            // Width and height are only shrunk, never grown; with a 100-pixel width, x=90 and
            // width=50 becomes width 10.
            width = Math.min(width, rotatedBitmap.getWidth() - x);
            height = Math.min(height, rotatedBitmap.getHeight() - y);

            // Catches zero or negative requested sizes, which the clamps above leave non-positive.
            if (width <= 0 || height <= 0) {
                promise.reject("CROP_FAILED", "Invalid crop rect");
                return;
            }

            // Source and destination rectangles are the same size, so this is a straight copy with
            // no scaling.
            croppedBitmap = cropBitmapToARGB8888(rotatedBitmap, x, y, width, height);

            // The output format follows the output path's extension, see saveBitmapToPath.
            boolean saved = saveBitmapToPath(croppedBitmap, outputPath);
            if (saved) {
                promise.resolve(outputPath);
            } else {
                promise.reject("SAVE_FAILED", "Failed to save cropped image");
            }
        } catch (Exception e) {
            promise.reject("CROP_FAILED", e.getMessage());
        } finally {
            // All three bitmaps are recycled here on every path, including rejections and
            // exceptions; rotatedBitmap is skipped when it is the same object as originalBitmap.
            if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
            }
            if (rotatedBitmap != null && rotatedBitmap != originalBitmap && !rotatedBitmap.isRecycled()) {
                rotatedBitmap.recycle();
            }
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        }
    }

    /**
     * maxWidth caps the stitched width in pixels and maxPixels caps width times height; both come
     * from JavaScript as doubles, so NaN and infinity are rejected before any work is queued.
     */
    @ReactMethod
    public void stitchImagesHorizontal(ReadableArray imagePaths, String outputPath, double maxWidth, double maxPixels, Promise promise) {
        // Limits below 1 are rejected because even a 1-pixel-tall row needs at least one pixel per
        // image.
        if (imagePaths == null || imagePaths.size() == 0 || outputPath == null || outputPath.isEmpty()
                || !Double.isFinite(maxWidth) || !Double.isFinite(maxPixels) || maxWidth < 1 || maxPixels < 1) {
            promise.reject("INVALID_ARGUMENT", "Invalid stitch arguments");
            return;
        }

        List<String> paths = new ArrayList<>(imagePaths.size());
        for (int index = 0; index < imagePaths.size(); index++) {
            if (imagePaths.getType(index) != ReadableType.String) {
                promise.reject("INVALID_ARGUMENT", "Image path is invalid");
                return;
            }
            String path = normalizeLocalPath(imagePaths.getString(index));
            if (path == null || path.isEmpty()) {
                promise.reject("INVALID_ARGUMENT", "Image path is invalid");
                return;
            }
            paths.add(path);
        }

        // The normalized path is used for writing, while the original outputPath string is what
        // the promise resolves with.
        String outputFile = normalizeLocalPath(outputPath);
        if (outputFile == null || outputFile.isEmpty()) {
            promise.reject("INVALID_ARGUMENT", "Output path is invalid");
            return;
        }

        // Heavy decoding and encoding happen on the worker thread; the promise settles from there.
        imageWorkExecutor.execute(() -> {
            stitchImagesHorizontalInternal(paths, outputFile, outputPath, maxWidth, maxPixels, promise);
        });
    }

    /**
     * Reads every image's size and orientation, finds the tallest shared row height that fits the
     * limits, then decodes each image downsampled, draws it upright and scaled into its slot, and
     * publishes the PNG by rename.
     */
    private void stitchImagesHorizontalInternal(List<String> paths, String outputFile, String outputPath, double maxWidth, double maxPixels, Promise promise) {
        File tempFile = null;
        Bitmap stitched = null;
        try {
            List<StitchImageInfo> images = new ArrayList<>(paths.size());
            // The row height is capped by the shortest displayed image, so no image is ever scaled
            // up.
            int maxRowHeight = Integer.MAX_VALUE;
            for (String path : paths) {
                StitchImageInfo info = readStitchImageInfo(path);
                images.add(info);
                maxRowHeight = Math.min(maxRowHeight, info.displayHeight);
            }
            // Height 1 gives the smallest possible output, because each image is at least 1 pixel
            // wide; if that does not fit, no height can.
            if (!stitchSizeFits(images, 1, maxWidth, maxPixels)) {
                throw new IOException("Output limits are too small");
            }

            // Binary search for the tallest row height that stays within the limits
            int low = 1;
            // The search is valid because the total width, and so the pixel count, never shrinks
            // as the height grows. For 4000x3000 and 1000x1000 images with maxWidth 2000 and
            // maxPixels 1000000, height 654 gives 872+654=1526 wide and 998004 pixels, while 655
            // gives 1528x655=1000840, so 654 is chosen.
            int high = maxRowHeight;
            int rowHeight = 1;
            while (low <= high) {
                int candidate = low + (high - low) / 2;
                if (stitchSizeFits(images, candidate, maxWidth, maxPixels)) {
                    rowHeight = candidate;
                    low = candidate + 1;
                } else {
                    high = candidate - 1;
                }
            }

            int[] targetWidths = new int[images.size()];
            long totalWidth = 0;
            for (int index = 0; index < images.size(); index++) {
                StitchImageInfo info = images.get(index);
                // Uses the same width formula as stitchSizeFits so the bitmap matches the size
                // that was checked; the width keeps the displayed aspect ratio, rounds down, and
                // never drops below 1.
                int targetWidth = Math.max(1, (int) Math.floor((double) info.displayWidth / info.displayHeight * rowHeight));
                targetWidths[index] = targetWidth;
                totalWidth += targetWidth;
            }
            // Guard before the cast to int for createBitmap.
            if (totalWidth > Integer.MAX_VALUE) {
                throw new IOException("Output width is too large");
            }

            stitched = Bitmap.createBitmap((int) totalWidth, rowHeight, Bitmap.Config.ARGB_8888);
            // Starts fully transparent, so any pixels left undrawn stay clear in the PNG.
            stitched.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(stitched);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

            int xOffset = 0;
            for (int index = 0; index < images.size(); index++) {
                StitchImageInfo info = images.get(index);
                int targetWidth = targetWidths[index];
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Decodes at a power-of-two reduction that still covers the slot, so large sources
                // do not allocate full-resolution bitmaps only to be scaled down.
                options.inSampleSize = calculateStitchSampleSize(info, targetWidth, rowHeight);
                Bitmap source = BitmapFactory.decodeFile(info.path, options);
                if (source == null) {
                    throw new IOException("Failed to decode image: " + info.path);
                }
                try {
                    // Each source is recycled right after it is drawn, so only one decoded input
                    // is held at a time beside the stitched bitmap.
                    drawOrientedBitmap(canvas, source, info.orientation, xOffset, targetWidth, rowHeight, paint);
                } finally {
                    if (!source.isRecycled()) {
                        source.recycle();
                    }
                }
                // Slots are laid left to right in input order with no gaps.
                xOffset += targetWidth;
            }

            File outputDocumentFile = new File(outputFile);
            File parentDir = outputDocumentFile.getParentFile();
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                throw new IOException("Failed to create output directory");
            }
            // The temp file goes in the target's own directory so the later rename stays on one
            // filesystem; the leading dot hides it from directory listings that skip dot files.
            tempFile = File.createTempFile("." + outputDocumentFile.getName() + ".stitch-", ".png", parentDir);
            try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                if (!stitched.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("Failed to encode PNG");
                }
                output.flush();
            }
            // rename replaces any existing output in one step, so readers see either the old file
            // or the complete new PNG.
            Os.rename(tempFile.getAbsolutePath(), outputDocumentFile.getAbsolutePath());
            // Cleared so the finally block does not try to delete a path that now names the
            // published output.
            tempFile = null;
            promise.resolve(outputPath);
        } catch (Throwable error) {
            // Catching Throwable also turns out-of-memory errors from large bitmaps into a
            // rejection instead of a crash on the worker thread.
            promise.reject("STITCH_FAILED", error.getMessage() == null ? "Failed to stitch images" : error.getMessage(), error);
        } finally {
            if (tempFile != null && tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
            if (stitched != null && !stitched.isRecycled()) {
                stitched.recycle();
            }
        }
    }

    public void renderHDFilterPaletteBackground(String startImagePath, String endImagePath, String outputPath, int size, Promise promise) {
        String startPath = normalizeLocalPath(startImagePath);
        String endPath = normalizeLocalPath(endImagePath);
        String outputFile = normalizeLocalPath(outputPath);
        if (startPath == null || startPath.isEmpty() || endPath == null || endPath.isEmpty() || outputFile == null || outputFile.isEmpty() || size < 1) {
            promise.reject("INVALID_ARGUMENT", "Invalid palette background arguments");
            return;
        }
        imageWorkExecutor.execute(() -> {
            createHDFilterPaletteBackgroundInternal(startPath, endPath, outputFile, outputPath, size, promise);
        });
    }

    private void createHDFilterPaletteBackgroundInternal(String startImagePath, String endImagePath, String outputFile, String outputPath, int size, Promise promise) {
        File tempFile = null;
        Bitmap output = null;
        try {
            PaletteLabColor rootMean = getPaletteMeanLab(startImagePath);
            PaletteLabColor categoryMean = getPaletteMeanLab(endImagePath);
            output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Edge band width grows with size; for size 128, spread is 11, featherInset is 12 and
            // denominator is 104, so rows and columns 0 to 12 and 116 and above sit at the flat
            // ends.
            double spread = (size - 18.0) / 10.0;
            double featherInset = Math.max(0.0, spread) + 1.0;
            double denominator = Math.max(1.0, size - featherInset - featherInset);
            int[] pixels = new int[size * size];
            // Lightness blends vertically, a/b chroma blends horizontally
            for (int y = 0; y < size; y++) {
                // Clamped to 0..1 so the inset bands stay constant instead of extrapolating.
                double vertical = Math.min(1.0, Math.max(0.0, (y - featherInset) / denominator));
                // Runs from 4/3 at the top to 0 at the bottom; at the bottom, lightness equals the
                // start image's mean, and at the top it is the start mean plus 4/3 of the
                // difference to the end mean.
                double rootBlend = (1.0 - vertical) / 0.75;
                for (int x = 0; x < size; x++) {
                    double horizontal = Math.min(1.0, Math.max(0.0, (x - featherInset) / denominator));
                    // Runs from 0 at the left to 4/3 at the right, so the a/b chroma starts at the
                    // start image's mean and moves past the end image's mean toward the right
                    // edge.
                    double categoryBlend = horizontal / 0.75;
                    pixels[y * size + x] = paletteLabToColor(new PaletteLabColor(
                        rootMean.l + (categoryMean.l - rootMean.l) * rootBlend,
                        rootMean.a + (categoryMean.a - rootMean.a) * categoryBlend,
                        rootMean.b + (categoryMean.b - rootMean.b) * categoryBlend));
                }
            }
            // Pixels are built in a flat row-major array and written in one call rather than per
            // pixel.
            output.setPixels(pixels, 0, size, 0, 0, size, size);

            File outputDocumentFile = new File(outputFile);
            File parentDir = outputDocumentFile.getParentFile();
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                throw new IOException("Failed to create output directory");
            }
            // Same temp-and-rename publishing as stitching, with a different temp prefix.
            tempFile = File.createTempFile("." + outputDocumentFile.getName() + ".palette-", ".png", parentDir);
            try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                if (!output.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw new IOException("Failed to encode palette PNG");
                }
                stream.flush();
            }
            Os.rename(tempFile.getAbsolutePath(), outputDocumentFile.getAbsolutePath());
            tempFile = null;
            promise.resolve(outputPath);
        } catch (Throwable error) {
            promise.reject("PALETTE_BACKGROUND_FAILED", error.getMessage() == null ? "Failed to create palette background" : error.getMessage(), error);
        } finally {
            if (tempFile != null && tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
            if (output != null && !output.isRecycled()) {
                output.recycle();
            }
        }
    }

    /**
     * Reduces an image to a 32x32 upright thumbnail and returns its mean CIE Lab color; the aspect
     * ratio is not kept, so every part of the image is weighted by area after stretching.
     */
    private PaletteLabColor getPaletteMeanLab(String imagePath) throws IOException {
        StitchImageInfo info = readStitchImageInfo(imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The sample size keeps the decoded image at least 32x32 in each dimension, so drawing
        // only ever scales down.
        options.inSampleSize = calculateStitchSampleSize(info, 32, 32);
        Bitmap decoded = BitmapFactory.decodeFile(imagePath, options);
        if (decoded == null) {
            throw new IOException("Failed to decode palette input image");
        }

        // A fresh bitmap starts transparent, but the full 32x32 area is covered by the drawn
        // image.
        Bitmap thumbnail = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(thumbnail);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            drawOrientedBitmap(canvas, decoded, info.orientation, 0, 32, 32, paint);
            int[] pixels = new int[32 * 32];
            thumbnail.getPixels(pixels, 0, 32, 0, 0, 32, 32);
            // Used as a mutable accumulator; alpha is not read, so every one of the 1024 pixels
            // counts equally.
            PaletteLabColor total = new PaletteLabColor(0, 0, 0);
            for (int pixel : pixels) {
                PaletteLabColor lab = paletteRGBToLab(Color.red(pixel) / 255.0, Color.green(pixel) / 255.0, Color.blue(pixel) / 255.0);
                total.l += lab.l;
                total.a += lab.a;
                total.b += lab.b;
            }
            double count = 32.0 * 32.0;
            return new PaletteLabColor(total.l / count, total.a / count, total.b / count);
        } finally {
            if (!decoded.isRecycled()) decoded.recycle();
            if (!thumbnail.isRecycled()) thumbnail.recycle();
        }
    }

    /**
     * Converts gamma-encoded sRGB channels in 0..1 to CIE Lab using the standard sRGB-to-XYZ
     * matrix and D65 reference white; white (1,1,1) gives roughly L=100, a=0, b=0.
     */
    private PaletteLabColor paletteRGBToLab(double red, double green, double blue) {
        final double epsilon = 0.0088564517;
        final double linearSlope = 7.787037;
        final double linearOffset = 0.13793103448275862;
        final double referenceX = 0.95047;
        final double referenceY = 1.0;
        final double referenceZ = 1.08883;
        double r = paletteSRGBToLinear(red), g = paletteSRGBToLinear(green), b = paletteSRGBToLinear(blue);
        double fx = r * 0.4124564 + g * 0.3575761 + b * 0.1804375;
        double fy = r * 0.2126729 + g * 0.7151522 + b * 0.0721750;
        double fz = r * 0.0193339 + g * 0.1191920 + b * 0.9503041;
        fx /= referenceX; fy /= referenceY; fz /= referenceZ;
        // Below the threshold, the cube root is replaced by the linear segment that the Lab
        // standard defines, so very dark colors do not get a steep slope.
        fx = fx > epsilon ? Math.cbrt(fx) : fx * linearSlope + linearOffset;
        fy = fy > epsilon ? Math.cbrt(fy) : fy * linearSlope + linearOffset;
        fz = fz > epsilon ? Math.cbrt(fz) : fz * linearSlope + linearOffset;
        return new PaletteLabColor(116.0 * fy - 16.0, 500.0 * (fx - fy), 200.0 * (fy - fz));
    }

    /**
     * Inverse of paletteRGBToLab, producing an opaque Android color; Lab values outside the sRGB
     * gamut are clamped per channel rather than rejected.
     */
    private int paletteLabToColor(PaletteLabColor lab) {
        final double delta = 0.20689655172413793;
        final double linearSlope = 0.12841854934601665;
        final double linearOffset = 0.13793103448275862;
        final double referenceX = 0.95047;
        final double referenceY = 1.0;
        final double referenceZ = 1.08883;
        double fy = (lab.l + 16.0) / 116.0;
        double fx = lab.a / 500.0 + fy;
        double fz = fy - lab.b / 200.0;
        // Values at or below 6/29 use the linear inverse segment, matching the forward
        // conversion's linear branch.
        double x = fx > delta ? fx * fx * fx : linearSlope * (fx - linearOffset);
        double y = fy > delta ? fy * fy * fy : linearSlope * (fy - linearOffset);
        double z = fz > delta ? fz * fz * fz : linearSlope * (fz - linearOffset);
        x *= referenceX; y *= referenceY; z *= referenceZ;
        double linearR = 3.2404542 * x - 1.5371385 * y - 0.4985314 * z;
        double linearG = -0.9692660 * x + 1.8760108 * y + 0.0415560 * z;
        double linearB = 0.0556434 * x - 0.2040259 * y + 1.0572252 * z;
        // Alpha is always 255, so the palette background is fully opaque.
        return Color.argb(255, paletteToByte(paletteLinearToSRGB(linearR)), paletteToByte(paletteLinearToSRGB(linearG)), paletteToByte(paletteLinearToSRGB(linearB)));
    }

    /**
     * Negative linear values from out-of-gamut colors are clamped to 0 first, since raising a
     * negative number to a fractional power gives NaN.
     */
    private double paletteLinearToSRGB(double value) {
        double channel = Math.max(0.0, value);
        return channel <= 0.0031308 ? 12.92 * channel : 1.055 * Math.pow(channel, 0.4166666666666667) - 0.055;
    }

    /**
     * Standard sRGB decoding; for example 0.5 gives about 0.214.
     */
    private double paletteSRGBToLinear(double value) {
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    /**
     * Clamps to 0..1 and rounds; for example 0.5 maps to 128 and 1.2 to 255.
     */
    private int paletteToByte(double value) {
        return (int) Math.round(Math.min(1.0, Math.max(0.0, value)) * 255.0);
    }

    /**
     * Reads only the header for size plus the EXIF orientation, without allocating pixels, and
     * records both the stored size and the size as displayed.
     */
    private StitchImageInfo readStitchImageInfo(String imagePath) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds this returns no bitmap and fills only outWidth and outHeight,
        // which stay non-positive when the file cannot be read.
        BitmapFactory.decodeFile(imagePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Failed to read image: " + imagePath);
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // Missing or unreadable EXIF falls back to normal orientation instead of failing the
        // image.
        try {
            orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
        }
        // The EXIF orientations transpose, rotate 90, transverse and rotate 270 all turn the image
        // a quarter turn, so width and height swap; a 4000x3000 file tagged rotate 90 displays as
        // 3000x4000.
        boolean swapDimensions = orientation >= ExifInterface.ORIENTATION_TRANSPOSE && orientation <= ExifInterface.ORIENTATION_ROTATE_270;
        int displayWidth = swapDimensions ? bounds.outHeight : bounds.outWidth;
        int displayHeight = swapDimensions ? bounds.outWidth : bounds.outHeight;
        return new StitchImageInfo(imagePath, bounds.outWidth, bounds.outHeight, displayWidth, displayHeight, orientation);
    }

    /**
     * Reports whether a row of the given height meets the width, pixel and int-size limits, using
     * the same per-image width rule as the final layout.
     */
    private boolean stitchSizeFits(List<StitchImageInfo> images, int rowHeight, double maxWidth, double maxPixels) {
        long totalWidth = 0;
        for (StitchImageInfo image : images) {
            // Computed in long so tall rows of wide images do not overflow before the limits are
            // checked.
            long targetWidth = Math.max(1, (long) Math.floor((double) image.displayWidth / image.displayHeight * rowHeight));
            // Stops before the sum would overflow a long, treating that case as not fitting.
            if (Long.MAX_VALUE - totalWidth < targetWidth) return false;
            totalWidth += targetWidth;
        }
        // The pixel product is taken in double so it cannot overflow.
        return totalWidth <= maxWidth
            && (double) totalWidth * rowHeight <= maxPixels
            && totalWidth <= Integer.MAX_VALUE;
    }

    /**
     * Returns the largest power of two for which the downsampled stored image still covers the
     * target in both directions; for a 4000x3000 unrotated source and an 872x654 slot, 2 and 4
     * pass, 8 gives 500 wide, which is too small, so 4 is used.
     */
    private int calculateStitchSampleSize(StitchImageInfo info, int targetWidth, int rowHeight) {
        // For quarter-turn orientations the stored pixels are rotated relative to the slot, so the
        // slot's height is compared with the stored width and vice versa.
        int requiredWidth = info.orientation >= ExifInterface.ORIENTATION_TRANSPOSE && info.orientation <= ExifInterface.ORIENTATION_ROTATE_270 ? rowHeight : targetWidth;
        int requiredHeight = info.orientation >= ExifInterface.ORIENTATION_TRANSPOSE && info.orientation <= ExifInterface.ORIENTATION_ROTATE_270 ? targetWidth : rowHeight;
        int sampleSize = 1;
        // The first condition keeps sampleSize * 2 from overflowing int.
        while (sampleSize <= Integer.MAX_VALUE / 2
                && info.rawWidth / (sampleSize * 2) >= requiredWidth
                && info.rawHeight / (sampleSize * 2) >= requiredHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Draws source upright into the slot from destinationX to destinationX + destinationWidth and
     * from 0 to destinationHeight, scaling to fill it exactly.
     */
    private void drawOrientedBitmap(Canvas canvas, Bitmap source, int orientation, int destinationX, int destinationWidth, int destinationHeight, Paint paint) {
        float sourceWidth = source.getWidth();
        float sourceHeight = source.getHeight();
        float left = destinationX;
        float top = 0;
        float right = destinationX + destinationWidth;
        float bottom = destinationHeight;
        // The source's top-left, top-right and bottom-left corners; mapping these three points
        // fixes an affine transform that handles rotation, mirroring and scaling in one matrix.
        float[] source3Points = new float[] {0, 0, sourceWidth, 0, 0, sourceHeight};
        float[] destination3Points;
        // Each case lists where those three source corners land; for rotate 90 the top-left goes
        // to the slot's top-right and the bottom-left to its top-left, which is a clockwise
        // quarter turn.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                destination3Points = new float[] {right, top, left, top, right, bottom};
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                destination3Points = new float[] {right, bottom, left, bottom, right, top};
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                destination3Points = new float[] {left, bottom, right, bottom, left, top};
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                destination3Points = new float[] {left, top, left, bottom, right, top};
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                destination3Points = new float[] {right, top, right, bottom, left, top};
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                destination3Points = new float[] {right, bottom, right, top, left, bottom};
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                destination3Points = new float[] {left, bottom, left, top, right, bottom};
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                destination3Points = new float[] {left, top, right, top, left, bottom};
                break;
        }
        Matrix matrix = new Matrix();
        // With three point pairs setPolyToPoly builds the affine matrix that maps the source
        // rectangle onto the slot.
        matrix.setPolyToPoly(source3Points, 0, destination3Points, 0, 3);
        canvas.drawBitmap(source, matrix, paint);
    }

    private String normalizeLocalPath(String pathOrUri) {
        if (pathOrUri != null && pathOrUri.startsWith("file://")) {
            return Uri.parse(pathOrUri).getPath();
        }
        return pathOrUri;
    }

    /**
     * Immutable per-image facts gathered before any full decode, shared by layout, sample-size and
     * drawing code.
     */
    private static class StitchImageInfo {
        final String path;
        /**
         * Size of the pixels as stored in the file, before EXIF orientation.
         */
        final int rawWidth;
        final int rawHeight;
        /**
         * Size after applying EXIF orientation, which is what the stitched layout uses.
         */
        final int displayWidth;
        final int displayHeight;
        final int orientation;

        StitchImageInfo(String path, int rawWidth, int rawHeight, int displayWidth, int displayHeight, int orientation) {
            this.path = path;
            this.rawWidth = rawWidth;
            this.rawHeight = rawHeight;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.orientation = orientation;
        }
    }

    /**
     * Mutable so getPaletteMeanLab can use one instance as a running sum.
     */
    private static class PaletteLabColor {
        double l, a, b;

        PaletteLabColor(double l, double a, double b) {
            this.l = l;
            this.a = a;
            this.b = b;
        }
    }

    /**
     * Always returns a new ARGB_8888 bitmap that the caller owns and must recycle, whatever the
     * source's config.
     */
    private Bitmap cropBitmapToARGB8888(Bitmap source, int x, int y, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect src = new Rect(x, y, x + width, y + height);
        Rect dest = new Rect(0, 0, width, height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(source, src, dest, paint);
        return result;
    }

    /**
     * Handles only the 90, 180 and 270 rotation tags; mirrored orientations leave the image as
     * decoded. Returns the input itself when there is nothing to rotate, otherwise a new bitmap.
     */
    private Bitmap rotateBitmapByExif(Bitmap bitmap, String imagePath) throws IOException {
        int rotation = getImageRotation(imagePath);
        if (rotation == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * IOException from reading EXIF is passed up, so cropImage rejects with CROP_FAILED in that
     * case.
     */
    private int getImageRotation(String imagePath) throws IOException {
        ExifInterface exif = new ExifInterface(imagePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }

    /**
     * Returns false instead of throwing on IO failure, such as a missing directory, which
     * cropImage turns into SAVE_FAILED.
     */
    private boolean saveBitmapToPath(Bitmap bitmap, String outputPath) {
        try {
            File outputFile = new File(outputPath);
            FileOutputStream out = new FileOutputStream(outputFile);
            String lower = outputPath.toLowerCase(Locale.US);
            // Case-insensitive, so both .jpg and .JPEG produce JPEG; any other extension gets PNG.
            Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                    ? Bitmap.CompressFormat.JPEG
                    : Bitmap.CompressFormat.PNG;
            boolean saved = bitmap.compress(format, 100, out);
            out.close();
            return saved;
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Edits the file's EXIF in place and resolves with the same path.
     */
    @ReactMethod
    public void addWatermark(String imagePath, String watermarkText, Promise promise) {
        try {
            // Open the image's EXIF data
            ExifInterface exif = new ExifInterface(imagePath);

            exif.setAttribute(ExifInterface.TAG_MAKE, "示例工作室");
            exif.setAttribute(ExifInterface.TAG_SOFTWARE, "示例工作室");
            // The text is inserted without quotes or escaping, so it must already be a JSON value
            // for the comment to parse as JSON; for example true gives {"AIGC":true}.
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "{\"AIGC\":" + watermarkText + "}");

            // Rewrites the file; formats ExifInterface cannot write raise IOException and reject
            // with EXIF_ERROR.
            exif.saveAttributes();

            promise.resolve(imagePath);
        } catch (IOException e) {
            promise.reject("EXIF_ERROR", "Failed to modify EXIF data", e);
        }
    }

    /**
     * Writes the resolution tags in place and resolves with the same path.
     */
    @ReactMethod
    public void setPPI(String imagePath, int ppi, Promise promise) {
        try {
            // Open the image's EXIF data
            ExifInterface exif = new ExifInterface(imagePath);

            // EXIF stores resolution as a rational, so 300 is written as "300/1".
            exif.setAttribute(ExifInterface.TAG_X_RESOLUTION, ppi + "/1");
            exif.setAttribute(ExifInterface.TAG_Y_RESOLUTION, ppi + "/1");
            // Resolution unit 2 means inches in EXIF, which makes the values pixels per inch.
            exif.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, "2");

            exif.saveAttributes();

            promise.resolve(imagePath);
        } catch (IOException e) {
            promise.reject("EXIF_ERROR", e.getMessage());
        }
    }

    /**
     * Resolves true only when at least one decoded pixel is not fully opaque.
     */
    @ReactMethod
    public void checkImageHasAlpha(String imagePath, Promise promise) {
        try {
            boolean hasTransparency = hasTransparentPixels(imagePath);
            promise.resolve(hasTransparency);
        } catch (Exception e) {
            promise.reject("EXIF_ERROR", e.getMessage());
        }
    }

    /**
     * Returns false for empty paths, missing files, JPEGs, undecodable files and bitmaps without
     * an alpha channel, and scans pixels only when none of these applies.
     */
    private boolean hasTransparentPixels(String imagePath) {
        if (imagePath == null || imagePath.isEmpty()) {
            return false;
        }

        File imgFile = new File(imagePath);
        if (!imgFile.exists()) {
            Log.e("ImageUtils", "File does not exist: " + imagePath);
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        String mime = options.outMimeType;
        // JPEG has no alpha channel, so such files are answered from the header alone without a
        // full decode.
        if ("image/jpeg".equalsIgnoreCase(mime) || "image/jpg".equalsIgnoreCase(mime)) {
            return false;
        }

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return false;
        }

        // A bitmap whose config reports no alpha cannot hold transparent pixels, so the scan is
        // skipped.
        if (!bitmap.hasAlpha()) {
            bitmap.recycle();
            return false;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One reusable row buffer keeps extra memory at width ints instead of a copy of the whole
        // image.
        int[] row = new int[width];
        boolean hasAlpha = false;

        try {
            for (int y = 0; y < height; y++) {
                try {
                    bitmap.getPixels(row, 0, width, 0, y, width, 1);

                    for (int x = 0; x < width; x++) {
                        // Unsigned shift takes the top byte as alpha; for example 0x7FFFFFFF gives
                        // 127, which counts as transparent.
                        int alpha = row[x] >>> 24;
                        if (alpha < 255) {
                            hasAlpha = true;
                            break;
                        }
                    }
                    if (hasAlpha) break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } finally {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        return hasAlpha;
    }

}
