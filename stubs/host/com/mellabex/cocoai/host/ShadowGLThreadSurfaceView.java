// Host stand-in for the device's GL thread behind GLSurfaceView, whose pause and render requests Robolectric ignores.
package com.mellabex.cocoai.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

/**
 * onPause returns once the GL thread has run the events queued before it, as a device's GL thread does before it
 * pauses; requestRender has the GL thread draw a frame, and while paused it draws none: onResume draws one, as a
 * device's GL thread does. No window surface comes here: whoever plays its creation tells the renderer (the
 * example's View.draw), and Robolectric's GL draws nothing.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLThreadSurfaceView extends ShadowGLSurfaceView {
  @RealObject private GLSurfaceView view;
  private volatile boolean paused;

  @Implementation
  protected void onPause() {
    paused = true;
    Thread glThread = ReflectionHelpers.getField(view, "mGLThread");
    if (glThread == null || !glThread.isAlive()) return;
    CountDownLatch ran = new CountDownLatch(1);
    view.queueEvent(ran::countDown);
    while (ran.getCount() > 0 && glThread.isAlive()) LockSupport.parkNanos(1_000_000);
  }

  @Implementation
  protected void onResume() {
    paused = false;
    requestRender();
  }

  @Implementation
  protected void requestRender() {
    GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
    if (!paused && renderer != null) view.queueEvent(() -> renderer.onDrawFrame(null));
  }
}
