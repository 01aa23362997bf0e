// Host stand-in for the device's MediaExtractor: hands every called member on to Media3's MediaExtractorCompat.
package com.mellabex.cocoai.host;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.media3.inspector.MediaExtractorCompat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Reads MP4 and the other containers Media3 knows, in Java, on the calling thread. The device reads a
 * content uri through the provider's file descriptor at absolute offsets; on the JVM, closing a stream
 * made on a descriptor closes the descriptor, so the provider's file is read from a copy taken here.
 */
@Implements(MediaExtractor.class)
public class ShadowMp4MediaExtractor {
  private final MediaExtractorCompat extractor =
      new MediaExtractorCompat(RuntimeEnvironment.getApplication());
  private File copy;

  @Implementation
  protected void setDataSource(String path) throws IOException {
    extractor.setDataSource(path);
  }

  @Implementation
  protected void setDataSource(String path, Map<String, String> headers) throws IOException {
    extractor.setDataSource(path, headers);
  }

  @Implementation
  protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
    if (!"content".equals(uri.getScheme())) {
      extractor.setDataSource(context, uri, headers);
      return;
    }
    copy = ShadowFFmpegMetadataRetriever.copyOf(context, uri, "extractor");
    extractor.setDataSource(copy.getPath());
  }

  @Implementation
  protected int getTrackCount() {
    return extractor.getTrackCount();
  }

  /** The device's MP4 extractor gives the frame rate as an integer; Media3 gives a float. */
  @Implementation
  protected MediaFormat getTrackFormat(int index) {
    MediaFormat format = extractor.getTrackFormat(index);
    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)
        && format.getValueTypeForKey(MediaFormat.KEY_FRAME_RATE) == MediaFormat.TYPE_FLOAT) {
      format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(format.getFloat(MediaFormat.KEY_FRAME_RATE)));
    }
    return format;
  }

  @Implementation
  protected void selectTrack(int index) {
    extractor.selectTrack(index);
  }

  @Implementation
  protected void unselectTrack(int index) {
    extractor.unselectTrack(index);
  }

  @Implementation
  protected void seekTo(long timeUs, int mode) {
    extractor.seekTo(timeUs, mode);
  }

  @Implementation
  protected boolean advance() {
    return extractor.advance();
  }

  @Implementation
  protected int readSampleData(ByteBuffer buffer, int offset) {
    return extractor.readSampleData(buffer, offset);
  }

  @Implementation
  protected int getSampleTrackIndex() {
    return extractor.getSampleTrackIndex();
  }

  @Implementation
  protected long getSampleTime() {
    return extractor.getSampleTime();
  }

  @Implementation
  protected int getSampleFlags() {
    return extractor.getSampleFlags();
  }

  @Implementation
  protected void release() {
    extractor.release();
    if (copy != null) copy.delete();
  }
}
