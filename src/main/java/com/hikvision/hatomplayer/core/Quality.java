/*
 * Two stream choices, main or sub, with no fields or behaviour of their own.
 */
package com.hikvision.hatomplayer.core;

/**
 * 码流类型：主码流、子码流
 */
public enum Quality {
    MAIN_STREAM,
    SUB_STREAM
}
