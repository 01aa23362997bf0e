// Host stand-in for the device's MediaMuxer: writes real MP4 files with Media3's Mp4Muxer.
package com.mellabex.cocoai.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.container.Mp4OrientationData;
import androidx.media3.muxer.BufferInfo;
import androidx.media3.muxer.Mp4Muxer;
import androidx.media3.muxer.MuxerException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** MPEG-4 output only, as the app asks for; errors surface as the framework's IllegalStateException. */
@Implements(MediaMuxer.class)
public class ShadowMp4MediaMuxer {
  private Mp4Muxer muxer;

  @Implementation
  protected void __constructor__(String path, int format) throws IOException {
    if (format != MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) {
      throw new IllegalArgumentException("format: " + format);
    }
    // As the device's writer, the last sample lasts as long as the one before it.
    muxer = new Mp4Muxer.Builder(new FileOutputStream(path)).setSampleCopyingEnabled(true)
        .setLastSampleDurationBehavior(
            Mp4Muxer.LAST_SAMPLE_DURATION_BEHAVIOR_SET_FROM_END_OF_STREAM_BUFFER_OR_DUPLICATE_PREVIOUS)
        .build();
  }

  @Implementation
  protected void setOrientationHint(int degrees) {
    muxer.addMetadataEntry(new Mp4OrientationData(degrees));
  }

  @Implementation
  protected int addTrack(MediaFormat format) {
    try {
      return muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(format));
    } catch (MuxerException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Nothing happens on start in this stub, and writeSampleData works without it, while the
   * platform throws IllegalStateException for samples written before start.
   */
  @Implementation
  protected void start() {}

  @Implementation
  protected void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
    ByteBuffer sample = data.duplicate();
    sample.limit(info.offset + info.size).position(info.offset);
    try {
      muxer.writeSampleData(trackIndex, sample, new BufferInfo(info.presentationTimeUs, info.size, info.flags));
    } catch (MuxerException e) {
      throw new IllegalStateException(e);
    }
  }

  @Implementation
  protected void stop() {
    release();
  }

  @Implementation
  protected void release() {
    if (muxer == null) return;
    try {
      muxer.close();
    } catch (MuxerException e) {
      throw new IllegalStateException(e);
    } finally {
      muxer = null;
    }
  }
}
