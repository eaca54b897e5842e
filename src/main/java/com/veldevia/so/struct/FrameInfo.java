/*
 * Gives named read access to the fourteen per-frame values kept in the inherited values array.
 */
package com.veldevia.so.struct;

import android.graphics.Rect;

/**
 * One analysed frame as read by the verifiers.
 */
public class FrameInfo extends ValueMap {

    /**
     * Copies all SIZE ints into this object's own array; the array reference itself is kept.
     */
    public void copy(FrameInfo other) {
        System.arraycopy(other.values, 0, values, 0, SIZE);
    }

    /**
     * Builds a new Rect on each call from the left, top, right and bottom slots; no ordering of
     * the edges is checked.
     */
    public Rect getFaceRect() {
        return new Rect(values[FACE_LEFT], values[FACE_TOP], values[FACE_RIGHT], values[FACE_BOTTOM]);
    }

    public int getYaw() {
        return values[YAW];
    }

    public int getPitch() {
        return values[PITCH];
    }

    public int getRoll() {
        return values[ROLL];
    }

    public int getDTScore() {
        return values[DT_SCORE];
    }

    public int getEyeClose() {
        return values[EYE_CLOSE];
    }

    public int getMouth() {
        return values[MOUTH];
    }

    public int getHeadUp() {
        return values[HEAD_UP];
    }

    public int getHeadDown() {
        return values[HEAD_DOWN];
    }

    public int getHeadLeft() {
        return values[HEAD_LEFT];
    }

    public int getHeadRight() {
        return values[HEAD_RIGHT];
    }
}
