package com.veldevia.so;

/**
 * SDK log wrapper; delegates to android.util.Log.
 */
public final class Log {

    /**
     * Only debug and error levels are wrapped.
     */
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
