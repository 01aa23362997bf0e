// Host stand-in for the device's cameras and its H.264 hardware encoder, as CameraX reads them: cameras that the
// CameraManager lists with their characteristics, and the encoder in MediaCodecList. Used by HostExample and tests.
package com.mellabex.cocoai.host;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceCameras {
  private DeviceCameras() {}

  /**
   * A full-level camera on a 5.6 x 4.2 mm sensor (7 mm diagonal), with the given output sizes in each of the HAL's
   * formats; a focal length of 0 reports none.
   */
  public static void addCamera(Context context, String id, int facing, float focalLength, int capability, Size... sizes) {
    CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = shadowOf(camera);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    if (focalLength > 0) shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focalLength});
    shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.6f, 4.2f));
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {capability});
    StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
    // The HAL's formats: implementation-defined (PRIVATE), YCbCr 420 (YUV_420_888), blob (JPEG).
    for (int format : new int[] {0x22, 0x23, 0x21}) {
      for (Size size : sizes) {
        map.addOutputSize(format, size);
      }
    }
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
    shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, camera);
  }

  /** The device's H.264 encoder: High profile, level 4.2, up to 1920x1080, Surface input. */
  public static void addAvcEncoder() {
    CodecProfileLevel high = new CodecProfileLevel();
    high.profile = CodecProfileLevel.AVCProfileHigh;
    high.level = CodecProfileLevel.AVCLevel42;
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.encoder").setIsEncoder(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setProfileLevels(new CodecProfileLevel[] {high})
            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatSurface}).build()).build());
  }
}
