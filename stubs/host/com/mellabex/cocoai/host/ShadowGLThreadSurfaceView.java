// Host stand-in for the device's GL thread behind GLSurfaceView, whose render requests Robolectric ignores.
package com.mellabex.cocoai.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * requestRender has the GL thread draw a frame. No window surface comes here: whoever plays its creation tells the
 * renderer (the example's View.draw), and Robolectric's GL draws nothing.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLThreadSurfaceView extends ShadowGLSurfaceView {
  @RealObject private GLSurfaceView view;

  @Implementation
  protected void requestRender() {
    GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
    view.queueEvent(() -> renderer.onDrawFrame(null));
  }
}
