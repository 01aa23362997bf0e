package com.mellabex.cocoai.modules.video.comparev2;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.facebook.react.uimanager.ThemedReactContext;

/** Opaque GLES 2 view for the compare renderer; render requests are accepted from any thread. */
final class VideoCompareV2GLSurfaceView extends GLSurfaceView {
    private volatile boolean rendererAttached;
    private volatile float contentFrameRate;

    VideoCompareV2GLSurfaceView(ThemedReactContext context) {
        super(context);
        getHolder().setFormat(PixelFormat.OPAQUE);
    }

    void attachRenderer(VideoCompareV2Renderer renderer) {
        setEGLContextClientVersion(2);
        // The EGL context survives pause, so the textures the decoders draw into survive too.
        setPreserveEGLContextOnPause(true);
        // setRenderer starts the GL thread, so it comes after the context settings.
        setRenderer(renderer);
        rendererAttached = true;
    }

    /** requestRender is only valid once the GL thread exists; earlier requests are dropped. */
    void requestRenderSafely() {
        if (rendererAttached) {
            requestRender();
        }
    }

    /** Tells the display the video's frame rate, so it can pick a matching refresh rate. */
    void setContentFrameRate(float fps) {
        contentFrameRate = fps;
        applyContentFrameRate();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        applyContentFrameRate();
    }

    private void applyContentFrameRate() {
        float fps = contentFrameRate;
        Surface surface = getHolder().getSurface();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && fps > 0f && surface != null && surface.isValid()) {
            surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        }
    }
}
