package com.veldevia.so.struct;

/**
 * One frame as packed RGB bytes (row-major, 3 bytes per pixel); the array is kept, not copied.
 */
public class BitmapInfo {
    private final byte[] rgb;
    private final int width;
    private final int height;

    /**
     * No size check: rgb should hold width*height*3 bytes, e.g. 921600 for 640x480.
     */
    public BitmapInfo(byte[] rgb, int width, int height) {
        this.rgb = rgb;
        this.width = width;
        this.height = height;
    }

    public byte[] getRgb() {
        return rgb;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
