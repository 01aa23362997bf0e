package com.mellabex.cocoai.modules.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

/**
 * Draws one collage layer's content into its frame on a transparent canvas of the render size, so
 * the compositor can stack the layers. Coordinates are render pixels from the top-left; the
 * positions are top-left corners. The frame is rotated (degrees, clockwise) and scaled
 * horizontally about its center, clipped with the corner radius and the optional mask (its alpha,
 * stretched over the frame); the content rectangle is rotated about its own center and clipped to
 * the frame. A slide animation moves the viewport across the scene over the duration.
 */
public final class AICollageTransformEffect implements GlEffect {

  /** Moves the viewport from fromX to toX (page units, times contentScale) over durationUs. */
  public static final class SlideViewportAnimation {
    final boolean enabled;
    final float contentScale;
    final float fromX;
    final float toX;
    final long durationUs;

    public SlideViewportAnimation(
        boolean enabled, float contentScale, float fromX, float toX, long durationUs) {
      this.enabled = enabled;
      this.contentScale = contentScale;
      this.fromX = fromX;
      this.toX = toX;
      this.durationUs = durationUs;
    }

    /** The viewport's left edge in render pixels at the given time. */
    float offsetAt(long presentationTimeUs) {
      if (!enabled) return 0f;
      float progress = durationUs <= 0 ? 1f
          : Math.max(0f, Math.min(1f, presentationTimeUs / (float) durationUs));
      return (fromX + (toX - fromX) * progress) * contentScale;
    }
  }

  /** A copy of a mask bitmap's pixels, so the caller may recycle the bitmap at once. */
  public static final class MaskTextureData {
    final Bitmap pixels;

    public MaskTextureData(Bitmap bitmap) {
      pixels = bitmap.copy(Bitmap.Config.ARGB_8888, /* isMutable= */ false);
    }
  }

  private static final String FRAGMENT_SHADER =
      "#version 100\n"
          + "precision highp float;\n"
          + "uniform sampler2D uTexSampler;\n"
          + "uniform sampler2D uMaskSampler;\n"
          + "uniform float uHasMask;\n"
          + "uniform vec2 uRenderSize;\n"
          + "uniform float uOffsetX;\n"
          // x, y (top-left), width, height.
          + "uniform vec4 uFrame;\n"
          + "uniform vec4 uContent;\n"
          // Frame rotation (radians), frame horizontal scale, content rotation, corner radius.
          + "uniform vec4 uTransform;\n"
          + "varying vec2 vTexSamplingCoord;\n"
          + "vec2 rotate(vec2 v, float angle) {\n"
          + "  float c = cos(angle);\n"
          + "  float s = sin(angle);\n"
          + "  return vec2(c * v.x - s * v.y, s * v.x + c * v.y);\n"
          + "}\n"
          + "void main() {\n"
          + "  vec2 point = vec2(vTexSamplingCoord.x, 1.0 - vTexSamplingCoord.y) * uRenderSize\n"
          + "      + vec2(uOffsetX, 0.0);\n"
          + "  vec2 halfFrame = uFrame.zw * 0.5;\n"
          + "  vec2 local = rotate(point - uFrame.xy - halfFrame, -uTransform.x);\n"
          + "  local.x /= uTransform.y;\n"
          + "  float radius = min(uTransform.w, min(halfFrame.x, halfFrame.y));\n"
          + "  vec2 q = abs(local) - halfFrame + vec2(radius);\n"
          + "  float edge = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;\n"
          + "  float coverage = clamp(0.5 - edge, 0.0, 1.0);\n"
          + "  if (uHasMask > 0.5) coverage *= texture2D(uMaskSampler, local / uFrame.zw + 0.5).a;\n"
          + "  vec2 contentHalf = uContent.zw * 0.5;\n"
          + "  vec2 framePoint = uFrame.xy + halfFrame + local;\n"
          + "  vec2 uv = rotate(framePoint - uContent.xy - contentHalf, -uTransform.z) / uContent.zw + 0.5;\n"
          + "  if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) coverage = 0.0;\n"
          + "  vec4 color = texture2D(uTexSampler, vec2(uv.x, 1.0 - uv.y));\n"
          + "  gl_FragColor = vec4(color.rgb, color.a * coverage);\n"
          + "}\n";

  private final int renderWidth;
  private final int renderHeight;
  private final float[] frame;
  private final float[] content;
  private final float[] transform;
  private final MaskTextureData maskTextureData;
  private final SlideViewportAnimation slideViewportAnimation;

  public AICollageTransformEffect(
      int renderWidth,
      int renderHeight,
      float frameLeft,
      float frameTop,
      float frameWidth,
      float frameHeight,
      float frameRotation,
      float frameScaleX,
      float contentLeft,
      float contentTop,
      float contentWidth,
      float contentHeight,
      float contentRotation,
      float cornerRadius,
      MaskTextureData maskTextureData,
      SlideViewportAnimation slideViewportAnimation) {
    this.renderWidth = renderWidth;
    this.renderHeight = renderHeight;
    frame = new float[] {frameLeft, frameTop, frameWidth, frameHeight};
    content = new float[] {contentLeft, contentTop, contentWidth, contentHeight};
    transform = new float[] {(float) Math.toRadians(frameRotation), frameScaleX,
        (float) Math.toRadians(contentRotation), cornerRadius};
    this.maskTextureData = maskTextureData;
    this.slideViewportAnimation = slideViewportAnimation;
  }

  @Override
  public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr)
      throws VideoFrameProcessingException {
    return new LayerShaderProgram(useHdr);
  }

  private final class LayerShaderProgram extends BaseGlShaderProgram {
    private final GlProgram glProgram;
    private final int maskTextureId;

    LayerShaderProgram(boolean useHdr) throws VideoFrameProcessingException {
      super(useHdr, /* texturePoolCapacity= */ 1);
      try {
        glProgram = new GlProgram(ColorAdjustmentEffect.vertexShaderSource(), FRAGMENT_SHADER);
        glProgram.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(),
            GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);
        // A 1x1 placeholder keeps the sampler bound when there is no mask.
        maskTextureId = maskTextureData != null
            ? GlUtil.createTexture(maskTextureData.pixels)
            : GlUtil.createTexture(1, 1, /* useHighPrecisionColorComponents= */ false);
      } catch (GlUtil.GlException e) {
        throw VideoFrameProcessingException.from(e);
      }
    }

    @Override
    public Size configure(int inputWidth, int inputHeight) {
      return new Size(renderWidth, renderHeight);
    }

    @Override
    public void drawFrame(int inputTexId, long presentationTimeUs)
        throws VideoFrameProcessingException {
      try {
        glProgram.use();
        glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, /* texUnitIndex= */ 0);
        glProgram.setSamplerTexIdUniform("uMaskSampler", maskTextureId, /* texUnitIndex= */ 1);
        glProgram.setFloatUniform("uHasMask", maskTextureData != null ? 1f : 0f);
        glProgram.setFloatsUniform("uRenderSize", new float[] {renderWidth, renderHeight});
        glProgram.setFloatUniform("uOffsetX", slideViewportAnimation == null
            ? 0f : slideViewportAnimation.offsetAt(presentationTimeUs));
        glProgram.setFloatsUniform("uFrame", frame);
        glProgram.setFloatsUniform("uContent", content);
        glProgram.setFloatsUniform("uTransform", transform);
        glProgram.bindAttributesAndUniforms();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, /* first= */ 0, /* count= */ 4);
      } catch (GlUtil.GlException e) {
        throw new VideoFrameProcessingException(e, presentationTimeUs);
      }
    }

    @Override
    public void release() throws VideoFrameProcessingException {
      super.release();
      try {
        glProgram.delete();
        GlUtil.deleteTexture(maskTextureId);
      } catch (GlUtil.GlException e) {
        throw VideoFrameProcessingException.from(e);
      }
    }
  }
}
