package com.veldevia.so.struct;

/**
 * Receives the native library version.
 */
public class jyVersionParam {
    /**
     * Null until the native layer sets it.
     */
    public String version;

    public String getVersion() {
        return version;
    }
}
