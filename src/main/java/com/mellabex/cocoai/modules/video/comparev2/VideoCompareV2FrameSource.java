package com.mellabex.cocoai.modules.video.comparev2;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns an external OES texture, its SurfaceTexture and the Surface a decoder renders into. The
 * constructor, updateIfNeeded and release issue GL calls, so they run on the GL thread.
 */
final class VideoCompareV2FrameSource {
    private final int textureId;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final AtomicBoolean pendingFrame = new AtomicBoolean(false);
    private final float[] textureMatrix = new float[16];

    private volatile long presentationTimeUs = Long.MIN_VALUE;
    private volatile boolean released;

    VideoCompareV2FrameSource(Runnable onFrameAvailable) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(textureId);
        // Only raises a flag; the frame is latched in updateIfNeeded on the GL thread.
        surfaceTexture.setOnFrameAvailableListener(ignored -> {
            if (!released) {
                pendingFrame.set(true);
                onFrameAvailable.run();
            }
        }, new Handler(Looper.getMainLooper()));
        surface = new Surface(surfaceTexture);
    }

    void setVideoSize(int width, int height) {
        if (width > 0 && height > 0 && !released) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    Surface getSurface() {
        return released ? null : surface;
    }

    /** Latches the newest pending frame; its surface timestamp becomes the presentation time. */
    void updateIfNeeded() {
        if (!released && pendingFrame.compareAndSet(true, false)) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
            presentationTimeUs = surfaceTexture.getTimestamp() / 1_000L;
        }
    }

    boolean hasFrame() {
        return presentationTimeUs != Long.MIN_VALUE;
    }

    boolean hasPendingFrame() {
        return pendingFrame.get();
    }

    /** Long.MIN_VALUE until a frame has been latched. */
    long getPresentationTimeUs() {
        return presentationTimeUs;
    }

    int getTextureId() {
        return textureId;
    }

    /** The live array, overwritten by each latched frame. */
    float[] getTextureMatrix() {
        return textureMatrix;
    }

    void release() {
        if (released) {
            return;
        }
        released = true;
        surface.release();
        surfaceTexture.release();
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
    }
}
