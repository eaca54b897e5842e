package com.veldevia.so.struct;

/**
 * The result packet filled by getPicDataArray.
 */
public class jyDataParam {
    /**
     * Null until filled.
     */
    public byte[] DataBuf;
}
