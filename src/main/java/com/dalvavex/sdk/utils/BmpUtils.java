package com.dalvavex.sdk.utils;

import android.graphics.Bitmap;

public class BmpUtils {

    /**
     * Packs the bitmap's pixels as R,G,B bytes in row-major order (w*h*3); a new array every call.
     */
    public static byte[] bmpToRGBBuf(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < pixels.length; i++) {
            // The shifts take red, green and blue from each ARGB int. The byte cast keeps the low
            // 8 bits, and alpha is dropped.
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }
        return rgb;
    }
}
