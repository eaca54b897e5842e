package com.veldevia.so.struct;

/**
 * Per-frame analysis values filled by the engine, indexed by the keys below.
 */
public class ValueMap {
    /**
     * Keys are array indexes. SIZE is one past the last, so a new key means raising SIZE.
     */
    public static final int FACE_LEFT = 0, FACE_TOP = 1, FACE_RIGHT = 2, FACE_BOTTOM = 3,
            YAW = 4, PITCH = 5, ROLL = 6, DT_SCORE = 7, EYE_CLOSE = 8, MOUTH = 9,
            HEAD_UP = 10, HEAD_DOWN = 11, HEAD_LEFT = 12, HEAD_RIGHT = 13, SIZE = 14;

    public final int[] values = new int[SIZE];
}
