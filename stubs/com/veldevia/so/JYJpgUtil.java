package com.veldevia.so;

// Stand-in for the native JPEG helper com.veldevia.so.JYJpgUtil of the veldeVia liveness SDK
// (a native library that can't be had); encodes with android.graphics.Bitmap.

import android.graphics.Bitmap;

import com.veldevia.so.struct.BufParam;

import java.io.ByteArrayOutputStream;

public class JYJpgUtil {

    /**
     * Encodes packed RGB (w*h*3) as a JPEG into out.DataBuf; 0, or -5002 on bad arguments.
     */
    public static int getJpgBuf(byte[] rgb, int w, int h, int quality, int flag, BufParam out) {
        if (rgb == null || out == null || w <= 0 || h <= 0 || rgb.length < w * h * 3) {
            return -5002;
        }
        int[] colors = new int[w * h];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | (rgb[i * 3 + 2] & 0xff);
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        bitmap.recycle();
        out.DataBuf = baos.toByteArray();
        return 0;
    }
}
