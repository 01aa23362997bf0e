/*
 * Runs a frame bitmap through up to two GPU passes in a private EGL context and reads the result
 * back as a new bitmap. apply uploads the bitmap as a texture, then each pass builds a program and
 * draws a full-screen quad into a fresh framebuffer target, and the sharpen pass hands its target
 * texture on to the color pass. target keeps the newest render texture at the end of the shared
 * texture list, which is how apply finds each pass's output. Every program, framebuffer and
 * texture created is tracked in a list, so the finally block can free them along with the surface
 * and context.
 */
package com.mellabex.cocoai.modules.video;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders one frame through ColorAdjustmentEffect's own shaders (sharpen, then color, as the export
 * runs them) in an off-screen EGL context, so a preview frame matches the exported video.
 */
final class ColorAdjustedVideoFrameRenderer {

  private ColorAdjustedVideoFrameRenderer() {}

  /** Returns a new bitmap; the input is left alone. Throws when EGL or GL fails. */
  static Bitmap apply(Bitmap frame, VideoColorAdjustment adjustment) throws GlUtil.GlException {
    VideoColorAdjustment.Parameters parameters = (VideoColorAdjustment.Parameters) adjustment;
    // A bitmap in another config is copied to ARGB_8888, so the upload and the RGBA readback share
    // one 4-byte layout; only such a copy is recycled at the end.
    Bitmap input = frame.getConfig() == Bitmap.Config.ARGB_8888
        ? frame : frame.copy(Bitmap.Config.ARGB_8888, false);
    int width = input.getWidth();
    int height = input.getHeight();
    EGLDisplay display = GlUtil.getDefaultEglDisplay();
    EGLContext context = GlUtil.createEglContext(display);
    EGLSurface surface = null;
    List<Integer> textures = new ArrayList<>();
    List<Integer> framebuffers = new ArrayList<>();
    List<GlProgram> programs = new ArrayList<>();
    try {
      // GL calls need a current context; the placeholder surface makes this one current without
      // any on-screen window.
      surface = GlUtil.createFocusedPlaceholderEglSurface(context, display);
      int texture = GlUtil.createTexture(input);
      textures.add(texture);
      int framebuffer = 0;
      // A sharpness of zero or below skips the sharpen pass entirely.
      if (parameters.sharpness > 0f) {
        GlProgram program = program(ColorAdjustmentEffect.sharpenFragmentShaderSource(), programs);
        framebuffer = target(width, height, textures, framebuffers);
        program.use();
        program.setSamplerTexIdUniform("uTexSampler", texture, /* texUnitIndex= */ 0);
        program.setFloatsUniform("uTexelSize", VideoColorAdjustment.sharpenTexelSize(width, height));
        program.setFloatUniform("uSharpness", parameters.sharpness);
        program.setFloatUniform("uTransfer", 0f);
        draw(program);
        // target appended its texture last, so this picks up the sharpened image as the input of
        // the color pass.
        texture = textures.get(textures.size() - 1);
      }
      if (parameters.hasColorAdjustment()) {
        GlProgram program = program(ColorAdjustmentEffect.colorFragmentShaderSource(), programs);
        int curveTexture = VideoColorAdjustment.createCurveLutTexture(parameters.curveLut);
        // The LUT is added before target runs, so the render texture stays last in the list and
        // the finally block deletes the LUT too.
        textures.add(curveTexture);
        framebuffer = target(width, height, textures, framebuffers);
        program.use();
        program.setSamplerTexIdUniform("uTexSampler", texture, /* texUnitIndex= */ 0);
        program.setSamplerTexIdUniform("uCurveLut", curveTexture, /* texUnitIndex= */ 1);
        program.setFloatUniform("uCurveEnabled", parameters.curveEnabled ? 1f : 0f);
        program.setFloatUniform("uCurveTransfer", 0f);
        program.setFloatUniform("uEnabled", 1f);
        program.setFloatUniform("uTransfer", 0f);
        program.setFloatUniform("uWorkingScale", 1f);
        program.setFloatUniform("uOutputLimit", 1f);
        program.setFloatUniform("uBrightness", parameters.brightness);
        program.setFloatUniform("uContrast", parameters.contrast);
        program.setFloatUniform("uExposure", parameters.exposure);
        program.setFloatUniform("uSaturation", parameters.saturation);
        program.setFloatUniform("uHighlights", parameters.highlights);
        program.setFloatUniform("uShadows", parameters.shadows);
        program.setFloatUniform("uTemperature", parameters.temperature);
        // Each channel gets its own uniform (uHSL0, uHSL1 and so on), set from the matching row of
        // parameters.hsl.
        for (int i = 0; i < VideoColorAdjustment.HSL_CHANNELS.length; i++) {
          program.setFloatsUniform("uHSL" + i, parameters.hsl[i]);
        }
        draw(program);
      }
      // When neither pass runs, a cleared target is made so glReadPixels still has a framebuffer
      // to read.
      if (framebuffer == 0) framebuffer = target(width, height, textures, framebuffers);
      // Texture row 0 is the bitmap's top row and the quad keeps it there, so the rows read back
      // in bitmap order; the shaders keep alpha premultiplied, as Bitmap stores it.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
      // Four bytes per RGBA pixel; for example, 1920 x 1080 needs 8,294,400 bytes.
      ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
      GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
      GlUtil.checkGlError();
      Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // copyPixelsFromBuffer reads from the buffer's current position, so the position is reset to
      // the start first.
      pixels.rewind();
      output.copyPixelsFromBuffer(pixels);
      return output;
    } finally {
      // Programs, framebuffers, textures and the surface are released before the context that owns
      // them, which is destroyed last.
      for (GlProgram program : programs) program.delete();
      for (int framebuffer : framebuffers) GlUtil.deleteFbo(framebuffer);
      for (int texture : textures) GlUtil.deleteTexture(texture);
      if (surface != null) GlUtil.destroyEglSurface(display, surface);
      GlUtil.destroyEglContext(display, context);
      if (input != frame) input.recycle();
    }
  }

  /**
   * The program joins the list before its attribute is set, so it is still deleted if that setup
   * throws.
   */
  private static GlProgram program(String fragmentShader, List<GlProgram> programs)
      throws GlUtil.GlException {
    GlProgram program = new GlProgram(ColorAdjustmentEffect.vertexShaderSource(), fragmentShader);
    programs.add(program);
    program.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(),
        GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);
    return program;
  }

  /** A new texture with a framebuffer, focused for drawing; the texture is the last in the list. */
  private static int target(int width, int height, List<Integer> textures, List<Integer> framebuffers)
      throws GlUtil.GlException {
    int texture = GlUtil.createTexture(width, height, /* useHighPrecisionColorComponents= */ false);
    textures.add(texture);
    int framebuffer = GlUtil.createFboForTexture(texture);
    framebuffers.add(framebuffer);
    // Focusing sets the viewport to the full width and height, and clearing starts the target
    // blank.
    GlUtil.focusFramebufferUsingCurrentContext(framebuffer, width, height);
    GlUtil.clearFocusedBuffers();
    return framebuffer;
  }

  /**
   * Binds the uniforms set after use(), draws the four-vertex full-screen strip and turns any
   * pending GL error into a GlException.
   */
  private static void draw(GlProgram program) throws GlUtil.GlException {
    program.bindAttributesAndUniforms();
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, /* first= */ 0, /* count= */ 4);
    GlUtil.checkGlError();
  }
}
