/*
 * Runs stroke-outline rendering and sticker preparation for the React Native side, queuing the
 * work onto one single-thread executor so session creation, rendering and sticker preparation run
 * one at a time in submission order. A session is created natively from an image path and
 * identified by the returned id. Each render passes that id with style values read from a map,
 * then unpacks the native string array into layers, a source size and timing figures for the
 * promise. Request marking and session release call native code directly on the calling thread
 * instead of going through the queue. Sticker preparation uses OpenCV in Java to crop an image to
 * its non-transparent content and pad it with a transparent border.
 */
package com.mellabex.cocoai.modules.opencv;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class RNStrokeModule extends ReactContextBaseJavaModule {

    /**
     * Serialises every queued task; shutdownNow in invalidate interrupts the running task and
     * drops tasks still waiting in the queue.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * The render result starts with 17 header entries: request id, stale flag, source width and
     * height, layer count, eleven timing and counter values at indices 5 to 15, and the native
     * serialize time at 16.
     */
    private static final int STROKE_PATH_HEADER_SIZE = 17;
    /**
     * Each layer follows the header as six entries: role, kind, SVG path, line width, dash length
     * and dash gap. For example, two layers need 17 + 12 = 29 entries.
     */
    private static final int STROKE_PATH_LAYER_SIZE = 6;
    private static final int STROKE_PATH_BRIDGE_SERIALIZE_INDEX = 16;

    static {
        // Loaded once when the class initialises; every native method below depends on this
        // library.
        System.loadLibrary("native-lib");
    }

    public RNStrokeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNStrokeModule";
    }

    @Override
    public void invalidate() {
        executorService.shutdownNow();
        super.invalidate();
    }

    /**
     * Returns the union bounding box of the outer contours of all pixels whose alpha is above
     * zero. Non-four-channel input gives an empty Rect, which the caller replaces with the full
     * image.
     */
    private Rect extractMaxRectFromMat(Mat image) {
        // Min starts at the far edge and max at zero, so each accepted contour pulls them inward
        // or outward; if none is accepted, min stays above max.
        int minX = image.width(), minY = image.height(), maxX = 0, maxY = 0;

        if (image.channels() != 4) {
            return new Rect(); // 确保图片是四通道（含透明通道）
        }

        Mat alpha = new Mat(image.size(), image.type()); // 创建一个与原图大小和类型相同的新Mat
        Core.extractChannel(image, alpha, 3); // 提取alpha通道

        Mat binary = new Mat(); // 用于存储阈值处理结果
        // A threshold of 0 turns any alpha above zero into 255, so even faintly visible pixels
        // count as content.
        Imgproc.threshold(alpha, binary, 0, 255, Imgproc.THRESH_BINARY);

        Mat hierarchy = new Mat();
        java.util.List<MatOfPoint> contours = new ArrayList<>();

        // RETR_EXTERNAL keeps only outer boundaries, so holes inside a shape do not add boxes;
        // CHAIN_APPROX_SIMPLE stores only the end points of straight runs.
        Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        contours.sort((a, b) -> Integer.compare(b.toArray().length, a.toArray().length) );

        for (MatOfPoint contour : contours) {
            Size size = contour.size();
            // A MatOfPoint's size is one column by N rows, so this keeps contours with more than
            // six stored points; a contour reduced to four corners is ignored.
            if (size.width > 6 || size.height > 6) {
                Rect rect = Imgproc.boundingRect(contour);
                if (rect.x < minX) minX = rect.x;
                if (rect.y < minY) minY = rect.y;
                // The right and bottom bounds are exclusive edges, x + width and y + height.
                if (rect.x + rect.width > maxX) maxX = rect.x + rect.width;
                if (rect.y + rect.height > maxY) maxY = rect.y + rect.height;
            }
            // Each contour holds native memory and is released once its box has been merged.
            contour.release();
        }

        alpha.release();
        binary.release();
        hierarchy.release();

        // No accepted contour, so the whole image is treated as content.
        if (minX > maxX || minY > maxY) {
            return new Rect(0, 0, image.width(), image.height());
        }

        // Example: boxes spanning x 10 to 30 and 50 to 80 and y 5 to 20 give Rect(10, 5, 70, 15).
        return new Rect(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Returns {amount, mode}, where mode is 1 for "px" and 0 for anything else, including a
     * missing unit, which defaults to "%". Example: {value: 4, unit: "px"} gives {4, 1}, and
     * {value: 4} gives {4, 0}. A null map, missing key or wrong type gives {fallback, 0}.
     */
    private double[] getStyleLength(ReadableMap styles, String key, double fallback) {
        if (styles == null || !styles.hasKey(key)) {
            return new double[]{fallback, 0};
        }

        try {
            ReadableMap value = styles.getMap(key);
            if (value == null) {
                return new double[]{fallback, 0};
            }
            double amount = value.hasKey("value") ? value.getDouble("value") : fallback;
            String unit = value.hasKey("unit") ? value.getString("unit") : "%";
            return new double[]{amount, "px".equals(unit) ? 1 : 0};
        } catch (Exception ignored) {
            return new double[]{fallback, 0};
        }
    }

    /**
     * Falls back when the map is null, the key is absent or reading it throws, for example on a
     * value of another type.
     */
    private double getStyleDouble(ReadableMap styles, String key, double fallback) {
        try {
            return styles != null && styles.hasKey(key) ? styles.getDouble(key) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private boolean getStyleBoolean(ReadableMap styles, String key, boolean fallback) {
        try {
            return styles != null && styles.hasKey(key) ? styles.getBoolean(key) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Maps a style name to the native style id 0 to 7; any other name gives -1, which
     * renderStrokePaths rejects before queuing work.
     */
    private int getCanvasStrokeStyle(String styleName) {
        if ("fill_freq_sdf".equals(styleName)) return 0;
        if ("outline_zero_sdf".equals(styleName)) return 1;
        if ("polygon_sdf".equals(styleName)) return 2;
        if ("outline_sdf".equals(styleName)) return 3;
        if ("dashed_sdf".equals(styleName)) return 4;
        if ("fill_freq_dual_sdf".equals(styleName)) return 5;
        if ("outline_dual_sdf".equals(styleName)) return 6;
        if ("paper260811_fill_freq_sdf".equals(styleName)) return 7;
        return -1;
    }

    /**
     * Five defaults per style, used by the render as offset, line_width, curve_fit, second_width
     * and spacing in that order. Style 0 and unknown ids take the last row.
     */
    private double[] getCanvasStrokeDefaults(int styleId) {
        if (styleId == 1) return new double[]{0, 2, 1.25, 0, 0};
        if (styleId == 2) return new double[]{2.9697, 2, 0.4949, 6, 0};
        if (styleId == 3) return new double[]{3, 2, 1.25, 0, 0};
        if (styleId == 4) return new double[]{3, 2, 1.25, 5, 2.5};
        if (styleId == 5) return new double[]{3, 2, 1.25, 0.9, 0};
        if (styleId == 6) return new double[]{3.0505, 3.2222, 1.25, 12, 0};
        if (styleId == 7) return new double[]{4.2222, 2, 1.3438, 0, 0};
        return new double[]{2, 2, 1.25, 0, 0};
    }

    @ReactMethod
    public void createStrokeSession(String imagePath, String returnType, Promise promise) {
        executorService.submit(() -> {
            try {
                String[] result = createStrokeSessionNative(imagePath, 768);
                if (result == null || result.length < 5) {
                    promise.reject("CREATE_SESSION_FAILED", "Stroke session returned no result");
                    return;
                }

                WritableMap sourceSize = Arguments.createMap();
                sourceSize.putInt("width", Integer.parseInt(result[1]));
                sourceSize.putInt("height", Integer.parseInt(result[2]));

                WritableMap workingSize = Arguments.createMap();
                workingSize.putInt("width", Integer.parseInt(result[3]));
                workingSize.putInt("height", Integer.parseInt(result[4]));

                WritableMap map = Arguments.createMap();
                map.putString("sessionId", result[0]);
                map.putMap("sourceSize", sourceSize);
                map.putMap("workingSize", workingSize);

                promise.resolve(map);
            } catch (Throwable e) {
                promise.reject("CREATE_SESSION_FAILED", e);
            }
        });
    }

    @ReactMethod
    public void renderStrokePaths(
        String sessionId,
        String type,
        ReadableMap styles,
        double requestId,
        String outputPath,
        Promise promise
    ) {
        // Taken before queuing, so queue_ms measures how long the task waited behind earlier work
        // on the executor.
        long nativeQueuedAt = System.nanoTime();
        int canvasStyleId = getCanvasStrokeStyle(type);
        if (canvasStyleId < 0) {
            promise.reject("INVALID_STYLE", "Unsupported stroke style: " + type);
            return;
        }
        // The JavaScript number is rounded to a long, so 41.6 becomes 42.
        long requestIdValue = Math.round(requestId);
        // Marked on the calling thread before queuing, so the mark is not held behind earlier
        // queued renders. The native result later reports a stale flag at index 1.
        markStrokeSessionRequestNative(sessionId, requestIdValue);

        executorService.submit(() -> {
            double nativeQueueMs = (System.nanoTime() - nativeQueuedAt) / 1_000_000.0;
            try {
                // The order of these six entries fixes the positions in numericParams and
                // unitParams: offset, line_width, mask_smooth, edge_feather, edge_shift and
                // curve_fit.
                double[][] parsed = new double[6][];
                double[] defaults = getCanvasStrokeDefaults(canvasStyleId);
                parsed[0] = getStyleLength(styles, "offset", defaults[0]);
                parsed[1] = getStyleLength(styles, "line_width", defaults[1]);
                parsed[2] = getStyleLength(styles, "mask_smooth", 0.12);
                parsed[3] = getStyleLength(styles, "edge_feather", 0.0);
                parsed[4] = getStyleLength(styles, "edge_shift", 0);
                parsed[5] = getStyleLength(styles, "curve_fit", defaults[2]);

                double[] amounts = new double[6];
                int[] modes = new int[6];
                // Splits each {amount, mode} pair into the parallel arrays the native signature
                // takes.
                for (int i = 0; i < 6; i++) {
                    amounts[i] = parsed[i][0];
                    modes[i] = (int)parsed[i][1];
                }

                double edgeContrast = getStyleDouble(styles, "edge_contrast", 0.0);
                double freqCutoff = getStyleDouble(styles, "freq_cutoff", 45.0);
                double freqCornerDeg = getStyleDouble(styles, "freq_corner_deg", 60.0);
                double secondWidth = getStyleDouble(styles, "second_width", defaults[3]);
                double spacing = getStyleDouble(styles, "spacing", defaults[4]);
                boolean edgeSeal = getStyleBoolean(styles, "edge_seal", true);
                // Rounded to an int for native code, so 12.6 becomes 13.
                int alphaFilter = (int)Math.round(getStyleDouble(styles, "alpha_filter", 10.0));

                long nativeStartedAt = System.nanoTime();
                String[] result = renderStrokePathsNative(
                    sessionId,
                    canvasStyleId,
                    amounts,
                    modes,
                    edgeContrast,
                    freqCutoff,
                    freqCornerDeg,
                    secondWidth,
                    spacing,
                    edgeSeal,
                    alphaFilter,
                    requestIdValue,
                    outputPath
                );
                long nativeFinishedAt = System.nanoTime();

                // Covers only the JNI call, not the queue wait or the Java unpacking below.
                double nativeCallMs = (nativeFinishedAt - nativeStartedAt) / 1_000_000.0;
                long bridgeStartedAt = System.nanoTime();
                // bridgeStartedAt is set before these checks, so the Java-side unpacking time is
                // added to bridge_serialize_ms.
                if (result == null || result.length < STROKE_PATH_HEADER_SIZE) {
                    promise.reject("RENDER_SESSION_FAILED", "Stroke session returned no result");
                    return;
                }

                WritableMap sourceSize = Arguments.createMap();
                sourceSize.putInt("width", Integer.parseInt(result[2]));
                sourceSize.putInt("height", Integer.parseInt(result[3]));

                WritableArray layers = Arguments.createArray();
                int layerCount = Integer.parseInt(result[4]);
                // Checked before indexing so a short array is rejected rather than read out of
                // bounds. For example, three layers need 17 + 18 = 35 entries.
                if (result.length < STROKE_PATH_HEADER_SIZE + layerCount * STROKE_PATH_LAYER_SIZE) {
                    promise.reject("RENDER_SESSION_FAILED", "Stroke path metadata is incomplete");
                    return;
                }

                for (int i = 0; i < layerCount; i++) {
                    int base = STROKE_PATH_HEADER_SIZE + i * STROKE_PATH_LAYER_SIZE;
                    WritableMap layer = Arguments.createMap();
                    layer.putString("role", result[base]);
                    layer.putString("kind", result[base + 1]);
                    layer.putString("svgPath", result[base + 2]);
                    // An empty string means the layer has no such value, so the key is left off
                    // the map instead of failing Double.parseDouble.
                    if (!result[base + 3].isEmpty()) {
                        layer.putDouble("lineWidth", Double.parseDouble(result[base + 3]));
                    }
                    if (!result[base + 4].isEmpty()) {
                        layer.putDouble("dashLength", Double.parseDouble(result[base + 4]));
                    }
                    if (!result[base + 5].isEmpty()) {
                        layer.putDouble("dashGap", Double.parseDouble(result[base + 5]));
                    }
                    layers.pushMap(layer);
                }

                WritableMap timing = Arguments.createMap();
                // Counts such as cache hits and byte sizes arrive as strings too and are passed to
                // JavaScript as doubles.
                timing.putDouble("native_total_ms", Double.parseDouble(result[5]));
                timing.putDouble("sdf_ms", Double.parseDouble(result[6]));
                timing.putDouble("contour_ms", Double.parseDouble(result[7]));
                timing.putDouble("fit_ms", Double.parseDouble(result[8]));
                timing.putDouble("svg_ms", Double.parseDouble(result[9]));
                timing.putDouble("contour_cache_hits", Double.parseDouble(result[10]));
                timing.putDouble("contour_cache_misses", Double.parseDouble(result[11]));
                timing.putDouble("path_cache_hits", Double.parseDouble(result[12]));
                timing.putDouble("path_cache_misses", Double.parseDouble(result[13]));
                timing.putDouble("svg_bytes", Double.parseDouble(result[14]));
                timing.putDouble("contour_points", Double.parseDouble(result[15]));
                timing.putDouble("queue_ms", nativeQueueMs);
                timing.putDouble("native_call_ms", nativeCallMs);

                WritableMap map = Arguments.createMap();
                // The request id is echoed from the native result, so the caller can match this
                // response to its request.
                map.putDouble("requestId", Double.parseDouble(result[0]));
                map.putBoolean("stale", "1".equals(result[1]));
                map.putArray("layers", layers);
                map.putMap("sourceSize", sourceSize);
                // Adds the native-reported serialize time to the Java time spent unpacking since
                // bridgeStartedAt.
                double nativeBridgeMs = Double.parseDouble(result[STROKE_PATH_BRIDGE_SERIALIZE_INDEX]);
                timing.putDouble(
                    "bridge_serialize_ms",
                    nativeBridgeMs + (System.nanoTime() - bridgeStartedAt) / 1_000_000.0
                );
                map.putMap("timing", timing);
                promise.resolve(map);
            } catch (Throwable e) {
                // Catching Throwable means parse errors and errors thrown from the native call
                // both end in a rejection.
                promise.reject("RENDER_SESSION_FAILED", e);
            }
        });
    }

    @ReactMethod
    public void releaseStrokeSession(String sessionId) {
        // Runs immediately on the calling thread, not through the executor, so it does not wait
        // for queued renders.
        releaseStrokeSessionNative(sessionId);
    }

    @ReactMethod
    public void prepareStickerImage(
        String imagePath,
        double padding,
        String outputPath,
        Promise promise
    ) {
        executorService.submit(() -> {
            Mat src = null;
            Mat cropped = null;
            Mat padded = null;
            try {
                // IMREAD_UNCHANGED keeps an existing alpha channel, which the crop step reads.
                src = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_UNCHANGED);
                if (src.empty()) {
                    promise.reject("IMAGE_NOT_FOUND", "Could not open or find the image!");
                    return;
                }

                // Gray and BGR input get an opaque alpha channel, so extractMaxRectFromMat sees
                // four channels and the crop covers the full image. Other channel counts pass
                // through unchanged and get an empty rect, which the check below widens to the
                // full image.
                if (src.channels() == 1) {
                    Imgproc.cvtColor(src, src, Imgproc.COLOR_GRAY2BGRA);
                } else if (src.channels() == 3) {
                    Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2BGRA);
                }

                Rect cropRect = extractMaxRectFromMat(src);
                if (cropRect.width <= 0 || cropRect.height <= 0) {
                    cropRect = new Rect(0, 0, src.width(), src.height());
                }
                // The result is a view into src's data, not a copy; both are released in finally.
                cropped = new Mat(src, cropRect);

                int basis = Math.max(cropped.width(), 1);
                // The border is padding percent of the cropped width on all four sides, and
                // negative padding counts as zero. Example: width 200 and padding 5 give 10 pixels
                // per side, so the output is 220 wide and 20 taller.
                int borderSize = Math.max((int)Math.round(basis * Math.max(padding, 0.0) / 100.0), 0);
                padded = new Mat();
                // Fills the border with all-zero BGRA, so it is fully transparent.
                Core.copyMakeBorder(
                    cropped,
                    padded,
                    borderSize,
                    borderSize,
                    borderSize,
                    borderSize,
                    Core.BORDER_CONSTANT,
                    new Scalar(0, 0, 0, 0)
                );

                if (!Imgcodecs.imwrite(outputPath, padded)) {
                    promise.reject("SAVE_FAILED", "Failed to save prepared sticker image");
                    return;
                }

                WritableMap sourceFrame = Arguments.createMap();
                // Places the padded output in source-image coordinates, so x and y go negative
                // when the border extends past the source edge. Example: crop x 4 with a 10-pixel
                // border gives x = -6.
                sourceFrame.putInt("x", cropRect.x - borderSize);
                sourceFrame.putInt("y", cropRect.y - borderSize);
                sourceFrame.putInt("w", padded.width());
                sourceFrame.putInt("h", padded.height());

                WritableMap map = Arguments.createMap();
                map.putString("uri", outputPath);
                map.putMap("sourceFrame", sourceFrame);
                promise.resolve(map);
            } catch (Exception e) {
                promise.reject("PROCESS_ERROR", e);
            } finally {
                // Runs on every path, including early returns, so native Mat memory is freed
                // whether the task succeeds or fails.
                if (cropped != null) cropped.release();
                if (src != null) src.release();
                if (padded != null) padded.release();
            }
        });
    }

    private static native String[] createStrokeSessionNative(String imagePath, int workingSize);

    /**
     * numericParams and unitParams are six-entry parallel arrays in the order built in
     * renderStrokePaths; unitParams holds 1 for pixel values and 0 otherwise.
     */
    private static native String[] renderStrokePathsNative(
        String sessionId,
        int styleId,
        double[] numericParams,
        int[] unitParams,
        double edgeContrast,
        double freqCutoff,
        double freqCornerDeg,
        double secondWidth,
        double spacing,
        boolean edgeSeal,
        int alphaFilter,
        long requestId,
        String outputPath
    );

    private static native void markStrokeSessionRequestNative(String sessionId, long requestId);

    private static native void releaseStrokeSessionNative(String sessionId);

}
