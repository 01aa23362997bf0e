/*
 * Answers camera and orientation queries from JavaScript. getRecordingCapabilities finds a CameraX
 * camera by its Camera2 id and lists the SDR video resolutions it supports.
 * getPhysicalCameraLenses reads Camera2 characteristics for each lens behind a camera and turns
 * focal length and sensor size into a full-frame equivalent focal length, field of view and lens
 * class. It then drops near-duplicates and sorts the result. getDeviceOrientation takes one
 * gravity or accelerometer reading, or gives up after 500 ms, and maps the reading to a portrait
 * or landscape label.
 */
package com.mellabex.cocoai.modules.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;

import androidx.annotation.NonNull;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.DynamicRange;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.Quality;
import androidx.camera.video.Recorder;
import androidx.camera.video.VideoCapabilities;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class RNCameraInfoModule extends ReactContextBaseJavaModule {
    /**
     * Diagonal of a 24x36 mm sensor, about 43.27 mm, used as the reference for equivalent focal
     * lengths.
     */
    private static final double FULL_FRAME_DIAGONAL_MM = Math.sqrt(24.0 * 24.0 + 36.0 * 36.0);
    /**
     * Lenses whose equivalent focal lengths differ by at most this many millimetres count as the
     * same lens.
     */
    private static final double EQUIVALENT_FOCAL_DEDUP_THRESHOLD_MM = 1.0;

    private final ReactApplicationContext reactContext;

    public RNCameraInfoModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return "RNCameraInfoModule";
    }

    @ReactMethod
    public void getRecordingCapabilities(String deviceId, Promise result) {
        // The provider arrives asynchronously, and the listener that settles the promise runs on
        // the main executor.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
            ProcessCameraProvider.getInstance(reactContext);
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                for (CameraInfo cameraInfo : cameraProvider.getAvailableCameraInfos()) {
                    // Only the first camera whose Camera2 id equals deviceId is reported. If none
                    // matches, the loop ends and camera_not_found is rejected.
                    if (!Camera2CameraInfo.from(cameraInfo).getCameraId().equals(deviceId)) {
                        continue;
                    }

                    // Resolutions come from camcorder profiles.
                    VideoCapabilities videoCapabilities =
                        Recorder.getVideoCapabilities(cameraInfo, Recorder.VIDEO_CAPABILITIES_SOURCE_CAMCORDER_PROFILE);

                    WritableArray sizes = Arguments.createArray();
                    // Only SDR qualities are listed, and a quality without a resolution is
                    // skipped, so the resolved array may be empty.
                    for (Quality quality : videoCapabilities.getSupportedQualities(DynamicRange.SDR)) {
                        Size videoSize = videoCapabilities.getResolution(quality, DynamicRange.SDR);
                        if (videoSize == null) {
                            continue;
                        }

                        WritableMap size = Arguments.createMap();
                        size.putInt("width", videoSize.getWidth());
                        size.putInt("height", videoSize.getHeight());
                        sizes.pushMap(size);
                    }

                    result.resolve(sizes);
                    return;
                }

                result.reject("camera_not_found", "No CameraX camera for ID " + deviceId);
            } catch (Exception error) {
                result.reject("camera_recording_capabilities_failed", error);
            }
        }, ContextCompat.getMainExecutor(reactContext));
    }

    @ReactMethod
    public void getPhysicalCameraLenses(String cameraId, Promise result) {
        CameraManager cameraManager = (CameraManager) reactContext.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            result.reject("camera_manager_unavailable", "CameraManager is unavailable");
            return;
        }

        try {
            // Android 9+ exposes physical sub-lenses of a logical multi-camera. Devices without
            // physical camera data fall back to the standalone back-facing cameras.
            Set<String> physicalCameraIds = getPhysicalCameraIds(
                cameraManager,
                cameraId,
                cameraManager.getCameraCharacteristics(cameraId)
            );
            List<CameraLensInfo> lenses = new ArrayList<>();
            for (String physicalCameraId : physicalCameraIds) {
                // Sensors without usable focal data are skipped; near-identical equivalent
                // focal lengths are kept only once.
                CameraLensInfo lens = getCameraLensInfo(cameraManager, physicalCameraId);
                if (lens != null && !containsEquivalentFocalLength(lenses, lens.equivalentFocalLength)) {
                    lenses.add(lens);
                }
            }
            // Ascending by equivalent focal length, so the widest lens comes first and the longest
            // telephoto last.
            Collections.sort(
                lenses,
                new Comparator<CameraLensInfo>() {
                    @Override
                    public int compare(CameraLensInfo first, CameraLensInfo second) {
                        return Double.compare(first.equivalentFocalLength, second.equivalentFocalLength);
                    }
                }
            );

            WritableArray availableLenses = Arguments.createArray();
            for (CameraLensInfo lens : lenses) {
                availableLenses.pushMap(lens.toWritableMap());
            }
            result.resolve(availableLenses);
        } catch (CameraAccessException | IllegalArgumentException error) {
            result.reject("camera_lens_query_failed", error);
        }
    }

    @ReactMethod
    public void getDeviceOrientation(Promise promise) {
        SensorManager sensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            promise.resolve(null);
            return;
        }

        // The gravity sensor is preferred because it excludes linear acceleration. The
        // accelerometer is the fallback; with neither sensor the result is null.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor == null) {
            promise.resolve(null);
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Shared by the listener and the timeout, so whichever runs first resolves the promise and
        // unregisters the listener, and the other does nothing.
        AtomicBoolean completed = new AtomicBoolean(false);
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (!completed.compareAndSet(false, true)) {
                    return;
                }
                sensorManager.unregisterListener(this);

                float x = event.values[0];
                float y = event.values[1];
                float absX = Math.abs(x);
                float absY = Math.abs(y);

                // Neither x nor y reaches 5 m/s² when the device lies roughly flat, so no
                // orientation is reported; x=0.2, y=0.1 gives null.
                if (Math.max(absX, absY) < 5.0f) {
                    promise.resolve(null);
                    return;
                }

                // The axis with the larger component wins and its sign picks the label: x=0.3,
                // y=9.7 gives portrait, and x=-9.6, y=0.5 gives landscape-right.
                if (absY >= absX) {
                    promise.resolve(y > 0 ? "portrait" : "portrait-upside-down");
                } else {
                    promise.resolve(x > 0 ? "landscape-left" : "landscape-right");
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };

        // Posted before registering, so a sensor that never delivers an event still resolves null
        // after 500 ms.
        mainHandler.postDelayed(() -> {
            if (completed.compareAndSet(false, true)) {
                sensorManager.unregisterListener(listener);
                promise.resolve(null);
            }
        }, 500L);

        // Events are delivered on the main looper, the same thread that runs the timeout.
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME, mainHandler);
    }

    /**
     * Immutable result for one lens; toWritableMap turns it into the snake_case map sent to
     * JavaScript.
     */
    private static class CameraLensInfo {
        private final String cameraId;
        private final double focalLength;
        private final double equivalentFocalLength;
        private final double fieldOfView;
        private final String lensType;

        CameraLensInfo(String cameraId, double focalLength, double equivalentFocalLength, double fieldOfView, String lensType) {
            this.cameraId = cameraId;
            this.focalLength = focalLength;
            this.equivalentFocalLength = equivalentFocalLength;
            this.fieldOfView = fieldOfView;
            this.lensType = lensType;
        }

        WritableMap toWritableMap() {
            WritableMap lens = Arguments.createMap();
            lens.putString("camera_id", cameraId);
            lens.putDouble("focal_length", focalLength);
            lens.putDouble("equivalent_focal_length", equivalentFocalLength);
            lens.putDouble("field_of_view", fieldOfView);
            lens.putString("lens_type", lensType);
            return lens;
        }
    }

    private Set<String> getPhysicalCameraIds(CameraManager cameraManager, String logicalCameraId, CameraCharacteristics characteristics) throws CameraAccessException {
        Set<String> cameraIds = new LinkedHashSet<>();
        // getPhysicalCameraIds exists only from API 28. The LinkedHashSet keeps the reported order
        // and drops repeats.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cameraIds.addAll(characteristics.getPhysicalCameraIds());
        }

        // On older Android versions, or if the logical camera exposes no physical children,
        // fall back to all backward-compatible back-facing cameras, then to the given id.
        if (cameraIds.isEmpty()) {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // Front-facing, external and non-backward-compatible cameras are excluded. The
                // given id is added only when no back camera qualifies.
                if (lensFacing != null
                    && lensFacing == CameraCharacteristics.LENS_FACING_BACK
                    && isRegularCamera(cameraCharacteristics)) {
                    cameraIds.add(cameraId);
                }
            }
            if (cameraIds.isEmpty()) {
                cameraIds.add(logicalCameraId);
            }
        }
        return cameraIds;
    }

    private boolean isRegularCamera(CameraCharacteristics characteristics) {
        // A camera counts only if it lists the BACKWARD_COMPATIBLE capability; missing capability
        // data counts as not regular.
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities == null) {
            return false;
        }
        for (int capability : capabilities) {
            if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                return true;
            }
        }
        return false;
    }

    private CameraLensInfo getCameraLensInfo(CameraManager cameraManager, String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // Missing focal data or a non-positive sensor dimension means the lens cannot be measured,
        // so null is returned and the caller skips it.
        if (focalLengths == null || focalLengths.length == 0 || physicalSize == null
            || physicalSize.getWidth() <= 0 || physicalSize.getHeight() <= 0) {
            return null;
        }

        // Prefer the shortest focal length because it produces the widest field of view.
        double focalLength = getShortestPositiveFocalLength(focalLengths);
        // getShortestPositiveFocalLength returns 0 when no listed length is positive.
        if (focalLength <= 0) {
            return null;
        }
        double diagonal = Math.hypot(physicalSize.getWidth(), physicalSize.getHeight());

        // Normalize against the diagonal of a 24x36mm full-frame sensor.
        double equivalentFocalLength = focalLength * FULL_FRAME_DIAGONAL_MM / diagonal;
        // Angle across the sensor diagonal. A 4 mm lens on a 6.4x4.8 mm sensor (8 mm diagonal)
        // gets 2*atan(8/8) = 90 degrees, a wide-angle lens, with an equivalent focal length of
        // 4*43.27/8, about 21.6 mm.
        double fieldOfView = Math.toDegrees(2.0 * Math.atan2(diagonal, 2.0 * focalLength));
        return new CameraLensInfo(cameraId, focalLength, equivalentFocalLength, fieldOfView, getLensType(fieldOfView));
    }

    private float getShortestPositiveFocalLength(float[] focalLengths) {
        // Float.MAX_VALUE marks "none found yet"; only positive lengths count.
        float shortest = Float.MAX_VALUE;
        for (float focalLength : focalLengths) {
            if (focalLength > 0 && focalLength < shortest) {
                shortest = focalLength;
            }
        }
        return shortest == Float.MAX_VALUE ? 0 : shortest;
    }

    private String getLensType(double fieldOfView) {
        // More than 94 degrees is ultra-wide, 60 to 94 inclusive is wide-angle, and below 60 is
        // telephoto.
        if (fieldOfView > 94) {
            return "ultra-wide-angle-camera";
        }
        if (fieldOfView >= 60) {
            return "wide-angle-camera";
        }
        return "telephoto-camera";
    }

    private boolean containsEquivalentFocalLength(List<CameraLensInfo> lenses, double equivalentFocalLength) {
        for (CameraLensInfo lens : lenses) {
            // The tolerance is inclusive: 24.0 and 24.8 mm match, while 24.0 and 25.5 do not. Of a
            // close pair, the lens reached first in iteration order is kept.
            if (Math.abs(lens.equivalentFocalLength - equivalentFocalLength) <= EQUIVALENT_FOCAL_DEDUP_THRESHOLD_MM) {
                return true;
            }
        }
        return false;
    }
}
