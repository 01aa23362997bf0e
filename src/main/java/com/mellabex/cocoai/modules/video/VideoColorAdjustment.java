package com.mellabex.cocoai.modules.video;

import android.opengl.GLES20;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Video color adjustments as JS sends them, and the GLSL that applies them. Keys are the field
 * names: brightness, contrast, exposure, saturation, highlights, shadows and temperature from -1
 * to 1 (0 leaves the picture alone), sharpness from 0 to 1, curve as tone-curve points
 * ([[x, y], ...] or [{x, y}, ...], 0 to 1) and hsl as {red: {hue, saturation, luminance}, ...}
 * for the channels of HSL_CHANNELS, each from -1 to 1. A missing or null map is the identity.
 */
public abstract class VideoColorAdjustment {

  public static final String[] HSL_CHANNELS =
      {"red", "orange", "yellow", "green", "aqua", "blue", "purple", "magenta"};
  /** Center hue of each channel, in degrees. */
  private static final float[] HSL_CENTERS = {0f, 30f, 60f, 120f, 180f, 240f, 270f, 300f};
  private static final int LUT_SIZE = 256;
  private static final byte[] IDENTITY_LUT = curveLut(null);

  private VideoColorAdjustment() {}

  /** True when applying these adjustments would give back the same picture. */
  public abstract boolean isIdentity();

  public static Parameters fromReadableMap(ReadableMap map) {
    return map == null ? Parameters.DEFAULT : parse(map);
  }

  private static Parameters parse(ReadableMap map) {
    float[][] hsl = new float[HSL_CHANNELS.length][];
    ReadableMap hslMap = child(map, "hsl", ReadableType.Map) ? map.getMap("hsl") : null;
    for (int i = 0; i < hsl.length; i++) {
      ReadableMap channel =
          child(hslMap, HSL_CHANNELS[i], ReadableType.Map) ? hslMap.getMap(HSL_CHANNELS[i]) : null;
      hsl[i] = new float[] {
          value(channel, "hue", -1f, 1f), value(channel, "saturation", -1f, 1f),
          value(channel, "luminance", -1f, 1f), HSL_CENTERS[i] / 360f};
    }
    byte[] lut = curveLut(child(map, "curve", ReadableType.Array) ? map.getArray("curve") : null);
    boolean curveEnabled = !Arrays.equals(lut, IDENTITY_LUT);
    return new Parameters(value(map, "brightness", -1f, 1f), value(map, "contrast", -1f, 1f),
        value(map, "exposure", -1f, 1f), value(map, "saturation", -1f, 1f),
        value(map, "highlights", -1f, 1f), value(map, "shadows", -1f, 1f),
        value(map, "temperature", -1f, 1f), value(map, "sharpness", 0f, 1f),
        curveEnabled, curveEnabled ? lut : IDENTITY_LUT, hsl);
  }

  /** One immutable set of adjustments; a change makes a new object (and a new LUT array). */
  public static final class Parameters extends VideoColorAdjustment {
    public static final Parameters DEFAULT = parse(null);

    public final float brightness;
    public final float contrast;
    public final float exposure;
    public final float saturation;
    public final float highlights;
    public final float shadows;
    public final float temperature;
    public final float sharpness;
    public final boolean curveEnabled;
    /** 256 RGBA texels: the tone curve of each channel, applied to the encoded value. */
    public final byte[] curveLut;
    /** Per channel of HSL_CHANNELS: hue shift, saturation, luminance, center hue (0 to 1). */
    public final float[][] hsl;

    private Parameters(float brightness, float contrast, float exposure, float saturation,
        float highlights, float shadows, float temperature, float sharpness, boolean curveEnabled,
        byte[] curveLut, float[][] hsl) {
      this.brightness = brightness;
      this.contrast = contrast;
      this.exposure = exposure;
      this.saturation = saturation;
      this.highlights = highlights;
      this.shadows = shadows;
      this.temperature = temperature;
      this.sharpness = sharpness;
      this.curveEnabled = curveEnabled;
      this.curveLut = curveLut;
      this.hsl = hsl;
    }

    /** True when the color stage (everything but sharpness) changes the picture. */
    public boolean hasColorAdjustment() {
      boolean hslSet = false;
      for (float[] channel : hsl) hslSet |= channel[0] != 0f || channel[1] != 0f || channel[2] != 0f;
      return brightness != 0f || contrast != 0f || exposure != 0f || saturation != 0f
          || highlights != 0f || shadows != 0f || temperature != 0f || curveEnabled || hslSet;
    }

    @Override
    public boolean isIdentity() {
      return sharpness <= 0f && !hasColorAdjustment();
    }
  }

  /**
   * The uniforms that applyVideoAdjustment reads: the curve LUT (sampler, on/off, the transfer it
   * is applied in), the output limit, each adjustment, and one vec4 uHSLn per HSL channel.
   */
  public static String colorUniformsShader() {
    StringBuilder shader = new StringBuilder(
        "uniform sampler2D uCurveLut;\n"
            + "uniform float uCurveEnabled;\n"
            + "uniform float uCurveTransfer;\n"
            + "uniform float uOutputLimit;\n");
    for (String name : new String[] {"Brightness", "Contrast", "Exposure", "Saturation",
        "Highlights", "Shadows", "Temperature"}) {
      shader.append("uniform float u").append(name).append(";\n");
    }
    for (int i = 0; i < HSL_CHANNELS.length; i++) shader.append("uniform vec4 uHSL").append(i).append(";\n");
    return shader.toString();
  }

  /**
   * Transfers: 0 BT.709 (SDR), 1 HLG (linear 0 to 12), 2 PQ (linear 1 = 100 nits), 3 linear. HDR
   * transfers work in BT.2020 primaries. applyVideoAdjustment takes and returns linear light;
   * exposure and temperature act on it, the tonal adjustments, curve and HSL on its encoding in
   * uCurveTransfer.
   */
  public static String colorFunctionsShader() {
    StringBuilder hslCalls = new StringBuilder();
    for (int i = 0; i < HSL_CHANNELS.length; i++) {
      hslCalls.append("  hslChannel(uHSL").append(i).append(", hsv, shift);\n");
    }
    return "bool isHdrTransfer(float transfer) {\n"
        + "  return transfer > 0.5 && transfer < 2.5;\n"
        + "}\n"
        + "float decodeTransferValue(float v, float transfer) {\n"
        + "  if (transfer > 2.5) return v;\n"
        + "  v = max(v, 0.0);\n"
        + "  if (transfer > 1.5) {\n"
        + "    float p = pow(v, 1.0 / 78.84375);\n"
        + "    return 100.0 * pow(max(p - 0.8359375, 0.0) / (18.8515625 - 18.6875 * p), 1.0 / 0.1593017578125);\n"
        + "  }\n"
        + "  if (transfer > 0.5) return v <= 0.5 ? 4.0 * v * v : exp((v - 0.55991073) / 0.17883277) + 0.28466892;\n"
        + "  return v < 0.081 ? v / 4.5 : pow((v + 0.099) / 1.099, 1.0 / 0.45);\n"
        + "}\n"
        + "float encodeTransferValue(float v, float transfer) {\n"
        + "  if (transfer > 2.5) return v;\n"
        + "  v = max(v, 0.0);\n"
        + "  if (transfer > 1.5) {\n"
        + "    float y = pow(min(v / 100.0, 1.0), 0.1593017578125);\n"
        + "    return pow((0.8359375 + 18.8515625 * y) / (1.0 + 18.6875 * y), 78.84375);\n"
        + "  }\n"
        + "  if (transfer > 0.5) return v <= 1.0 ? 0.5 * sqrt(v) : 0.17883277 * log(max(v - 0.28466892, 1e-6)) + 0.55991073;\n"
        + "  return v < 0.018 ? v * 4.5 : 1.099 * pow(v, 0.45) - 0.099;\n"
        + "}\n"
        + "vec3 decodeTransfer(vec3 c, float transfer) {\n"
        + "  return vec3(decodeTransferValue(c.r, transfer), decodeTransferValue(c.g, transfer), decodeTransferValue(c.b, transfer));\n"
        + "}\n"
        + "vec3 encodeTransfer(vec3 c, float transfer) {\n"
        + "  return vec3(encodeTransferValue(c.r, transfer), encodeTransferValue(c.g, transfer), encodeTransferValue(c.b, transfer));\n"
        + "}\n"
        + "vec3 lumaWeights(bool bt2020) {\n"
        + "  return bt2020 ? vec3(0.2627, 0.6780, 0.0593) : vec3(0.2126, 0.7152, 0.0722);\n"
        + "}\n"
        + "float luminanceOf(vec3 c, bool bt2020) {\n"
        + "  return dot(c, lumaWeights(bt2020));\n"
        + "}\n"
        + "vec3 workingToRec709(vec3 c, bool fromBt2020) {\n"
        + "  if (!fromBt2020) return c;\n"
        + "  return vec3(dot(c, vec3(1.6605, -0.5876, -0.0728)), dot(c, vec3(-0.1246, 1.1329, -0.0083)),\n"
        + "      dot(c, vec3(-0.0182, -0.1006, 1.1187)));\n"
        + "}\n"
        // Pulls colors toward their luminance until no channel is below 0 or above the limit.
        + "vec3 compressGamut(vec3 c, vec3 weights, float limit) {\n"
        + "  float luma = clamp(dot(c, weights), 0.0, limit);\n"
        + "  float lo = min(min(c.r, c.g), c.b);\n"
        + "  float hi = max(max(c.r, c.g), c.b);\n"
        + "  float t = 1.0;\n"
        + "  if (lo < 0.0) t = min(t, luma / max(luma - lo, 1e-6));\n"
        + "  if (hi > limit) t = min(t, (limit - luma) / max(hi - luma, 1e-6));\n"
        + "  return clamp(vec3(luma) + (c - vec3(luma)) * t, 0.0, limit);\n"
        + "}\n"
        // Unsharp mask: neighbors is the sum of the four neighbours.
        + "vec3 sharpenLinearRgb(vec3 center, vec3 neighbors, float sharpness) {\n"
        + "  return max(center + (center - neighbors * 0.25) * sharpness * 3.0, vec3(0.0));\n"
        + "}\n"
        + "vec3 rgbToHsv(vec3 c) {\n"
        + "  float hi = max(max(c.r, c.g), c.b);\n"
        + "  float d = hi - min(min(c.r, c.g), c.b);\n"
        + "  float h = 0.0;\n"
        + "  if (d > 1e-5) {\n"
        + "    if (hi == c.r) h = mod((c.g - c.b) / d, 6.0);\n"
        + "    else if (hi == c.g) h = (c.b - c.r) / d + 2.0;\n"
        + "    else h = (c.r - c.g) / d + 4.0;\n"
        + "  }\n"
        + "  return vec3(h / 6.0, hi > 1e-5 ? d / hi : 0.0, hi);\n"
        + "}\n"
        + "vec3 hsvToRgb(vec3 c) {\n"
        + "  vec3 k = clamp(abs(mod(c.x * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);\n"
        + "  return c.z * mix(vec3(1.0), k, c.y);\n"
        + "}\n"
        // Adds one channel's hue shift (up to 30 degrees), saturation and luminance, weighted by
        // how close the hue is to the channel's center (45 degrees wide) and by the saturation.
        + "void hslChannel(vec4 channel, vec3 hsv, inout vec3 shift) {\n"
        + "  float d = abs(hsv.x - channel.w);\n"
        + "  d = min(d, 1.0 - d);\n"
        + "  float weight = max(0.0, 1.0 - d / 0.125) * smoothstep(0.0, 0.1, hsv.y);\n"
        + "  shift += weight * channel.xyz * vec3(30.0 / 360.0, 1.0, 0.25);\n"
        + "}\n"
        + "vec3 applyVideoAdjustment(vec3 color, float transfer, float outputLimit) {\n"
        + "  bool wide = transfer > 0.5;\n"
        + "  vec3 weights = lumaWeights(wide);\n"
        + "  color = max(color, vec3(0.0)) * exp2(uExposure * 2.0);\n"
        + "  vec3 balance = vec3(1.0 + 0.2 * uTemperature, 1.0, 1.0 - 0.2 * uTemperature);\n"
        + "  color *= balance / dot(balance, weights);\n"
        + "  vec3 p = clamp(encodeTransfer(min(color, vec3(outputLimit)), uCurveTransfer), 0.0, 1.0);\n"
        + "  p = (p - 0.5) * (1.0 + uContrast) + 0.5 + uBrightness * 0.25;\n"
        + "  float luma = clamp(dot(p, weights), 0.0, 1.0);\n"
        + "  p += (uShadows * (1.0 - smoothstep(0.0, 0.5, luma)) + uHighlights * smoothstep(0.5, 1.0, luma)) * 0.25;\n"
        + "  p = clamp(p, 0.0, 1.0);\n"
        + "  if (uCurveEnabled > 0.5) {\n"
        + "    vec3 at = p * (255.0 / 256.0) + 0.5 / 256.0;\n"
        + "    p = vec3(texture2D(uCurveLut, vec2(at.r, 0.5)).r, texture2D(uCurveLut, vec2(at.g, 0.5)).g,\n"
        + "        texture2D(uCurveLut, vec2(at.b, 0.5)).b);\n"
        + "  }\n"
        + "  vec3 hsv = rgbToHsv(p);\n"
        + "  vec3 shift = vec3(0.0);\n"
        + hslCalls
        + "  p = hsvToRgb(vec3(fract(hsv.x + shift.x), hsv.yz));\n"
        + "  p = clamp(mix(vec3(dot(p, weights)), p, 1.0 + shift.y) + shift.z * hsv.y, 0.0, 1.0);\n"
        + "  p = mix(vec3(dot(p, weights)), p, 1.0 + uSaturation);\n"
        + "  color = decodeTransfer(clamp(p, 0.0, 1.0), uCurveTransfer);\n"
        + "  return compressGamut(color, weights, outputLimit);\n"
        + "}\n";
  }

  /** A 256x1 RGBA texture holding the LUT; call with a current GL context. */
  public static int createCurveLutTexture(byte[] lut) {
    int[] texture = new int[1];
    GLES20.glGenTextures(1, texture, 0);
    updateCurveLutTexture(texture[0], lut);
    return texture[0];
  }

  /** Binds the texture to the active unit and uploads the LUT (identity when null). */
  public static void updateCurveLutTexture(int textureId, byte[] lut) {
    byte[] texels = lut == null ? IDENTITY_LUT : lut;
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    ByteBuffer buffer = ByteBuffer.allocateDirect(texels.length);
    buffer.put(texels).position(0);
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, LUT_SIZE, 1, 0,
        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
  }

  /** One texel step in texture coordinates, {1 / width, 1 / height} (0 for an unknown size). */
  public static float[] sharpenTexelSize(int width, int height) {
    return new float[] {width > 0 ? 1f / width : 0f, height > 0 ? 1f / height : 0f};
  }

  private static boolean child(ReadableMap map, String key, ReadableType type) {
    return map != null && map.hasKey(key) && !map.isNull(key) && map.getType(key) == type;
  }

  private static float value(ReadableMap map, String key, float min, float max) {
    if (!child(map, key, ReadableType.Number)) return 0f;
    float value = (float) map.getDouble(key);
    return Float.isNaN(value) ? 0f : Math.max(min, Math.min(max, value));
  }

  /**
   * The LUT of a tone curve through the points, by monotone cubic interpolation (flat beyond the
   * first and last point); fewer than two points give the identity.
   */
  private static byte[] curveLut(ReadableArray points) {
    List<float[]> list = new ArrayList<>();
    for (int i = 0; points != null && i < points.size(); i++) {
      float x;
      float y;
      if (points.getType(i) == ReadableType.Array && points.getArray(i).size() >= 2) {
        x = (float) points.getArray(i).getDouble(0);
        y = (float) points.getArray(i).getDouble(1);
      } else if (points.getType(i) == ReadableType.Map) {
        ReadableMap point = points.getMap(i);
        x = value(point, "x", 0f, 1f);
        y = value(point, "y", 0f, 1f);
      } else {
        continue;
      }
      list.add(new float[] {Math.max(0f, Math.min(1f, x)), Math.max(0f, Math.min(1f, y))});
    }
    list.sort((a, b) -> Float.compare(a[0], b[0]));
    int n = list.size();
    byte[] lut = new byte[LUT_SIZE * 4];
    float[] slopes = new float[n];
    for (int i = 0; i < n; i++) {
      float before = i > 0 ? secant(list.get(i - 1), list.get(i)) : Float.NaN;
      float after = i < n - 1 ? secant(list.get(i), list.get(i + 1)) : Float.NaN;
      slopes[i] = Float.isNaN(before) ? after : Float.isNaN(after) ? before
          : before * after <= 0f ? 0f : 2f / (1f / before + 1f / after);
    }
    for (int i = 0; i < LUT_SIZE; i++) {
      float x = i / (LUT_SIZE - 1f);
      float y = x;
      if (n >= 2) {
        int k = 0;
        while (k < n - 2 && x > list.get(k + 1)[0]) k++;
        float[] a = list.get(k);
        float[] b = list.get(k + 1);
        float h = b[0] - a[0];
        if (x <= a[0] || h <= 0f) {
          y = x <= a[0] ? a[1] : b[1];
        } else if (x >= b[0]) {
          y = b[1];
        } else {
          float t = (x - a[0]) / h;
          float t2 = t * t;
          float t3 = t2 * t;
          y = (2 * t3 - 3 * t2 + 1) * a[1] + (t3 - 2 * t2 + t) * h * slopes[k]
              + (-2 * t3 + 3 * t2) * b[1] + (t3 - t2) * h * slopes[k + 1];
        }
      }
      byte level = (byte) Math.round(Math.max(0f, Math.min(1f, y)) * 255f);
      lut[i * 4] = level;
      lut[i * 4 + 1] = level;
      lut[i * 4 + 2] = level;
      lut[i * 4 + 3] = (byte) 255;
    }
    return lut;
  }

  private static float secant(float[] a, float[] b) {
    return b[0] > a[0] ? (b[1] - a[1]) / (b[0] - a[0]) : 0f;
  }
}
