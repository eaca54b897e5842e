package com.hikvision.hatomplayer.util;

public class CheckUtils {

    /**
     * Returns the value, or throws NullPointerException with the given message when it is null.
     */
    public static <T> T checkNotNull(T value, String message) {
        // Returns the same reference so it can wrap an argument inline.
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
