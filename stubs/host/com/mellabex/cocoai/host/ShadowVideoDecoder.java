// Host stand-in for the device's H.264 and HEVC video decoders behind MediaCodec.createDecoderByType, and for the
// Surface and SurfaceTexture they render into; every other codec stays Robolectric's.
package com.mellabex.cocoai.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A decoder of video/avc or video/hevc takes samples as large as the track's, and gives each back in presentation
 * order with its time, holding back up to 16 pictures as both formats may reorder (B-frames). A frame released to
 * render puts its timestamp on the SurfaceTexture behind the configured Surface. It decodes no pixels, and is not
 * listed in MediaCodecList, so Media3 finds no decoder here.
 */
@Implements(MediaCodec.class)
public class ShadowVideoDecoder extends ShadowMediaCodec {
  private static final int REORDER = 16;
  private static final int BUFFERS = 4;
  /** Null unless this is a video decoder. */
  private ByteBuffer[] inputs;
  private SurfaceTexture texture;
  private final ArrayDeque<Integer> freeInputs = new ArrayDeque<>();
  private final ArrayDeque<Integer> freeOutputs = new ArrayDeque<>();
  private final PriorityQueue<Long> reordering = new PriorityQueue<>();
  /** Decoded frames in presentation order: time and flags. */
  private final ArrayDeque<long[]> decoded = new ArrayDeque<>();
  private final long[] outputTimes = new long[BUFFERS];

  @Implementation(minSdk = 27)
  protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
      @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
    super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    List<String> names = Arrays.asList(keys);
    Object mime = values[names.indexOf(MediaFormat.KEY_MIME)];
    if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0
        || !(MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) || MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime))) {
      return;
    }
    int size = names.contains(MediaFormat.KEY_MAX_INPUT_SIZE)
        ? (Integer) values[names.indexOf(MediaFormat.KEY_MAX_INPUT_SIZE)]
        : (Integer) values[names.indexOf(MediaFormat.KEY_WIDTH)]
            * (Integer) values[names.indexOf(MediaFormat.KEY_HEIGHT)] * 3 / 2;
    inputs = new ByteBuffer[BUFFERS];
    for (int i = 0; i < BUFFERS; i++) inputs[i] = ByteBuffer.allocateDirect(size);
    texture = surface == null ? null : ((TextureSurface) Shadow.extract(surface)).texture;
    native_flush();
  }

  @Implementation
  protected void native_flush() {
    if (inputs == null) {
      super.native_flush();
      return;
    }
    freeInputs.clear();
    freeOutputs.clear();
    for (int i = 0; i < BUFFERS; i++) {
      freeInputs.add(i);
      freeOutputs.add(i);
    }
    reordering.clear();
    decoded.clear();
  }

  @Implementation
  protected ByteBuffer getBuffer(boolean input, int index) {
    return inputs == null || !input ? super.getBuffer(input, index) : (ByteBuffer) inputs[index].clear();
  }

  /** No input is taken while a decoded frame waits to be dequeued. */
  @Implementation
  protected int native_dequeueInputBuffer(long timeoutUs) {
    if (inputs == null) return super.native_dequeueInputBuffer(timeoutUs);
    return decoded.isEmpty() && !freeInputs.isEmpty() ? freeInputs.poll() : MediaCodec.INFO_TRY_AGAIN_LATER;
  }

  @Implementation
  protected void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
    if (inputs == null) {
      super.native_queueInputBuffer(index, offset, size, timeUs, flags);
      return;
    }
    freeInputs.add(index);
    boolean end = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    if (size > 0) reordering.add(timeUs);
    while (reordering.size() > (end ? 0 : REORDER)) decoded.add(new long[] {reordering.poll(), 0});
    if (end) decoded.add(new long[] {timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM});
  }

  @Implementation
  protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
    if (inputs == null) return super.native_dequeueOutputBuffer(info, timeoutUs);
    if (decoded.isEmpty() || freeOutputs.isEmpty()) return MediaCodec.INFO_TRY_AGAIN_LATER;
    long[] frame = decoded.poll();
    int index = freeOutputs.poll();
    outputTimes[index] = frame[0];
    info.set(0, 0, frame[0], (int) frame[1]);
    return index;
  }

  @Implementation
  protected void releaseOutputBuffer(int index, boolean render) {
    if (inputs == null) {
      super.releaseOutputBuffer(index, render);
    } else {
      release(index, render, outputTimes[index] * 1000);
    }
  }

  @Implementation
  protected void releaseOutputBuffer(int index, long renderTimestampNs) {
    if (inputs == null) {
      super.releaseOutputBuffer(index, renderTimestampNs);
    } else {
      release(index, true, renderTimestampNs);
    }
  }

  private void release(int index, boolean render, long timestampNs) {
    freeOutputs.add(index);
    if (render && texture != null) ((FrameTexture) Shadow.extract(texture)).queue(timestampNs);
  }

  /** The device's Surface made from a SurfaceTexture: it keeps the SurfaceTexture that takes its frames. */
  @Implements(value = Surface.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
  public static class TextureSurface extends ShadowNativeSurface {
    @RealObject private Surface real;
    private SurfaceTexture texture;

    @Implementation
    protected void __constructor__(SurfaceTexture texture) {
      this.texture = texture;
      Shadow.invokeConstructor(Surface.class, real, ClassParameter.from(SurfaceTexture.class, texture));
    }
  }

  /** The device's SurfaceTexture as a consumer: updateTexImage latches the newest frame's timestamp. */
  @Implements(SurfaceTexture.class)
  public static class FrameTexture extends ShadowSurfaceTexture {
    @RealObject private SurfaceTexture real;
    private final Queue<Long> frames = new ConcurrentLinkedQueue<>();
    private volatile long timestamp;
    private volatile SurfaceTexture.OnFrameAvailableListener listener;
    private volatile Handler handler;

    @Implementation
    protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener, Handler handler) {
      this.listener = listener;
      this.handler = handler;
    }

    @Implementation
    protected void updateTexImage() {
      for (Long next; (next = frames.poll()) != null; ) timestamp = next;
    }

    @Implementation
    protected long getTimestamp() {
      return timestamp;
    }

    void queue(long timestampNs) {
      frames.add(timestampNs);
      SurfaceTexture.OnFrameAvailableListener current = listener;
      if (current != null) handler.post(() -> current.onFrameAvailable(real));
    }
  }
}
