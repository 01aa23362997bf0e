package com.mellabex.cocoai.modules.video.comparev2;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

/**
 * Decodes the first video track of one source into a Surface with MediaExtractor and MediaCodec.
 * Used only on the decoder thread. Output buffers are handed out one at a time by dequeueOutput and
 * go back through releaseOutput or releaseOutputAt.
 */
final class VideoCompareV2Decoder {
    private final String name;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaExtractor extractor;
    private MediaCodec codec;
    private boolean started;
    private boolean inputEnded;
    private boolean outputEnded;
    /** Bumped by every seek; outputs dequeued before a flush are no longer valid indices. */
    private int flushGeneration;
    private float frameRate;
    private long durationUs;
    private int width;
    private int height;
    private int rotation;
    private boolean audioTrack;

    VideoCompareV2Decoder(String name) {
        this.name = name;
    }

    void open(Context context, String uri, Surface surface) throws Exception {
        if (surface == null) {
            throw new IllegalStateException("No " + name + " decode surface");
        }
        extractor = new MediaExtractor();
        VideoCompareV2UriUtils.setExtractorDataSource(context, extractor, uri, VideoCompareV2UriUtils.buildUri(uri));
        MediaFormat format = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat track = extractor.getTrackFormat(i);
            String mime = track.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/") && format == null) {
                extractor.selectTrack(i);
                format = track;
            } else if (mime != null && mime.startsWith("audio/")) {
                audioTrack = true;
            }
        }
        if (format == null) {
            throw new IllegalStateException("No video track in the " + name + " source");
        }
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        rotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
        durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0L;
        frameRate = readFrameRate(format);
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, surface, null, 0);
        codec.start();
        started = true;
    }

    float getFrameRate() {
        return frameRate;
    }

    long getDurationUs() {
        return durationUs;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getRotation() {
        return rotation;
    }

    boolean hasAudioTrack() {
        return audioTrack;
    }

    boolean isOutputEnded() {
        return outputEnded;
    }

    void seekTo(long us) {
        // Outstanding outputs were released by the pairer before this, as flush invalidates them.
        extractor.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
        flushGeneration++;
        inputEnded = false;
        outputEnded = false;
    }

    /** Feeds what input the codec takes, then returns one decoded output, or null when none is ready. */
    Output dequeueOutput() {
        if (!started || outputEnded) {
            return null;
        }
        while (!inputEnded) {
            int inputIndex = codec.dequeueInputBuffer(0);
            if (inputIndex < 0) {
                break;
            }
            int size = extractor.readSampleData(codec.getInputBuffer(inputIndex), 0);
            if (size < 0) {
                codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEnded = true;
            } else {
                codec.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                extractor.advance();
            }
        }
        int outputIndex = codec.dequeueOutputBuffer(info, 0);
        if (outputIndex < 0) {
            // Try again later, format or buffer changes: nothing to present yet.
            return null;
        }
        boolean endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        outputEnded = endOfStream;
        return new Output(outputIndex, flushGeneration, info.presentationTimeUs, endOfStream);
    }

    void releaseOutput(Output output, boolean render) {
        if (isCurrent(output)) {
            codec.releaseOutputBuffer(output.index, render && !output.endOfStream);
        }
    }

    /** Renders the output with releaseTimeNs as its surface timestamp, which the renderer matches. */
    void releaseOutputAt(Output output, long releaseTimeNs) {
        if (isCurrent(output)) {
            codec.releaseOutputBuffer(output.index, releaseTimeNs);
        }
    }

    /** Safe after a failed or partial open, and more than once. */
    void release() {
        started = false;
        if (codec != null) {
            try {
                codec.stop();
            } catch (RuntimeException ignored) {
                // Not started, or already in an error state; release still frees it.
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    private boolean isCurrent(Output output) {
        return output != null && started && output.flushGeneration == flushGeneration;
    }

    private static float readFrameRate(MediaFormat format) {
        if (!format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            return 0f;
        }
        // Containers store the rate as an integer or a float.
        try {
            return format.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (ClassCastException notInteger) {
            return format.getFloat(MediaFormat.KEY_FRAME_RATE);
        }
    }

    static final class Output {
        final int index;
        final int flushGeneration;
        final long presentationTimeUs;
        final boolean endOfStream;

        Output(int index, int flushGeneration, long presentationTimeUs, boolean endOfStream) {
            this.index = index;
            this.flushGeneration = flushGeneration;
            this.presentationTimeUs = presentationTimeUs;
            this.endOfStream = endOfStream;
        }
    }
}
