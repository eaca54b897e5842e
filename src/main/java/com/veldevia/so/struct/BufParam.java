package com.veldevia.so.struct;

/**
 * A byte buffer filled by the native layer (e.g. a JPEG).
 */
public class BufParam {
    /**
     * Null until filled.
     */
    public byte[] DataBuf;
}
