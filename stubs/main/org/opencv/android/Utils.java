// Stand-in for OpenCV's Android Utils (its natives exist only in the Android build): bitmap pixels to a Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
  /**
   * Copies the bitmap's pixels into mat as CV_8UC4 RGBA, with colours premultiplied by alpha as Android
   * keeps them in an ARGB_8888 bitmap.
   */
  public static void bitmapToMat(Bitmap bmp, Mat mat) {
    if (bmp == null) throw new IllegalArgumentException("bmp == null");
    if (mat == null) throw new IllegalArgumentException("mat == null");
    int width = bmp.getWidth(), height = bmp.getHeight();
    int[] argb = new int[width * height];
    bmp.getPixels(argb, 0, width, 0, 0, width, height);
    byte[] rgba = new byte[argb.length * 4];
    for (int i = 0; i < argb.length; i++) {
      int c = argb[i], a = c >>> 24;
      rgba[4 * i] = (byte) (((c >> 16) & 0xff) * a / 255);
      rgba[4 * i + 1] = (byte) (((c >> 8) & 0xff) * a / 255);
      rgba[4 * i + 2] = (byte) ((c & 0xff) * a / 255);
      rgba[4 * i + 3] = (byte) a;
    }
    mat.create(height, width, CvType.CV_8UC4);
    mat.put(0, 0, rgba);
  }
}
